/*
 * Checks the options menu end to end against the running game. Toggling sound flips option 1, its
 * label and byte 1 of record 0, and choosing a language returns to the options item. Reset all
 * data clears progress and the continue record and writes default scores and records. Reset hints
 * zeroes option 10 in memory and in record 0.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class OptionsTest {
    /**
     * Finds the sound label by its prefix among the menu's custom labels, skipping null slots, and
     * returns null when no label starts with Sound.
     */
    private static String soundLabel(MenuScreen m) {
        for (PackedString s : m.customLabels) if (s != null && s.toString().startsWith("Sound")) return s.toString();
        return null;
    }

    @Test
    public void soundLanguageResetAllDataAndResetHints() throws Exception {
        Renderer r = Host.toMainMenu();
        Host.open(4);                                         // options
        assertEquals(20, r.menuscreen.getCurrentItem());
        int sound = r.getOption(1);
        Host.press(Host.FIRE);
        assertEquals(1 - sound, r.getOption(1));
        assertEquals(sound == 0 ? "Sound: On" : "Sound: Off", soundLabel(r.menuscreen));
        assertEquals("kept for the next start", 1 - sound, SceneFactory.readData(0)[1]);
        Host.open(1);                                         // language
        assertEquals(25, r.menuscreen.getCurrentItem());
        Host.press(Host.FIRE);
        assertEquals(20, r.menuscreen.getCurrentItem());
        assertEquals(0, SceneFactory.readData(0)[0]);

        // Before the reset, data that it must clear is planted: nonzero progress and hint bytes
        // saved to record 0, a continue record, a high score in slot 1 and a records grid, each
        // given to both the menu and the renderer.
        r.setOption(2, (byte) 7);                             // progress, a saved game, a score, a record
        r.setOption(10, (byte) 63);
        r.saveOptions();
        SceneFactory.writeData(1, new byte[6]);
        int[] scores = new int[40];
        scores[1] = 9999999;
        r.menuscreen.setEntries(scores);
        r.setEntryData(scores);
        int[] grid = new int[50];
        r.menuscreen.setGridData(Mode.durations, new int[] {66, 67, 68, 69, 70}, grid);
        r.setGridData(grid);
        Host.open(2);                                         // reset all data
        assertEquals(31, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_LEFT);                           // yes
        assertEquals(20, r.menuscreen.getCurrentItem());
        assertEquals("progress", 0, r.getOption(2));
        assertEquals(0, SceneFactory.readData(0)[2]);
        assertNull("continue", SceneFactory.readData(1));
        // Reads a 24-bit little-endian value from bytes 4 to 6 of record 2; after the reset it is
        // the default score, not the planted 9999999.
        assertEquals("scores", 2000000, SceneFactory.readData(2)[4] & 255 | (SceneFactory.readData(2)[5] & 255) << 8 | (SceneFactory.readData(2)[6] & 255) << 16);
        assertEquals("records", 60000, SceneFactory.readData(3)[4] & 255 | (SceneFactory.readData(3)[5] & 255) << 8 | (SceneFactory.readData(3)[6] & 255) << 16);

        r.setOption(10, (byte) 63);
        Host.open(3);                                         // reset hints
        assertEquals(32, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_LEFT);
        assertEquals(0, r.getOption(10));
        assertEquals(0, SceneFactory.readData(0)[10]);
    }
}
