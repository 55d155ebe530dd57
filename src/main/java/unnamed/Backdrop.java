/*
 * Draws a two-layer scrolling grid backdrop, keeps the shared scroll and speed state that moves
 * it, and offers two interval tests used for hit checks. setTheme must run before drawGrid,
 * because currentTheme starts at -1 and indexes the color tables. Each advance call eases the
 * current speed toward setSpeed's target and adds it to scroll, which drawGrid turns into the
 * vertical line offset.
 */
package unnamed;

public class Backdrop implements Updatable, Paintable {
    protected static World world;
    protected static int scroll = 0;
    public static Resources resources;
    private static int currentTheme = -1;
    public static int baseSpeed;
    private static int currentSpeed;
    private static int targetSpeed;

    protected static final int[] levelWidths = {160, 160, 240};
    protected static final int[] levelGaps = {700, 700, 300};
    protected static final int levelSpacings[] = {2500, 5000, 2000};
    /**
     * Indexed by theme, so themes 0 to 3 are valid; gridShades colors the fine grid and gridColors
     * the coarse one.
     */
    private static final int[] gridColors = {1590643, 2647583, 6693136, 4934989};
    private static final int gridShades[] = {
            661299, 990985, 2034693, 1382431
    };

    static {
        // table built but never used
        int[] entries = {61, 65, 6, 90, 62, 66, 12,
                30, 63, 67, 12, 50, 64, 65, 21, 0
        };
    }

    public static void drawGrid(Painter surface) {
        int w = GameScreen.instance.getScreenWidth();
        int h = GameScreen.instance.getScreenHeight();
        surface.setColor(0);
        surface.fillRect(0, 0, w, h);
        int pxPerL = w / 6;
        surface.setColor(gridShades[currentTheme]);
        // The minus binds before the shift, so camera.x 1024 gives -176. The coarse layer
        // multiplies both offsets by 3/2 so it moves faster than the fine one.
        int offsetX = -(world.camera.x * 176) >> 10;
        int pos;
        for (pos = offsetX; pos < w; pos += pxPerL)
            surface.drawLine(pos, 0, pos, h);

        int offsetY = scroll % pxPerL;
        for (pos = offsetY; pos < h; pos += pxPerL)
            surface.drawLine(0, pos, w, pos);

        pxPerL = w / 4;
        surface.setColor(gridColors[currentTheme]);
        for (pos = offsetX * 3 / 2; pos < w; pos += pxPerL)
            surface.drawLine(pos, 0, pos, h);

        for (pos = offsetY * 3 / 2; pos < h; pos += pxPerL)
            surface.drawLine(0, pos, w, pos);

    }

    public static void setSpeed(int yVel, boolean immediate) {
        Backdrop.targetSpeed = yVel;
        if (immediate)
            currentSpeed = Backdrop.targetSpeed;
    }

    public static void advance() {
        advanceBy(false);
    }

    public static void advanceBy(boolean ignoreLevelSpeed) {
        // Speed changes by one unit per call: going from 1 to 4 takes three calls. The easing
        // still runs when ignoreLevelSpeed adds baseSpeed instead.
        if (currentSpeed != targetSpeed)
            currentSpeed += GameScreen.sign(targetSpeed - currentSpeed);
        scroll += ignoreLevelSpeed ? baseSpeed : currentSpeed;
    }

    public static World getWorld() {
        return world;
    }

    public static void initResources() {
        if (resources == null)
            resources = new Resources();
    }

    public static void setTheme(int theme) {
        // Integer division gives 128 / 88 = 1, so baseSpeed is 1. Speeds reset on every call, even
        // for an unchanged theme; only applyTheme is skipped.
        currentSpeed = baseSpeed = Math.max(1, Math.min(128, 128) / 88);
        targetSpeed = baseSpeed;
        if (currentTheme == theme)
            return;
        GameScreen.instance.applyTheme(theme);
        currentTheme = theme;
    }

    public static boolean isNear(int a, int b, int reachA, int reachB) {
        // Strict test: distance 10 with reaches 5 and 5 is not near.
        if (Math.abs(a - b) < reachA + reachB)
            return true;
        else
            return false;
    }

    /**
     * True when [a, a+lenA) intersects [b, b+lenB).
     */
    public static boolean overlaps(int a, int b, int lenA, int lenB) {
        // Touching ends do not count: a=0, lenA=5, b=5 gives false.
        if (a + lenA > b && a < b + lenB)
            return true;
        else
            return false;
    }

}
