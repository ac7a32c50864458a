import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads a resource file from the class path root. A file is a row of entries, each an int byte
 * length followed by that many bytes, big-endian.
 */
public class ResourceFile {
    private DataInputStream stream;

    public static ResourceFile open(String path) {
        ResourceFile rc = new ResourceFile();
        rc.stream = new DataInputStream(ResourceFile.class.getResourceAsStream(path));
        return rc;
    }

    // Reads every entry of a file as a UTF-8 string
    public static String[] readEntries(String path) throws IOException {
        ResourceFile rc = open(path);
        Vector list = new Vector();
        while (rc.stream.available() > 0) {
            list.addElement(new String(rc.readBytes(), "UTF-8"));
        }
        rc.close();
        String[] entries = new String[list.size()];
        list.copyInto(entries);
        return entries;
    }

    // Skips entries so that the next read is the length of entry index
    public void selectEntry(int index) throws IOException {
        for (int loop = 0; loop < index; loop++) {
            int length = stream.readInt();
            stream.skipBytes(length);
        }
    }

    public byte[] readBytes() throws IOException {
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        return data;
    }

    public short[] readShorts() throws IOException {
        short[] data = new short[stream.readInt() >> 1];
        for (int loop = 0; loop < data.length; loop++) {
            data[loop] = stream.readShort();
        }
        return data;
    }

    public Image readImage() throws IOException {
        byte[] data = readBytes();
        return Image.createImage(data, 0, data.length);
    }

    // One entry whose bytes are image entries one after another
    public Image[] readImages() throws IOException {
        int remaining = stream.readInt();
        Vector list = new Vector();
        while (remaining > 0) {
            byte[] data = readBytes();
            list.addElement(Image.createImage(data, 0, data.length));
            remaining -= 4 + data.length;
        }
        Image[] images = new Image[list.size()];
        list.copyInto(images);
        return images;
    }

    public int readInt() throws IOException {
        return stream.readInt();
    }

    public short readShort() throws IOException {
        return stream.readShort();
    }

    public byte readByte() throws IOException {
        return stream.readByte();
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        stream.readFully(data, offset, length);
        return length;
    }

    public void close() throws IOException {
        stream.close();
    }
}
