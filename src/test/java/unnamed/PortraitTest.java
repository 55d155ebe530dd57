/*
 * Resizes the shared game screen to a tall 240 by 360 to check that the splash message shows, and
 * restores a square size in finally so that later tests are not left in portrait.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class PortraitTest {
    @Test
    public void aTallScreenShowsTheTurnMessageUntilItIsWideAgain() throws Exception {
        Renderer r = Host.toMainMenu();
        GameScreen g = GameScreen.getInstance();
        try {
            g.sizeChanged(240, 360);
            Host.wait(300);
            assertTrue("portrait message", r.isSplash);
        } finally {
            g.sizeChanged(360, 360);
            Host.wait(300);
        }
        assertFalse("game back", r.isSplash);
        Host.press(Host.FIRE); // only dismisses the pause overlay shown on the way back
        assertEquals("still the main menu", 0, r.menuscreen.getCurrentItem());
    }
}
