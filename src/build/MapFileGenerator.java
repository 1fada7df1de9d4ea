import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a mapsforge binary map file (format version 3, as described in the published
 * "Specification: Mapsforge Binary Map File Format") from a plain text SPEC file.
 *
 * Usage: java src/build/MapFileGenerator.java OUT.map SPEC
 *
 * SPEC, one directive per line ('#' starts a comment line, blank lines are ignored):
 *   bounds MINLAT MINLON MAXLAT MAXLON      bounding box of the file (required)
 *   zoom BASE MIN MAX                       one sub-file per line, e.g. "zoom 12 11 21" (required)
 *   start LAT LON ZOOM                      optional map start position and start zoom
 *   comment TEXT                            optional comment stored in the header
 *   poi LAT LON key=value ...               a point of interest
 *   way key=value ... : LAT,LON LAT,LON ... a line, or a polygon when the last point repeats the
 *                                           first; further ": LAT,LON ..." groups are inner rings
 * Values with spaces go in double quotes: name="Faro Norte". Special keys, not stored as tags:
 * layer=N (OSM layer, -5..10, default 0) and minzoom=N (first zoom level showing the feature,
 * default 0). The keys name, addr:housenumber, ref (ways) and ele (POIs, whole meters) go into
 * the format's own fields and come back from the reader as tags with the same keys.
 * Every other key=value is a tag of the file's POI or way tag table (at most 15 per feature).
 * A POI is stored in the tile that holds it, a way in every tile its bounding box touches.
 */
public class MapFileGenerator {

    static final Pattern TOKEN = Pattern.compile("[^\\s=\"]+=(\"[^\"]*\"|\\S*)|\\S+");

    static class Feature {
        boolean poi;
        double lat, lon;
        int layer, minZoom;
        String name, house, ref;
        Integer ele;
        List<String> tags = new ArrayList<>();
        List<double[][]> rings = new ArrayList<>();
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
    }

