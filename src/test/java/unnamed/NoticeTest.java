/*
 * Resets hints, then drives the running game with Host key presses to check that the level notice
 * and the survival notice each appear once. The first entry stops on the notice menu item, and a
 * second entry goes straight to play (state 1).
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class NoticeTest {
    @Test
    public void eachNoticeShowsOnceUntilHintsAreReset() throws Exception {
        Renderer r = Host.toMainMenu();
        // Resetting hints first makes the result independent of notices that earlier tests on the
        // same shared game may already have dismissed.
        Host.open(4, 3);                                      // options, reset hints
        Host.press(Host.SOFT_LEFT);                           // yes
        Host.toMainMenu();
        Host.open(1, 0, 0);                                   // level 1
        assertEquals("levels notice", 48, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_LEFT);                           // ok
        assertEquals(1, r.state);
        Host.toMainMenu();
        Host.open(1, 0, 0);
        assertEquals("only once", 1, r.state);
        Host.toMainMenu();
        Host.open(2, 0, 0);                                   // modes, survival, easy
        assertEquals("survival notice", 49, r.menuscreen.getCurrentItem());
        Host.press(Host.SOFT_LEFT);
        Host.toMainMenu();
        Host.open(2, 0, 0);
        assertEquals("only once", 1, r.state);
    }
}
