/*
 * Runs one level of play: a ship at the bottom fires upward at enemy formations, a passing bonus
 * target and falling bullets, all kept in world units (x roughly -5000 to 5000 around the centre,
 * y growing upward from the ship row, 10000 spanning the play height) that projectPoint maps to
 * pixels. init sizes the layout from the canvas and allocates fixed pools once; loadLevel fills
 * levelData, and restart or startLevel reset state and call loadTriggers for the first batch of
 * level triggers. update advances one frame of frameDelta milliseconds through input, weapons,
 * enemy movement and firing, collisions and triggers. paint draws that state, advancing only
 * display counters such as the warning sweep, the displayed score and the stats reveal. phase
 * drives the flow: 0 respawning, 1 playing, 2 exploding, 3 out of lives, 4 level stats.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Display, from which it uses the static speed and scroll state (speedStep, scrollOffset,
 * setTarget, step) and the shared rng; the constructor stores this object in the inherited
 * levelScreen field.
 */
public final class LevelScreen extends Display {

    /**
     * Supplies screen size, input queries, sounds, fonts and the stored options that hold level
     * progress and the random seed.
     */
    public Renderer canvas;

    // Timing

    public int clock = 0;           // level clock in milliseconds
    /**
     * Each update adds it to clock and subtracts it from bannerTimer, comboTimeLeft and hintTimer;
     * reset and an emptied weapon set it back to 70, while bullet, bomb and respawn steps use a
     * fixed 70 instead.
     */
    public int frameDelta;          // milliseconds per frame
    /**
     * Starts at 3 so that the setPhase(0) at the end of init is not swallowed by the same-phase
     * check in setPhase, the only method that assigns it.
     */
    int phase = 3;                  // current phase
    /**
     * In phase 0 it counts down from 2000 by 70 per update (about 29 updates) and sets the ship's
     * blink frame; in phase 2 it counts updates up from 0, picks the explosion picture, and the
     * phase ends once it passes 10.
     */
    private int phaseTimer;         // phase timer (ms or frames, depending on the phase)
    /**
     * Zeroed by reset and startLevel; paint repaints the HUD grid only while it is 0, before the
     * first update of a level.
     */
    public int ticks = 0;           // level clock in frames

    // Score and lives

    int lives;                      // lives left
    int score;                      // game score
    /**
     * paint halves the gap to score each frame while the gap exceeds 2, so a jump from 0 to 100
     * shows 50, 75, 87, 93, 96, 98 and then 100.
     */
    private int displayedScore;     // score shown on the HUD, catches up with score
    /**
     * Only addScore adds to it, and it becomes the first stat value at the end of the level; the
     * bonus target adds to score directly, so its 10000 points are not counted here.
     */
    private int levelScore;         // score gained in the current level
    /**
     * Zeroed by startLevel and shown as the second stat value on the stats screen.
     */
    int bonus;                      // level bonus
    /**
     * resetCombo sets lastCombo to -1 and comboCount to 0, and resetHit sets lastHit to -1 and
     * pendingScore to 0; both run on respawn, on death and when the combo time runs out while
     * scrollLock is set.
     */
    int comboCount;
    int pendingScore;
    int lastHit;
    /**
     * Zeroed by startLevel; paint shows it only above 1, with up to three digits, and comboStreak
     * / 5 (capped at 3) selects one of four digit sprite sets, which the score line also uses.
     */
    int comboStreak;                // current combo count
    int lastCombo;
    /**
     * Once comboTimeLeft has run out while this is positive, update resets hit, combo and
     * counters; resetCounters sets it back to 0, so that reset happens only once.
     */
    public int scrollLock;
    /**
     * setComboTime sets both to the longer of the current and new time, and resetCounters quarters
     * them; paint slides the combo display up out of view during the last 200/1024 of
     * comboTimeTotal.
     */
    private int comboTimeLeft;      // combo display time left
    private int comboTimeTotal;     // combo display total time

    // Player (y at bottom of screen)

    private int unit = 0;           // horizontal step per frame
    /**
     * Recomputed from playerPos by unprojectPoint after every movement step, so its y stays 0;
     * collisions, pick-up collection, bomb launch and the beam all read it.
     */
    PooledPoint shipPos;            // ship position in world units
    /**
     * Starts at origin each level and only its x changes, by one unit per update or two thirds of
     * a unit while the beam fires.
     */
    public PooledPoint playerPos;   // ship position on screen
    /**
     * 14 units either side of origin.x, set by reset; as scaleX spans 29 units this keeps the ship
     * within about ±4827 world units.
     */
    private int minX, maxX;         // on-screen movement limits
    /**
     * Modes 1 to 3 start it at 8000; updateGun drains 70 per update (70 × gunRate / 1024 while the
     * beam fires) and each shot takes 70 × gunRate / 1024, so a gunRate of 8192 costs 560 per
     * shot; at 0 the gun falls back to mode 0.
     */
    private int cooldown;           // weapon time left (in ms)
    private int cooldownMax;        // weapon total time (in ms)
    private int gunRate;            // weapon drain rate (1024 = 1.0)
    /**
     * Pick-up kind 4 selects mode 1 (beam), kind 1 mode 2 (shot that bursts into an explosion) and
     * kind 2 mode 3 (five-column shot); mode 0 is the default single shot.
     */
    int gunMode = 0;               // current weapon
    /**
     * Increases by one each update while the beam is on; paint uses it modulo 4 as the beam's
     * animation frame.
     */
    private int bombTicks;          // beam animation ticks

    // Touch input

    private int touchDir;           // last touch direction
    /**
     * Set by every onTouch; updateMovement clears it once the ship is within one unit of touchX,
     * and while it is set the position marker follows touchX clamped to minX..maxX.
     */
    boolean touching;               // touch move in progress
    /**
     * Set by onTouch and never cleared in this class; once set, updateGun treats fire as held,
     * like autoFire.
     */
    boolean touchActive;            // touch screen in use
    /**
     * onTouch ignores direction reversals that come within 500 ms of this time.
     */
    private long lastTouchTime;     // time of the last direction change
    private int touchX;             // last touch position
    /**
     * update returns at once, clearing it, so one whole frame (clock, timers and all movement) is
     * skipped.
     */
    boolean skipFrame;              // skip the next update
    /**
     * Cycles through -1, 1 and 0 while fire is held so that held fire shoots only on every second
     * eligible update; see updateGun.
     */
    private int fireDelay;          // auto fire delay

    // Bullets, pick-ups, splashes and debris

    PooledPoint[] pickups;          // falling pick-ups
    /**
     * Pick-ups, bullets, debris and splashes each use parallel arrays with a count; entries below
     * the count are live, and removal swaps the last entry into the gap, so order is not kept and
     * removing loops run backwards.
     */
    private int[] pickupKinds;
    private int[] pickupFrames;
    int pickupCount;
    /**
     * Capacity 60; addBullet recycles the point and drops the bullet when full. Each kind indexes
     * hitWidths, hitHeights and hitDistances.
     */
    private PooledPoint[] bullets;  // enemy bullets
    private int[] bulletKinds;
    public int bulletCount;
    /**
     * Set for debris made by a kind 2 bullet reaching the ground; the phase 1 hit check tests it
     * against the ship once and then clears it, so such debris can hurt on that one check only.
     */
    private boolean[] spriteHit;    // debris that may hit the ship
    private PooledPoint[] sprites;  // debris
    private int[] spriteFrames;
    private int spriteCount = 0;
    private PooledPoint[] splashes; // splashes
    private int splashCount;
    private int[] splashFrames;

    /**
     * Starts true in init and is toggled by a key in update; updateGun treats it as held fire, and
     * paint shows it in the bottom-left icon.
     */
    boolean autoFire;               // auto fire on

    // Target

    int targetState;                // (0-3) waiting/entering/flying/leaving
    /**
     * y stays at the 9000 given in init; only x moves, from one side off screen to the other.
     */
    PooledPoint targetPos;          // target position
    /**
     * Filled from the set bits of the active mask, at most five entries: bit b gives sprite frame
     * b and pick-up kind 1 << b, and bitIndex picks the entry currently shown.
     */
    private int[] bitIndices;       // target frames
    private int[] bitValues;        // target pick-up kinds
    private int bitIndex;           // current index
    /**
     * Copied from pendingMask when a target starts and cleared when the target is hit or has left.
     */
    private int activeMask;         // active target mask (inactive if 0)
    private int bitCount;           // how many bits
    /**
     * startLevel sets it from the level's parity and every new target flips it first, so on even
     * levels the first target enters from the right moving left.
     */
    private boolean movingRight;    // moving right or left?
    /**
     * Set by trigger type 9; a new target starts only while none is on screen and this is
     * non-zero, and starting it clears this.
     */
    int pendingMask;                // mask for the next target

    // Bomb

    boolean bombActive;             // bomb is active
    /**
     * Copied from gunMode at launch, so a shot keeps its behaviour if the weapon changes while it
     * flies.
     */
    private int bombMode;           // weapon the bomb was fired with
    /**
     * Starts at the ship and rises 1050 world units per update in modes 0, 2 and 3; the beam never
     * moves it.
     */
    PooledPoint bombPos;            // bomb position
    /**
     * clock at the last launch; a new shot needs at least 200 ms after it.
     */
    private int bombStart;          // fire time
    /**
     * One bit per column of a mode 3 shot, all five set (31) at launch; checkBombHit clears the
     * bits of columns that hit something, and the shot ends when none remain.
     */
    private int bombMask;           // remaining columns

    // Explosion

    private PooledPoint explosionScreenPos; // explosion position on screen
    /**
     * True for the ship's own explosion and false for a mode 2 burst; paint draws explosion
     * circles only when false, while checkFormationHits uses the radius in both cases.
     */
    private boolean exploding;      // explosion of the ship
    private boolean explosionActive; // explosion is active
    /**
     * updateExplosion adds 400 to the radius per call and deactivates the explosion at 2000; the
     * stage chooses which circle paint draws.
     */
    private int explosionRadius, explosionStage; // explosion radius, explosion stage
    /**
     * World centre of the blast: 337 above the ship when it dies, 1000 above the shot for a mode 2
     * burst.
     */
    private PooledPoint explosionPos; // explosion position

    // Formations

    public TowerGrid[] formations;
    /**
     * Set by trigger type 2; trigger types 3 and 4 fill rows and columns of it, so a type 2 must
     * run before them.
     */
    private TowerGrid activeFormation; // formation set up by the last area trigger
    /**
     * update runs every trigger here each frame, keeps those that must wait in pendingTriggers,
     * then swaps the two vectors so the waiting ones run again next frame.
     */
    private Vector triggers;        // level triggers
    private Vector pendingTriggers; // triggers waiting for the next frame
    /**
     * setLives starts it at 400 ms; while positive, paint draws a growing, fading copy of the
     * lives digit.
     */
    private int hintTimer;          // lives counter highlight time
    /**
     * One-entry digit array so drawGlyphs can draw the lives count.
     */
    private int[] livesDigits;
    /**
     * Recomputed each update in phases 0 and 1: true while any formation with enemies left has its
     * lowest edge below world y 1350; it drives the sweeping bar and the blinking label.
     */
    private boolean warning;        // a formation is close to the bottom
    /**
     * Digit indices into shapeMasks, lowest digit first; paint draws comboLength of them as the
     * growing combo popup.
     */
    int[] comboShapes;
    int comboLength;

    // Popups and overlays

    Scene popup;
    Mode overlay;
    /**
     * 2000 ms from startLevel, lowered by frameDelta each update; paint shows the banner while
     * positive and slides it up during the last 390 ms.
     */
    private int bannerTimer;        // level banner time
    private PackedString bannerLabel; // level banner

    // Level data

    private int levelOffset;        // next level data offset
    /**
     * Loaded from options 3 to 6 in restart, increased by every spawnScore and written back in the
     * same byte order at the end of a level; reward text 120 shows it.
     */
    private int randomSeed;
    /**
     * -1 after init so the first loadLevel always reads data; levels come in blocks of five, which
     * select the theme and the speed step.
     */
    int levelIndex;                 // level index (0-14)
    /**
     * Raw trigger records for the current level, read from the start by startLevel and onward by
     * later loadTriggers calls through levelOffset.
     */
    private byte[] levelData;       // trigger data

    // Images

    private ImageHolder livesIcon;
    private ImageHolder pauseIcon;
    /**
     * Offscreen HUD strip, painted by drawGrid on the first frame of a level and copied to the
     * screen every frame.
     */
    private ImageHolder hudImage;    // hud background
    /**
     * Built once in init with the grid and two end markers, then drawn at the screen bottom every
     * frame.
     */
    private ImageHolder bottomBar;  // bottom bar background
    private PackedString pressKeyLabel;

    // Stats labels

    private PackedString statLabelA,
            statValueA,
            statLabelB,
            statValueB,
            statLabelC,
            statValueC;

    /**
     * Texts of the level stats screen, built by loadTriggers when it reads the end-of-level
     * record.
     */
    private PackedString levelLabel,
            levelTitle,
            rewardLabel;

    /**
     * 0 while the reward label scrolls in and the lines grow, 1 once the label has left the screen
     * and the lines fade.
     */
    private int fadeState;          // reward line state
    private int fadeIn;             // reward line frame
    /**
     * Zeroed when the stats are prepared and raised by paint in phase 4, so the typing speed
     * follows the paint rate; update jumps it to 30 on the first key press or tap.
     */
    private int elapsedTicks;       // frames shown on the level screen
    private int levelLabelWidth;
    private int statWidthA;
    private int statWidthB;
    private int statWidthC;
    private int pressKeyWidth;