    double minLat, minLon, maxLat, maxLon;
    List<int[]> zooms = new ArrayList<>();
    double[] start;
    String comment;
    List<Feature> features = new ArrayList<>();
    Map<String, Integer> poiTags = new LinkedHashMap<>();
    Map<String, Integer> wayTags = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java MapFileGenerator.java OUT.map SPEC");
            System.exit(2);
        }
        MapFileGenerator g = new MapFileGenerator();
        g.parse(Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8));
        byte[] data = g.write();
        Files.write(Path.of(args[0]), data);
        System.out.println(args[0] + ": " + data.length + " bytes, " + g.features.size() + " features");
    }

    // ---------------------------------------------------------------- SPEC parsing

    void parse(List<String> lines) {
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "bounds":
                        minLat = Double.parseDouble(w[1]);
                        minLon = Double.parseDouble(w[2]);
                        maxLat = Double.parseDouble(w[3]);
                        maxLon = Double.parseDouble(w[4]);
                        break;
                    case "zoom":
                        zooms.add(new int[]{Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])});
                        break;
                    case "start":
                        start = new double[]{Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])};
                        break;
                    case "comment":
                        comment = line.substring(7).trim();
                        break;
                    case "poi":
                        Feature p = new Feature();
                        p.poi = true;
                        p.lat = Double.parseDouble(w[1]);
                        p.lon = Double.parseDouble(w[2]);
                        p.minLat = p.maxLat = p.lat;
                        p.minLon = p.maxLon = p.lon;
                        String[] head = line.split("\\s+", 4);
                        tags(p, head.length > 3 ? head[3] : "", poiTags);
                        features.add(p);
                        break;
                    case "way":
                        Feature f = new Feature();
                        String[] parts = line.substring(3).split(":(?=\\s*-?[0-9.]+,)");
                        tags(f, parts[0], wayTags);
                        for (int i = 1; i < parts.length; i++) {
                            String[] pts = parts[i].trim().split("\\s+");
                            double[][] ring = new double[pts.length][];
                            for (int j = 0; j < pts.length; j++) {
                                String[] ll = pts[j].split(",");
                                ring[j] = new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
                                f.minLat = Math.min(f.minLat, ring[j][0]);
                                f.maxLat = Math.max(f.maxLat, ring[j][0]);
                                f.minLon = Math.min(f.minLon, ring[j][1]);
                                f.maxLon = Math.max(f.maxLon, ring[j][1]);
                            }
                            if (ring.length < 2) {
                                throw new IllegalArgumentException("a way needs at least 2 points");
                            }
                            f.rings.add(ring);
                        }
                        if (f.rings.isEmpty()) {
                            throw new IllegalArgumentException("way without points");
                        }
                        features.add(f);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown directive " + w[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("SPEC line " + n + ": " + e.getMessage() + ": " + line, e);
            }
        }
        if (zooms.isEmpty() || minLat >= maxLat || minLon >= maxLon) {
            throw new IllegalArgumentException("SPEC needs 'bounds' and at least one 'zoom' line");
        }
    }

    void tags(Feature f, String text, Map<String, Integer> table) {
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String tok = m.group();
            int eq = tok.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("expected key=value, got " + tok);
            }
            String key = tok.substring(0, eq);
            String value = tok.substring(eq + 1);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (key.equals("layer")) {
                f.layer = Integer.parseInt(value);
            } else if (key.equals("minzoom")) {
                f.minZoom = Integer.parseInt(value);
            } else if (key.equals("name")) {
                f.name = value;
            } else if (key.equals("addr:housenumber")) {
                f.house = value;
            } else if (key.equals("ref") && !f.poi) {
                f.ref = value;
            } else if (key.equals("ele") && f.poi) {
                f.ele = (int) Math.round(Double.parseDouble(value));
            } else {
                String tag = key + "=" + value;
                table.putIfAbsent(tag, table.size());
                f.tags.add(tag);
            }
        }
        if (f.tags.size() > 15) {
            throw new IllegalArgumentException("more than 15 tags");
        }
        if (f.layer < -5 || f.layer > 10) {
            throw new IllegalArgumentException("layer must be -5..10");
        }
    }

    // ---------------------------------------------------------------- Mercator tiles

    static int lonToTileX(double lon, int z) {
        double n = 1L << z;
        return (int) Math.min(Math.max((lon + 180) / 360 * n, 0), n - 1);
    }

    static int latToTileY(double lat, int z) {
        double s = Math.sin(Math.toRadians(lat));
        double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        double n = 1L << z;
        return (int) Math.min(Math.max(y * n, 0), n - 1);
    }

    static double tileXToLon(long x, int z) {
        return x * 360.0 / (1L << z) - 180;
    }

    static double tileYToLat(long y, int z) {
        double n = Math.PI - 2 * Math.PI * y / (1L << z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static int micro(double deg) {
        return (int) Math.round(deg * 1e6);
    }

    // ---------------------------------------------------------------- writing

    byte[] write() throws IOException {
        List<byte[]> subFiles = new ArrayList<>();
        for (int[] z : zooms) {
            subFiles.add(subFile(z[0], z[1], z[2]));
        }
        // The header is built twice: its size fixes the sub-file start addresses written into it.
        byte[] header = header(subFiles, 0);
        header = header(subFiles, header.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        for (byte[] s : subFiles) {
            out.write(s);
        }
        return out.toByteArray();
    }

    byte[] header(List<byte[]> subFiles, int headerLength) {
        Buf b = new Buf();
        b.raw("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        b.int32(headerLength - 24); // header size without the magic byte and this field
        b.int32(3); // file version
        long size = headerLength;
        for (byte[] s : subFiles) {
            size += s.length;
        }
        b.int64(size);
        b.int64(1704067200000L); // creation date, fixed so that builds are reproducible
        b.int32(micro(minLat));
        b.int32(micro(minLon));
        b.int32(micro(maxLat));
        b.int32(micro(maxLon));
        b.int16(256); // tile size
        b.string("Mercator");
        int flags = 0x04 | (start != null ? 0x60 : 0) | (comment != null ? 0x08 : 0);
        b.byte8(flags);
        if (start != null) {
            b.int32(micro(start[0]));
            b.int32(micro(start[1]));
            b.byte8((int) start[2]);
        }
        if (comment != null) {
            b.string(comment);
        }
        b.string("MapFileGenerator");
        for (Map<String, Integer> table : List.of(poiTags, wayTags)) {
            b.int16(table.size());
            for (String tag : table.keySet()) {
                b.string(tag);
            }
        }
        b.byte8(zooms.size());
        long address = headerLength;
        for (int i = 0; i < zooms.size(); i++) {
            b.byte8(zooms.get(i)[0]);
            b.byte8(zooms.get(i)[1]);
            b.byte8(zooms.get(i)[2]);
            b.int64(address);
            b.int64(subFiles.get(i).length);
            address += subFiles.get(i).length;
        }
        return b.bytes();
    }

    byte[] subFile(int base, int zMin, int zMax) {
        int left = lonToTileX(minLon, base), right = lonToTileX(maxLon, base);
        int top = latToTileY(maxLat, base), bottom = latToTileY(minLat, base);
        int cols = right - left + 1, rows = bottom - top + 1;
        Buf tiles = new Buf();
        long[] index = new long[rows * cols];
        int indexSize = 5 * index.length;
        for (int ty = top; ty <= bottom; ty++) {
            for (int tx = left; tx <= right; tx++) {
                index[(ty - top) * cols + (tx - left)] = indexSize + tiles.size();
                tiles.raw(tile(tx, ty, base, zMin, zMax));
            }
        }
        Buf b = new Buf();
        for (long offset : index) {
            b.int40(offset);
        }
        b.raw(tiles.bytes());
        return b.bytes();
    }

    /** One tile's data, or nothing when the tile is empty (its index entry then equals the next). */
    byte[] tile(int tx, int ty, int base, int zMin, int zMax) {
        List<Feature> pois = new ArrayList<>();
        List<Feature> ways = new ArrayList<>();
        for (Feature f : features) {
            if (f.minZoom > zMax) {
                continue;
            }
            boolean inside = f.poi
                    ? lonToTileX(f.lon, base) == tx && latToTileY(f.lat, base) == ty
                    : lonToTileX(f.minLon, base) <= tx && tx <= lonToTileX(f.maxLon, base)
                    && latToTileY(f.maxLat, base) <= ty && ty <= latToTileY(f.minLat, base);
            if (inside) {
                (f.poi ? pois : ways).add(f);
            }
        }
        if (pois.isEmpty() && ways.isEmpty()) {
            return new byte[0];
        }
        // The reader takes the first N objects for a zoom level, so they go in order of first zoom.
        java.util.Comparator<Feature> byZoom = java.util.Comparator.comparingInt(f -> Math.max(f.minZoom, zMin));
        pois.sort(byZoom);
        ways.sort(byZoom);
        double tileLat = tileYToLat(ty, base), tileLon = tileXToLon(tx, base);
        Buf b = new Buf();
        for (int z = zMin; z <= zMax; z++) {
            final int zz = z;
            b.vbeU((int) pois.stream().filter(f -> Math.max(f.minZoom, zMin) == zz).count());
            b.vbeU((int) ways.stream().filter(f -> Math.max(f.minZoom, zMin) == zz).count());
        }
        Buf poiData = new Buf();
        for (Feature p : pois) {
            poiData.vbeS(micro(p.lat) - micro(tileLat));
            poiData.vbeS(micro(p.lon) - micro(tileLon));
            poiData.byte8(((p.layer + 5) << 4) | p.tags.size());
            for (String t : p.tags) {
                poiData.vbeU(poiTags.get(t));
            }
            poiData.byte8((p.name != null ? 0x80 : 0) | (p.house != null ? 0x40 : 0) | (p.ele != null ? 0x20 : 0));
            if (p.name != null) {
                poiData.string(p.name);
            }
            if (p.house != null) {
                poiData.string(p.house);
            }
            if (p.ele != null) {
                poiData.vbeS(p.ele);
            }
        }
        b.vbeU(poiData.size()); // first way offset
        b.raw(poiData.bytes());
        for (Feature w : ways) {
            Buf wb = new Buf();
            wb.int16(subTileBitmap(w, tx, ty, base));
            wb.byte8(((w.layer + 5) << 4) | w.tags.size());
            for (String t : w.tags) {
                wb.vbeU(wayTags.get(t));
            }
            wb.byte8((w.name != null ? 0x80 : 0) | (w.house != null ? 0x40 : 0) | (w.ref != null ? 0x20 : 0));
            if (w.name != null) {
                wb.string(w.name);
            }
            if (w.house != null) {
                wb.string(w.house);
            }
            if (w.ref != null) {
                wb.string(w.ref);
            }
            // One way data block (no "number of way data blocks" field), single delta encoding.
            wb.vbeU(w.rings.size());
            for (double[][] ring : w.rings) {
                wb.vbeU(ring.length);
                wb.vbeS(micro(ring[0][0]) - micro(tileLat));
                wb.vbeS(micro(ring[0][1]) - micro(tileLon));
                for (int i = 1; i < ring.length; i++) {
                    wb.vbeS(micro(ring[i][0]) - micro(ring[i - 1][0]));
                    wb.vbeS(micro(ring[i][1]) - micro(ring[i - 1][1]));
                }
            }
            b.vbeU(wb.size());
            b.raw(wb.bytes());
        }
        return b.bytes();
    }

    /** The 4x4 sub tiles (zoom base+2) the way's bounding box touches, row-wise, first = highest bit. */
    static int subTileBitmap(Feature w, int tx, int ty, int base) {
        int z = base + 2;
        int x0 = lonToTileX(w.minLon, z), x1 = lonToTileX(w.maxLon, z);
        int y0 = latToTileY(w.maxLat, z), y1 = latToTileY(w.minLat, z);
        int bits = 0;
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                int sx = tx * 4 + c, sy = ty * 4 + r;
                if (x0 <= sx && sx <= x1 && y0 <= sy && sy <= y1) {
                    bits |= 1 << (15 - (r * 4 + c));
                }
            }
        }
        return bits;
    }

    /** Big-endian byte buffer with the format's variable byte encodings. */
    static class Buf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void byte8(int v) { out.write(v); }
        void raw(byte[] a) { out.write(a, 0, a.length); }
        int size() { return out.size(); }
        byte[] bytes() { return out.toByteArray(); }

        void int16(int v) { byte8(v >>> 8); byte8(v); }
        void int32(int v) { int16(v >>> 16); int16(v); }
        void int40(long v) { byte8((int) (v >>> 32)); int32((int) v); }
        void int64(long v) { int32((int) (v >>> 32)); int32((int) v); }

        /** Unsigned LEB128: 7 data bits per byte, least significant first, high bit = more follows. */
        void vbeU(int v) {
            while ((v & ~0x7F) != 0) {
                byte8((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            byte8(v);
        }

        /** Magnitude in 7-bit groups; the last byte holds 6 data bits and the sign in bit 0x40. */
        void vbeS(int v) {
            boolean negative = v < 0;
            long m = Math.abs((long) v);
            while (m > 0x3F) {
                byte8((int) (m & 0x7F) | 0x80);
                m >>>= 7;
            }
            byte8((int) m | (negative ? 0x40 : 0));
        }

        void string(String s) {
            byte[] a = s.getBytes(StandardCharsets.UTF_8);
            vbeU(a.length);
            raw(a);
        }
    }
}
