/*
 * Plays level 1 in god mode until its phase reaches 4, holding fire while sweeping left and right.
 * It then checks that moving on saves the six-byte record 1 and raises progress, so the level menu
 * lets the cursor reach level 2.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class ProgressTest {
    /**
     * A restart cannot be run against the one shared MIDlet, so this checks the record that load
     * phase 9 reads back for Continue at the next start.
     */
    @Test
    public void finishingALevelUnlocksTheNextAndSavesTheGameForContinue() throws Exception {
        Renderer r = Host.toMainMenu();
        Host.open(1, 0, 0);                                   // level 1
        if (r.state == 2) Host.press(Host.SOFT_LEFT);
        LevelScreen l = r.levelscreen;
        assertEquals(0, l.levelIndex);
        if (!r.isCheatOn(4)) for (int k : new int[] {35, 54, 48, 55, 55}) Host.press(k);   // god mode
        GameScreen g = GameScreen.getInstance();
        g.keyPressed(Host.FIRE);
        int held = 0;
        // The offset of 15 makes the first left sweep last 15 ticks and each later one 30; for
        // example, t = 15 to 44 gives 1, so right is held.
        for (int t = 0; t < 3000 && l.phase != 4; t++) {       // sweep left and right, firing
            int key = (t + 15) / 30 % 2 == 0 ? Host.LEFT : Host.RIGHT;
            if (key != held) {
                if (held != 0) g.keyReleased(held);
                g.keyPressed(held = key);
            }
            Host.wait(100);
        }
        g.keyReleased(held);
        g.keyReleased(Host.FIRE);
        assertEquals("level cleared", 4, l.phase);
        for (int i = 0; i < 20 && l.levelIndex == 0; i++) Host.press(Host.FIRE);
        assertEquals("next level", 1, l.levelIndex);
        byte[] save = SceneFactory.readData(1);
        assertNotNull("saved game", save);
        assertEquals(6, save.length);
        assertEquals(1, save[0]);
        // Bytes 1 to 4 hold the score little-endian; only the top byte keeps its sign, so the full
        // 32-bit value is rebuilt.
        assertEquals("score", l.score, save[1] & 255 | (save[2] & 255) << 8 | (save[3] & 255) << 16 | save[4] << 24);
        assertEquals("lives", l.lives, save[5]);
        assertTrue("progress", r.getOption(2) >= 1);
        Host.toMainMenu();
        for (int k : new int[] {35, 54, 48, 55, 55}) Host.press(k);   // god mode off
        assertFalse(r.isCheatOn(4));
        Host.open(1, 0);                                      // level page 1-5
        // Stepping to option 0 and then to option 1 lets the assertion see the cursor land on
        // level 2 only when that level is open.
        Host.toOption(0);
        Host.toOption(1);
        assertEquals("level 2 unlocked", 1, r.menuscreen.getCurrentOption());
    }
}
