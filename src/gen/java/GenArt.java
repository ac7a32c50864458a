/*
 * Turns each line of art/images.txt into generated images and fonts. Font lines become BitmapFont
 * files written straight to disk. All other lines become PNG entries gathered per target file and
 * written through Gen.writeEntries. Car frames and arrows go through shape, which rasterises a
 * polygon into a two-colour index map for png, while other pictures go to png as one solid colour.
 * png builds every image by hand with chunk so it keeps the stored-block layout, while the font
 * atlas is encoded by ImageIO.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Makes images.dat, imageslogo.dat, imagesrot.dat and the two fonts from data/art/images.txt. Every
 * image is a flat-colour placeholder written as a palette PNG whose IDAT holds one stored deflate
 * block, the layout GameCanvas.flipBlockA/flipBlockB/repackBlock turn in place.
 */
public class GenArt {
    /** Printable ASCII, the copyright sign and the four arrows GameCanvas defines (arrowUp...). */
    static final String CHARS = ascii() + "\u00a9\u25b2\u25bc\u25c4\u25ba";

    /**
     * Fields per line are target, a second field, width, height, hex colour, then a shape name.
     * The second field is read only by font lines, as the output file name. Font lines also take
     * an outline colour (or -) and a Font.decode spec.
     */
    public static void write(File data, File out) throws IOException {
        // LinkedHashMap keeps files in the order their first line appears, and each list keeps its
        // lines in order.
        Map<String, List<byte[]>> files = new LinkedHashMap<>();
        // Each tiles picture is packed here as a length-prefixed entry, so all tiles together
        // become one nested entry.
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(new File(data, "art/images.txt").toPath())) {
            String[] f = line.trim().split("\\s+");
            // A blank line splits to a single empty field, so it is skipped like a # line.
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            int w = Integer.parseInt(f[2]);
            int h = Integer.parseInt(f[3]);
            int colour = Integer.parseInt(f[4], 16);
            if (f[0].equals("font")) {
                int outline = f[5].equals("-") ? -1 : Integer.parseInt(f[5], 16);
                Files.write(new File(out, f[1]).toPath(), font(w, h, colour, outline, Font.decode(f[6])));
                continue;
            }
            // A tiles line naming a car or arrow shape lands in images.dat as its own entry,
            // because those checks come first.
            List<byte[]> entries = files.computeIfAbsent(f[0].equals("tiles") ? "images.dat" : f[0],
                    k -> new ArrayList<>());
            if (f[5].equals("car")) {
                // Four frames at 0, 22.5, 45 and 67.5 degrees.
                for (int frame = 0; frame < 4; frame++) {
                    entries.add(shape(w, h, colour, car(w, h), frame * 22.5));
                }
            } else if (f[5].startsWith("arrow")) {
                // arrowN turns by -N degrees, which is N degrees counterclockwise on screen, so
                // arrow90 points up.
                entries.add(shape(w, h, colour, arrow(w, h), -Integer.parseInt(f[5].substring(5))));
            } else if (f[0].equals("tiles")) {
                tiles.write(Gen.entry(png(w, h, new byte[w * h], new int[] {colour}, false)));
            } else {
                entries.add(png(w, h, new byte[w * h], new int[] {colour}, false));
            }
        }
        // The nested tile entry is inserted ahead of every other images.dat entry, after all lines
        // are read.
        files.get("images.dat").add(0, tiles.toByteArray());
        for (Map.Entry<String, List<byte[]>> file : files.entrySet()) {
            Gen.writeEntries(out, file.getKey(), file.getValue());
        }
    }

    /** The car's 20 x 12 box round the image centre, pointing right, with the two front corners cut. */
    static Polygon car(int w, int h) {
        int x = w / 2;
        int y = h / 2;
        // Vertices start at the back-left corner. The x+7 and x+10 points make the 3-pixel cuts at
        // the front corners.
        return new Polygon(new int[] {x - 10, x + 7, x + 10, x + 10, x + 7, x - 10},
                new int[] {y - 6, y - 6, y - 3, y + 3, y + 6, y + 6}, 6);
    }

    /** An arrow through the image centre, pointing right. */
    static Polygon arrow(int w, int h) {
        int x = w / 2;
        int y = h / 2;
        // A shaft 4 high from x-8 to x+1, then a head 14 high reaching x+9.
        return new Polygon(new int[] {x - 8, x + 1, x + 1, x + 9, x + 1, x + 1, x - 8},
                new int[] {y - 2, y - 2, y - 7, y, y + 7, y + 2, y + 2}, 7);
    }

    /** The polygon turned by degrees (clockwise on screen) in one flat colour on transparent. */
    static byte[] shape(int w, int h, int colour, Polygon polygon, double degrees) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The rotation is about the image centre, and the polygons are built round that same
        // centre, so the shape turns in place.
        g.rotate(Math.toRadians(degrees), w / 2.0, h / 2.0);
        g.setColor(Color.WHITE);
        g.fill(polygon);
        g.dispose();
        byte[] pixels = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha above 127 becomes index 1, the shape colour; everything else becomes index 0,
            // which is transparent.
            pixels[i] = (byte) (image.getRGB(i % w, i / w) >>> 24 > 127 ? 1 : 0);
        }
        return png(w, h, pixels, new int[] {0, colour}, true);
    }

    /**
     * An 8-bit palette PNG: filter byte 0 on each row, one IDAT holding a zlib header, a single
     * stored deflate block and its Adler-32, then IEND. With transparent set, index 0 is clear.
     */
    static byte[] png(int w, int h, byte[] pixels, int[] palette, boolean transparent) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(w);
        header.writeInt(h);
        // Bit depth 8 and colour type 3 (palette), then the standard compression and filter
        // methods and no interlace.
        header.write(new byte[] {8, 3, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < plte.length; i++) {
            // Splits each 0xRRGGBB into three bytes: i % 3 of 0, 1 and 2 shifts by 16, 8 and 0, so
            // 0xFF8000 gives FF 80 00.
            plte[i] = (byte) (palette[i / 3] >> (16 - 8 * (i % 3)));
        }
        chunk(png, "PLTE", plte);
        if (transparent) {
            // A one-byte tRNS gives palette index 0 alpha 0 and leaves the other indices opaque.
            chunk(png, "tRNS", new byte[] {0});
        }
        // Each row is a filter byte, left 0 by the array's default, followed by w palette indices.
        byte[] rows = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, rows, y * (w + 1) + 1, w);
        }
        // A stored block's length is 16 bits. 255x255 gives 256 * 255 = 65280 and fits; 256x256
        // gives 65792 and is refused.
        if (rows.length > 65535) {
            throw new IOException("image too big for one stored block: " + w + "x" + h);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DataOutputStream zlib = new DataOutputStream(idat);
        // 0x78DA is a zlib header (a multiple of 31). Byte 1 marks the final, stored block,
        // followed by LEN and its complement NLEN, little-endian.
        zlib.write(new byte[] {0x78, (byte) 0xDA, 1, (byte) rows.length, (byte) (rows.length >> 8),
                (byte) ~rows.length, (byte) (~rows.length >> 8)});
        zlib.write(rows);
        Adler32 adler = new Adler32();
        adler.update(rows);
        zlib.writeInt((int) adler.getValue());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * Writes a standard PNG chunk whose CRC-32 covers the type and data but not the length.
     */
    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes("US-ASCII");
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * BitmapFont's format: a skipped byte, columns, glyph width, glyph height, the characters as
     * modified UTF-8, one advance byte a character, then an int length and the PNG atlas. Each
     * glyph is drawn from the left edge of its cell, with its baseline 4 pixels above the cell's foot.
     */
    static byte[] font(int cellW, int cellH, int colour, int outline, Font awtFont) throws IOException {
        // The 99 characters over 16 columns make a 7-row atlas.
        int columns = 16;
        int count = CHARS.length();
        BufferedImage atlas = new BufferedImage(columns * cellW, (count + columns - 1) / columns * cellH,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(awtFont);
        FontMetrics metrics = g.getFontMetrics();
        // An outline shifts each glyph one pixel right and widens its advance by two.
        int pad = outline == -1 ? 0 : 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(columns);
        out.writeByte(cellW);
        out.writeByte(cellH);
        out.writeUTF(CHARS);
        for (int i = 0; i < count; i++) {
            char c = CHARS.charAt(i);
            int x = i % columns * cellW + pad;
            int y = i / columns * cellH + cellH - 4;
            GlyphVector glyph = awtFont.createGlyphVector(g.getFontRenderContext(), String.valueOf(c));
            if (outline != -1) {
                g.setColor(new Color(outline));
                g.setStroke(new BasicStroke(2f));
                // The 2-pixel stroke is drawn before the fill, so only its outer half stays
                // visible.
                g.draw(glyph.getOutline(x, y));
            }
            g.setColor(new Color(colour));
            g.fill(glyph.getOutline(x, y));
            // Each advance is the font's width plus the outline padding, capped at the cell width.
            out.writeByte(Math.min(cellW, metrics.charWidth(c) + 2 * pad));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The atlas goes through ImageIO, so unlike the images it is not limited to one stored
        // block.
        ImageIO.write(atlas, "png", png);
        out.writeInt(png.size());
        png.writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * Printable ASCII from '!' to '~', 94 characters; space is not included.
     */
    static String ascii() {
        StringBuilder chars = new StringBuilder();
        for (char c = '!'; c <= '~'; c++) {
            chars.append(c);
        }
        return chars.toString();
    }
}
