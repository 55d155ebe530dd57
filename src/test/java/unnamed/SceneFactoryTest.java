/*
 * Exercises text and record helpers: wrapping at a pixel width and at a break character, filling a
 * placeholder from another text, cutting packed text, and writing, overwriting and deleting a
 * record.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class SceneFactoryTest {
    @Test
    public void wrapsAtTheWidthAndAtTheBar() throws Exception {
        Host.start();
        PackedString text = new PackedString("one two three four five six|seven");
        // The result holds the line count at index 0 followed by start and end pairs; the bar
        // forces a break, so the third line is exactly seven.
        short[] lines = SceneFactory.wrapText(text, null, SceneFactory.getTextWidth(new PackedString("one two three")), (short) '|');
        assertEquals(3, lines[0]);
        for (int i = 1; i <= lines[0]; i++) {
            int w = SceneFactory.getCharsWidth(text, lines[2 * i - 1], lines[2 * i] - lines[2 * i - 1]);
            assertTrue(w <= SceneFactory.getTextWidth(new PackedString("one two three")));
        }
        assertEquals("seven", text.toString().substring(lines[5], lines[6]));
        // With a very large width and a break character absent from the text, the whole text fits
        // on one line.
        assertEquals(1, SceneFactory.wrapText(text, lines, 10000, (short) '#')[0]);
    }

    @Test
    public void fillsAPlaceholderFromAnotherText() throws Exception {
        Host.start();
        PackedString on = SceneFactory.getText(26, null);
        PackedString buf = new PackedString("");
        SceneFactory.getText(15, buf);
        assertEquals(SceneFactory.getText(15, null).toString().replace("\\0", on.toString()), buf.joinOne(on).toString());
    }

    @Test
    public void cutsTheRequestedPartOfAText() {
        assertEquals("sio", new PackedString("Version").substring(3, 6).toString());
        assertEquals("sio", new PackedString(8, 0).appendString("Version").substring(3, 6).toString());
    }

    @Test
    public void keepsARecordUntilItIsDeleted() throws Exception {
        Host.start();
        byte[] saved = SceneFactory.readData(1);
        SceneFactory.writeData(1, new byte[] {3, 1, 2, 3, 4, 2});
        SceneFactory.writeData(1, new byte[] {4, 0, 0, 0, 0, 1});
        assertArrayEquals(new byte[] {4, 0, 0, 0, 0, 1}, SceneFactory.readData(1));
        assertFalse(SceneFactory.isResumeCleared());
        SceneFactory.deleteData(1);
        assertNull(SceneFactory.readData(1));
        // Record 1 is put back so that later tests on the shared store see its earlier content.
        if (saved != null) SceneFactory.writeData(1, saved);
    }
}
