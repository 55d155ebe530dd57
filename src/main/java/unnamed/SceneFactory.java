/*
 * Provides the static helpers the rest of the program uses for text, saved data and pack entries.
 * parseData keeps the language table, and setLanguage loads one language's strings entry, into
 * which getText and formatText return PackedString views without copying bytes. Width and drawing
 * calls use the lcdui Font given to setFont and the Graphics of the Painter given to beginFrame,
 * so both must be set before any text is measured or drawn. Each save slot is a record store
 * holding a single record.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Static utility: lcdui-font text, the string table and language, record-store slots and pack I/O. */
public final class SceneFactory {
    /**
     * Same bit values as the lcdui Graphics anchors, so TOP | LEFT can be passed straight to
     * Graphics.drawChars.
     */
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
    public static MIDlet midlet;
    public static String basePath = "";
    private static Font font;
    private static Painter painter;
    private static byte[] langs;
    /**
     * Strings entry of the current language; view points PackedStrings into this array, so they
     * change meaning once another language is loaded.
     */
    private static byte[] strings;
    private static int language;
    /**
     * Scratch buffer filled by toChars; it holds only the last run converted and grows to the
     * longest run seen.
     */
    private static char[] chars = new char[64];

    public static void init(MIDlet m) {
        midlet = m;
    }

