package unnamed;

import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/** Runs the real MIDlet once in MicroEmulator's Headless host and presses its keys. */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static synchronized Renderer start() throws Exception {
        if (Renderer.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "360", "360", "--propertiesjad", "target/shooter.jad",
                "com.ea.sdk.SDKMIDlet"});
        }
        long end = System.currentTimeMillis() + 20000;
        while (Renderer.instance == null && System.currentTimeMillis() < end) Thread.sleep(50);
        return Renderer.instance;
    }

    /** From the start, the menus, a level, its pause menu or the results: reaches the main menu. */
    static Renderer toMainMenu() throws Exception {
        Renderer r = start();
        for (int i = 0; i < 300 && !(r.state == 2 && r.menuscreen.getCurrentItem() == 0); i++) {
            if (r.phase < 12) { wait(100); continue; }
            int item = r.menuscreen.getCurrentItem();
            if (r.state == 1) press(SOFT_RIGHT); // in play: opens the pause menu
            else if (r.state == 2 && item == 1) { press(DOWN); press(DOWN); press(DOWN); press(FIRE); } // quit
            else if (r.state == 2 && item == 40) press(SOFT_LEFT); // yes, quit
            else if (r.state == 2 && (item == 22 || item == 23)) press(SOFT_LEFT); // initials, high scores: OK
            else if (r.state == 2 && item == 48) press(FIRE); // notice
            else press(r.state == 2 || r.state == 4 ? SOFT_RIGHT : i % 2 == 0 ? SOFT_LEFT : FIRE);
        }
        assertEquals("menu", 2, r.state);
        assertEquals("main menu", 0, r.menuscreen.getCurrentItem());
        wait(2000);
        return r;
    }

    static void wait(int ms) throws InterruptedException { Thread.sleep(ms); }

    static void press(int key) throws InterruptedException {
        GameScreen.getInstance().keyPressed(key);
        wait(150);
        GameScreen.getInstance().keyReleased(key);
        wait(150);
    }

    /** Types a cheat: '#' and then the four digits. */
    static void cheat(String digits) throws InterruptedException {
        press('#');
        for (int i = 0; i < digits.length(); i++) press(digits.charAt(i));
    }

    /** Holds a key for ms milliseconds. */
    static void hold(int key, int ms) throws InterruptedException {
        GameScreen.getInstance().keyPressed(key);
        wait(ms);
        GameScreen.getInstance().keyReleased(key);
    }

    /** In a menu list, moves the cursor to option n and selects it. */
    static void select(Renderer r, int n) throws InterruptedException {
        for (int i = 0; i < 10 && r.menuscreen.getCurrentOption() != n; i++) {
            press(r.menuscreen.getCurrentOption() < n ? DOWN : UP);
        }
        press(FIRE);
    }
}
