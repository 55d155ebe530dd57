/*
 * Holds shared static state for the scrolling grid background: the level screen, a random
 * generator, the colour theme and a scroll speed that eases toward a target. setTheme must run
 * before drawBackground, because currentTheme starts at -1 and indexes the colour arrays. Each
 * advance adds the current speed to scrollOffset, which decides where the horizontal grid lines
 * fall. The two range tests are one-axis overlap checks that the scenes use for hit testing.
 */
package unnamed;

public class Display implements Aimable, Tables {
    protected static final int[] hitWidths = { 160, 160, 240 };
    protected static final int[] hitHeights = { 700, 700, 300 };
    protected static final int[] hitDistances = { 2500, 5000, 2000 };
    /**
     * Indexed by theme: B colours the fine grid and A colours the coarse one.
     */
    private static final int[] themeColorsA = { 1590643, 2647583, 6693136, 4934989 };
    private static final int[] themeColorsB = { 661299, 990985, 2034693, 1382431 };

    static {
        int[] guideTable = {
                80, 84, 6, 90, 81, 85, 12, 30, 82, 86, 12, 50, 83, 84, 21, 0
        };
    }

    protected static LevelScreen levelScreen;
    public static RandomGen rng;
    private static int currentTheme = -1;
    public static int speedStep;
    private static int displaySpeed;
    private static int targetSpeed;
    protected static int scrollOffset;

    // two grids of lines: a fine one and a coarser one that moves faster
    public static void drawBackground(Painter g) {
        int w = Renderer.instance.getWidth();
        int h = Renderer.instance.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int spacingA = w / 6;
        g.setColor(themeColorsB[currentTheme]);
        // Vertical lines shift against the player's x by 176/1024 of its value, e.g. x 1024 gives
        // a start of -176.
        int startA = levelScreen.playerPos.x * -176 >> 10;
        for (int x = startA; x < w; x += spacingA)
            g.drawLine(x, 0, x, h);
        int startB = scrollOffset % spacingA;
        for (int y = startB; y < h; y += spacingA)
            g.drawLine(0, y, w, y);
        int spacingC = w / 4;
        g.setColor(themeColorsA[currentTheme]);
        for (int x = startA * 3 / 2; x < w; x += spacingC)
            g.drawLine(x, 0, x, h);
        for (int y = startB * 3 / 2; y < h; y += spacingC)
            g.drawLine(0, y, w, y);
    }

    public static void setTarget(int speed, boolean immediate) {
        targetSpeed = speed;
        if (immediate) displaySpeed = targetSpeed;
    }

    public static void step() { advance(false); }

    public static void advance(boolean freeze) {
        if (displaySpeed != targetSpeed)
            displaySpeed += Renderer.sign(targetSpeed - displaySpeed);
        // With freeze set, the scroll uses the base speedStep and ignores the eased speed.
        scrollOffset += freeze ? speedStep : displaySpeed;
    }

    public static LevelScreen getLevelScreen() { return levelScreen; }

    public static void ensureRng() {
        if (rng == null) rng = new RandomGen();
    }

    public static void setTheme(int theme) {
        // Integer division makes this max(1, 4) = 4. Both speeds are reset on every call, even
        // when the theme is unchanged and the palette is left alone.
        speedStep = Math.max(1, Math.min(360, 360) / 88);
        displaySpeed = speedStep;
        targetSpeed = speedStep;
        if (currentTheme == theme) return;
        Renderer.instance.setMenuPalette(theme);
        currentTheme = theme;
    }

    public static boolean rangesTouch(int startA, int startB, int spanA, int spanB) {
        // Strict test on the distance between starts: 0 and 300 with spans 200 and 100 give 300 <
        // 300, so the result is false.
        if (Math.abs(startA - startB) < spanA + spanB) return true;
        return false;
    }

    public static boolean rangesOverlap(int startA, int startB, int spanA, int spanB) {
        // Half-open intervals [start, start + span): 0 with span 266 and 266 with span 200 do not
        // overlap.
        if (startA + spanA > startB && startA < startB + spanB) return true;
        return false;
    }
}