    // Slot k is record store "d" + k holding one record, id 1.
    public static byte[] readData(int slot) {
        try {
            // Opening with create set to false throws for a slot never written, and that lands in
            // the catch as null.
            RecordStore rs = RecordStore.openRecordStore("d" + slot, false);
            byte[] record = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeData(int slot, byte[] data) {
        try {
            // The store is created on first write; record 1 is overwritten when present, so a slot
            // keeps one record. Errors are ignored and the caller gets no signal.
            RecordStore rs = RecordStore.openRecordStore("d" + slot, true);
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static boolean isResumeCleared() {
        // No store, an empty store or any read error all count as cleared.
        return readData(1) == null;
    }

    public static void deleteData(int slot) {
        try {
            // Deleting a store that does not exist throws, which is ignored.
            RecordStore.deleteRecordStore("d" + slot);
        } catch (Exception e) {
        }
    }

    // langTable: u8 language count, then the strings entry of each language.
    public static int parseData(byte[] langTable) {
        langs = langTable;
        return langTable[0];
    }

    // With one language nothing needs asking; otherwise a negative result asks, language 0 preset.
    public static int findScene(int saved) {
        // With a count of 3, a saved 2 is returned as is; -1 or 5 falls through.
        if (saved >= 0 && saved < langs[0]) return saved;
        if (langs[0] == 1) return 0;
        // Loads language 0 so the language question can be shown in it.
        setLanguage(0);
        return -1;
    }

    public static int getLanguage() {
        return language;
    }

    public static void setLanguage(int lang) {
        language = lang;
        // The mask reads the entry number unsigned, so entries 128 to 255 work; the whole entry is
        // read into memory.
        strings = PackedResourceStream.readBytes(langs[1 + lang] & 0xFF);
    }

    // Every text group comes with the language.
    public static boolean hasScene(int group) {
        return strings != null;
    }

    public static void loadScene(int group) {
        // Reloads the current language's entry; group is not used.
        setLanguage(language);
    }

    public static short decodeUnit(short b) {
        return b;
    }

    public static short encodeUnit(short c) {
        return c;
    }

    public static PackedString getText(int id, PackedString buf) {
        return view(strings, id, buf);
    }

    // Fills "\0" of text id with value, in buf.
    public static PackedString formatText(int id, int value, PackedString buf) {
        buf = getText(id, buf);
        PackedString formatted = buf.concatInt(value);
        // Copying the fields back makes the returned object the one passed in, when one was
        // passed.
        buf.data = formatted.data;
        buf.offset = formatted.offset;
        buf.length = formatted.length;
        buf.flags = formatted.flags;
        return buf;
    }

    public static PackedString getOptionText(int lang, int id, PackedString buf) {
        // Another language's entry is read from the pack on every call and not kept; the current
        // strings stay loaded.
        return view(lang == language ? strings : PackedResourceStream.readBytes(langs[1 + lang] & 0xFF), id, buf);
    }

    // Strings entry: u16 count, u16 off[count + 1], text bytes; text i = bytes off[i]..off[i + 1].
    private static PackedString view(byte[] table, int id, PackedString buf) {
        if (buf == null) buf = new PackedString();
        // Offsets are absolute within the entry. For id 0, off[0] is read at byte 2 and off[1] at
        // byte 4; with 10 and 13 there, the text is bytes 10 to 12, length 3.
        int start = readShort(table, 2 + 2 * id);
        buf.data = table;
        buf.offset = start;
        buf.length = (short) (readShort(table, 4 + 2 * id) - start);
        buf.flags = 1;
        return buf;
    }

    // data: lcdui Font face, style, size; the glyph image is not used.
    public static Object createFont(ImageHolder img, byte[] data) {
        // The image argument is not used.
        return Font.getFont(data[0], data[1], data[2]);
    }

    public static void setFont(Object f) {
        font = (Font) f;
    }

    public static void beginFrame(Painter p) {
        painter = p;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getLineOffset() {
        return 0;
    }

    public static int getTextWidth(PackedString text) {
        return getCharsWidth(text, 0, text.length());
    }

    public static int getCharsWidth(PackedString text, int start, int count) {
        // Fills chars as a side effect, which drawChars relies on.
        return font.charsWidth(toChars(text, start, count), 0, count);
    }

    public static void drawText(PackedString text, int x, int y, int anchor) {
        drawChars(text, 0, text.length(), x, y, anchor);
    }

    // Draws in white, leaving the painter's colour as it was.
    public static void drawChars(PackedString text, int start, int count, int x, int y, int anchor) {
        Graphics g = painter.graphics;
        int w = getCharsWidth(text, start, count);
        // With a width of 40 and HCENTER at x 100, drawing starts at x 80.
        if ((anchor & HCENTER) != 0) x -= w >> 1;
        else if ((anchor & RIGHT) != 0) x -= w;
        if ((anchor & VCENTER) != 0) y -= font.getHeight() >> 1;
        else if ((anchor & BOTTOM) != 0) y -= font.getHeight();
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // Draws the chars filled by the getCharsWidth call above, so that call must stay first
        // with the same start and count.
        g.drawChars(chars, 0, count, x, y, TOP | LEFT);
        g.setColor(color);
    }

    private static char[] toChars(PackedString text, int start, int count) {
        if (chars.length < count) chars = new char[count];
        for (int i = 0; i < count; ++i) chars[i] = text.charAt(start + i);
        return chars;
    }

    // Result: [0] line count, then start and end of each line; breaks at spaces, or mid-word when
    // a word alone is too wide, and always at brk.
    public static short[] wrapText(PackedString text, short[] reuse, int maxW, short brk) {
        short[] lines = reuse != null ? reuse : new short[9];
        int lineCount = 0, len = text.length();
        for (int start = 0; start < len; ) {
            int end = start, lastSpace = -1, w = 0;
            char c = 0;
            // Stops at the end, at brk, or when the next char would pass maxW; the first char of a
            // line is always taken, so every line advances even when one char is too wide.
            while (end < len && (c = text.charAt(end)) != brk && ((w += font.charWidth(c)) <= maxW || end == start)) {
                if (c == ' ') lastSpace = end;
                ++end;
            }
            int next = end;
            // Cut by width inside a word: the line ends at the last space after its start. With
            // each char 10 wide and maxW 40, "ab cd" stops at 'd' with end 4 and lastSpace 2, so
            // the line is 0 to 2 and the next starts at 3, giving [2, 0, 2, 3, 5].
            if (end < len && c != brk && c != ' ' && lastSpace > start) next = end = lastSpace;
            // Drops one break char or one space at the cut; further spaces start the next line.
            if (next < len && (c == brk || text.charAt(next) == ' ')) ++next;
            // Line n needs index 2n; growth to 4n + 1 roughly doubles, so the fifth line makes 9
            // slots become 21.
            if (lines.length < 2 * ++lineCount + 1) {
                short[] larger = new short[4 * lineCount + 1];
                System.arraycopy(lines, 0, larger, 0, lines.length);
                lines = larger;
            }
            lines[2 * lineCount - 1] = (short) start;
            lines[2 * lineCount] = (short) end;
            start = next;
        }
        // Empty text gives a line count of 0.
        lines[0] = (short) lineCount;
        return lines;
    }

    // first is 1-based; the anchor places the block of lines, each line aligned horizontally.
    public static void drawTextLines(PackedString text, short[] lines, int first, int count, int x, int y, int anchor) {
        int h = getFontHeight();
        count = Math.min(count, lines[0] - first + 1);
        // The vertical anchor moves the whole block; each line is then drawn from its top.
        if ((anchor & VCENTER) != 0) y -= count * h >> 1;
        else if ((anchor & BOTTOM) != 0) y -= count * h;
        for (int i = first; i < first + count; ++i, y += h)
            drawChars(text, lines[2 * i - 1], lines[2 * i] - lines[2 * i - 1], x, y, anchor & (HCENTER | RIGHT) | TOP);
    }

    public static short readShort(byte[] data, int offset) {
        // Big-endian, with the result signed.
        return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    // Skips exactly count bytes unless the stream ends.
    public static long skip(InputStream in, long count) throws IOException {
        long done = 0;
        while (done < count) {
            long skipped = in.skip(count - done);
            // skip may return 0 before the end, so one read tells the end apart and advances a
            // byte otherwise.
            if (skipped <= 0) {
                if (in.read() < 0) break;
                skipped = 1;
            }
            done += skipped;
        }
        return done;
    }

    // Reads until len bytes or the end; -1 when nothing was read.
    public static int read(InputStream in, byte[] buffer, int offset, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int count = in.read(buffer, offset + done, len - done);
            if (count < 0) break;
            done += count;
        }
        // A zero len returns 0, not -1.
        return done == 0 && len > 0 ? -1 : done;
    }

    public static ImageHolder toImage(PackedResourceStream stream) {
        try {
            // The whole entry is loaded into memory and decoded from the bytes actually read.
            byte[] data = new byte[stream.getLength()];
            int length = stream.read(data, 0, data.length);
            ImageHolder holder = new ImageHolder();
            holder.setImage(Image.createImage(data, 0, length));
            return holder;
        } catch (IOException e) {
            return null;
        }
    }

    public static ImageHolder createImage(int w, int h) {
        ImageHolder img = new ImageHolder();
        // Image.createImage(w, h) gives a mutable image that can be drawn on.
        img.setImage(Image.createImage(w, h));
        return img;
    }
}
