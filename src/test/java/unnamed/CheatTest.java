/*
 * Checks that '#' and four digits typed at the main menu toggle cheat 11 each time, both with
 * Host's plain presses and with the host's own delivery. The state is read first, since cheats
 * carry across the tests sharing the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class CheatTest {
    @Test
    public void hashThenFourDigitsTogglesACheat() throws Exception {
        Renderer r = Host.toMainMenu();
        boolean before = r.isCheatOn(11);
        Host.cheat("2001");
        assertEquals("ALL LEVELS toggled", !before, r.isCheatOn(11));
        Host.cheat("2001");
        assertEquals("ALL LEVELS toggled back", before, r.isCheatOn(11));
        // as the window's host delivers them: '#' released as '3', the next '#' as a repeat
        GameScreen screen = GameScreen.getInstance();
        screen.keyPressed('#');
        Host.wait(150);
        screen.keyReleased('3');
        for (char digit : "2001".toCharArray()) Host.press(digit);
        screen.keyRepeated('#');
        Host.wait(150);
        for (char digit : "2001".toCharArray()) Host.press(digit);
        assertEquals("ALL LEVELS toggled twice", before, r.isCheatOn(11));
    }
}
