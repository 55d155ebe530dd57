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
        long end = System.currentTimeMillis() + 60000;
        while ((Renderer.instance == null || Renderer.instance.phase < 12) && System.currentTimeMillis() < end) Thread.sleep(50);
        return Renderer.instance;
    }

    /** From the start, a game, the results or anywhere in the menus, reaches the main menu (answering the sound question). */
    static Renderer toMainMenu() throws Exception {
        Renderer r = start();
        for (int i = 0; i < 300 && !(r.state == 2 && r.menuscreen.getCurrentItem() == 0); i++) {
            int item = r.menuscreen == null ? -1 : r.menuscreen.getCurrentItem();
            if (r.phase < 12) wait(100);
            else if (r.state != 2) press(r.state != 0 ? SOFT_RIGHT : i % 2 == 0 ? SOFT_LEFT : FIRE);
            // pause menus: up to the last entry (quit to menu); its question, name entries,
            // lists after a new entry and notices: the left soft key
            else if ((item == 1 || item == 2) && r.menuscreen.getCurrentOption() != 3) press(UP);
            else press(item <= 2 || item == 40 || item >= 15 && item <= 19 || item == 22
                    || item == 23 || item == 24 || item >= 48 ? SOFT_LEFT : SOFT_RIGHT);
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

    /** A pointer press held for a frame, then its release (screen coordinates). */
    static void tap(int x, int y) throws InterruptedException {
        GameScreen.getInstance().pointerPressed(x, y);
        wait(150);
        GameScreen.getInstance().pointerReleased(x, y);
        wait(150);
    }

    /** Moves the menu cursor down to option n of the current item. */
    static void toOption(int n) throws InterruptedException {
        for (int i = 0; i < 20 && Renderer.instance.menuscreen.getCurrentOption() != n; i++) press(DOWN);
    }

    /** From the current menu item, selects option n of each item in turn. */
    static void open(int... options) throws InterruptedException {
        for (int n : options) {
            toOption(n);
            press(FIRE);
        }
    }

    /** In the current menu, moves the selection to the given option and selects it. */
    static void choose(int option) throws InterruptedException {
        toOption(option);
        assertEquals("option", option, Renderer.instance.menuscreen.getCurrentOption());
        press(SOFT_LEFT);
        wait(500);
    }

    /** Waits up to ms until the condition holds; returns whether it did. */
    static boolean waitFor(java.util.function.BooleanSupplier condition, int ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); wait(100)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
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
}
