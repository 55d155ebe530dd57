/*
 * Checks that at the main menu after start-up, Down then Up moves the selected option one step
 * forward and back, waiting a second after each press.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void startsToMainMenuAndKeysMoveTheSelection() throws Exception {
        Renderer r = Host.toMainMenu();
        int before = r.menuscreen.getCurrentOption();
        Host.press(Host.DOWN);
        Host.wait(1000);
        assertEquals(before + 1, r.menuscreen.getCurrentOption());
        Host.press(Host.UP);
        Host.wait(1000);
        assertEquals(before, r.menuscreen.getCurrentOption());
    }
}
