/*
 * Pauses and resumes the MIDlet in level 1 to check the pause flow: resuming shows the overlay and
 * the first key only dismisses it. The right soft key then opens the pause menu on Continue,
 * quitting asks for confirmation, and End game reaches the results state 4.
 */
package unnamed;

import static org.junit.Assert.*;

import com.ea.sdk.SDKMIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pausingShowsTheOverlayAndTheRightSoftKeyOpensThePauseMenu() throws Exception {
        Renderer r = Host.toMainMenu();
        Host.open(1, 0, 0);                                   // levels, 1-5, level 1
        // The notice shows only while its hint is unseen, so it is dismissed only when state 2
        // shows it.
        if (r.state == 2) Host.press(Host.SOFT_LEFT);         // its one-time notice
        assertEquals("in the level", 1, r.state);
        MIDletBridge.getMIDletAccess(SDKMIDlet.instance).pauseApp();
        // The waits give the game loop time to handle the pause and the resume before the overlay
        // flag is read.
        Host.wait(600);
        MIDletBridge.getMIDletAccess(SDKMIDlet.instance).startApp();
        Host.wait(600);
        assertTrue("pause overlay", r.pauseOverlay);
        Host.press(Host.LEFT);
        assertFalse("the first key dismisses it", r.pauseOverlay);
        assertEquals(1, r.state);
        Host.press(Host.SOFT_RIGHT);
        assertEquals("pause menu", 1, r.menuscreen.getCurrentItem());
        assertEquals("on continue", 0, r.menuscreen.getCurrentOption());
        Host.open(3);                                         // quit to menu
        assertEquals("its confirmation", 40, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_RIGHT);                          // no
        assertEquals(1, r.menuscreen.getCurrentItem());
        Host.open(0);                                         // continue
        assertEquals(1, r.state);
        Host.press(Host.SOFT_RIGHT);
        Host.open(2);                                         // end game
        Host.wait(300);
        assertEquals("results", 4, r.state);
    }
}
