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
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
    public static MIDlet midlet;
    public static String basePath = "";
    private static Font font;
    private static Painter painter;
    private static byte[] langs;
    private static byte[] strings;
    private static int language;
    private static char[] chars = new char[64];

    public static void init(MIDlet m) {
        midlet = m;
    }

    // Slot k is record store "d" + k holding one record, id 1.
    public static byte[] readData(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("d" + slot, false);
            byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeData(int slot, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("d" + slot, true);
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static boolean isResumeCleared() {
        return readData(1) == null;
    }

    public static void deleteData(int slot) {
        try {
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
        if (saved >= 0 && saved < langs[0]) return saved;
        if (langs[0] == 1) return 0;
        setLanguage(0);
        return -1;
    }

    public static int getLanguage() {
        return language;
    }

    public static void setLanguage(int lang) {
        language = lang;
        strings = PackedResourceStream.readBytes(langs[1 + lang] & 0xFF);
    }

    // Every text group comes with the language.
    public static boolean hasScene(int group) {
        return strings != null;
    }

    public static void loadScene(int group) {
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
        PackedString r = buf.concatInt(value);
        buf.data = r.data;
        buf.offset = r.offset;
        buf.length = r.length;
        buf.flags = r.flags;
        return buf;
    }

    public static PackedString getOptionText(int lang, int id, PackedString buf) {
        return view(lang == language ? strings : PackedResourceStream.readBytes(langs[1 + lang] & 0xFF), id, buf);
    }

    // Strings entry: u16 count, u16 off[count + 1], text bytes; text i = bytes off[i]..off[i + 1].
    private static PackedString view(byte[] s, int id, PackedString buf) {
        if (buf == null) buf = new PackedString();
        int start = readShort(s, 2 + 2 * id);
        buf.data = s;
        buf.offset = start;
        buf.length = (short) (readShort(s, 4 + 2 * id) - start);
        buf.flags = 1;
        return buf;
    }

    // data: lcdui Font face, style, size; the glyph image is not used.
    public static Object createFont(ImageHolder img, byte[] data) {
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

    public static int getTextWidth(PackedString t) {
        return getCharsWidth(t, 0, t.length());
    }

    public static int getCharsWidth(PackedString t, int start, int n) {
        return font.charsWidth(toChars(t, start, n), 0, n);
    }

    public static void drawText(PackedString t, int x, int y, int anchor) {
        drawChars(t, 0, t.length(), x, y, anchor);
    }

    // Draws in white, leaving the painter's colour as it was.
    public static void drawChars(PackedString t, int start, int n, int x, int y, int anchor) {
        Graphics g = painter.graphics;
        int w = getCharsWidth(t, start, n);
        if ((anchor & HCENTER) != 0) x -= w >> 1;
        else if ((anchor & RIGHT) != 0) x -= w;
        if ((anchor & VCENTER) != 0) y -= font.getHeight() >> 1;
        else if ((anchor & BOTTOM) != 0) y -= font.getHeight();
        int c = g.getColor();
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawChars(chars, 0, n, x, y, TOP | LEFT);
        g.setColor(c);
    }

    private static char[] toChars(PackedString t, int start, int n) {
        if (chars.length < n) chars = new char[n];
        for (int i = 0; i < n; ++i) chars[i] = t.charAt(start + i);
        return chars;
    }

    // Result: [0] line count, then start and end of each line; breaks at spaces, or mid-word when
    // a word alone is too wide, and always at brk.
    public static short[] wrapText(PackedString t, short[] reuse, int maxW, short brk) {
        short[] r = reuse != null ? reuse : new short[9];
        int n = 0, len = t.length();
        for (int s = 0; s < len; ) {
            int e = s, sp = -1, w = 0;
            char c = 0;
            while (e < len && (c = t.charAt(e)) != brk && ((w += font.charWidth(c)) <= maxW || e == s)) {
                if (c == ' ') sp = e;
                ++e;
            }
            int next = e;
            if (e < len && c != brk && c != ' ' && sp > s) next = e = sp;
            if (next < len && (c == brk || t.charAt(next) == ' ')) ++next;
            if (r.length < 2 * ++n + 1) {
                short[] g = new short[4 * n + 1];
                System.arraycopy(r, 0, g, 0, r.length);
                r = g;
            }
            r[2 * n - 1] = (short) s;
            r[2 * n] = (short) e;
            s = next;
        }
        r[0] = (short) n;
        return r;
    }

    // first is 1-based; the anchor places the block of lines, each line aligned horizontally.
    public static void drawTextLines(PackedString t, short[] lines, int first, int n, int x, int y, int anchor) {
        int h = getFontHeight();
        n = Math.min(n, lines[0] - first + 1);
        if ((anchor & VCENTER) != 0) y -= n * h >> 1;
        else if ((anchor & BOTTOM) != 0) y -= n * h;
        for (int i = first; i < first + n; ++i, y += h)
            drawChars(t, lines[2 * i - 1], lines[2 * i] - lines[2 * i - 1], x, y, anchor & (HCENTER | RIGHT) | TOP);
    }

    public static short readShort(byte[] b, int off) {
        return (short) (b[off] << 8 | b[off + 1] & 0xFF);
    }

    // Skips exactly n bytes unless the stream ends.
    public static long skip(InputStream in, long n) throws IOException {
        long done = 0;
        while (done < n) {
            long k = in.skip(n - done);
            if (k <= 0) {
                if (in.read() < 0) break;
                k = 1;
            }
            done += k;
        }
        return done;
    }

    // Reads until len bytes or the end; -1 when nothing was read.
    public static int read(InputStream in, byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int k = in.read(b, off + done, len - done);
            if (k < 0) break;
            done += k;
        }
        return done == 0 && len > 0 ? -1 : done;
    }

    public static ImageHolder toImage(PackedResourceStream s) {
        try {
            byte[] b = new byte[s.getLength()];
            int n = s.read(b, 0, b.length);
            ImageHolder h = new ImageHolder();
            h.setImage(Image.createImage(b, 0, n));
            return h;
        } catch (IOException e) {
            return null;
        }
    }

    public static ImageHolder createImage(int w, int h) {
        ImageHolder img = new ImageHolder();
        img.setImage(Image.createImage(w, h));
        return img;
    }
}
