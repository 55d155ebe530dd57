package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class TouchTest {
    @Test
    public void tapsWorkTheMenusAndPressingSteersTheShip() throws Exception {
        Renderer r = Host.toMainMenu();
        for (int i = 0; i < 10 && r.menuscreen.getCurrentOption() != 1; i++) Host.press(Host.UP);
        // Taps on the focus line: Levels, Levels 1-5, Level 1.
        for (int i = 0; i < 3; i++) {
            if (i > 0) Host.toOption(0); // Level 1 even when later levels are unlocked
            Host.tap(180, r.menuscreen.getFocusY());
        }
        if (r.state == 2) Host.press(Host.SOFT_LEFT); // the one-time notice
        assertEquals("level 1 started by taps", 1, r.state);
        LevelScreen l = r.levelscreen;
        GameScreen g = GameScreen.getInstance();
        int x0 = l.playerPos.x;
        g.pointerPressed(x0 + 100, 150);
        Host.wait(600); // within 500 ms of a move right, a move left is not taken

        int x1 = l.playerPos.x;
        assertTrue("pressing pulls the ship right", x1 > x0);
        g.pointerDragged(x1 - 150, 150);
        Host.wait(400);
        assertTrue("dragging steers it left", l.playerPos.x < x1);
        g.pointerReleased(x1 - 150, 150);
        Host.wait(150);
        Host.tap(355, 355); // bottom-right zone
        assertEquals("pause menu", 1, r.menuscreen.getCurrentItem());
        Host.tap(180, 5); // above the focus: up, wraps to "Quit to menu"
        Host.tap(180, r.menuscreen.getFocusY());
        Host.tap(5, 355); // left soft-key zone: yes
        assertEquals("main menu", 0, r.menuscreen.getCurrentItem());
    }
}