    /**
     * Bottom line of the score digits, half a character above the HUD's lower edge.
     */
    int scoreY;                     // score line position

    // Score slots

    private PooledPoint[] slotPoints; // score positions on screen
    /**
     * A slot is drawn while its expiry is later than clock; spawnScore gives 600 ms and showScore
     * stretches that to 1000 ms.
     */
    private int[] slotExpiry;       // score expiry time
    private int[][] slotDigits;     // score digits, lowest first
    private int[] slotLength;       // number of score digits
    private int[] slotFlags;
    private int[] shapeMasks;       // segments of each digit
    /**
     * Advanced before each use, so the three slots are reused in turn and a fourth score replaces
     * the oldest.
     */
    private int slotCursor;         // slot used last

    // Screen layout

    public int screenWidth;
    private int screenHeight;
    /**
     * Screen y of the play area's bottom, above the bottom bar; the stats screen is laid out
     * upward from it.
     */
    private int playBottom;         // bottom line of the play area
    /**
     * Pixels covered by 10000 world units vertically: the screen height less the HUD, two margins
     * and the bottom bar.
     */
    private int scaleY;             // world Y to px scale
    /**
     * Pixels covered by 10000 world units horizontally, equal to 29 movement units.
     */
    private int scaleX;             // world X to px scale
    /**
     * Screen point of world (0, 0), where the ship starts; world y grows upward from it.
     */
    private PooledPoint origin;     // on-screen origin
    private int bottomBarHeight;
    private int trackWidth;
    /**
     * Half a pixel in world units: adding it to |x| before the truncating division makes
     * projection round to the nearest pixel rather than toward zero.
     */
    private int deadZone;           // gap around world x = 0
    private int hudHeight;

    /**
     * Holds the displayed score's digits filled from the right, so index 0 ends up with the
     * highest of ten.
     */
    private int[] digitBuffer;

    // Warning bar

    private int[] sweepLevels = new int[] {
            0, 0, 0, 0
    };
    /**
     * paint moves the bright row of the four-row warning bar by sweepDir each frame and reverses
     * at 0 and 3, so it runs 0, 1, 2, 3, 2, 1 and so on.
     */
    private int sweepIndex = 0;
    private int sweepDir = +1;

    /**
     * init must run before any other method, since it creates the layout, pools and arrays they
     * all use.
     */
    public LevelScreen(Renderer canvas) {
        this.canvas = canvas;
        levelScreen = this;
    }

    /**
     * Sets up layout and storage and ends in phase 0. On a 240 × 320 canvas with a 20-pixel HUD:
     * scaleY 285, trackWidth 240, unit 7, scaleX 203, a 57-pixel bottom bar brings scaleY to 228,
     * origin is (120, 258), playBottom 263 and deadZone 24.
     */
    public final void init() {
        Display.ensureRng();

        // Calculate scale by defining player area and positions

        ImageHolder hudSprite = ResourceCache.loadAsset(63);
        // The HUD sheet holds eleven equal rows, so this is one character's height; the HUD is two
        // of them tall.
        int charHeight = hudSprite.image.getHeight() / 11;
        hudHeight = charHeight << 1;

        ResourceCache.loadAsset(67).image.getWidth();
        ResourceCache.loadAsset(67).image.getHeight();

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        // Room for 10000 world units of height: the screen less the HUD and margins of 5 and 10
        // pixels.
        scaleY = screenHeight - 5 - hudHeight - 10;
        // Width is capped at 1200/1024 of that height so a wide screen does not stretch the track.
        trackWidth = Math.min(screenWidth, scaleY * 1200 >>> 10);

        // One unit is 90/2900 of the track; the ship moves one unit per update, and scaleX spans
        // 29 of them.
        unit = trackWidth * 90 / 2900;
        scaleX = unit * 29;

        // Screen y of the play area's bottom before the bottom bar and the HUD offset below adjust
        // it.
        playBottom = screenHeight - hudHeight;
        hudImage = SceneFactory.createImage(screenWidth, hudHeight);

        // Create bottom bar

        bottomBarHeight = screenHeight * 18 / 100;

        // The bottom bar's height comes off the play area, so scaleY shrinks with it.
        scaleY -= bottomBarHeight;
        playBottom -= bottomBarHeight;

        bottomBar = SceneFactory.createImage(screenWidth, bottomBarHeight);
        {
            Painter g2 = bottomBar.getCanvas();

            drawGrid(g2, bottomBarHeight, true);

            ImageHolder img = ResourceCache.loadAsset(77);
            // The marker sheet stacks three equal rows, so h is one row.
            int w = img.image.getWidth(), h = img.image.getHeight() / 3;
            // The marker is centred vertically in the bottom bar. The sprite sheet has three rows,
            // and the clip selects one row each side.
            int b = bottomBarHeight - h >> 1;

            g2.setClip(b, b, w, h);
            // Drawing the sheet h above the clip puts its second row inside the clip on the left.
            g2.drawImage(img, b, b - h, Graphics.TOP | Graphics.LEFT);

            g2.setClip(screenWidth - b - w, b, w, h);
            // Offsetting by 2h shows the third row on the right, anchored at its right edge.
            g2.drawImage(img, screenWidth - b, b - (h << 1), Graphics.TOP | Graphics.RIGHT);
        }

        // Calculate origin

        origin = new PooledPoint();
        origin.x = screenWidth / 2;
        // World y 0 sits 10 pixels below the scaleY span, so world y 10000 lands 10 pixels below
        // the HUD once hudHeight is added.
        origin.y = scaleY + 10;

        // Half a character above the HUD's lower edge.
        scoreY = hudHeight - charHeight / 2;
        origin.y += hudHeight;
        playBottom += hudHeight;

        // With scaleX 203 this is 24, and 24 × 203 / 10000 is just under half a pixel.
        deadZone = 10000 / (2 * scaleX);

        // Construct arrays

        shipPos = new PooledPoint();
        playerPos = new PooledPoint();
        explosionPos = new PooledPoint();
        explosionScreenPos = new PooledPoint();
        // Fixed capacities: 60 bullets, 20 debris, 5 splashes and 5 pick-ups; the add methods drop
        // anything beyond them.
        bullets = new PooledPoint[60];
        bulletKinds = new int[60];
        sprites = new PooledPoint[20];
        spriteFrames = new int[20];
        spriteHit = new boolean[20];
        splashes = new PooledPoint[5];
        splashFrames = new int[5];
        pickups = new PooledPoint[5];
        pickupKinds = new int[5];
        pickupFrames = new int[5];
        bitIndices = new int[5];
        bitValues = new int[5];
        // The target flies along world y 9000, near the top of the play area.
        targetPos = new PooledPoint(0, 9000);
        bombPos = new PooledPoint();

        formations = new TowerGrid[5];
        for (int i = 0; i < 5; i++) {
            formations[i] = new TowerGrid();
            // findFormation looks formations up by this index, so triggers refer to them by it.
            formations[i].cursorIndex = i;
        }
        triggers = new Vector(12);
        pendingTriggers = new Vector(12);

        ResourceCache.loadAsset(61);
        livesIcon = ResourceCache.loadAsset(67);
        pauseIcon = ResourceCache.loadAsset(62);
        digitBuffer = new int[10];

        // Three score slots, each holding up to six digits lowest first.
        slotDigits = new int[3][6];
        slotLength = new int[3];
        slotFlags = new int[3];
        slotExpiry = new int[3];
        slotPoints = new PooledPoint[3];
        for (int i = 0; i < 3; i++) {
            slotPoints[i] = new PooledPoint();
        }

        // Segment bits: top, upper left, upper right, middle, lower left, lower right, bottom

        shapeMasks = new int[] {
                0x77, // 0
                0x24, // 1
                0x5D, // 2
                0x6D, // 3
                0x2E, // 4
                0x6B, // 5
                0x7B, // 6
                0x25, // 7
                0x7F, // 8
                0x6F, // 9
        };

        livesDigits = new int[1];
        comboShapes = new int[5];

        SceneFactory.loadScene(3);
        statValueA = new PackedString(8, 1);
        statValueB = new PackedString(8, 1);
        levelTitle = new PackedString(8, 1);
        bannerLabel = new PackedString(25, 0);

        autoFire = true;
        levelData = new byte[3500];
        // No level is loaded yet, so the first loadLevel call always reads level data.
        levelIndex = -1;

        // Works because phase starts at 3; see the phase field.
        setPhase(0);
    }

    // Reset game state

    public final void reset(boolean continueLevel, boolean resetScene) {
        // Clears per-attempt state: continueLevel keeps score and lives, and resetScene also drops
        // the overlay. triggers is emptied here and only loadTriggers refills it.
        skipFrame = false;
        clock = 0;
        ticks = 0;
        frameDelta = 70;
        // Rewinds the shared point pool; the counts of pick-ups, debris, splashes and bullets are
        // zeroed in the same call, so no stale entry in those arrays is read.
        PooledPoint.poolTop = 0;
        pickupCount = 0;
        activeMask = 0;
        pendingMask = 0;
        targetState = 0;
        spriteCount = 0;
        splashCount = 0;
        bulletCount = 0;
        bombStart = 0;
        bombActive = false;
        explosionActive = false;
        gunRate = 0;

        // The ship returns to the start point with limits of 14 units either side.
        playerPos.copyFrom(origin);
        minX = origin.x - 14 * unit;
        maxX = origin.x + 14 * unit;
        setGunMode(0);

        triggers.removeAllElements();
        if (resetScene) overlay = null;
        popup = null;
        System.gc();
        Display.scrollOffset = 0;
        // Does nothing if the phase is already 0, in which case phaseTimer is not restarted.
        setPhase(0);

        if (!continueLevel) {
            score = 0;
            lives = 3;
        }

        hintTimer = 0;

        for (int i = 0; i < 5; i++) {
            formations[i].count = 0;
        }
        for (int i = 0; i < 3; i++) {
            slotExpiry[i] = 0;
        }

        // Each block of five levels raises the scroll target; for speedStep 4 on level 7, v is 1
        // and sp is 2, giving a target of 6.
        int v = levelIndex / 5;
        int sp = Math.max(Display.speedStep / 2, 1);

        Display.setTarget(Display.speedStep + sp * v, true);
        warning = false;
        displayedScore = score;
    }

    public final void restart(boolean continueLevel) {
        reset(continueLevel, true);
        // Rebuilds the seed from the four option bytes, lowest first, the same order loadTriggers
        // writes them; the top byte needs no mask because its sign bits are shifted out.
        randomSeed = (canvas.getOption(3) & 0xFF)
                | (canvas.getOption(4) & 0xFF) << 8
                | (canvas.getOption(5) & 0xFF) << 16
                | canvas.getOption(6) << 24;

        startLevel();
    }

    private void startLevel() {
        // Starting from offset 0 makes loadTriggers read the level's first batch, up to its first
        // type 1 record; loadLevel must have filled levelData before.
        levelOffset = 0;
        loadTriggers();

        levelScore = 0;
        bonus = 0;
        ticks = 0;
        clock = 0;

        shipPos.set(0, 0);
        playerPos.copyFrom(origin);
        // Each new target flips this first, so the first target of an even level moves left.
        movingRight = levelIndex % 2 == 0;
        slotCursor = 0;

        for (int i = 0; i < 3; i++) {
            slotExpiry[i] = 0;
        }

        // Level banner

        bannerTimer = 2000;
        bannerLabel.setLength(0);
        // Banner texts are numbered from 34 by level index.
        bannerLabel.append(SceneFactory.getText(34 + levelIndex, null));
        comboStreak = 0;
        popup = null;
        overlay = null;
        splashCount = 0;
        bulletCount = 0;
        bombStart = 0;
        bombActive = false;
        setGunMode(0);
        // Has no effect when phase is already 0, as after reset.
        setPhase(0);

        GameScreen.reset();
    }

