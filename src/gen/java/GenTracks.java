import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes arraydata.dat, alltracks1.dat, alltracks2.dat, allhouses.dat and the upper layer maps from
 * data/tracks: tracks.txt names each track's layout, layoutN.txt draws layout N (its comments give
 * the format). Positions in the sources are pixels; the files keep areas, waypoints and decor as
 * two thirds (the loader scales them by 3/2) and objects in 12-pixel units.
 */
public class GenTracks {
    /** Map characters by raw cell id; '!' (start line in the bottom half) comes only from flipGrid. */
    static final String CELLS = ".#=!X~:";
    /** Top and bottom tile of each raw cell: 0 grass, 1 asphalt, 2 start line, 3 bridge, 4 water, 5 sand. */
    static final byte[] TILE_REMAP = {0, 0, 1, 1, 2, 1, 1, 2, 3, 3, 4, 4, 5, 5};
    /** Minimap colour of each tile (swatchColours index): none, grey, light blue, blue, blue, none. */
    static final byte[] SWATCH = {0, 2, 1, 3, 3, 0};
    static final int STEP = 64;
    static final int LANE = 12;

    public static void write(File data, File out) throws IOException {
        File dir = new File(data, "tracks");
        byte[] order = new byte[12];
        for (String line : Files.readAllLines(new File(dir, "tracks.txt").toPath())) {
            String[] f = line.trim().split("\\s+");
            for (int t = 0; f[0].equals("order") && t < 12; t++) {
                order[t] = (byte) num(f[t + 1]);
            }
        }
        List<byte[]> maps = new ArrayList<>();
        List<byte[]> objects = new ArrayList<>();
        List<byte[]> houses = new ArrayList<>();
        byte[] sizes = new byte[12];
        String[] uppers = new String[6];
        for (int n = 0; n < 6; n++) {
            List<String> map = new ArrayList<>();
            List<int[]> route = new ArrayList<>();
            ByteArrayOutputStream things = new ByteArrayOutputStream();
            List<int[]> decor = new ArrayList<>();
            boolean inMap = false;
            for (String line : Files.readAllLines(new File(dir, "layout" + n + ".txt").toPath())) {
                String[] f = line.trim().split("\\s+");
                if (inMap) {
                    inMap = !f[0].equals("end");
                    if (inMap) {
                        map.add(f[0]);
                    }
                } else if (f[0].equals("map")) {
                    inMap = true;
                } else if (f[0].equals("upper")) {
                    uppers[n] = f[1];
                } else if (f[0].equals("route")) {
                    route.add(new int[] {num(f[1]), num(f[2]), f.length > 3 ? (f[3].equals("up") ? 1 : 2) : 0});
                } else if (f[0].equals("object")) {
                    things.write(new byte[] {(byte) num(f[1]), (byte) (num(f[2]) / 12), (byte) (num(f[3]) / 12),
                            (byte) (f.length > 4 ? num(f[4]) : 0)});
                } else if (f[0].equals("decor")) {
                    decor.add(new int[] {num(f[1]), num(f[2]), num(f[3])});
                }
            }
            int width = map.get(0).length();
            int height = map.size();
            sizes[n * 2] = (byte) width;
            sizes[n * 2 + 1] = (byte) height;
            byte[] cells = new byte[width * height];
            byte[] upper = new byte[width * height];
            int startRow = -1;
            int startLeft = -1;
            int startRight = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    char c = map.get(y).length() == width ? map.get(y).charAt(x) : '?';
                    if (CELLS.indexOf(c) < 0) {
                        throw new IOException("layout" + n + ": bad map row " + y);
                    }
                    cells[y * width + x] = (byte) (c == 'X' ? 1 : CELLS.indexOf(c));
                    upper[y * width + x] = (byte) (c == 'X' ? 4 : -1);
                    if (c == '=') {
                        startRow = y;
                        startLeft = startLeft < 0 ? x : startLeft;
                        startRight = x + 1;
                    }
                }
            }
            maps.add(cells);
            objects.add(things.toByteArray());
            if (uppers[n] != null) {
                Files.write(new File(out, uppers[n]).toPath(), upper);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream house = new DataOutputStream(bytes);
            // One area, area 0: the start line, 8 pixels into the white half cell, horizontal,
            // crossed going up.
            house.write(new byte[] {1, (byte) twoThirds(startRow * 6 + 1), (byte) twoThirds(startLeft * 3),
                    (byte) twoThirds(startRight * 3), 1, 0, 1});
            house.write(waypoints(route));
            house.writeInt(decor.size());
            for (int[] d : decor) {
                house.writeByte(d[0]);
                house.writeShort(twoThirds(d[1]));
                house.writeShort(twoThirds(d[2]));
            }
            // Mirrored tracks turn the layout upside down: the same decor flipped (it is 24 pixels tall).
            house.writeInt(decor.size());
            for (int[] d : decor) {
                house.writeByte(d[0]);
                house.writeShort(twoThirds(d[1]));
                house.writeShort(twoThirds(height * 48 - d[2] - 24));
            }
            houses.add(bytes.toByteArray());
        }
        Gen.writeEntries(out, "alltracks1.dat", List.of(maps.get(0), maps.get(1), maps.get(2),
                count(objects.get(0)), count(objects.get(1)), count(objects.get(2))));
        Gen.writeEntries(out, "alltracks2.dat", List.of(maps.get(3), maps.get(4), maps.get(5),
                count(objects.get(3)), count(objects.get(4)), count(objects.get(5))));
        Gen.writeEntries(out, "allhouses.dat", houses);

