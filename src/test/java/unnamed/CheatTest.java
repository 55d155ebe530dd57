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
    }
}
