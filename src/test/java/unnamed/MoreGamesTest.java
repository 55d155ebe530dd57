package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void listsTheJadProductsAndAsksBeforeOpeningTheProductUrl() throws Exception {
        Renderer r = Host.toMainMenu();
        // Entry 7 of the main menu is "More games"; it is only reachable when the JAD enables it.
        for (int i = 0; i < 10 && r.menuscreen.getCurrentOption() != 7; i++) Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals("more-games screen", 3, r.state);
        ProductSelectScreen s = r.gameselectscreen;
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals("confirm question", 1, s.screenState);
        assertEquals("second product's catalogue URL", "http://localhost/cat/tetris", s.currentUrl);
        // The left soft key would now call platformRequest and end the shared MIDlet: go back.
        Host.press(Host.SOFT_RIGHT);
        assertEquals("back to the list", 0, s.screenState);
        Host.press(Host.SOFT_RIGHT);
        assertEquals("back to the menu", 2, r.state);
    }
}
