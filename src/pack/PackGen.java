/*
 * Builds the pack from text sources: main fills an array of 120 entries with fixed font, language
 * and music entries and with entries parsed from strings.txt, menu.txt, games.txt, images.txt and
 * levels.txt, then write lays them end to end in df0_0 and records where each starts in index.
 * images and levels store into the same array by id, after the strings entry is placed, so an id
 * they name replaces whatever was there. Values inside entries are written big-endian by
 * DataOutputStream or by hand, while the index fields are little-endian from le.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the resource pack (files "index" and "df0_0") from the plain sources beside it.
 * Usage, from the repository root: java src/pack/PackGen.java src/pack target/classes
 * Pack: one block of 120 entries, little-endian index, read by PackedResourceStream.
 */
public class PackGen {
    /**
     * FIRST_LEVEL matches the first of LevelTable.levels, and the 15 levels there end at entry
     * 105.
     */
    static final int ENTRIES = 120, STRINGS = 80, FIRST_LEVEL = 91;
    // A silent standard MIDI file: one track holding a 480-tick rest (2.5 s).
    static final byte[] SILENT_MIDI = bytes(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 5, 0x83, 0x60, 0xFF, 0x2F, 0);
    /**
     * Set by main before any source file is read.
     */
    static Path src;

    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        byte[][] e = new byte[ENTRIES][];
        // Entries no source fills stay zero-length, so their offset equals the next entry's.
        Arrays.fill(e, new byte[0]);
        e[0] = bytes(64, 1, 0);          // font 0: lcdui proportional, bold, medium
        e[2] = bytes(64, 0, 8);          // font 1: lcdui proportional, plain, small
        e[4] = bytes(1, STRINGS);        // one language, its texts in entry 80
        e[5] = games();
        e[6] = menu();
        // Entries 7 to 21, fifteen of them, all get the same tune.
        for (int i = 7; i < 22; i++) {
            e[i] = SILENT_MIDI;
        }
        e[STRINGS] = strings();
        images(e);
        levels(e);
        write(e, Paths.get(args[1]));
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    // Lines of a source file without blank lines and whole-line comments.
    static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        // Reading as US_ASCII makes any non-ASCII byte throw and stops the build.
        for (String l : Files.readAllLines(src.resolve(name), StandardCharsets.US_ASCII)) {
            if (!l.trim().isEmpty() && !l.trim().startsWith("#")) {
                out.add(l);
            }
        }
        return out;
    }

    // Whitespace-separated words of a line, without a trailing "# comment".
    static String[] words(String line) {
        int hash = line.indexOf('#');
        // "item 3 7 # note" gives ["item", "3", "7"].
        return (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
    }

    // "a" or "a-b" as the first and last number of a range.
    static int[] range(String s) {
        // Searching from index 1 keeps a leading minus with the number: "-3" is one value,
        // "91-105" gives [91, 105].
        int dash = s.indexOf('-', 1);
        return dash < 0 ? new int[]{Integer.parseInt(s), Integer.parseInt(s)}
                : new int[]{Integer.parseInt(s.substring(0, dash)), Integer.parseInt(s.substring(dash + 1))};
    }

    // strings.txt "id=text" -> u16 count, u16 off[count + 1] (absolute), the text bytes.
    static byte[] strings() throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String l : lines("strings.txt")) {
            int eq = l.indexOf('=');
            // Only the first '=' splits, so a text may hold '=' and keeps its spacing; a repeated
            // id keeps its last line.
            texts.put(Integer.parseInt(l.substring(0, eq).trim()), l.substring(eq + 1));
        }
        // The count comes from the highest id, and missing ids become empty texts.
        int count = texts.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(count);
        for (int i = 0; i <= count; i++) {
            // Offsets count from the entry start, past the count and the table. Texts "Hi" and
            // "Yo" give count 2, then offsets 8, 10 and 12.
            d.writeShort(2 + 2 * (count + 1) + body.size());
            if (i < count) {
                body.write(texts.getOrDefault(i, "").getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The text bytes follow the table, which needed only their running sizes.
        body.writeTo(d);
        return out.toByteArray();
    }

    // menu.txt -> short 0, then the item (5 shorts), entry (4 shorts) and soft-key row (2 shorts) tables.
    static byte[] menu() throws IOException {
        Map<String, Integer> rowIds = new HashMap<>();
        List<int[]> rows = new ArrayList<>(), items = new ArrayList<>(), entries = new ArrayList<>();
        for (String l : lines("menu.txt")) {
            String[] w = words(l);
            if (w[0].equals("row")) {
                // Rows are numbered in declaration order; an item naming a row not declared above
                // it throws when the missing id is unboxed.
                rowIds.put(w[1], rows.size());
                rows.add(new int[]{Integer.parseInt(w[2]), Integer.parseInt(w[3])});
            } else if (w[0].equals("item")) {
                int id = Integer.parseInt(w[1]);
                while (items.size() <= id) {
                    // Skipped ids become placeholder items with an empty entry range at the
                    // current position.
                    items.add(new int[]{0, entries.size(), entries.size(), 0, 0});
                }
                // The first and end entry indices start equal, an empty range that following entry
                // lines extend.
                items.set(id, new int[]{Integer.parseInt(w[2]), entries.size(), entries.size(),
                        rowIds.get(w[3]), rowIds.get(w[4])});
            } else {
                // Any other line is an entry: two numbers, a target of 0 when absent, and 0 for
                // "off" in the fourth word, else 1.
                int target = w.length > 2 ? Integer.parseInt(w[2]) : 0;
                entries.add(new int[]{Integer.parseInt(w[0]), Integer.parseInt(w[1]), target,
                        w.length > 3 && w[3].equals("off") ? 0 : 1});
                // Extends the range of the last item in the list.
                items.get(items.size() - 1)[2] = entries.size();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(0);
        // Each table is its row count followed by its rows flattened, in the order items, entries,
        // rows.
        for (List<int[]> table : Arrays.asList(items, entries, rows)) {
            d.writeShort(table.size());
            for (int[] r : table) {
                for (int v : r) {
                    d.writeShort(v);
                }
            }
        }
        return out.toByteArray();
    }

    // games.txt -> byte 0, byte n, n names, the title/catalogue/description id tables, 11 UI text ids.
    static byte[] games() throws IOException {
        List<String[]> products = new ArrayList<>();
        String[] ui = null;
        for (String l : lines("games.txt")) {
            String[] w = words(l);
            if (w[0].equals("product")) {
                products.add(w);
            } else {
                // Any line not starting with "product" replaces ui, so the last one is used; its
                // first word is skipped below.
                ui = w;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(0);
        d.writeByte(products.size());
        for (String[] p : products) {
            d.writeByte(p[1].length());
            // writeBytes writes only the low byte of each char.
            d.writeBytes(p[1]);
        }
        // Written column by column: for two products t1, t2, then c1, c2, then d1, d2.
        for (int column = 2; column < 5; column++) {
            for (String[] p : products) {
                d.writeShort(Integer.parseInt(p[column]));
            }
        }
        for (int i = 1; i < ui.length; i++) {
            d.writeShort(Integer.parseInt(ui[i]));
        }
        return out.toByteArray();
    }

    // images.txt "ids width frameHeight frames [colour|blank]" -> PNG vertical frame strips.
    static void images(byte[][] e) throws IOException {
        for (String l : lines("images.txt")) {
            String[] w = words(l);
            int[] ids = range(w[0]);
            int width = Integer.parseInt(w[1]), height = Integer.parseInt(w[2]), frames = Integer.parseInt(w[3]);
            // "blank" leaves every frame transparent; another fifth word is read as a hex RGB
            // colour.
            boolean blank = w.length > 4 && w[4].equals("blank");
            for (int id = ids[0]; id <= ids[1]; id++) {
                BufferedImage img = new BufferedImage(width, height * frames, BufferedImage.TYPE_INT_ARGB);
                Graphics g = img.getGraphics();
                Color base = w.length > 4 && !blank ? new Color(Integer.parseInt(w[4], 16))
                        : Color.getHSBColor(id * 0.618f % 1f, 0.6f, 0.95f);
                for (int f = 0; f < frames && !blank; f++) {
                    // Frames darken evenly: with 4 frames, frame 0 is at full colour and frame 3
                    // at 0.7.
                    float shade = 1f - 0.4f * f / frames;
                    g.setColor(new Color((int) (base.getRed() * shade), (int) (base.getGreen() * shade),
                            (int) (base.getBlue() * shade)));
                    g.fillRect(0, f * height, width, height);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                // Every id in the range gets its own PNG of the same shape.
                e[id] = png.toByteArray();
            }
        }
    }

    static final List<String> OPCODES = Arrays.asList("move", "batch", "form", "row", "col", "arrive",
            "fire", "kill", "end", "bonus", "boss0", "boss1", "boss2", "bosswait");

    // levels.txt -> per level, records "count, count big-endian shorts (opcode first)".
    static void levels(byte[][] e) throws IOException {
        // One below the first, so the first "level" line moves to entry 91.
        int level = FIRST_LEVEL - 1;
        ByteArrayOutputStream out = null;
        for (String l : lines("levels.txt")) {
            String[] w = words(l);
            if (w[0].equals("level")) {
                out = new ByteArrayOutputStream();
                level++;
                continue;
            }
            int opcode = OPCODES.indexOf(w[0]);
            // One record has at most six operands.
            if (opcode < 0 || w.length > 7) {
                throw new IOException("levels.txt: bad record: " + l);
            }
            // The count covers the opcode and operands; with the 0 byte the opcode becomes the
            // first short. "move 3 -1" gives 3, 0 0, 0 3, FF FF.
            out.write(w.length);
            out.write(0);
            out.write(opcode);
            for (int i = 1; i < w.length; i++) {
                int v = Integer.parseInt(w[i]);
                out.write(v >> 8);
                out.write(v);
            }
            // The entry is rewritten after each record, so the size check sees the level so far.
            e[level] = out.toByteArray();
            if (e[level].length > 3500) {
                throw new IOException("levels.txt: level " + (level - FIRST_LEVEL + 1) + " is over 3500 bytes");
            }
        }
    }

    // index: skipped byte, 1 block, offsets 4 bytes wide, 0 columns, blockStart = last id, block end,
    // a dropped value, entry count, entry offsets; df0_0: the entries back to back.
    static void write(byte[][] e, Path dir) throws IOException {
        Files.createDirectories(dir);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[e.length];
        for (int i = 0; i < e.length; i++) {
            // Each offset is where that entry starts in df0_0.
            offsets[i] = data.size();
            data.write(e[i]);
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        index.write(0);
        le(index, 1, 2);
        le(index, 4, 1);
        le(index, 0, 1);
        le(index, e.length - 1, 2);
        le(index, data.size(), 4);
        le(index, 0, 4);
        le(index, e.length, 2);
        for (int o : offsets) {
            le(index, o, 4);
        }
        Files.write(dir.resolve("index"), index.toByteArray());
        Files.write(dir.resolve("df0_0"), data.toByteArray());
    }

    static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) {
            // The n low bytes, least significant first: 0x1234 with n 2 writes 0x34 then 0x12;
            // higher bytes are dropped.
            out.write(v >> 8 * i);
        }
    }
}