        byte[] flags = new byte[12];
        for (int t = 0; t < 12; t++) {
            String upper = uppers[order[t]];
            flags[t] = (byte) (upper == null ? 0 : 1);
            if (upper != null && !upper.equals(t == 5 || t == 9 ? "upperp10.map" : "upperp5.map")) {
                throw new IOException("track " + t + " cannot read " + upper);
            }
        }
        Gen.writeEntries(out, "arraydata.dat", List.of(new byte[0], shiftTable(), corners(true), corners(false),
                new byte[0], new byte[0], smoke(true), smoke(false), TILE_REMAP, new byte[0], new byte[0], sizes,
                BLAST, new byte[] {2, 3, 3, 2}, new byte[0], SWATCH, order, new byte[0], flags));
    }

    /**
     * Both waypoint lines: a point where the route bends and every STEP pixels or less between,
     * LANE pixels either side of the centre line. A kind byte holds two digits: units as drawn,
     * tens for the mirrored track. As drawn, a car passing the "up" point goes onto the bridge and
     * one passing the "down" point comes off it. mirrorTrack reverses the route, swaps kinds 1 and 2
     * and moves each kind one point along, so tens 1 on the point before "up" and 2 on the point
     * before "down" put the change at the same two places when driven the other way.
     */
    static byte[] waypoints(List<int[]> route) throws IOException {
        List<int[]> points = new ArrayList<>();
        List<int[]> marks = new ArrayList<>();
        for (int i = 0; i < route.size(); i++) {
            int[] a = route.get(i);
            int[] b = route.get((i + 1) % route.size());
            int steps = i == route.size() - 1 ? 1 : (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / STEP);
            if (a[2] != 0) {
                marks.add(new int[] {points.size(), a[2]});
            }
            for (int k = 0; k < steps; k++) {
                points.add(new int[] {a[0] + (b[0] - a[0]) * k / steps, a[1] + (b[1] - a[1]) * k / steps, 0});
            }
        }
        int count = points.size();
        for (int[] mark : marks) {
            points.get(mark[0])[2] += mark[1];
            points.get((mark[0] + count - 1) % count)[2] += mark[1] * 10;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int side = 0; side < 2; side++) {
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                int[] back = points.get((i + count - 1) % count);
                int[] p = points.get(i);
                int[] ahead = points.get((i + 1) % count);
                double dx = ahead[0] - back[0];
                double dy = ahead[1] - back[1];
                double length = Math.hypot(dx, dy) / LANE * (side == 0 ? -1 : 1);
                out.writeShort(twoThirds(p[0] - (int) Math.round(dy / length)));
                out.writeShort(twoThirds(p[1] + (int) Math.round(dx / length)));
                out.writeByte(p[2]);
            }
        }
        return bytes.toByteArray();
    }

    /** The value v whose v * 3 >> 1 (the loader's scaling) comes nearest. */
    static int twoThirds(int value) {
        return (value * 2 + 1) / 3;
    }

    /** An object list: its count byte, then the objects. */
    static byte[] count(byte[] things) {
        byte[] entry = new byte[things.length + 1];
        entry[0] = (byte) (things.length / 4);
        System.arraycopy(things, 0, entry, 1, things.length);
        return entry;
    }

    /** 16 * sqrt(i) for i 0..255 as shorts, so logScale is a square root. */
    static byte[] shiftTable() {
        byte[] table = new byte[512];
        for (int i = 0; i < 256; i++) {
            int value = (int) (16 * Math.sqrt(i));
            table[i * 2] = (byte) (value >> 8);
            table[i * 2 + 1] = (byte) value;
        }
        return table;
    }

    /** Heading h points h * 22.5 degrees clockwise on screen from right. */
    static double angle(int heading) {
        return Math.toRadians(heading * 22.5);
    }

    /** The four corners of the car's box, 20 long and 12 wide round its centre, going round it. */
    static byte[] corners(boolean xs) {
        int[][] box = {{10, 6}, {10, -6}, {-10, -6}, {-10, 6}};
        byte[] table = new byte[64];
        for (int h = 0; h < 16; h++) {
            double c = Math.cos(angle(h));
            double s = Math.sin(angle(h));
            for (int k = 0; k < 4; k++) {
                double x = box[k][0] * c - box[k][1] * s;
                double y = box[k][0] * s + box[k][1] * c;
                table[h * 4 + k] = (byte) Math.round(xs ? x : y);
            }
        }
        return table;
    }

    /** Where the 8 x 8 smoke sprite goes: centred 12 pixels behind the car. */
    static byte[] smoke(boolean xs) {
        byte[] table = new byte[16];
        for (int h = 0; h < 16; h++) {
            table[h] = (byte) (Math.round(-12 * (xs ? Math.cos(angle(h)) : Math.sin(angle(h)))) - 4);
        }
        return table;
    }

    /** The blast's rectangles (dx, dy, w, h); frame f draws groups f to f + 5, dx 99 draws nothing. */
    static final byte[] BLAST = {-3, -3, 6, 6, -8, -5, 8, 8, 1, -9, 8, 8, -4, 1, 10, 8, -12, -11, 10, 10,
            3, 3, 10, 10, -14, 2, 8, 8, 6, -14, 8, 8, 99, 0, 0, 0};

    static int num(String word) {
        return Integer.parseInt(word);
    }
}
