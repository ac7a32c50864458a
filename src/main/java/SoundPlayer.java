import javax.microedition.media.Manager;

/**
 * Plays the tunes of TUNES.dat through MIDP's tone support, in a thread of its own so the game
 * loop never waits. A tune is "note:ms note:ms ...", note a MIDI note (60 middle C) or -1 for a
 * rest, e.g. "72:100 -1:50 79:200".
 */
public class SoundPlayer implements Runnable {
    private static final int VOLUME = 80;
    private static int[][] tunes = new int[0][];
    private static SoundPlayer current;

    private int[] tune;
    private int times;
    private boolean stopped;

    // Parses every tune into note, duration pairs
    public static void load(String[] sources) {
        tunes = new int[sources.length][];
        for (int loop = 0; loop < sources.length; loop++) {
            String source = sources[loop];
            int[] values = new int[source.length() + 1];
            int count = 0;
            int value = 0;
            boolean negative = false;
            boolean digits = false;
            for (int pos = 0; pos <= source.length(); pos++) {
                char c = pos < source.length() ? source.charAt(pos) : ' ';
                if (c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    digits = true;
                } else if (c == '-') {
                    negative = true;
                } else {
                    if (digits) {
                        values[count++] = negative ? -value : value;
                    }
                    value = 0;
                    negative = false;
                    digits = false;
                }
            }
            tunes[loop] = new int[count & ~1];
            System.arraycopy(values, 0, tunes[loop], 0, tunes[loop].length);
        }
    }

    // Plays tune index times over, ending the tune that was playing
    public static synchronized void play(int index, int times) {
        stop();
        if (index >= 0 && index < tunes.length && tunes[index].length > 0) {
            current = new SoundPlayer();
            current.tune = tunes[index];
            current.times = times;
            new Thread(current).start();
        }
    }

    public static synchronized void stop() {
        if (current != null) {
            current.stopped = true;
            current = null;
        }
    }

    public void run() {
        try {
            for (int loop = 0; loop < times && !stopped; loop++) {
                for (int note = 0; note < tune.length && !stopped; note += 2) {
                    if (tune[note] >= 0) {
                        Manager.playTone(tune[note], tune[note + 1], VOLUME);
                    }
                    Thread.sleep(tune[note + 1]);
                }
            }
        } catch (Exception ex) {
        }
    }
}
