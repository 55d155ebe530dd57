package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class CheatTest {
    private static void cheat(String digits) throws Exception {
        Host.press('#');
        for (int i = 0; i < digits.length(); i++) Host.press(digits.charAt(i));
        Host.wait(200);
    }

    @Test
    public void hashThenFourDigitsTogglesACheat() throws Exception {
        Renderer r = Host.toMainMenu();
        boolean before = r.isCheatOn(11);
        cheat("2001");
        assertEquals("ALL LEVELS toggled", !before, r.isCheatOn(11));
        cheat("2001");
        assertEquals("ALL LEVELS toggled back", before, r.isCheatOn(11));
    }
}