    public final void paint(Painter g) {
        // Clips to everything but the bottom hudHeight - 1 rows until the first resetClip; phase 2
        // sets the same clip again before its effects.
        clearHudArea(g);
        Display.drawBackground(g);

        // Drawn first so everything else is painted over it.
        if (popup != null) popup.draw(g);

        // Draw warning bar

        if (warning) {
            sweepIndex += sweepDir;
            // Reverses at both ends, keeping sweepIndex within 0..3.
            if (sweepIndex == 3 || sweepIndex == 0) sweepDir = -sweepDir;

            for (int i = 0; i < sweepLevels.length; i++) sweepLevels[i] = 0;
            // For sweepIndex 1 the levels become 1, 2, 1, 0: the bright row with dim neighbours.
            sweepLevels[sweepIndex] = 2;
            if (sweepIndex > 0) sweepLevels[sweepIndex - 1] = 1;
            if (sweepIndex < 3) sweepLevels[sweepIndex + 1] = 1;

            int h = Renderer.spriteHeight(52) + 2;
            int py = playerPos.y - Renderer.spriteHeight(24) / 2 + h * 3 / 2;

            int max = canvas.getWidth() >> 1;
            int w = Renderer.spriteWidth(52);
            // The start x is congruent to the screen centre modulo w, so one column of tiles is
            // centred; for width 240 and w 16 the tiles sit at -8, 8, ..., 120, ... and continue
            // past the right edge.
            for (int x = max - (max / w + 1) * w; x < canvas.getWidth() + (w >> 1); x += w) {
                int y = py;
                for (int i = 0; i < sweepLevels.length; y -= h, i++) {
                    Renderer.drawSpriteAnchored(g, 52, sweepLevels[i], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }

        // Draw columns

        if (bombActive && bombMode == 3) {
            // Mode 3 trails are drawn here, behind everything; their sprites are drawn later with
            // the other shots.
            drawBombColumns(g, false);
        }

        // Draw debris

        PooledPoint p = PooledPoint.obtain();
        for (int i = spriteCount; --i >= 0; ) {
            projectPoint(sprites[i], p);
            Renderer.drawSpriteCentered(g, 36, spriteFrames[i], p.x, p.y + Renderer.spriteHeight(4) / 2);
        }
        p.recycle();

        // Draw target

        p = PooledPoint.obtain();
        if (targetState != 0) {
            projectPoint(targetPos, p);
            // The frame follows the entry bitIndex currently points at, which changes as the
            // target crosses the screen.
            Renderer.drawSpriteAt(g, 35, bitIndices[bitIndex], p);
        }

        // Draw pick-ups

        for (int i = 0; i < pickupCount; i++) {
            int k = pickupFrames[i];
            projectPoint(pickups[i], p);
            Renderer.drawSpriteAt(g, 34, k, p);
        }
        p.recycle();

        // Draw bullets

        p = PooledPoint.obtain();
        for (int i = 0; i < bulletCount; i++) {
            projectPoint(bullets[i], p);

            switch (bulletKinds[i]) {
                case 0:
                    // Kinds 0 and 2 take their frame from the screen y modulo 3, so they animate
                    // as they fall.
                    Renderer.drawSpriteAt(g, 21, p.y % 3, p);
                    break;
                case 1:
                    Renderer.drawSpriteAt(g, 23, 0, p);
                    break;
                case 2:
                    Renderer.drawSpriteAt(g, 22, p.y % 3, p);
                    break;
            }
        }
        p.recycle();

        // Draw splashes

        p = PooledPoint.obtain();
        for (int i = 0; i < splashCount; i++) {
            projectPoint(splashes[i], p);
            Renderer.drawSpriteAt(g, 37, splashFrames[i], p);
        }
        p.recycle();

        // Draw formations

        for (int i = 0; i < 5; i++) {
            final TowerGrid formation = formations[i];
            if (formation.count != 0) {
                // While canvas option 10 is on, formations are neither drawn nor moved, fired or
                // hit.
                if (Renderer.instance.isCheatOn(10)) continue;

                PooledPoint screenPos = PooledPoint.obtain();
                for (int x = 0; x < formation.columns; x++) {
                    for (int y = 0; y < formation.rows; y++) {
                        int c = formation.getValue(y, x);

                        if (c != -1) {
                            // Slot positions are stored row-major, columns per row.
                            PooledPoint slot = formation.slotPositions[formation.columns * y + x];
                            formation.levelScreen.projectPoint(slot, screenPos);
                            // The low byte of the cell value is the sprite, and the frame is
                            // formation.shots, which flips each time the whole formation steps.
                            Renderer.drawSpriteAt(g, c & 0xff, formation.shots, screenPos);
                        }
                    }
                }
                screenPos.recycle();
            }
        }

        // Draw explosion

        if (!exploding && explosionActive) {
            // The full 2000 radius in pixels: with scaleY 228 and deadZone 24, d is 46, giving
            // radii of 30 in stage 1, 46 in stage 2, 76 in stage 4 and 92 in stage 5; stage 3
            // draws nothing.
            int d = toScreenHeight(2000);
            Renderer.resetClip(g);
            switch (explosionStage) {
                case 1: {
                    g.setColor(16776582);
                    d = (d << 1) / 3;
                    Renderer.fillArcShape(g, explosionScreenPos.x - d, explosionScreenPos.y - d, d << 1, d << 1, 0,
                            360);
                }
                break;
                case 2: {
                    g.setColor(14839808);
                    Renderer.fillArcShape(g, explosionScreenPos.x - d, explosionScreenPos.y - d, d << 1, d << 1, 0,
                            360);
                }
                break;
                case 4: {
                    g.setColor(15138816);
                    d = d * 5 / 3;
                    Renderer.drawArcShape(g, explosionScreenPos.x - d, explosionScreenPos.y - d, d << 1, d << 1, 0,
                            360);
                }
                break;
                case 5: {
                    g.setColor(9764864);
                    d = d << 1;
                    Renderer.drawArcShape(g, explosionScreenPos.x - d, explosionScreenPos.y - d, d << 1, d << 1, 0,
                            360);
                }
                break;
            }
        }

        // Draw bomb

        if (bombActive) {
            switch (bombMode) {
                case 0: {
                    drawBombMarker(g, 29);
                }
                break;

                case 1: {
                    // Draw beam

                    int frameNo = bombTicks % 4;
                    PooledPoint p2 = PooledPoint.obtain();

                    // The beam starts one ship sprite above the ship and is tiled upward until it
                    // passes the top of the screen.
                    projectPoint(shipPos, p2);
                    p2.y -= Renderer.spriteHeight(25);
                    Renderer.drawSpriteAt(g, 31, frameNo, p2);

                    p2.y -= Renderer.spriteHeight(31);
                    while (p2.y > 0) {
                        Renderer.drawSpriteAt(g, 30, frameNo, p2);
                        p2.y -= Renderer.spriteHeight(30);
                    }
                    p2.recycle();
                }
                break;

                case 2: {
                    drawBombMarker(g, 32);

                    // Draw ripples

                    Renderer.resetClip(g);

                    PooledPoint pt = PooledPoint.obtain();
                    projectPoint(bombPos, pt);

                    // Seven rings sit on rows snapped to multiples of screenHeight/16 at or below
                    // the shot, each 40% as wide as its distance below and darker with distance.
                    // With screenHeight 320 and the shot at y 105, i 6 gives y 200, width 38, red
                    // 54 and green 27.
                    for (int i = 6; i >= 0; i--) {
                        int div = screenHeight / 16;
                        int y = div * ((pt.y + i * div) / div) - div;
                        int w = (y - pt.y) * 40 / 100;
                        int alpha = 255 - 255 * (y - pt.y) / (div * 6);
                        if (alpha > 255) alpha = 255;
                        int gv = Math.max(alpha / 2, alpha - 48);
                        if (gv < 0) gv = 0;
                        g.setColor(alpha << 16 | gv << 8);

                        Renderer.drawArcShape(g, pt.x - w / 2, y - w / 4, w, w / 2, 0, 360);
                    }
                    pt.recycle();
                }
                break;

                case 3: {
                    drawBombColumns(g, true);
                }
                break;
            }
        }

        // Draw ship

        switch (phase) {
            case 0: {
                // The ship shows on two updates out of four; 4 × phaseTimer / 2000 capped at 3
                // gives frame 3 until 1500 ms are left, then 2, 1 and 0 below 500.
                if (ticks / 2 % 2 == 0) {
                    int frame = 4 * phaseTimer / 2000;
                    if (frame > 3) frame = 3;
                    Renderer.drawSpriteAt(g, 24, frame, playerPos);
                }
                break;
            }

            case 1: {
                int ship = 24;
                int gr = 0;

                switch (gunMode) {
                    case 1:
                        ship = 25;
                        break;
                    case 2:
                        ship = 26;
                        break;
                    case 3:
                        ship = 27;
                        break;
                }
                if (gunMode != 0 && (overlay == null || overlay.canUse(16))) {
                    // The frame grows as the weapon drains: with cooldownMax 8000 the fifth is
                    // 1600, so cooldown 8000 gives 0, 6000 gives 1, 4000 gives 2 and 2000 gives 3,
                    // and at 1600 or below the ship blinks back to its plain sprite.
                    int gunTime = cooldownMax / 5;

                    if (cooldown > gunTime) {
                        gr = Math.max(0, 4 - cooldown / gunTime);
                    } else {
                        gr = 0;
                        // Blink when the weapon is running out
                        if ((canvas.getTime() >> 1 & 1) != 0) {
                            ship = 24;
                        }
                    }
                }
                Renderer.drawSpriteAt(g, ship, gr, playerPos);
                break;
            }

            case 2: {
                // w is the shorter screen side and h the longer, so the last rings cover the whole
                // screen.
                int w = screenWidth < screenHeight ? screenWidth : screenHeight;
                int h = screenWidth > screenHeight ? screenWidth : screenHeight;

                clearHudArea(g);

                // Each update of phase 2 shows the next picture, frames 1 to 9 of the ship's
                // explosion; 0 and 10 draw nothing here.
                switch (phaseTimer) {
                    case 1: {
                        Renderer.drawSpriteCentered(g, 28, 0, playerPos.x, screenHeight - hudHeight);
                        break;
                    }

                    case 2: {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        Renderer.drawSpriteCentered(g, 28, 1, playerPos.x, screenHeight - hudHeight);
                        break;
                    }

                    case 3: {
                        fillDisc(g, w / 30, 9425919);
                        drawRing(g, w, 3112833);
                        break;
                    }

                    case 4: {
                        fillDisc(g, w / 6, 5242877);
                        drawRing(g, w, 936046);
                        break;
                    }

                    case 5: {
                        fillDisc(g, w / 2, 7339980);
                        drawRing(g, w, 669009);
                        break;
                    }

                    case 6: {
                        fillDisc(g, w * 5 / 6, 5872499);
                        drawRing(g, w, 468281);
                        break;
                    }

                    case 7: {
                        fillDisc(g, w, 1520955);
                        drawRing(g, w, 468281);
                        break;
                    }

                    case 8: {
                        drawRing(g, w, 468281);
                        drawRing(g, (w + h) / 2, 2841982);
                        break;
                    }

                    case 9: {
                        drawRing(g, h, 3959946);
                        break;
                    }
                }

                break;
            }

            case 4: {
                int boxSize = 1;
                // The ship rises by 2, 4, 8 ... pixels per frame shown, at most 1024, so it leaves
                // the screen during the stats.
                for (int i = 0; (i < elapsedTicks) & (i < 10); i++) {
                    boxSize <<= 1;
                }
                Renderer.drawSpriteCentered(g, 24, 0, playerPos.x, playerPos.y - boxSize);
                break;
            }
        }

        // Draw score slots

        if (overlay == null || overlay.canUse(8)) {
            // A tenth of the shorter screen side is the largest popup digit size.
            final int sizeFact = (screenWidth < screenHeight ? screenWidth : screenHeight) / 10;

            for (int i = 0; i < 3; i++) {
                if (slotExpiry[i] > clock) {
                    final int nd = slotLength[i];
                    final int y = slotPoints[i].y;
                    final int x = slotPoints[i].x;
                    final int[] digits = slotDigits[i];
                    final int elapsed = 600 - (slotExpiry[i] - clock);
                    // Size grows from 5 toward sizeFact and the grey fades from 255 to 0 over the
                    // last 600 ms; with sizeFact 24 a popup is 12 high after 300 ms.
                    final int drawSize = Math.max(5, sizeFact * elapsed / 600);
                    int c = 255 - elapsed * 255 / 600;
                    // A 1000 ms popup stays white for its first 400 ms.
                    if (c > 255) c = 255;
                    // Option 1 centres the number on the slot's x, with its bottom on the slot's
                    // y.
                    drawGlyphs(g, digits, nd, y, x, drawSize, c << 16 | c << 8 | c, 1);
                }
            }
        }

        final int digitWidth = Renderer.spriteWidth(39);
        final int digitHeight = Renderer.spriteHeight(39);
        final int cy = hudHeight;

        // Render lives

        if (phase != 4) {
            if (hintTimer > 0) {
                // The hint grows from one to three digit heights while fading from grey 153 to
                // black: at hintTimer 200 it is twice the digit height with grey 76.
                int h = digitHeight + (400 - hintTimer << 1) * digitHeight / 400;
                int c = hintTimer * 153 / 400;

                drawGlyphs(g, livesDigits, 1, cy + 3 + digitHeight / 2, screenWidth - 3
                        - digitWidth / 2, h, c << 16 | c << 8 | c, 3);
            }

            // lives is used directly as the sprite frame, which is why setLives caps it at 9.
            Renderer.drawSpriteAnchored(g, 39, lives, screenWidth - 3, cy + 3, Graphics.TOP | Graphics.RIGHT);

            Renderer.resetClip(g);
            g.drawImage(livesIcon, screenWidth - 3 - digitWidth - 2, cy + 3, Graphics.TOP | Graphics.RIGHT);
        }

        // Render combo

        int ch = 39;
        if (comboTimeLeft > 0 && comboStreak > 1 && (overlay == null || overlay.canUse(1))) {
            int bx = cy + 3;
            // Slide starts in the last 200/1024 of the total: with a total of 2000, ms is 390, and
            // at 195 ms left the display is half a row (digitHeight + 3) higher.
            final int ms = comboTimeTotal * 200 >> 10;
            if (comboTimeLeft < ms) {
                bx += ((comboTimeLeft << 10) / ms * (digitHeight + 3) >> 10) - (digitHeight + 3);
            }
            int bwid;
            // In the first 400 ms a larger, fading copy of comboShapes is drawn next to the
            // counter.
            if ((bwid = comboTimeTotal - comboTimeLeft) <= 400) {
                Renderer.drawSpriteAnchored(g, 39, 10, 3, bx, Graphics.TOP | Graphics.LEFT);
                int h = digitHeight + (bwid << 1) * digitHeight / 400;
                int c = (400 - bwid) * (136 + 3 * comboStreak) / 400;
                if (c > 153) c = 153;
                drawGlyphs(g, comboShapes, comboLength, bx + digitHeight / 2,
                        6 + (comboLength + 2) * digitWidth / 2, h, c << 16 | c << 8 | c, 3);
            }

            // Streaks of 5, 10 and 15 or more switch to the next of four digit sprite sets.
            ch = 39 + Math.min(3, comboStreak / 5);
            Renderer.drawSpriteAnchored(g, ch, 10, 3, bx, Graphics.TOP | Graphics.LEFT);

            // Up to three digits are drawn after the label frame; streaks of 1000 or more show
            // only the label.
            if (comboStreak < 10) {
                Renderer.drawSpriteAnchored(g, ch, comboStreak, digitWidth + 6, bx, Graphics.TOP | Graphics.LEFT);
            } else if (comboStreak < 100) {
                Renderer.drawSpriteAnchored(g, ch, comboStreak / 10, digitWidth + 6, bx, Graphics.TOP | Graphics.LEFT);
                Renderer.drawSpriteAnchored(g, ch, comboStreak % 10, 6 + (digitWidth << 1), bx, Graphics.TOP | Graphics.LEFT);
            } else if (comboStreak < 1000) {
                Renderer.drawSpriteAnchored(g, ch, comboStreak / 100, digitWidth + 6, bx, Graphics.TOP | Graphics.LEFT);
                Renderer.drawSpriteAnchored(g, ch, comboStreak / 10 % 10, 6 + (digitWidth << 1), bx, Graphics.TOP | Graphics.LEFT);
                Renderer.drawSpriteAnchored(g, ch, comboStreak % 10, 6 + digitWidth * 3, bx, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Render level banner, sliding in from the top

        if (bannerTimer > 0) {
            int dy = cy;
            int th = SceneFactory.getFontHeight();
            // Same slide as the combo: during the last 390 ms the banner moves up by one font
            // height.
            if (bannerTimer < 390) {
                dy += ((bannerTimer << 10) / 390 * th >> 10) - th;
            }

            canvas.setFont(0);
            Renderer.drawString(bannerLabel, canvas.getWidth() >> 1, dy, Graphics.TOP | Graphics.HCENTER);
        }

        // Render warning label

        if (warning && (overlay == null || overlay.canUse(4)) && (canvas.getTime() >> 3 & 1) == 0) {
            // Blinks with bit 3 of the canvas time.
            canvas.setFont(0);
            canvas.drawString(97, canvas.getWidth() >> 1, cy, Graphics.TOP | Graphics.HCENTER);
        }

        Renderer.resetClip(g);

        // Drawn after the play area so it covers anything that reached the bottom.
        g.drawImage(bottomBar, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

        // Render position marker

        ImageHolder img = ResourceCache.loadAsset(77);
        int w = img.image.getWidth(), h = img.image.getHeight() / 3;
        // The marker is centred vertically in the bar and uses the sheet's first row.
        int b = bottomBarHeight - h >> 1;

        int dx;
        // While a touch move is running the marker shows where the ship is heading, clamped to its
        // limits.
        if (touching) {
            dx = touchX;
            if (dx < minX)
                dx = minX;
            else if (dx > maxX) dx = maxX;
        } else {
            dx = playerPos.x;
        }
        int dy = screenHeight - b - h;
        g.setClip(dx - w / 2, dy, w, h);
        g.drawImage(img, dx, dy, Graphics.TOP | Graphics.HCENTER);

        // Render HUD

        if (ticks == 0) {
            // The grid is painted into hudImage only before the first update of a level.
            drawGrid(hudImage.getCanvas(), hudHeight, false);
        }

        Renderer.resetClip(g);

        g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The icon is anchored 2 pixels past the right edge.
        g.drawImage(pauseIcon, screenWidth + 2, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        img = ResourceCache.loadAsset(79);
        g.setClip(2, screenHeight - 2 - (img.image.getHeight() >> 1), img.image.getWidth(),
                img.image.getHeight() >> 1);
        // The clip shows half the icon; when autoFire is on the image shifts down by half, showing
        // its upper half instead of its lower.
        g.drawImage(img, 2, screenHeight - 2 + (autoFire ? img.image.getHeight() >> 1 : 0), Graphics.BOTTOM | Graphics.LEFT);

        // Render displayed score, catching up with the real one

        if (overlay == null || overlay.canUse(2)) {
            int w2 = Renderer.spriteWidth(ch);
            int score = this.score;

            // Halves the gap each frame; gaps of 2 or less snap to the real score.
            final int dd = score - this.displayedScore;
            if (dd > 2) {
                this.displayedScore += (score - this.displayedScore) / 2;
            } else {
                this.displayedScore = score;
            }

            score = this.displayedScore;
            int i = 10;
            // Digits are drawn right to left from five digit widths right of centre, so the
            // ten-digit line is centred.
            int sx = screenWidth / 2 + w2 * 10 / 2;
            while (score > 0) {
                int a = score / 10, b2 = score - a * 10;
                score = a;
                digitBuffer[--i] = b2;
                Renderer.drawSpriteAnchored(g, ch, b2, sx, scoreY, Graphics.BOTTOM | Graphics.RIGHT);
                sx -= w2;
            }

            // Pads to ten digits with zeros, so a score of 0 shows ten zeros.
            while (--i >= 0) {
                Renderer.drawSpriteAnchored(g, ch, 0, sx, scoreY, Graphics.BOTTOM | Graphics.RIGHT);
                sx -= w2;
            }
        }

        Renderer.resetClip(g);

        // Render level stats

        if (phase == 4) {
            // Raised here rather than in update, so the reveal runs once per painted frame.
            elapsedTicks++;
            SceneFactory.beginFrame(g);
            canvas.setFont(0);
            final int th = SceneFactory.getFontHeight();
            // Labels are right-aligned and values left-aligned on a split at the screen centre, or
            // further right if the widest label needs it.
            int rx = Math.max(statWidthA, Math.max(statWidthB, statWidthC)) + 2 + 4;
            int mx = screenWidth >> 1;
            int spx = Math.max(rx, mx);
            // fy is a top margin of at least 2 pixels and ry2 a third of the space left after
            // seven text rows and two margins.
            int ry = playBottom - th * 7;
            int fy = Math.max(2, ry / 20);
            int ry2 = (ry - (fy << 1)) / 3;

            // Each label types out one character per frame, the rows staggered by three frames;
            // see revealedChars.
            SceneFactory.drawChars(levelLabel, 0, revealedChars(levelLabel.length(), 0),
                    mx - (levelLabelWidth >> 1), fy + th, 20);

            ry = fy + (th << 1) + ry2;
            // Each value starts after its label finishes: a 5-letter label starting at frame 3
            // shows on frames 4 to 8, and its value starts at frame 9.
            SceneFactory.drawChars(statLabelA, 0, revealedChars(statLabelA.length(), 3),
                    spx - 2 - statWidthA, ry, 20);
            SceneFactory.drawChars(statValueA, 0,
                    revealedChars(statValueA.length(), statLabelA.length() + 3), spx + 2, ry, 20);

            ry += th;
            SceneFactory.drawChars(statLabelB, 0, revealedChars(statLabelB.length(), 6),
                    spx - 2 - statWidthB, ry, 20);
            SceneFactory.drawChars(statValueB, 0,
                    revealedChars(statValueB.length(), statLabelB.length() + 6), spx + 2, ry, 20);

            ry += th;
            SceneFactory.drawChars(statLabelC, 0, revealedChars(statLabelC.length(), 9),
                    spx - 2 - statWidthC, ry, 20);
            SceneFactory.drawChars(statValueC, 0,
                    revealedChars(statValueC.length(), statLabelC.length() + 9), spx + 2, ry, 20);

            // Render reward line

            fadeIn++;

            // The reward line sits one margin and one gap above playBottom.
            ry = playBottom - fy - th - ry2;
            if (fadeState == 0) {
                // In state 0 the lines brighten over 6 frames and grow from opposite edges by an
                // eighth of the width per frame.
                int c = Math.min(255, fadeIn * 255 / 6);

                g.setColor(c | c << 8 | c << 16);

                g.drawLine(0, ry, fadeIn * screenWidth >> 3, ry);
                g.drawLine(screenWidth, ry - th, screenWidth - (fadeIn * screenWidth >> 3), ry - th);

                // Reward label scrolls to the left

                int rlx = screenWidth - fadeIn * Math.max(2, screenWidth / 50);
                // The label moves left by max(2, width/50) pixels per frame from the right edge.
                SceneFactory.drawText(rewardLabel, rlx, ry, Graphics.BOTTOM | Graphics.LEFT);

                // Once the label is fully off the left edge the lines start fading.
                if (rlx + SceneFactory.getTextWidth(rewardLabel) < 0) {
                    fadeState = 1;
                    fadeIn = 0;
                }
            } else {
                // In state 1 the lines darken to black over 16 frames.
                int c = Math.max(0, 255 - fadeIn * 255 / 16);

                g.setColor(c | c << 8 | c << 16);

                g.drawLine(screenWidth, ry, fadeIn * screenWidth >> 4, ry);
                g.drawLine(0, ry - th, screenWidth - (fadeIn * screenWidth >> 4), ry - th);
            }

            int rlt = playBottom - fy;
            // The prompt starts typing at frame 15 and is centred on the screen.
            SceneFactory.drawChars(pressKeyLabel, 0, revealedChars(pressKeyLabel.length(), 15),
                    mx - (pressKeyWidth >> 1), rlt, 36);
        }

        if (overlay != null) {
            // Drawn last, over the whole screen.
            overlay.render(g);
        }

        Renderer.resetClip(g);
    }

    // Number of characters revealed so far, starting at the given frame

    private int revealedChars(int length, int startFrame) {
        // Characters shown: 0 before frame startFrame + 1, then one more per frame up to length.
        int shown = elapsedTicks - startFrame;
        // Counts frames since startFrame, clamped to 0..length; for length 10 and startFrame 3,
        // frame 5 shows 2 characters.
        if (shown < 1) return 0;
        if (shown > length) return length;
        return shown;
    }

    // Draws a number with line segments

    private void drawGlyphs(Painter g, int[] shapes, int nd, int y, int x, int size, int color, int options) {
        // Draws nd digits from seven line segments using shapeMasks. Digits are about size high
        // and size × 11/9 wide; above 7 pixels wide each line is doubled. For size 18: width 22,
        // half 9, bold, gap 5.
        int w = size * 11 / 9;
        int half = size >> 1;
        boolean bold = w > 7;
        int gap = Math.max(bold ? 3 : 2, w >> 2);

        // Vertical placement: option 16 puts the top at y, option 2 centres the digits on y,
        // otherwise their bottom sits on y.
        int top = y + ((options & 16) != 0 ? 0 : (options & 2) != 0 ? -half : half * -2);
        int upperStart = top;
        int upperEnd = top + half;
        int mid = top + half;
        int lowerStart = mid;
        int lowerEnd = mid + half;
        int bottom = mid + half;
        top--;
        upperStart--;
        upperEnd--;

        Renderer.resetClip(g);
        g.setColor(color);

        for (int i1 = 0; i1 < nd; i1++) {
            // Digits are stored lowest first, so the first is placed rightmost.
            int offset = (nd - i1 - 1) * (w + gap);
            int total = (w + gap) * nd - gap;
            int halfTotal = total / 2;
            // Horizontal placement: option 4 starts at x, option 1 centres on x, otherwise the
            // number ends at x. Two digits of size 18 centred on x 100 span 49 pixels, at left
            // edges 76 and 103.
            int left = x + offset + ((options & 4) != 0 ? 0 : (options & 1) != 0 ? -halfTotal : -total);
            int right = left + w - 1;

            int digit = shapes[i1];
            int segments = shapeMasks[digit];

            // 1 is drawn as a centred stem with a half-width cap and a full-width base, so its
            // mask entry is not used.
            if (digit != 1) {
                if ((segments & 1) != 0) g.drawLine(left, top, right, top);
                if ((segments >> 1 & 1) != 0) g.drawLine(left, upperStart, left, upperEnd);
                if ((segments >> 2 & 1) != 0) g.drawLine(right, upperStart, right, upperEnd);
                if ((segments >> 3 & 1) != 0) g.drawLine(left, mid, right, mid);
                if ((segments >> 4 & 1) != 0) g.drawLine(left, lowerStart, left, lowerEnd);
                if ((segments >> 5 & 1) != 0) g.drawLine(right, lowerStart, right, lowerEnd);
                if ((segments >> 6 & 1) != 0) g.drawLine(left, bottom, right, bottom);

                if (bold) {
                    if ((segments & 1) != 0) g.drawLine(left, top - 1, right, top - 1);
                    if ((segments >> 1 & 1) != 0) g.drawLine(left - 1, upperStart, left - 1, upperEnd);
                    if ((segments >> 2 & 1) != 0) g.drawLine(right + 1, upperStart, right + 1, upperEnd);
                    if ((segments >> 3 & 1) != 0) g.drawLine(left, mid - 1, right, mid - 1);
                    if ((segments >> 4 & 1) != 0) g.drawLine(left - 1, lowerStart, left - 1, lowerEnd);
                    if ((segments >> 5 & 1) != 0) g.drawLine(right + 1, lowerStart, right + 1, lowerEnd);
                    if ((segments >> 6 & 1) != 0) g.drawLine(left, bottom + 1, right, bottom + 1);
                }
            } else {
                int bo = right + left >> 1;

                g.drawLine(left, top, bo, top);
                g.drawLine(bo, upperStart, bo, lowerEnd);
                g.drawLine(left, bottom, right, bottom);

                if (bold) {
                    g.drawLine(left, top - 1, bo, top - 1);
                    g.drawLine(bo + 1, upperStart, bo + 1, lowerEnd);
                    g.drawLine(left, bottom + 1, right, bottom + 1);
                }
            }
        }
    }

    /**
     * Fills a strip of height h with a dark colour and a grid spaced hudHeight/6 pixels apart in
     * both directions, so the HUD and bottom bar share a grid size; a 2-pixel edge goes at the top
     * when up is true, otherwise at the bottom.
     */
    private void drawGrid(Painter g, int h, boolean up) {
        g.setColor(2056);
        g.fillRect(0, 0, screenWidth, h);

        g.setColor(857112);
        int s = hudHeight / 6;
        for (int i = s - 1; i < screenWidth; i += s) {
            g.drawLine(i, 0, i, h);
        }

        for (int i = s - 1; i < h; i += s) {
            g.drawLine(0, i, screenWidth, i);
        }

        g.setColor(3488574);
        if (up) {
            g.fillRect(0, 0, screenWidth, 2);
            return;
        }
        g.fillRect(0, h - 2, screenWidth, 2);
    }

    /**
     * Clips to everything above the bottom hudHeight - 1 rows.
     */
    private void clearHudArea(Painter g) {
        g.setClip(0, 0, screenWidth, screenHeight - hudHeight + 1);
    }

    /**
     * r is the diameter, centred on the ship.
     */
    private void fillDisc(Painter g, int r, int color) {
        g.setColor(color);
        Renderer.fillArcShape(g, playerPos.x - r / 2, playerPos.y - r / 2, r, r, 0, 360);
    }

    /**
     * size is the diameter, centred on the ship.
     */
    private void drawRing(Painter g, int size, int color) {
        g.setColor(color);
        Renderer.drawArcShape(g, playerPos.x - size / 2, playerPos.y - size / 2, size, size, 0, 360);
    }

    /**
     * Draws frame 0 of the given sprite at the shot's projected position.
     */
    private void drawBombMarker(Painter g, int sprite) {
        PooledPoint p = PooledPoint.obtain();
        projectPoint(bombPos, p);
        Renderer.drawSpriteAt(g, sprite, 0, p);
        p.recycle();
    }

    /**
     * Draws the five columns of a mode 3 shot, 600 world units apart and centred on the shot, the
     * same positions checkBombHit tests; only columns whose bombMask bit is set appear. With
     * drawSprites false it draws a green trail to the screen bottom whose brightness, 255 × (6666
     * − y) / 10000, fades as the shot rises: at y 1050 it is 143, and below 31 no trail is drawn.
     */
    private void drawBombColumns(Painter g2, boolean drawSprites) {
        PooledPoint p1 = PooledPoint.obtain();

        projectPoint(bombPos, p1);
        final int step = toScreenX(600);
        p1.x -= step << 1;

        for (int i = 0; i < 5; i++) {
            if (!drawSprites) {
                Renderer.resetClip(g2);
            }

            if ((bombMask & (1 << i)) != 0) {
                int x = p1.x;
                if (!drawSprites) {
                    int c = 255 * (6666 - bombPos.y) / 10000;

                    if (c > 30) {
                        g2.setColor(c << 8);

                        g2.drawLine(x, p1.y, x, screenHeight);
                        g2.drawLine(x + 1, p1.y, x + 1, screenHeight);
                    }

                } else {
                    Renderer.drawSpriteAt(g2, 33, 0, p1);
                }
            }

            p1.x += step;
        }
        p1.recycle();
    }

    /**
     * Advances the level by one frame in fixed order: timers, the phase's own work, bomb
     * collisions and flight, popup and overlay, formation movement and firing, bullets, splashes,
     * the target, pick-ups, debris, ship hits, the bottom warning and finally triggers. Each step
     * reads the state the earlier steps left in the same call.
     */
    public final void update() {

        // Update frame

        if (skipFrame) {
            skipFrame = false;
            return;
        }

        // Movement that uses a fixed 70 instead of frameDelta keeps its per-update distance when
        // frameDelta changes.
        clock += frameDelta;
        ticks++;

        bannerTimer -= frameDelta;

        // Counts the combo display down; the reset branch runs once, since resetCounters zeroes
        // scrollLock.
        if (comboTimeLeft > 0) {
            comboTimeLeft -= frameDelta;
        } else if (comboTimeLeft <= 0 && scrollLock > 0) {
            comboTimeLeft = 0;
            resetHit();
            resetCombo();
            resetCounters();
        }

        if (hintTimer > 0) hintTimer -= frameDelta;

        // Toggle auto fire

        if (canvas.isKeyAllowed(160)) {
            autoFire = !autoFire;
        }

        if (phase == 0) {
            // Counts a fixed 70 per update, so respawning takes about 29 updates whatever
            // frameDelta is. The ship can move and shoot but cannot be hit, as hit checks run only
            // in phase 1.
            phaseTimer -= 70;
            updateMovement();
            updateGun();
            if (phaseTimer < 0) {
                setPhase(1);
            }
        }

        if (phase == 1) {
            updateMovement();
            updateGun();
        }

        if (phase == 2) {
            // Counts updates; paint draws the matching explosion picture, and the blast can still
            // destroy nearby enemies through checkFormationHits.
            phaseTimer++;
            updateExplosion();
            checkFormationHits();

            // After ten updates the ship respawns, or the game ends when no lives are left.
            if (phaseTimer > 10) {
                if (lives > 0) {
                    setPhase(0);
                } else {
                    setPhase(3);
                }
            }
        }

        // The stats screen reacts to a press or tap only in phase 4.
        if (phase == 4 && (canvas.isKeyAllowed(4112) || canvas.consumeTap())) {
            // Skip the stats animation first, then continue

            if (elapsedTicks < 30) {
                // 30 is past the start frames of every row, so the stats appear in full except for
                // very long texts.
                elapsedTicks = 30;
            } else if (levelIndex == 14) {
                // Index 14 is the last level.
                canvas.setState(4);
            } else {
                // Loads the next level's data, restarts the level state and saves progress.
                loadLevel(levelIndex + 1);
                startLevel();
                canvas.saveProgress();
            }
        }

        // Bullets can be shot down; the loop runs backwards because removal swaps the last bullet
        // into slot i.
        if (bombActive) {
            // Check bomb against bullets

            for (int i = bulletCount; --i >= 0; ) {
                PooledPoint bullet = bullets[i];
                int kind = bulletKinds[i];

                int bwidth = hitWidths[kind];
                int bheight = hitHeights[kind];

                // The beam covers the whole column; other shots need the bullet's span [y, y +
                // height) to overlap the shot's [y, y + 1000).
                boolean inBand =
                        bombMode == 1
                                || !(bullet.y >= bombPos.y + 1000 || bullet.y + bheight <= bombPos.y);

                if (inBand) {
                    // In mode 3 each touching column absorbs the bullet and is removed; the shot
                    // goes on with its other columns.
                    if (bombMode == 3) {
                        if (checkBombHit(bullet.x, bwidth)) {
                            addSplash(bullet);
                            // false leaves the point unrecycled, because addSplash has taken it
                            // over.
                            removeBulletAt(i, false);
                        }
                    } else {
                        int checkX = bombMode == 1 ? shipPos.x : bombPos.x;
                        if (rangesTouch(bullet.x, checkX, bwidth, 160)) {
                            addSplash(bullet);
                            removeBulletAt(i, false);
                            // The beam stops after one bullet per update and stays on.
                            if (bombMode != 0 && bombMode != 2) {
                                break;
                            }
                            // Modes 0 and 2 are used up by the bullet, with no burst.
                            bombActive = false;
                            break;
                        }
                    }
                }
            }
        }

        // Check bomb and explosion against formations

        if (bombActive || explosionActive) {
            if (!Renderer.instance.isCheatOn(10)) {
                if (bombActive) {
                    boolean cont = true;
                    // The loop stops as soon as applyBomb reports the bomb is used up, so one
                    // bomb affects at most one formation.
                    for (int i = 0; i < 5 && cont; i++) {
                        final TowerGrid formation = formations[i];

                        if (formation.hasRemaining()) {
                            // Each formation with enemies left gets the shot until applyBomb
                            // reports it used up.
                            cont = applyBomb(formation);
                        }
                    }
                }
                checkFormationHits();
            }

            if (popup != null) {
                // The popup is also offered the shot, even while option 10 hides formations; the
                // result is ignored.
                applyBomb(popup);
            }
        }

        // Bomb movement

        if (bombActive) {
            switch (bombMode) {
                case 0:
                case 2:
                case 3: {
                    // Modes 0, 2 and 3 rise 1050 per update and end above world y 10000, about ten
                    // updates after launch.
                    if (bombPos.y > 10000) {
                        bombActive = false;
                    } else {
                        bombPos.y += 1050;
                    }
                }
                break;

                case 1: {
                    bombTicks++;
                }
                break;
            }
        }

        if (popup != null) {
            popup.update(frameDelta);
        }

        if (overlay != null) {
            overlay.update(frameDelta);

            // End the session (results) when the overlay is done

            if (overlay.isBonus() && overlay.isFinished()) {
                canvas.handleMenuEvent(12);
            }
        }

        // Update formation movement

        int delta2 = frameDelta;

        for (int i = 0; i < 5; i++) {
            TowerGrid formation = formations[i];
            if (formation.count != 0 && !Renderer.instance.isCheatOn(10)) {
                DataBlock tween = formation.aimState;

                // aimState.data[0] selects the movement: 1 dives to a point by a deadline, 2
                // marches row by row.
                switch (tween.data[0]) {
                    case 1: {
                        // Dive towards values[1], values[2] until time values[3]

                        int now = tween.grid.levelScreen.clock;
                        // In the last 500 ms before data[3], each frame asks shift for the y that
                        // covers lenn/a of the gap from origin.y to data[2]; with a gap of 3000
                        // and four frames left the steps are 1200, 900, 600 and 300, slowing to a
                        // stop.
                        if (now < tween.data[3] && now > tween.data[3] - 500) {
                            int left = tween.data[3] - now;
                            int lenn = left / delta2;
                            if (lenn > 0) {
                                int a = (lenn + 1) * lenn / 2;
                                int step = (tween.grid.origin.y - tween.data[2]) * lenn / a;
                                int ffy = tween.grid.origin.y - step;
                                tween.grid.shift(tween.grid.origin.x, ffy);
                                break;
                            }
                            // With less than one frame left, the formation moves halfway to the
                            // target y.
                            tween.grid.shift(tween.grid.origin.x,
                                    tween.grid.origin.y + tween.data[2] >> 1);
                            break;
                        }
                        // One frame after the deadline it snaps to (data[1], data[2]) and is
                        // marked ready, which releases trigger type 5.
                        if (tween.data[3] < now - delta2) {
                            tween.grid.shift(tween.data[1], tween.data[2]);
                            tween.ready = true;
                        }
                        break;
                    }
                    case 2: {
                        // Move one row at a time

                        tween.width -= delta2;
                        // aimState.width holds the countdown in milliseconds and aimState.height
                        // the next row to move, so rows step one at a time.
                        if (tween.width <= 0) {
                            int dx = 0, dy = 0;

                            switch (tween.data[4]) {
                                case 0: {
                                    dx = -tween.data[6];
                                    break;
                                }
                                case 1: {
                                    // Downward steps are 700/1024 of the horizontal step size
                                    // data[6].
                                    dy = -tween.data[6] * 700 >> 10;
                                    break;
                                }
                                case 2: {
                                    dx = tween.data[6];
                                    break;
                                }
                            }

                            int j = tween.height++;
                            for (int x = 0; x < tween.grid.columns; x++) {
                                PooledPoint slot = tween.grid.getSlot(j, x);
                                slot.x += dx;
                                slot.y += dy;
                            }

                            // Every row waits tier × 70 ms, so a full formation step takes rows ×
                            // tier × 70 ms.
                            tween.width += tween.grid.tier * 70;

                            // If last row, move the whole formation and pick the next direction

                            if (j == tween.grid.rows - 1) {
                                tween.height = 0;
                                // After the last row, origin catches up with the rows, the
                                // animation frame flips and the step size becomes threat × rows ×
                                // tier × 70 / 1000.
                                tween.grid.shots = tween.grid.shots == 0 ? 1 : 0;
                                tween.grid.origin.x += dx;
                                tween.grid.origin.y += dy;
                                tween.data[6] = tween.grid.threat
                                        * tween.grid.rows
                                        * tween.grid.tier * 70 / 1000;

                                // data[4] is the direction: 0 left until the left edge reaches
                                // data[1], then down; 2 right until the right edge reaches
                                // data[2], then down; 1 down by data[3] and then right if at the
                                // left edge, otherwise left.
                                switch (tween.data[4]) {
                                    case 0: {
                                        if (tween.grid.origin.x
                                                + tween.grid.minX <= tween.data[1]) {
                                            tween.data[4] = 1;
                                            // The descent target is data[3] below the current
                                            // origin.
                                            tween.data[5] = tween.grid.origin.y - tween.data[3];
                                        }
                                        break;
                                    }

                                    case 1: {
                                        if (tween.grid.origin.y < tween.data[5]) {
                                            if (tween.grid.origin.x
                                                    + tween.grid.minX <= tween.data[1]) {
                                                tween.data[4] = 2;
                                                break;
                                            }
                                            tween.data[4] = 0;
                                        }
                                        break;
                                    }

                                    case 2: {
                                        if (tween.grid.origin.x
                                                + tween.grid.maxX >= tween.data[2]) {
                                            tween.data[4] = 1;
                                            tween.data[5] = tween.grid.origin.y - tween.data[3];
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Formation firing

        for (int i = 0; i < 5; i++) {
            final TowerGrid formation = formations[i];
            if (formation.count != 0 && !Renderer.instance.isCheatOn(10)) {
                final MenuScene fireState = formation.fireState;

                // fireState.data[0] is the pattern (0 off), data[1] the countdown and data[2] the
                // next column; a single-column formation always fires column 0.
                if (fireState.data[0] != 0) {
                    if (fireState.data[1] > 0) {
                        fireState.data[1] -= delta2;
                    } else if (fireState.grid.columns == 1) {
                        fireState.selectItem(0);
                        // Stretches whatever delay data[1] now holds by 1500/1024.
                        fireState.data[1] = fireState.data[1] * 1500 >> 10;
                    } else {
                        // Patterns 1 and 2 cycle columns right or left, 3 and 4 bounce (4 columns
                        // fire 0, 1, 2, 3, 2, 1, 0, 1, ...), and 5 fires every other column at
                        // once.
                        switch (fireState.data[0]) {
                            case 1:
                            case 2: {
                                // Round robin to the right (1) or to the left (2)

                                fireState.selectItem(fireState.data[2]);

                                if (fireState.data[0] == 1) {
                                    fireState.data[2]++;
                                    if (fireState.data[2] >= fireState.grid.columns) {
                                        fireState.data[2] = 0;
                                    }
                                    break;
                                }
                                fireState.data[2]--;
                                if (fireState.data[2] < 0) {
                                    fireState.data[2] = fireState.grid.columns - 1;
                                }
                                break;
                            }

                            case 3:
                            case 4: {
                                // Ping pong; values[3] holds the direction

                                fireState.selectItem(fireState.data[2]);

                                // data[3] equal to 2 means moving right; at either end the column
                                // steps back one and the direction flips.
                                if (fireState.data[3] == 2) {
                                    fireState.data[2]++;
                                    if (fireState.data[2] >= fireState.grid.columns) {
                                        fireState.data[2] = fireState.grid.columns - 2;
                                        fireState.data[3] = 0;
                                    }
                                    break;
                                }
                                fireState.data[2]--;
                                if (fireState.data[2] < 0) {
                                    fireState.data[2] = 1;
                                    fireState.data[3] = 2;
                                }
                                break;
                            }

                            // Fires from the first occupied slot of each column of data[2]'s
                            // parity, so 5 columns fire 0, 2, 4 and then 1, 3; the next delay is
                            // the smallest range of the shooters, at most 1500.
                            case 5: {
                                int mindel = 1500;

                                // Fire every other column, from its first occupied slot

                                for (int x = fireState.data[2]; x < fireState.grid.columns; x += 2) {
                                    for (int y = 0; y < fireState.grid.rows; y++) {
                                        final int k = fireState.grid.getValue(y, x);
                                        if (k != -1) {
                                            final PooledPoint p = PooledPoint.obtain();
                                            p.copyFrom(fireState.grid.getSlot(y, x));

                                            // The bullet kind comes from the enemy value, and the
                                            // new point belongs to the bullet list from here on.
                                            fireState.levelScreen.addBullet(p, TowerGrid.levelOf(k));
                                            mindel = Math.min(mindel, TowerGrid.rangeOf(k));
                                            break;
                                        }
                                    }
                                    fireState.data[1] = mindel;
                                }

                                fireState.data[2] = fireState.data[2] == 0 ? 1 : 0;
                                fireState.data[1] = fireState.data[1] * 1500 >> 10;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Update bullet movement

        for (int i = bulletCount; --i >= 0; ) {
            PooledPoint bullet = bullets[i];
            int kind = bulletKinds[i];

            int h = hitHeights[kind];
            int d = hitDistances[kind];

            // Speed is per second scaled to a fixed 70 ms step, so a distance value of 3000 moves
            // 210 world units per update.
            bullet.y -= d * 70 / 1000;

            switch (bulletKinds[i]) {
                case 0:
                case 1: {
                    // Kinds 0 and 1 are removed once fully below world y 0.
                    if (bullet.y < -h) {
                        removeBulletAt(i, true);
                    }
                    break;
                }
                case 2: {
                    // Kind 2 lands near the ship row and leaves harmful debris there.
                    if (bullet.y < h) {
                        // Drop hits the ground

                        addSprite(bullet.x, bullet.y, true);
                        removeBulletAt(i, true);
                    }
                    break;
                }
            }
        }

        // Animate splashes

        for (int i = splashCount; --i >= 0; ) {
            // Splashes last three updates.
            if (++splashFrames[i] >= 3) {
                splashCount = Renderer.swapRemove(i, splashCount, true, splashes, splashFrames);
            }
        }

        // Move target and check hits

        {
            int delta = frameDelta;
            // Half the screen width plus one target sprite in world units: the x beyond which the
            // target is fully off either edge; 270 pixels at scaleX 203 give 6650.
            int offscreenX = toWorldX(screenWidth + Renderer.spriteWidth(35)) / 2;

            if (targetState == 1 || targetState == 3) {
                // Entering and leaving cover the gap between ±5000 and off screen in about 500 ms;
                // with offscreenX 6650 that is 231 per update.
                int step = (offscreenX - 5000) * delta / 500;
                targetPos.x += (movingRight ? 1 : -1) * step;

                // Entering ends once the target is inside ±5000; leaving ends once it is past
                // offscreenX, which also clears the mask.
                if (targetState == 1 && (targetPos.x > -5000 && targetPos.x < 5000)) {
                    targetState = 2;
                } else if (targetState == 3 && (targetPos.x > offscreenX || targetPos.x < -offscreenX)) {
                    targetState = 0;
                    activeMask = 0;
                }
            } else if (targetState == 2) {
                boolean shoot;
                check:
                {
                    // The target flies at y 9000, so only the beam or a shot already above 9000
                    // can hit it; modes 0 and 2 test width 160 and 260 against the target's 800.
                    if (bombActive) {
                        if (bombMode == 1 || bombPos.y > 9000) {
                            switch (bombMode) {
                                case 0:
                                    shoot = rangesTouch(bombPos.x, targetPos.x, 160, 800);
                                    break check;
                                case 1:
                                    shoot = rangesTouch(shipPos.x, targetPos.x, 160, 800);
                                    break check;
                                case 2:
                                    shoot = rangesTouch(bombPos.x, targetPos.x, 260, 800);
                                    break check;
                                case 3:
                                    shoot = checkBombHit(targetPos.x, 800);
                                    break check;
                            }
                        }
                    }
                    // A burst bomb clears bombActive, so its explosion is tested on its own.
                    if (explosionActive) {
                        // The explosion hits when the target's centre is within its radius plus
                        // 800.
                        int rm = 800 + explosionRadius;
                        shoot = PooledPoint.distanceSquared(explosionPos, targetPos) < rm * rm;
                    } else {
                        shoot = false;
                    }
                }

                // A hit drops a pick-up of the shown entry's kind, adds 10000 and a popup, and
                // keeps the combo display for at least 2000 ms.
                if (shoot) {
                    // Hit: drop a pick-up and score

                    addPickup(PooledPoint.obtainAt(targetPos.x, targetPos.y), bitValues[bitIndex], bitIndices[bitIndex]);
                    bitIndex = 0;
                    activeMask = 0;
                    targetState = 0;
                    addSprite(targetPos.x, targetPos.y, false);
                    spawnScore(targetPos, 10000, 0);
                    setComboTime(2000);

                    score += 10000;
                } else {
                    // Crossing speed is 10000 world units in 5000 ms, 140 per 70 ms update; past
                    // ±5000 the target starts leaving.
                    int step = delta * 10000 / 5000;
                    if (movingRight) {
                        targetPos.x += step;
                        if (targetPos.x > 5000) targetState = 3;
                    } else {
                        targetPos.x -= step;
                        if (targetPos.x < -5000) targetState = 3;
                    }

                    // Splits the crossing into bands 1428 wide, about a seventh of 10000; at x 0
                    // with three entries the index is 3 % 3 = 0.
                    bitIndex = (targetPos.x + 5000) / 1428 % bitCount;
                    if (bitIndex < 0) bitIndex = -bitIndex;
                }
            } else if (targetState == 0 && pendingMask != 0) {
                // Each target enters from the side opposite the last one.
                movingRight = !movingRight;
                targetPos.x = movingRight ? -offscreenX : +offscreenX;
                activeMask = pendingMask;
                pendingMask = 0;

                // One entry per set bit of the mask

                bitCount = 0;
                // One entry per set bit: mask 10110 in binary gives frames 1, 2, 4 and pick-up
                // kinds 2, 4, 16.
                int bits = activeMask, bit = 0;
                while (bits > 0) {
                    if ((bits & 1) > 0) {
                        bitIndices[bitCount] = bit;
                        bitValues[bitCount++] = 1 << bit;
                    }
                    bits >>= 1;
                    bit++;
                }

                canvas.queueSound(6);
                targetState = 1;
            }
        }

        // Move pick-ups and collect them

        for (int i = pickupCount - 1; i >= 0; i--) {
            PooledPoint p = pickups[i];
            // Pick-ups fall 245 world units per update.
            p.y -= 245;
            // Pick-ups are collected once they fall below y = 675 and their 1400-wide box overlaps
            // the ship's 866-wide box. Pick-up kinds are single mask bits, which matches bitValues.
            if (p.y < 675 && p.x + 700 > shipPos.x - 433 && p.x - 700 < shipPos.x + 433) {
                // Kinds 1, 2, 4 and 16 change the weapon or add a life; any other kind is removed
                // with no effect.
                switch (pickupKinds[i]) {
                    case 1: {
                        canvas.queueSound(7);
                        setGunMode(2);
                        break;
                    }

                    case 2: {
                        canvas.queueSound(9);
                        setGunMode(3);
                        break;
                    }

                    case 4: {
                        canvas.queueSound(8);
                        setGunMode(1);
                        break;
                    }

                    case 16: {
                        canvas.queueSound(10);
                        // Pre-increment, so setLives gets the new count; setLives caps it at 9.
                        setLives(++lives);
                        break;
                    }
                }
                removePickup(i);
            } else if (p.y < -1000) {
                removePickup(i);
            }
        }

        // Move debris

        PooledPoint screenPos = PooledPoint.obtain();
        for (int i = spriteCount; --i >= 0; ) {
            // Debris shows frames 0 to 7 and is removed after that.
            spriteFrames[i]++;
            if (spriteFrames[i] > 7) {
                spriteCount = Renderer.swapRemove(i, spriteCount, sprites, spriteFrames, spriteHit);
            } else {
                PooledPoint p = sprites[i];
                projectPoint(p, screenPos);
                // Debris drifts down speedStep pixels per update; it is moved in screen space and
                // converted back to world units.
                screenPos.y += Display.speedStep;
                unprojectPoint(screenPos, p);
            }
        }
        screenPos.recycle();

        Display.step();

        // Check hits

        if (phase == 1) {
            // Hit by bullet?

            for (int i = 0; i < bulletCount; i++) {
                PooledPoint bullet = bullets[i];
                int bw = hitWidths[bulletKinds[i]];

                // A bullet kills the ship once its y is below 675 and its x within its hit width
                // plus 433 of the ship; later hits in the same update do nothing, as setPhase
                // ignores a repeat of phase 2.
                if (bullet.y < shipPos.y + 675 && bullet.x > shipPos.x - (bw + 433)
                        && bullet.x < shipPos.x + (bw + 433)) {
                    setPhase(2);
                }
            }

            // Hit by popup?

            if (popup != null && popup.isClear(shipPos)) {
                setPhase(2);
            }

            // Hit by debris?

            for (int i = 0; i < spriteCount; i++) {
                if (spriteHit[i]) {
                    PooledPoint p = sprites[i];
                    // Harmful debris kills within 1433 world units of the ship horizontally.
                    if (Math.abs(p.x - shipPos.x) < 1433) {
                        setPhase(2);
                    }
                }
                spriteHit[i] = false;
            }
        }

        // Formations reaching the bottom

        if (phase == 1 || phase == 0) {
            int bottom;

            warning = false;
            for (int i = 0; i < 5; i++) {
                final TowerGrid formation = formations[i];

                if (formation.hasRemaining()) {
                    // The lowest occupied edge of the formation in world y; below 1350, twice the
                    // ship's height, the warning is on.
                    if ((bottom = formation.origin.y + formation.minY) < 1350) {
                        warning = true;
                    }

                    // Below 675 the formation is wiped and the ship dies, and the warning clears
                    // if nothing of that formation is left.
                    if (bottom < 675) {
                        formation.clearAll();
                        setPhase(2);

                        if (!formation.hasRemaining()) {
                            warning = false;
                        }
                    }
                }
            }
        }

        // Run triggers

        if (lives > 0) {
            // size() is read on every pass, so triggers added by loadTriggers during this loop run
            // in the same frame.
            for (int i = 0; i < triggers.size(); i++) {
                final UnitContext trigger = (UnitContext) triggers.elementAt(i);
                boolean repeat = false;

                try {
                    // Types: 0 sets movement, 2 sets up a formation, 3 and 4 fill a row or column,
                    // 5 waits for movement to finish, 6 sets the firing plan, 7 waits for a
                    // formation to be destroyed, 9 queues a target mask, 10 to 12 open popups and
                    // 13 waits for the popup; 5, 7 and 13 load the next batch when done.
                    switch (trigger.data[0]) {
                        case 0: {
                            new StringBuffer().append("TRIGGER: change_movement for formation ")
                                    .append(trigger.data[1]).toString();

                            final TowerGrid formation = trigger.levelScreen.findFormation(trigger.data[1]);
                            // Arguments after the type and formation index are passed as the
                            // movement data.
                            formation.applyTrack(trigger.data, 2, trigger.length - 2);
                            break;
                        }

                        case 2: {
                            Renderer.instance.queueSound(5);
                            final TowerGrid formation = trigger.levelScreen.formations[trigger.data[1]];
                            // Formations are indexed here by array position, while the other types
                            // look them up by cursorIndex.
                            formation.setSize(trigger.data[2], trigger.data[3]);
                            trigger.levelScreen.activeFormation = formation;
                            break;
                        }

                        case 3: {
                            trigger.levelScreen.activeFormation.fillRow(trigger.data[1], trigger.data[2]);
                            break;
                        }

                        case 4: {
                            trigger.levelScreen.activeFormation.fillColumn(trigger.data[1], trigger.data[2]);
                            break;
                        }

                        case 5: {
                            final TowerGrid formation = trigger.levelScreen.findFormation(trigger.data[1]);

                            // Wait until the formation has finished moving

                            if (!formation.aimState.ready && formation.count != 0) {
                                repeat = true;
                                break;
                            }
                            trigger.levelScreen.loadTriggers();
                            break;
                        }

                        case 6: {
                            new StringBuffer().append("TRIGGER: change_firingpattern for formation ")
                                    .append(trigger.data[1]).toString();

                            final TowerGrid formation = trigger.levelScreen.findFormation(trigger.data[1]);
                            formation.applyPlan(trigger.data, 2, trigger.length - 2);
                            break;
                        }

                        case 7: {
                            // Wait until the formation is destroyed

                            if (trigger.levelScreen.findFormation(trigger.data[1]).count == 0) {
                                trigger.levelScreen.loadTriggers();
                            } else {
                                repeat = true;
                            }
                            break;
                        }

                        case 9: {
                            trigger.levelScreen.pendingMask = trigger.data[1];
                            break;
                        }

                        case 10: {
                            trigger.levelScreen.startPopup(0);
                            break;
                        }

                        case 11: {
                            trigger.levelScreen.startPopup(1);
                            break;
                        }

                        case 12: {
                            trigger.levelScreen.startPopup(2);
                            break;
                        }

                        case 13: {
                            // Wait until the popup is closed

                            if (trigger.levelScreen.popup.isFinished()) {
                                trigger.levelScreen.loadTriggers();
                                // Resets the scroll target to speedStep, replacing the faster
                                // target startPopup set.
                                Display.setTarget(Display.speedStep, false);
                            } else {
                                repeat = true;
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failing trigger is logged and dropped without being repeated, and the loop
                    // carries on with the next one.
                    System.out.println("Blam! Trigger #" + i + " - " + trigger);
                    e.printStackTrace();
                }

                // Waiting triggers go to pendingTriggers and run again next frame.
                if (repeat) {
                    pendingTriggers.addElement(trigger);
                }
            }

            // The old vector is emptied and becomes next frame's pending buffer, so triggers that
            // did not ask to repeat run once only.
            final Vector savedVector = triggers;
            triggers.removeAllElements();
            triggers = pendingTriggers;
            pendingTriggers = savedVector;
        }
    }

    // Phase handling

    private void setPhase(int newPhase) {
        // Only a move to phase 2 is filtered: it is ignored while canvas option 4 is on or the
        // popup is closing or finished; any other change goes through unless it repeats the
        // current phase.
        boolean showingPopup = popup != null && (popup.isClosing() || popup.isFinished());

        // The ship cannot die while invulnerable or while a popup is shown
        if (!canvas.isCheatOn(4) && !showingPopup || newPhase != 2) {

            if (this.phase == newPhase) {
                return;
            }

            switch (newPhase) {
                case 0: {
                    // Respawn lasts 2000 on the phase timer and drops the weapon and combo state.
                    phaseTimer = 2000;
                    // Silent in the first updates of a level, so starting or restarting does not
                    // play it.
                    if (ticks > 2) canvas.queueSound(14);
                    setGunMode(0);
                    resetCombo();
                    resetHit();
                    resetCounters();
                    break;
                }

                case 2: {
                    explosionRadius = 0;
                    explosionActive = true;
                    // The ship's blast is centred 337 above it and grows through updateExplosion,
                    // hitting enemies in checkFormationHits; exploding keeps paint from drawing it
                    // as circles.
                    explosionPos.copyFrom(shipPos);
                    explosionPos.y += 337;
                    new StringBuffer().append("Explosion at ").append(explosionPos.x).append(", ")
                            .append(explosionPos.y).toString();
                    exploding = true;
                    phaseTimer = 0;

                    // Pre-decrement, so setLives gets the new count; canvas option 6 keeps lives
                    // unchanged.
                    if (!canvas.isCheatOn(6)) setLives(--lives);
                    setGunMode(0);
                    resetCombo();
                    resetHit();
                    resetCounters();
                    canvas.queueSound(12);
                    break;
                }

                case 3: {
                    // Out of lives: the canvas gets menu event 12 and all formations are emptied
                    // so they stop moving and firing.
                    canvas.handleMenuEvent(12);
                    for (int i = 0; i < 5; i++) {
                        formations[i].count = 0;
                    }
                    break;
                }

                case 4: {
                    // The stats screen hides the warning and the level banner.
                    warning = false;
                    canvas.queueSound(13);
                    bannerTimer = 0;
                    break;
                }
            }

            phase = newPhase;
        }
    }

    // Pick-ups

    public final void addPickup(PooledPoint p, int kind, int frame) {
        // Takes over the point: when five pick-ups are live it is recycled instead. x is clamped
        // to ±5000 so every pick-up can be reached.
        if (pickupCount >= 5) {
            p.recycle();
            return;
        }

        p.x = Renderer.clamp(p.x, -5000, 5000);
        pickups[pickupCount] = p;
        pickupKinds[pickupCount] = kind;
        pickupFrames[pickupCount] = frame;
        pickupCount++;
    }

    // Triggers handling

    private void loadTriggers() {
        // Reads level records from levelOffset until a type 1 record (end of batch, consumed) or
        // the end of the data; type 8 ends the level and sets up the stats screen, and every other
        // type becomes a trigger.
        int loaded = 0;
        while (levelOffset < levelData.length) {

            // Read trigger data: a count followed by big-endian shorts

            final byte count = levelData[levelOffset++];
            // Record format: a signed count byte, then that many big-endian signed shorts; bytes
            // 04 00 02 00 01 00 03 00 05 give type 2 with arguments 1, 3 and 5.
            final int[] data = new int[count];
            for (int k = 0; k < count; k++) {
                final int pos = levelOffset + (k << 1);
                data[k] = (short) ((levelData[pos] & 255) << 8 | (levelData[pos + 1] & 255));
            }
            levelOffset += count << 1;

            if (data[0] == 1) {
                break;
            }

            if (data[0] != 8) {
                final UnitContext trigger = new UnitContext();
                System.arraycopy(data, 0, trigger.data, 0, data.length);
                trigger.length = data.length;

                triggers.addElement(trigger);
                loaded++;
                new StringBuffer().append("LEVEL: add ").append(trigger).toString();
                continue;
            }

            // End of level: prepare the stats screen

            elapsedTicks = 0;
            // End of level: the stats texts and widths are measured once here so paint only draws
            // them.
            statLabelA = SceneFactory.getText(95, statLabelA);
            statLabelB = SceneFactory.getText(96, statLabelB);
            statLabelC = SceneFactory.getText(94, statLabelC);
            pressKeyLabel = SceneFactory.getText(92, pressKeyLabel);

            canvas.setFont(0);

            statWidthA = SceneFactory.getTextWidth(statLabelA);

            levelTitle.setLength(0);
            // Titles read block.level, both from 1: level index 7 gives "2.3"; the last level uses
            // text 59 instead.
            if (levelIndex < 14) {
                int block = levelIndex / 5;
                levelTitle.appendInt(block + 1);
                levelTitle.appendString(".");
                levelTitle.appendInt(levelIndex - block * 5 + 1);

                levelLabel = SceneFactory.getText(93, levelLabel);
                levelLabel = levelLabel.concat(levelTitle);
            } else {
                levelLabel = SceneFactory.getText(59, levelLabel);
            }
            levelLabelWidth = SceneFactory.getTextWidth(levelLabel);
            statValueA.setLength(0);
            statValueA.appendInt(levelScore);

            statWidthA = SceneFactory.getTextWidth(statLabelA);
            statValueB.setLength(0);
            statValueB.appendInt(bonus);
            statWidthB = SceneFactory.getTextWidth(statLabelB);
            statValueC = MenuScreen.formatTime(clock);
            statWidthC = SceneFactory.getTextWidth(statLabelC);

            int levelMax = LevelTable.limits[levelIndex];
            byte levelsCleared = canvas.getOption(2);
            int reward;

            // The first time a level is cleared the reward text is the level's limit; on later
            // clears it is 98 plus rng.nextInt() % (levelMax - 98).
            if (levelsCleared <= levelIndex) {
                reward = levelMax;
            } else {
                reward = 98 + Display.rng.nextInt() % (levelMax - 98);
            }

            rewardLabel = SceneFactory.getText(reward, rewardLabel);
            // Reward text 120 is followed by the current seed.
            if (reward == 120) {
                rewardLabel = rewardLabel.concatInt(randomSeed);
            }
            fadeIn = 0;
            fadeState = 0;
            pressKeyWidth = SceneFactory.getTextWidth(pressKeyLabel);

            setPhase(4);
            bombActive = false;
            explosionActive = false;

            // Store progress and random seed

            if (levelsCleared < levelIndex + 1) canvas.setOption(2, (byte) (levelIndex + 1));
            // Progress only increases, and the seed is stored lowest byte first in options 3 to 6,
            // the order restart reads it.
            canvas.setOption(3, (byte) randomSeed);
            canvas.setOption(4, (byte) (randomSeed >> 8));
            canvas.setOption(5, (byte) (randomSeed >> 16));
            canvas.setOption(6, (byte) (randomSeed >> 24));
            canvas.saveOptions();

            // Cuts the combo display short so it does not linger over the stats.
            resetCounters();
            break;
        }
        new StringBuffer().append("LEVEL: continueLevel, ").append(loaded)
                .append(" triggers loaded").toString();
    }

    // Bomb against a target; returns false when the bomb is used up

    private boolean applyBomb(final Selectable target) {
        // Offers the current shot to one target and returns false when the caller should stop
        // offering it to further targets. Mode 0 ends on a hit; the beam never ends here; mode 2
        // turns into an explosion 1000 above the shot; mode 3 stops when blocked with no columns
        // left.
        boolean cont = true;

        switch (bombMode) {
            case 0: {
                if (target.canPlaceLarge(bombPos)) {
                    bombActive = false;
                    cont = false;
                }
                break;
            }
            case 1: {
                target.canPlaceSmall(shipPos);
                break;
            }
            case 2: {
                if (target.canPlaceXLarge(bombPos)) {
                    explosionRadius = 0;
                    explosionStage = 0;
                    explosionActive = true;
                    explosionPos.copyFrom(bombPos);
                    explosionPos.y += 1000;
                    projectPoint(explosionPos, explosionScreenPos);
                    // false makes paint draw this blast as circles.
                    exploding = false;
                    bombActive = false;
                    cont = false;
                }
                break;
            }
            case 3: {
                if (target.isBlocked(bombPos) && bombMask == 0) {
                    cont = false;
                }
                break;
            }
        }

        return cont;
    }

    // Checks the bomb columns against a range, removing the columns hit

    public final boolean checkBombHit(int x, int span) {
        // Columns sit at bombPos.x − 1200, −600, 0, +600 and +1200, each 160 wide; every remaining
        // column touching the range is removed in one call, and the shot ends when none are left.
        int bx = bombPos.x - 1200;

        int bomb = bombMask;
        int bitmask = 0;
        for (int i = 0; i < 5; i++) {
            int k = 1 << i;

            if ((bomb & k) != 0 && rangesTouch(bx, x, 160, span)) {
                bitmask |= k;
            }
            bx += 600;
        }

        if (bitmask != 0) {
            bombMask &= ~bitmask;
            if (bombMask == 0) bombActive = false;
            return true;
        }

        return false;
    }

    // Explosion against formations

    private void checkFormationHits() {
        // Every occupied slot of each formation with enemies left whose centre is within
        // explosionRadius of the blast is passed to fireAt and leaves harmless debris; distances
        // are compared squared.
        if (explosionActive && !Renderer.instance.isCheatOn(10)) {
            for (int j = 0; j < 5; j++) {
                final TowerGrid formation = formations[j];
                if (formation.hasRemaining()) {
                    int ww = explosionRadius;
                    PooledPoint p = explosionPos;

                    for (int y = 0; y < formation.rows; y++) {
                        for (int x = 0; x < formation.columns; x++) {
                            final int k = formation.getValue(y, x);
                            final PooledPoint p2 = formation.getSlot(y, x);
                            boolean c = k != -1 && PooledPoint.distanceSquared(p, p2) < ww * ww;

                            if (c) {
                                formation.fireAt(y, x);
                                final PooledPoint bp = formation.getSlot(y, x);
                                formation.levelScreen.addSprite(bp.x, bp.y, false);
                            }
                        }
                    }
                }
            }
        }
    }

    // Weapon handling

    private void updateGun() {
        // Drains the special weapon by 70 per update, or 70 × gunRate / 1024 while the beam fires;
        // at zero the gun returns to mode 0 and frameDelta to 70. Canvas option 5 stops the drain.
        if (gunMode != 0 && !canvas.isCheatOn(5) && (overlay == null || overlay.canUse(16))) {
            int drain = 70;
            if (gunMode == 1 && bombActive) {
                drain = 70 * gunRate >> 10;
            }
            cooldown -= drain;
            if (cooldown <= 0) {
                cooldown = 0;
                setGunMode(0);
                frameDelta = 70;
            }
        }

        // Only one shot flies at a time, at least 200 ms apart.
        boolean canFire = !bombActive && bombStart + 200 <= clock;
        boolean fireHeld = autoFire || touchActive;

        switch (gunMode) {
            case 0:
            case 2:
            case 3: {
                // Holding fire shoots every other frame

                if (fireHeld && canFire) {
                    // From 0 with fire held the counter runs -1, 1, 0 (fire, then -1), 1, 0
                    // (fire), so held fire shoots every second update once a shot is allowed; a
                    // press seen by isKeyAllowed(4112) fires at once.
                    if (fireDelay < 0) {
                        fireDelay = 1;
                    } else {
                        fireDelay--;
                    }
                }

                boolean fire = canvas.isKeyAllowed(4112) || (fireHeld && fireDelay == 0);
                if (fire && canFire) {
                    fireDelay--;
                    bombMode = gunMode;
                    bombStart = clock;
                    bombPos.copyFrom(shipPos);
                    bombActive = true;
                    bombMask = 31;
                    // Each shot also costs 70 × gunRate / 1024 of the weapon's time.
                    cooldown -= 70 * gunRate >> 10;
                }
                break;
            }

            case 1: {
                // The beam stays on while fire is held; setGunMode turns it off when the weapon
                // changes.
                if (canvas.isKeyAllowed(4112) || autoFire) {
                    bombMode = gunMode;
                    bombActive = true;
                }
                break;
            }
        }

        // Advances any explosion once per update in phases 0 and 1; phase 2 calls it from update.
        updateExplosion();
    }

    private void updateMovement() {
        // Keys move one unit per update and take priority; with no key, a touch steps one unit
        // toward touchX and the touch move ends within one unit of it. Limits are checked before
        // the step, so x may pass them by less than a unit.
        boolean left = canvas.isHeldAllowed(2052);
        boolean right = canvas.isHeldAllowed(8200);
        boolean keyMoved = false;
        int s = 0;

        if (left && !right && playerPos.x > minX) {
            s = -unit;
            keyMoved = true;
        } else if (right && !left && playerPos.x < maxX) {
            s = unit;
            keyMoved = true;
        }

        if (!keyMoved && touching) {
            if (touchX <= playerPos.x - unit && playerPos.x > minX) {
                s = -unit;
            } else if (touchX >= playerPos.x + unit && playerPos.x < maxX) {
                s = unit;
            } else if (Math.abs(touchX - playerPos.x) < unit) {
                touching = false;
            }
        }

        // Slower while the beam is on
        if (gunMode == 1 && bombActive) {
            // With unit 7 the beam slows the ship to 4 pixels per update.
            s = (s << 1) / 3;
        }

        playerPos.x += s;
        // shipPos follows playerPos, so collisions use the world position of the drawn ship.
        unprojectPoint(playerPos, shipPos);
    }

    private void removePickup(int i) {
        // swapRemove moves the last point into slot i and returns the new count; kinds and frames
        // are copied by hand to match.
        int last = Renderer.swapRemove(i, pickupCount, true, pickups);
        if (last > 0) {
            pickupKinds[i] = pickupKinds[last];
            pickupFrames[i] = pickupFrames[last];
        }
        pickupCount = last;
    }

    // Bullet handling

    public final void addBullet(PooledPoint p, int kind) {
        // Takes over the point: it is recycled when 60 bullets are live.
        if (bulletCount == 60) {
            p.recycle();
            return;
        }
        bullets[bulletCount] = p;
        bulletKinds[bulletCount] = kind;
        bulletCount++;
    }

    public final void addSplash(PooledPoint p) {
        // Takes over the point: it is recycled when five splashes are live.
        if (splashCount >= 5) {
            p.recycle();
            return;
        }
        splashes[splashCount] = p;
        splashFrames[splashCount] = 0;
        splashCount++;
    }

    private void removeBulletAt(int i, boolean recycle) {
        // recycle is false when the point is being handed to a splash.
        bulletCount = Renderer.swapRemove(i, bulletCount, recycle, bullets, bulletKinds);
    }

    public final void addSprite(int cx, int cy, boolean harmful) {
        // At most twenty sprites; extras are not shown.
        if (spriteCount >= 20) {
            // Extra debris is dropped without obtaining a point.
            return;
        }
        spriteHit[spriteCount] = harmful;
        sprites[spriteCount] = PooledPoint.obtainAt(cx, cy);
        spriteFrames[spriteCount] = 0;
        spriteCount++;
    }

    // Scaling and projection

    public final void projectPoint(PooledPoint world, PooledPoint screen) {
        // Projects world to screen using the shared origin and scales.
        projectXY(world.x, world.y, screen);
    }

    /**
     * World (2000, 5000) with scaleX 203, scaleY 228, deadZone 24 and origin (120, 258) maps to
     * (161, 144); y is flipped so larger world y is higher on screen.
     */
    public final void projectXY(int worldX, int worldY, PooledPoint screen) {
        int wx = worldX;
        if (worldX < 0) {
            wx -= deadZone;
        } else if (wx > 0) {
            wx += deadZone;
        }
        screen.x = origin.x + wx * scaleX / 10000;
        screen.y = origin.y - worldY * scaleY / 10000;
    }

    /**
     * Inverse of projectXY without the dead zone: (161, 144) gives back (2019, 5000), so small
     * drift comes from truncation.
     */
    private void unprojectPoint(PooledPoint screen, PooledPoint world) {
        world.x = (screen.x - origin.x) * 10000 / scaleX;
        world.y = -(screen.y - origin.y) * 10000 / scaleY;
    }

    /**
     * Converts a world width to pixels with the same rounding as projectXY; toScreenX(600) is the
     * pixel spacing of the mode 3 columns.
     */
    public final int toScreenX(int wx) {
        int fx = wx;

        if (fx < 0) {
            fx -= deadZone;
        } else if (fx > 0) {
            fx += deadZone;
        }

        return fx * scaleX / 10000;
    }

    /**
     * Pixels to world units with no rounding adjustment.
     */
    public final int toWorldX(int w) {
        return w * 10000 / scaleX;
    }

    /**
     * Pixels to world units vertically, truncating.
     */
    public final int toWorldY(int y) {
        return y * 10000 / scaleY;
    }

    /**
     * Converts a world height to pixels, rounding away from zero with deadZone as projectXY does
     * for x.
     */
    public final int toScreenHeight(int wy) {
        int fy = wy;

        if (fy < 0) {
            fy -= deadZone;
        } else if (fy > 0) {
            fy += deadZone;
        }

        return fy * scaleY / 10000;
    }

    // Formation stuff

    private TowerGrid findFormation(int index) {
        // Returns the formation whose cursorIndex matches, or null if there is none.
        for (int i = 0; i < 5; i++) {
            final TowerGrid formation = formations[i];
            if (formation.cursorIndex == index) return formation;
        }
        return null;
    }

    /**
     * Leaving mode 1 turns the beam off. Modes 1 to 3 get 8000 of weapon time; mode 0 keeps the
     * current cooldown, which becomes cooldownMax.
     */
    public final void setGunMode(int mode) {
        if (this.gunMode == 1) {
            bombActive = false;
        }

        gunMode = mode;

        switch (mode) {
            case 1: {
                cooldown = 8000;
                gunRate = 1700;
                break;
            }

            case 2: {
                cooldown = 8000;
                gunRate = 8192;
                break;
            }

            case 3: {
                cooldown = 8000;
                gunRate = 8192;
                break;
            }
        }

        cooldownMax = cooldown;
    }

    /**
     * Each call grows the radius by 400, so an explosion started at 0 deactivates on its fifth
     * call at 2000; the stage keeps counting while active or below 5.
     */
    private void updateExplosion() {
        if (explosionActive || explosionStage < 5) {
            explosionStage++;
            explosionRadius += 400;
            if (explosionRadius >= 2000) {
                explosionActive = false;
            }
        }
    }

    // Popup handling

    public final void startPopup(int type) {
        // Opens popup type 0, 1 or 2 and raises the scroll target to 4, 3 or 2 times speedStep;
        // trigger 13 lowers it again.
        popup = Scene.createMode(type, this);

        canvas.queueSound(11);
        switch (type) {
            case 0: {
                Display.setTarget(4 * Display.speedStep, false);
                break;
            }

            case 1: {
                Display.setTarget(3 * Display.speedStep, false);
                return;
            }

            case 2: {
                Display.setTarget(2 * Display.speedStep, false);
                return;
            }
        }
    }

    // Combo display time

    final void setComboTime(int time) {
        // Keeps the longer of the remaining and requested times and restarts the total from it, so
        // the slide-out timing starts over.
        comboTimeLeft = time < comboTimeLeft ? comboTimeLeft : time;
        comboTimeTotal = comboTimeLeft;
    }

    // Score slots

    public final void addScore(int v) {
        // Adds to both the game total and the level total shown on the stats screen.
        score += v;
        levelScore += v;
    }

    /**
     * spawnScore has already advanced slotCursor, so this lengthens the new popup to 1000 ms.
     */
    public final void showScore(PooledPoint p, int value) {
        spawnScore(p, value, 0);
        slotExpiry[slotCursor] = clock + 1000;
    }

    /**
     * Takes the next slot in turn, places it at the point's screen position and stores up to six
     * digits lowest first: 10000 becomes 0, 0, 0, 0, 1, and 1234567 keeps only 234567. A value of
     * 0 stores no digits and draws nothing.
     */
    final void spawnScore(PooledPoint point, int value, int flags) {
        randomSeed++;

        slotCursor = (slotCursor + 1) % 3;
        projectPoint(point, slotPoints[slotCursor]);
        slotExpiry[slotCursor] = clock + 600;

        int nd = 0;
        int a;
        for (; value > 0 && nd < 6; value = a, nd++) {
            a = value / 10;
            slotDigits[slotCursor][nd] = value - a * 10;
        }

        slotLength[slotCursor] = nd;
        slotFlags[slotCursor] = flags;
    }

    final void resetCombo() {
        lastCombo = -1;
        comboCount = 0;
    }

    final void resetHit() {
        lastHit = -1;
        pendingScore = 0;
    }

    /**
     * Quarters both combo times and caps the remaining one at the start of the slide-out: a total
     * of 2000 with 1500 left becomes 500 with 97 left.
     */
    private void resetCounters() {
        scrollLock = 0;
        comboTimeTotal >>= 2;
        comboTimeLeft >>= 2;
        comboTimeLeft = Math.min(comboTimeLeft, comboTimeTotal * 200 >> 10);
    }

    /**
     * Caps at 9 because the value is used as a single digit and sprite frame, and restarts the 400
     * ms lives highlight.
     */
    public final void setLives(int lives) {
        if (lives > 9) lives = 9;
        this.lives = lives;
        livesDigits[0] = lives;
        hintTimer = 400;
    }

    // Level loading

    public final void loadLevel(int index) {
        // Reads level data only when the index changes, so replaying a level reuses it; each block
        // of five levels has its own theme.
        if (index != levelIndex) {
            PackedResourceStream.readInto(LevelTable.levels[index], levelData);
            levelIndex = index;
        }
        Display.setTheme(index / 5);
    }

    // Touch handling

    public final void onTouch(int x, long time) {
        // Within 500 ms of the last direction change, a move is taken only if it is not a
        // reversal; a reversal or an unchanged x is ignored until that window passes, when the
        // direction resets and any x is accepted.
        touching = true;
        touchActive = true;

        if (time < lastTouchTime + 500L) {
            if (x < touchX && touchDir != 1 || x > touchX && touchDir != -1) {
                if (x < touchX) {
                    if (touchDir != -1) {
                        touchDir = -1;
                        lastTouchTime = time;
                    }
                } else if (x > touchX && touchDir != 1) {
                    touchDir = 1;
                    lastTouchTime = time;
                }

                touchX = x;
                return;
            }
        } else {
            touchDir = 0;
            lastTouchTime = time;
            touchX = x;
        }
    }
}
