/*
 * Starts each mode from the main menu and checks the results panel text. start picks modes,
 * category and difficulty, dismisses a first-time notice and turns auto-fire on; results waits for
 * the game state to end. Timed modes compare with MenuScreen.formatTime of the timer, score modes
 * with a number. The last test uses cheat 4 to survive until the time enters the records grid,
 * then checks the name and time saved in slot 3.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

/** Each mode started from the modes menu at a difficulty, played until the ship is lost, ends on the results panel. */
public class ModesTest {
    /** Main menu → modes → the mode → the difficulty (and its one-time notice); returns the running mode. */
    static Mode start(int category, int difficulty) throws Exception {
        Renderer r = Host.toMainMenu();
        Host.choose(2);
        Host.choose(category);
        Host.choose(difficulty);
        // Item 49 + category is a notice shown only the first time, so it is dismissed only when
        // present.
        if (r.state == 2 && r.menuscreen.getCurrentItem() == 49 + category) Host.press(Host.SOFT_LEFT);
        assertEquals("in the game", 1, r.state);
        // '0' toggles auto-fire, so it is pressed only when off.
        if (!r.levelscreen.autoFire) Host.press('0'); // auto-fire on, as at the start
        Mode mode = r.levelscreen.overlay;
        assertEquals(category, mode.getCategory());
        assertEquals(difficulty, mode.getDifficulty());
        return mode;
    }

    /** Waits for the end of the mode and returns the text of the results panel. */
    static String results(Mode mode) throws Exception {
        Renderer r = Renderer.instance;
        assertTrue("the mode ends", Host.waitFor(() -> r.state != 1, 240000));
        assertEquals("results panel", 4, r.state);
        // The same Mode object is still held after the game, so its timer gives the final value.
        assertSame(mode, r.levelscreen.overlay);
        // The panel text may be set after the state changes.
        assertTrue(Host.waitFor(() -> r.resultText != null, 3000));
        return r.resultText.toString();
    }

    @Test
    public void survivalAtMasterShowsItsTime() throws Exception {
        Mode mode = start(0, 4);
        String text = results(mode);
        assertTrue("the clock ran", mode.getTimer() > 0);
        assertEquals("TIME " + MenuScreen.formatTime(mode.getTimer()), text);
    }

    @Test
    public void pulseAtMasterShowsItsScore() throws Exception {
        Mode mode = start(1, 4);
        String text = results(mode);
        assertTrue("formations were shot", mode.getTimer() > 0);
        assertEquals("SCORE " + mode.getTimer(), text);
    }

    @Test
    public void aScoreOfZeroAfterATimedModeShowsZero() throws Exception {
        // A timed mode runs first, so the zero score is checked right after a timer was used.
        assertTrue(results(start(0, 0)).startsWith("TIME "));
        Mode mode = start(1, 0);
        Host.press('0'); // auto-fire off: nothing is shot
        assertEquals("SCORE 0", results(mode));
    }

    @Test
    public void wavesAtHardShowsItsScore() throws Exception {
        Mode mode = start(2, 2);
        String text = results(mode);
        assertEquals("SCORE " + Renderer.instance.levelscreen.score, text);
    }

    @Test
    public void rushAtMasterShowsItsTime() throws Exception {
        Mode mode = start(3, 4);
        String text = results(mode);
        assertTrue("the clock ran", mode.getTimer() > 0);
        assertEquals("TIME " + MenuScreen.formatTime(mode.getTimer()), text);
    }

    @Test
    public void bossRushLostShowsNoTime() throws Exception {
        Mode mode = start(4, 0);
        assertNotNull("the first boss is up", Renderer.instance.levelscreen.popup);
        String text = results(mode);
        // The ship was lost before the last boss, so no time is shown.
        assertFalse(mode.isFinished());
        assertEquals("TIME ---", text);
    }

    @Test
    public void aTimeBeatingTheGridIsNamedAndKept() throws Exception {
        Renderer r = Host.toMainMenu();
        Mode mode;
        try {
            // The cheat toggles, so it is typed only when off; the finally turns it off again for
            // other tests even if the wait fails.
            if (!r.isCheatOn(4)) Host.cheat("6077");
            assertTrue("god mode", r.isCheatOn(4));
            mode = start(0, 0);
            // survives until the time beats the grid's entry for survival at easy, then is lost
            assertTrue(Host.waitFor(() -> r.menuscreen.canAdjustValue(0, 0, mode.getTimer()), 240000));
        } finally {
            if (r.isCheatOn(4)) Host.cheat("6077");
        }
        assertTrue(Host.waitFor(() -> r.state != 1, 60000));
        assertEquals("initials editor", 24, r.menuscreen.getCurrentItem());
        Host.wait(500);
        Host.press(Host.UP);
        // The column value indexes this alphabet after UP moved it.
        char initial = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(r.menuscreen.getColumnValue(0));
        Host.press(Host.SOFT_LEFT);
        assertEquals("records grid with the entry", 15, r.menuscreen.getCurrentItem());
        byte[] kept = SceneFactory.readData(3);
        // The low byte of the first int holds the initial's character code.
        assertEquals("name", initial, Renderer.readInt(kept, 0) & 255);
        assertEquals("time", mode.getTimer(), Renderer.readInt(kept, 4));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitFor(() -> r.state == 4, 3000));
    }
}
