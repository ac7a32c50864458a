import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Makes every resource file the game reads from the readable sources in src/gen/data. Run by the
 * build before the compile: Gen DATA_DIR OUT_DIR. Each file is written in the container that
 * ResourceFile reads: entries one after another, each an int byte length and that many bytes,
 * big-endian.
 */
public class Gen {
    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        GenText.write(data, out);
        GenArt.write(data, out);
        GenTracks.write(data, out);
    }

    /** One entry: its int length, then its bytes. */
    public static byte[] entry(byte[] bytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        stream.writeInt(bytes.length);
        stream.write(bytes);
        return buffer.toByteArray();
    }

    /** Writes the entries one after another into out/name. */
    public static void writeEntries(File out, String name, List<byte[]> entries) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        for (byte[] bytes : entries) {
            file.write(entry(bytes));
        }
        file.close();
    }
}
