import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Makes TEXT.dat, HELP7650.dat, HELP3650.dat, TUNES.dat and midis.dat from data/text.
 * <ul>
 * <li>text.txt: "id text" a line, ids 0.. in order; one UTF-8 string an entry.</li>
 * <li>help7650.txt, help3650.txt: the help as one entry. Each line ends in the two characters \n
 * that SystemFont.wrapText breaks on; a line holding only \p is a page break.</li>
 * <li>tunes.txt: "index note:ms note:ms ..." with notes as C4..B8 (C4 = MIDI 60), # for sharp, R for a
 * rest. TUNES.dat holds tune i as "midiNote:ms ..." (-1 a rest) for SoundPlayer; midis.dat holds
 * tunes 0..5 as type 0 MIDI files.</li>
 * </ul>
 * Lines starting with # are comments in text.txt and tunes.txt.
 */
public class GenText {
    static final int MIDI_COUNT = 6;

    public static void write(File data, File out) throws IOException {
        File dir = new File(data, "text");
        List<byte[]> text = new ArrayList<>();
        for (String line : lines(new File(dir, "text.txt"))) {
            int space = line.indexOf(' ');
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            if (id != text.size()) {
                throw new IOException("text.txt: id " + id + " out of order");
            }
            text.add(utf8(space < 0 ? "" : line.substring(space + 1)));
        }
        Gen.writeEntries(out, "TEXT.dat", text);
        Gen.writeEntries(out, "HELP7650.dat", List.of(utf8(help(new File(dir, "help7650.txt")))));
        Gen.writeEntries(out, "HELP3650.dat", List.of(utf8(help(new File(dir, "help3650.txt")))));

        List<byte[]> tunes = new ArrayList<>();
        List<byte[]> midis = new ArrayList<>();
        for (String line : lines(new File(dir, "tunes.txt"))) {
            String[] words = line.trim().split("\\s+");
            if (Integer.parseInt(words[0]) != tunes.size()) {
                throw new IOException("tunes.txt: index " + words[0] + " out of order");
            }
            int[] notes = new int[(words.length - 1) * 2];
            StringBuilder tune = new StringBuilder();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split(":");
                notes[i * 2 - 2] = midiNote(pair[0]);
                notes[i * 2 - 1] = Integer.parseInt(pair[1]);
                tune.append(i > 1 ? " " : "").append(notes[i * 2 - 2]).append(':').append(pair[1]);
            }
            tunes.add(utf8(tune.toString()));
            if (midis.size() < MIDI_COUNT) {
                midis.add(midi(notes));
            }
        }
        Gen.writeEntries(out, "TUNES.dat", tunes);
        Gen.writeEntries(out, "midis.dat", midis);
    }

    /** The file's lines without comments and blank lines. */
    static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    static String help(File file) throws IOException {
        StringBuilder help = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (help.length() > 0 && !help.toString().endsWith("\\p")) {
                help.append("\\n");
            }
            help.append(line.trim());
        }
        return help.toString();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** C4 is 60; R is a rest (-1). */
    static int midiNote(String name) {
        if (name.equals("R")) {
            return -1;
        }
        int note = "C D EF G A B".indexOf(name.charAt(0));
        int octave = name.length() - 1;
        if (name.charAt(1) == '#') {
            note++;
        }
        return note + 12 * (Character.getNumericValue(name.charAt(octave)) + 1);
    }

    /** A type 0 MIDI file of the tune: 500 ticks a quarter at 120 beats a minute, so a tick is 1 ms. */
    static byte[] midi(int[] notes) throws IOException {
        try {
            Sequence sequence = new Sequence(Sequence.PPQ, 500);
            Track track = sequence.createTrack();
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 80, 0), 0));
            long tick = 0;
            for (int i = 0; i < notes.length; i += 2) {
                if (notes[i] >= 0) {
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), tick));
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0),
                            tick + notes[i + 1] * 9 / 10));
                }
                tick += notes[i + 1];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MidiSystem.write(sequence, 0, bytes);
            return bytes.toByteArray();
        } catch (InvalidMidiDataException ex) {
            throw new IOException(ex);
        }
    }
}
