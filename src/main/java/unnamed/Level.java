/*
 * Runs one level of a shooter: it maps a fixed 10000-unit world onto the screen, advances the game
 * in update() and draws it in paint(). The level script is a byte buffer of trigger records that
 * loadTriggers() reads one block at a time. update() runs the queued triggers, which bring in
 * enemy formations, change how they move and fire, request the pickup carrier or spawn a boss.
 * Enemy shots, projectiles, hit effects, pickups and the player's weapon live in fixed-size
 * parallel arrays of pooled Points, which update() moves and tests against each other and against
 * the ship. A phase number gates which steps run: 0 is the entry countdown, 1 play, 2 the death
 * animation, 3 after the last life and 4 the level outro. init() must run before restart(), and
 * loadLevel() fills the script that startLevel() reads.
 */
package unnamed;

import java.util.Vector;

public final class Level extends Playfield {

    public Screen screen;
    public int screenWidth;
    private int screenHeight;
    private int maxHeight;
    /**
     * Pixel width of the 10000-unit world width. init() sets it to 29 ship steps, so the cursor's
     * range of 14 steps either way stays inside the ±5000 world bounds.
     */
    private int scaleX;
    /**
     * Pixel height that the world's 0..10000 vertical range maps onto; world y 0 sits at origin.y
     * and larger y is higher on screen.
     */
    private int playHeight;
    private int topBarHeight;
    private int floorY;
    private Point origin;
    /**
     * Game clock in the same time units as frameStep; it advances every update and is the
     * reference for marker lifetimes, the 200-unit spacing between shots and formation glide
     * deadlines.
     */
    public int seed = 0;
    /**
     * Time units added to seed per update: 70 normally and 14 while the bonus ring runs, which
     * slows formations, enemy shots and the clock to a fifth.
     */
    public int frameStep;
    /**
     * Pixels the cursor moves per update while a direction key is held.
     */
    private int shipStep = 0;
    /**
     * Short-lived hit effects: positions, a flag marking those that can kill the ship, and an age
     * counter that is also the sprite frame; update() drops each one once its age passes 7.
     */
    private Point[] bullets;
    private boolean[] bulletHit;
    private int[] bulletTimer;
    private int bulletCount = 0;
    /**
     * Enemy shots: world positions and a kind (0, 1 or 2) that indexes the Playfield size and
     * speed tables; capacity 60.
     */
    private Point[] enemyPos;
    private int[] enemyDef;
    /**
     * Brief sprites left where a shot was destroyed; each is removed after three updates.
     */
    private Point[] projectiles;
    private int projectileCount;
    private int[] projectileTimer;
    public int enemyCount;
    /**
     * Carrier cycle: 0 idle, 1 sliding in from off-screen, 2 crossing the field and open to
     * capture, 3 sliding out.
     */
    private int carrierState;
    private Point carrier;
    /**
     * Bit mask of the pickups the carrier offers. bitIndex and bitValue hold one entry per set
     * bit, and selectedIndex picks the entry currently on offer.
     */
    private int pendingBits;
    private int[] bitIndex;
    private int[] bitValue;
    private int selectedIndex;
    private boolean movingRight;
    /**
     * Mask set by trigger type 9. The carrier picks it up only from state 0, and clears it when it
     * does.
     */
    int pendingRequest;
    private int selectionCount;
    /**
     * Falling pickups released by the carrier: world position, the bit value that decides the
     * effect when collected, and the sprite frame; capacity 5.
     */
    private Point[] obstacles;
    private int[] obstacleType;
    private int[] obstacleValue;
    int obstacleCount;
    boolean active;
    Point playerPos;
    /**
     * Weapon kind of the live shot, copied from powerType when firing: 0 shot, 1 laser, 2 bomb, 3
     * five beams.
     */
    private int mode;
    /**
     * One bit per beam of mode 3 that can still hit. Firing sets all five bits (31), and
     * hitBeams() clears the ones that hit something.
     */
    private int aliveMask;
    /**
     * seed value when the last shot was fired; a new shot needs seed to be at least 200 later.
     */
    private int hitCounter;
    private int powerType = 0;
    /**
     * Remaining power time, the starting value kept for the five-step gauge on the ship sprite,
     * and a per-shot drain factor in 1/1024 units.
     */
    private int powerTimer;
    private int powerMax;
    private int powerScale;
    private int animTick;
    /**
     * Radius of the bonus ring in world units; it starts at 1000 and grows by 700 per update.
     */
    private int speedBoost;
    boolean boostRequested;
    boolean skipNextUpdate;
    /**
     * 0 means no ring, 1 means the ring is running in slow time, and 2 means it has ended;
     * startLevel() resets it to 0.
     */
    int bonusState;
    /**
     * Blast state shared by bomb hits and the ship's death. explosionStage is the radius in world
     * units, explosionTicks picks the ring drawn, and explosionTickFlag hides the rings for the
     * death blast.
     */
    private boolean explosionOn;
    private int explosionStage;
    private int explosionTicks;
    private Point explosionPoint;
    private Point blastPos;
    private boolean explosionTickFlag;
    /**
     * Ship's world position, derived from cursor on every updateShip() call.
     */
    Point shipPos;
    /**
     * Ship's screen position; minCursorX and maxCursorX keep it within 14 ship steps either side
     * of the origin.
     */
    public Point cursor;
    private int minCursorX;
    private int maxCursorX;
    /**
     * Half a pixel expressed in world units. The conversions add it away from zero before scaling,
     * so they round to the nearest pixel instead of truncating.
     */
    private int slack;
    public Frame[] formations;
    private Vector triggers;
    private Vector nextTriggers;
    /**
     * Starts at 3 so that the setPhase(0) call in init() is not skipped as a repeat of the current
     * phase.
     */
    int phase = 3;
    /**
     * Counts down from 2000 in phase 0, and counts up from 0 in phase 2, where it picks the death
     * animation frame.
     */
    private int phaseTimer;
    int lives;
    /**
     * Counts down from 400 after setLives() to animate the large lives digit.
     */
    private int lastStartTick;
    /**
     * One-element digit array that holds the lives count for drawDigits().
     */
    private int[] digitBuf;
    /**
     * Formation brought in most recently by trigger type 2; trigger types 3 and 4 edit it.
     */
    private Frame activeFormation;
    private boolean dangerWarning;
    private Picture barImage;
    private Picture headerImage;
    /**
     * Level script filled by loadLevel(); dataPos is the read position that loadTriggers()
     * advances.
     */
    private byte[] levelData;
    int levelIndex;
    private int dataPos;
    public int frameCounter = 0;
    /**
     * score is the running total, displayedScore chases it on screen, and scoreTotal counts this
     * level's addScore() points for the outro.
     */
    int score;
    private int displayedScore;
    private int scoreTotal;
    int levelHits;
    /**
     * Lifetime count of point markers shown, saved as four setting bytes.
     */
    private int totalHits;
    private int[] digits;
    private Picture hudBuffer;
    public int scoreY;
    int chainCount;
    int chainType;
    int streakCount;
    int streakType;
    public int comboLength;
    /**
     * Three-slot ring of floating point values: screen positions, the seed time at which each
     * expires, digits stored least significant first, and digit counts.
     */
    private Point[] markers;
    private int[] markerValues;
    private int[][] markerDigits;
    private int[] markerLengths;
    private int[] markerTimes;
    private int[] patternMasks;
    private int markerIndex;
    private TextBuffer levelTitle;
    private TextBuffer continueText;
    private TextBuffer bonusLabel;
    private TextBuffer scoreLabel;
    private TextBuffer hitsLabel;
    private TextBuffer ammoLabel;
    private TextBuffer timeLabel;
    private TextBuffer timeValue;
    private TextBuffer rankText;
    private int outroTick;
    private int outroStage;
    private TextBuffer speedLabel;
    private int levelTitleWidth;
    private int bonusLabelWidth;
    private int hitsLabelWidth;
    private int timeLabelWidth;
    private int continueTextWidth;
    /**
     * Paints since the outro began; revealCount() turns it into the number of characters shown.
     */
    private int outroFrame;
    Boss boss;
    Tutorial tutorial;
    /**
     * Time left for the level title; it starts at 2000, and the title slides out over its last 390
     * units.
     */
    private int introTimer;
    int comboCount;
    int[] comboDigits;
    int comboDigitCount;
    private int comboTimer;
    private int comboMax;
    private TextBuffer introText;
    /**
     * Toggled by key code 160. Besides choosing which half of the HUD toggle image shows, it lets
     * the weapon fire without a key press.
     */
    private boolean hudVisible;
    private boolean hudFlag;
    /**
     * While firing needs no key, this cycles -1, 1, 0 and a shot goes out at 0.
     */
    private int fireCooldown;
    /**
     * Danger stripe animation: waveIndex bounces between 0 and 3, waveDir is its step, and
     * waveLevels holds the sprite frame of each row.
     */
    private int waveIndex = 0;
    private int waveDir = 1;
    private int[] waveLevels = {0, 0, 0, 0};

    /**
     * Registers this object as Playfield's shared canvas. init() must follow before any other
     * call, because it creates the points and arrays that the rest of the class uses.
     */
    public Level(Screen screen) {
        this.screen = screen;
        Playfield.canvas = this;
    }

    public final void init() {
        Playfield.prepare();
        // The digit image stacks 11 frames vertically, so its height divided by 11 is one digit's
        // height; the HUD bar is two digits tall.
        int digitHeight = Images.get(70).image.getHeight() / 11;
        this.topBarHeight = digitHeight << 1;
        Images.get(78).image.getWidth();
        Images.get(78).image.getHeight();
        this.screenWidth = this.screen.screenWidth();
        this.screenHeight = this.screen.screenHeight();
        // The play area leaves out 5 pixels, the HUD bar and a 10-pixel top margin.
        this.playHeight = this.screenHeight - 5 - this.topBarHeight - 10;
        // Caps the world width in pixels at the smaller of the screen width and about 1.17 times
        // the play height (1200/1024). Example: a 240x320 screen with 10-pixel digits gives
        // topBarHeight 20, playHeight 285, maxHeight min(240, 333) = 240, shipStep 7 and scaleX
        // 203.
        this.maxHeight = Math.min(this.screenWidth, this.playHeight * 1200 >>> 10);
        this.shipStep = this.maxHeight * 90 / 2900;
        this.scaleX = this.shipStep * 29;
        // Top edge of the HUD bar; the outro layout measures from here.
        this.floorY = this.screenHeight - this.topBarHeight;
        this.hudBuffer = Gfx.createBuffer(this.screenWidth, this.topBarHeight);
        this.origin = new Point();
        this.origin.x = this.screenWidth / 2;
        // The origin is centred horizontally, with world y 0 ten pixels below the play height, so
        // world y 10000 lands 10 pixels from the top.
        this.origin.y = this.playHeight + 10;
        // Centres one digit height inside the bar: with a 20-pixel bar and 10-pixel digits, the
        // score line is 5 pixels above the screen bottom.
        this.scoreY = this.screenHeight - (this.topBarHeight - digitHeight) / 2;
        // With scaleX 203 this is 10000 / 406 = 24 world units.
        this.slack = 10000 / (2 * this.scaleX);

        this.shipPos = new Point();
        this.cursor = new Point();
        this.explosionPoint = new Point();
        this.blastPos = new Point();
        // Fixed capacities: 60 enemy shots, 20 effects, and 5 each for projectiles, pickups and
        // carrier offers. The add methods drop anything beyond these.
        this.enemyPos = new Point[60];
        this.enemyDef = new int[60];
        this.bullets = new Point[20];
        this.bulletTimer = new int[20];
        this.bulletHit = new boolean[20];
        this.projectiles = new Point[5];
        this.projectileTimer = new int[5];
        this.obstacles = new Point[5];
        this.obstacleType = new int[5];
        this.obstacleValue = new int[5];
        this.bitIndex = new int[5];
        this.bitValue = new int[5];
        // The carrier flies at world height 9000; its x is set when a request starts it.
        this.carrier = new Point(0, 9000);
        this.playerPos = new Point();

        // Five formation slots with ids 0 to 4; findFormation() matches trigger parameters against
        // these ids.
        this.formations = new Frame[5];
        for (int i = 0; i < 5; i++) {
            this.formations[i] = new Frame();
            this.formations[i].id = i;
        }
        // triggers is the live queue, and nextTriggers collects the triggers kept for the next
        // update; the two swap after each pass.
        this.triggers = new Vector(12);
        this.nextTriggers = new Vector(12);

        Images.get(68);
        this.barImage = Images.get(78);
        this.headerImage = Images.get(69);

        this.digits = new int[10];
        // Point markers use three slots of up to six digits each.
        this.markerDigits = new int[3][6];
        this.markerLengths = new int[3];
        this.markerTimes = new int[3];
        this.markerValues = new int[3];
        this.markers = new Point[3];
        for (int i = 0; i < 3; i++) {
            this.markers[i] = new Point();
        }
        // seven-segment masks for the digits 0-9
        this.patternMasks = new int[]{119, 36, 93, 109, 46, 107, 123, 37, 127, 111};

        this.digitBuf = new int[1];
        this.comboDigits = new int[5];
        Gfx.loadFont(3);
        this.scoreLabel = new TextBuffer(8, 1);
        this.ammoLabel = new TextBuffer(8, 1);
        this.speedLabel = new TextBuffer(8, 1);
        this.introText = new TextBuffer(25, 0);
        this.hudVisible = true;
        // Level scripts are read into this fixed 3500-byte buffer. levelIndex -1 makes the first
        // loadLevel() call read a file.
        this.levelData = new byte[3500];
        this.levelIndex = -1;
        // phase starts at 3, so this call goes through and starts the first countdown.
        setPhase(0);
    }

    public final void reset(boolean keepScore, boolean keepOverlay) {
        this.skipNextUpdate = false;
        this.seed = 0;
        this.frameCounter = 0;
        this.frameStep = 70;
        // The Point pool index returns to 0 along with the count of every array that holds pooled
        // points.
        Point.poolIndex = 0;
        this.obstacleCount = 0;
        this.pendingBits = 0;
        this.pendingRequest = 0;
        this.carrierState = 0;
        this.bulletCount = 0;
        this.projectileCount = 0;
        this.enemyCount = 0;
        this.hitCounter = 0;
        this.active = false;
        this.explosionOn = false;
        this.powerScale = 0;
        // Cursor goes back to the origin with its range recomputed: 14 ship steps each way, which
        // is 98 pixels when shipStep is 7.
        this.cursor.set(this.origin);
        this.minCursorX = this.origin.x - 14 * this.shipStep;
        this.maxCursorX = this.origin.x + 14 * this.shipStep;
        setPower(0);
        this.triggers.removeAllElements();
        // The tutorial is cleared only when keepOverlay is true; the boss is always cleared.
        if (keepOverlay) {
            this.tutorial = null;
        }
        this.boss = null;
        System.gc();
        Playfield.scrollOffset = 0;
        Playfield.scrollRow = 0;
        // Fills rowCount + 1 rows of left and right background tiles at random before the first
        // scroll.
        for (int row = 0; row < Playfield.rowCount + 1; row++) {
            for (int side = 0; side < 2; side++) {
                Playfield.tiles[side][row] = Playfield.random.next() % 2 == 0;
            }
        }
        Playfield.advance();
        setPhase(0);
        // Without keepScore the player starts over with 0 points and 3 lives.
        if (!keepScore) {
            this.score = 0;
            this.lives = 3;
        }
        this.lastStartTick = 0;
        for (int i = 0; i < 5; i++) {
            this.formations[i].aliveCount = 0;
        }
        for (int i = 0; i < 3; i++) {
            this.markerValues[i] = 0;
        }
        // Speed rises by half the base speed (at least 1) for each world of five levels. Example:
        // baseSpeed 4 and levelIndex 7 give world 1 and speed 4 + 2 = 6; levelIndex -1 also counts
        // as world 0.
        int world = this.levelIndex / 5;
        int boost = Math.max(Playfield.baseSpeed / 2, 1);
        Playfield.setSpeed(Playfield.baseSpeed + boost * world, true);
        this.dangerWarning = false;
        // Snaps the rolling score display so it does not count up from an earlier value.
        this.displayedScore = this.score;
    }

    /**
     * Does a full reset with the tutorial dropped, then reads the lifetime hit count back from
     * settings 3 to 6, least significant byte first, which is the order loadTriggers() writes. It
     * then starts the script from its beginning.
     */
    public final void restart(boolean keepScore) {
        reset(keepScore, true);
        this.totalHits = (this.screen.readSetting(3) & 0xff) | (this.screen.readSetting(4) & 0xff) << 8
                | (this.screen.readSetting(5) & 0xff) << 16 | (this.screen.readSetting(6) & 0xff) << 24;
        startLevel();
    }

    /**
     * Resets the per-level state and loads the level's opening triggers.
     */
    private void startLevel() {
        // Rewinding dataPos queues the script's first block of triggers; later blocks load when a
        // waiting trigger (type 5, 7 or 13) is satisfied.
        this.dataPos = 0;
        loadTriggers();
        this.scoreTotal = 0;
        this.levelHits = 0;
        this.frameCounter = 0;
        this.seed = 0;
        this.shipPos.set(0, 0);
        this.cursor.set(this.origin);
        // The direction flips before each carrier appears, so on even levels the first carrier
        // enters from the right and moves left.
        this.movingRight = this.levelIndex % 2 == 0;
        this.bonusState = 0;
        this.boostRequested = false;
        this.markerIndex = 0;
        for (int i = 0; i < 3; i++) {
            this.markerValues[i] = 0;
        }
        this.introTimer = 2000;
        this.introText.setLength(0);
        // Title text ids run consecutively from 34 by level index.
        this.introText.append(Gfx.loadText(34 + this.levelIndex, null));
        this.comboCount = 0;
        this.boss = null;
        this.tutorial = null;
        this.projectileCount = 0;
        this.enemyCount = 0;
        this.hitCounter = 0;
        this.active = false;
        setPower(0);
        setPhase(0);
        this.screen.resetKeys();
    }

    public final void paint(Painter g3) {
        // Layers are drawn back to front: background, boss, danger stripes, beam trails, effects,
        // carrier, pickups, enemy shots, projectiles, formations, blast, weapon, bonus ring, ship,
        // markers, then the HUD and overlays.
        clipPlayfield(g3);
        Playfield.drawBackground(g3);
        if (this.boss != null) {
            this.boss.draw(g3);
        }
        // The stripes advance once per paint, not once per update. waveIndex runs 0, 1, 2, 3, 2,
        // 1, 0 and so on, with the current row at frame 2 and its neighbours at frame 1.
        if (this.dangerWarning) {
            this.waveIndex += this.waveDir;
            if (this.waveIndex == 3 || this.waveIndex == 0) {
                this.waveDir = -this.waveDir;
            }
            for (int i = 0; i < this.waveLevels.length; i++) {
                this.waveLevels[i] = 0;
            }
            this.waveLevels[this.waveIndex] = 2;
            if (this.waveIndex > 0) {
                this.waveLevels[this.waveIndex - 1] = 1;
            }
            if (this.waveIndex < 3) {
                this.waveLevels[this.waveIndex + 1] = 1;
            }
            int rowStep = Screen.frameHeight(52) + 2;
            int rowY = this.cursor.y - Screen.frameHeight(24) / 2 + rowStep * 3 / 2;
            int half = this.screen.screenWidth() >> 1;
            int tileW = Screen.frameWidth(52);
            // Columns start at the tile that puts one column on the screen's middle and run half a
            // tile past the right edge. Each column stacks four rows upward from rowY.
            for (int x = half - (half / tileW + 1) * tileW; x < this.screen.screenWidth() + (tileW >> 1); x += tileW) {
                int y = rowY;
                for (int i = 0; i < 4; i++) {
                    Screen.drawFrame(g3, 52, this.waveLevels[i], x, y, 33);
                    y -= rowStep;
                }
            }
        }
        // Beam trails for mode 3 are drawn here, behind every sprite; the beam sprites follow
        // later with the other weapons.
        if (this.active && this.mode == 3) {
            drawBeams(g3, false);
        }
        // Each effect uses its age, 0 to 7, as the sprite frame.
        Point aa2 = Point.obtain();
        for (int i = this.bulletCount - 1; i >= 0; i--) {
            toScreen(this.bullets[i], aa2);
            Screen.drawFrame(g3, 36, this.bulletTimer[i], aa2.x, aa2.y + Screen.frameHeight(4) / 2);
        }
        aa2.release();
        Point aa3 = Point.obtain();
        // In any carrier state but 0, the carrier shows the offer currently selected.
        if (this.carrierState != 0) {
            toScreen(this.carrier, aa3);
            Screen.drawFrame(g3, 35, this.bitIndex[this.selectedIndex], aa3);
        }
        for (int i = 0; i < this.obstacleCount; i++) {
            int value = this.obstacleValue[i];
            toScreen(this.obstacles[i], aa3);
            Screen.drawFrame(g3, 34, value, aa3);
        }
        aa3.release();
        Point aa4 = Point.obtain();
        // Enemy kinds 0 and 2 take their frame from screen y modulo 3, so they animate as they
        // move; kind 1 always shows frame 0.
        for (int i = 0; i < this.enemyCount; i++) {
            toScreen(this.enemyPos[i], aa4);
            switch (this.enemyDef[i]) {
                case 0:
                    Screen.drawFrame(g3, 21, aa4.y % 3, aa4);
                    break;
                case 1:
                    Screen.drawFrame(g3, 23, 0, aa4);
                    break;
                case 2:
                    Screen.drawFrame(g3, 22, aa4.y % 3, aa4);
                    break;
                default:
                    break;
            }
        }
        aa4.release();
        Point aa5 = Point.obtain();
        for (int i = 0; i < this.projectileCount; i++) {
            toScreen(this.projectiles[i], aa5);
            Screen.drawFrame(g3, 37, this.projectileTimer[i], aa5);
        }
        aa5.release();
        // Cheat 10 hides formations, just as it stops them moving, firing and being hit in
        // update().
        for (int i = 0; i < 5; i++) {
            Frame formation = this.formations[i];
            if (formation.aliveCount != 0 && !Screen.instance.isCheatEnabled(10)) {
                Point cellPos = Point.obtain();
                // While the bonus ring runs, a living cell gets a spark frame whenever a random
                // value modulo 6 comes out below 3.
                boolean boosting = formation.level.isBoosting();
                for (int col = 0; col < formation.columns; col++) {
                    for (int row = 0; row < formation.rows; row++) {
                        int type;
                        if ((type = formation.valueAt(row, col)) != -1) {
                            Point cell = formation.cells[col + row * formation.columns];
                            formation.level.toScreen(cell, cellPos);
                            Screen.drawFrame(g3, type & 0xff, formation.animFrame, cellPos);
                            if (boosting) {
                                int spark;
                                if ((spark = Playfield.random.next() % 6) < 3) {
                                    Screen.drawFrame(g3, 38, spark, cellPos);
                                }
                            }
                        }
                    }
                }
                cellPos.release();
            }
        }
        // Blast rings show only for bomb hits, because the ship's death sets explosionTickFlag.
        // explosionTicks 1 and 2 fill discs, 4 and 5 draw growing outlines, and 3 shows nothing.
        if (!this.explosionTickFlag && this.explosionOn) {
            // 2000 world units is the radius at which updateExplosion() ends the blast.
            int blastRadius = toScreenY(2000);
            Screen.resetClip(g3);
            switch (this.explosionTicks) {
                case 1: {
                    g3.setColor(16776582);
                    int size = (blastRadius << 1) / 3;
                    Screen.fillArc(g3, this.blastPos.x - size, this.blastPos.y - size, size << 1, size << 1, 0, 360);
                    break;
                }
                case 2:
                    g3.setColor(14839808);
                    Screen.fillArc(g3, this.blastPos.x - blastRadius, this.blastPos.y - blastRadius, blastRadius << 1, blastRadius << 1, 0, 360);
                    break;
                case 4: {
                    g3.setColor(15138816);
                    int size = blastRadius * 5 / 3;
                    Screen.drawArc(g3, this.blastPos.x - size, this.blastPos.y - size, size << 1, size << 1, 0, 360);
                    break;
                }
                case 5: {
                    g3.setColor(9764864);
                    int size = blastRadius << 1;
                    Screen.drawArc(g3, this.blastPos.x - size, this.blastPos.y - size, size << 1, size << 1, 0, 360);
                    break;
                }
                default:
                    break;
            }
        }
        if (this.active) {
            switch (this.mode) {
                case 0:
                    drawShot(g3, 29);
                    break;
                // The laser is a head sprite above the ship, followed by body tiles stacked up
                // past the top of the screen; animTick % 4 animates both.
                case 1: {
                    int frame = this.animTick % 4;
                    Point beam = Point.obtain();
                    toScreen(this.shipPos, beam);
                    beam.y -= Screen.frameHeight(25);
                    Screen.drawFrame(g3, 31, frame, beam);
                    beam.y -= Screen.frameHeight(31);
                    while (beam.y > 0) {
                        Screen.drawFrame(g3, 30, frame, beam);
                        beam.y -= Screen.frameHeight(30);
                    }
                    beam.release();
                    break;
                }
                // The bomb trails seven ellipses on the horizontal grid lines below it, spaced a
                // sixteenth of the screen height apart; those further below are wider and dimmer.
                // Green is the larger of half the red and the red minus 48.
                case 2: {
                    drawShot(g3, 32);
                    Screen.resetClip(g3);
                    Point aa6 = Point.obtain();
                    toScreen(this.playerPos, aa6);
                    for (int ring = 6; ring >= 0; ring--) {
                        int height = this.screenHeight / 16;
                        int y2 = height * ((aa6.y + ring * height) / height) - height;
                        int size = (y2 - aa6.y) * 40 / 100;
                        int delta;
                        if ((delta = 255 - 255 * (y2 - aa6.y) / (height * 6)) > 255) {
                            delta = 255;
                        }
                        int green;
                        if ((green = Math.max(delta / 2, delta - 48)) < 0) {
                            green = 0;
                        }
                        g3.setColor(delta << 16 | green << 8);
                        Screen.drawArc(g3, aa6.x - size / 2, y2 - size / 4, size, size / 2, 0, 360);
                    }
                    aa6.release();
                    break;
                }
                case 3:
                    drawBeams(g3, true);
                    break;
                default:
                    break;
            }
        }
        // The ring's pixel radius uses the scale of the larger axis. Inner rings sit 700 and 1400
        // world units inside it and are skipped until their size is above zero.
        if (this.bonusState == 1) {
            boolean wide = this.scaleX > this.playHeight;
            int radius = wide ? toScreenX(this.speedBoost) : toScreenY(this.speedBoost);
            int diameter = radius << 1;
            int ring = wide ? toScreenX(700) : toScreenY(700);
            Screen.resetClip(g3);
            drawCircle(g3, diameter, 12976383);
            if (diameter - ring > 0) {
                drawCircle(g3, diameter - ring, 9896130);
            }
            if (diameter - (ring << 1) > 0) {
                drawCircle(g3, diameter - (ring << 1), 6554242);
            }
        }
        int width = this.screenWidth;
        int height = this.screenHeight;
        switch (this.phase) {
            case 0:
                // Phase 0 blinks the ship, showing it on two frames out of every four; the sprite
                // frame falls from 3 to 0 as phaseTimer runs out.
                if (this.frameCounter / 2 % 2 == 0) {
                    int frame;
                    if ((frame = 4 * this.phaseTimer / 2000) > 3) {
                        frame = 3;
                    }
                    Screen.drawFrame(g3, 24, frame, this.cursor);
                }
                break;
            case 1: {
                int sprite = 24;
                int frame = 0;
                switch (this.powerType) {
                    case 1:
                        sprite = 25;
                        break;
                    case 2:
                        sprite = 26;
                        break;
                    case 3:
                        sprite = 27;
                        break;
                    default:
                        break;
                }
                // With a power active the frame is a gauge, 4 - powerTimer / (powerMax / 5). With
                // an 8000 start it is 0 down to 6400, 2 at 3200 and 3 just above 1600. At or below
                // one fifth the frame is 0, and the sprite switches to the plain ship every other
                // two ticks.
                if (this.powerType != 0 && (this.tutorial == null || this.tutorial.isEnabled(16))) {
                    int fifth = this.powerMax / 5;
                    if (this.powerTimer > fifth) {
                        frame = Math.max(0, 4 - this.powerTimer / fifth);
                    } else {
                        frame = 0;
                        if ((this.screen.ticks() >> 1 & 1) != 0) {
                            sprite = 24;
                        }
                    }
                }
                Screen.drawFrame(g3, sprite, frame, this.cursor);
                break;
            }
            // Death animation by phaseTimer, which rises once per update. Frame 1 shows the wreck
            // sprite and 2 a white flash. Frames 3 to 7 grow a filled disc around the cursor from
            // 1/30 of the smaller screen side to the whole of it, and 8 and 9 expand rings out to
            // the larger side.
            case 2: {
                int small = width < height ? width : height;
                int large = width > height ? width : height;
                clipPlayfield(g3);
                switch (this.phaseTimer) {
                    case 1:
                        Screen.drawFrame(g3, 28, 0, this.cursor.x, height - this.topBarHeight);
                        break;
                    case 2:
                        g3.setColor(16777215);
                        g3.fillRect(0, 0, width, height);
                        Screen.drawFrame(g3, 28, 1, this.cursor.x, height - this.topBarHeight);
                        break;
                    case 3:
                        fillCircle(g3, small / 30, 9425919);
                        drawCircle(g3, small, 3112833);
                        break;
                    case 4:
                        fillCircle(g3, small / 6, 5242877);
                        drawCircle(g3, small, 936046);
                        break;
                    case 5:
                        fillCircle(g3, small / 2, 7339980);
                        drawCircle(g3, small, 669009);
                        break;
                    case 6:
                        fillCircle(g3, small * 5 / 6, 5872499);
                        drawCircle(g3, small, 468281);
                        break;
                    case 7:
                        fillCircle(g3, small, 1520955);
                        drawCircle(g3, small, 468281);
                        break;
                    case 8:
                        drawCircle(g3, small, 468281);
                        drawCircle(g3, (small + large) / 2, 2841982);
                        break;
                    case 9:
                        drawCircle(g3, large, 3959946);
                        break;
                    default:
                        break;
                }
                break;
            }
            // The outro lifts the ship by a doubling offset (1, 2, 4 pixels and so on), capped at
            // 1024 after ten paints.
            case 4: {
                int rise = 1;
                for (int i2 = 0; (i2 < this.outroFrame) & (i2 < 10); i2++) {
                    rise <<= 1;
                }
                Screen.drawFrame(g3, 24, 0, this.cursor.x, this.cursor.y - rise);
                break;
            }
            default:
                break;
        }
        // A marker lives while its expiry time is still ahead of seed. Over its last 600 units it
        // grows to a tenth of the smaller screen side and fades from white to black. Anchor 1
        // centres the digits on the point, with their bottom edge on it.
        if (this.tutorial == null || this.tutorial.isEnabled(8)) {
            int maxSize = (this.screenWidth < this.screenHeight ? this.screenWidth : this.screenHeight) / 10;
            for (int i = 0; i < 3; i++) {
                if (this.markerValues[i] > this.seed) {
                    int length = this.markerLengths[i];
                    int y = this.markers[i].y;
                    int x = this.markers[i].x;
                    int[] markerDigitValues = this.markerDigits[i];
                    int age = 600 - (this.markerValues[i] - this.seed);
                    int shade = 255 - age * 255 / 600;
                    drawDigits(g3, markerDigitValues, length, y, x, Math.max(5, maxSize * age / 600),
                            shade << 16 | shade << 8 | shade, 1);
                }
            }
        }
        int digitW = Screen.frameWidth(39);
        int digitH = Screen.frameHeight(39);
        if (this.phase != 4) {
            if (this.lastStartTick > 0) {
                // After setLives(), the lives digit grows from one to three digit heights over 400
                // time units, while its grey fades from 153 to 0.
                int size = digitH + (400 - this.lastStartTick << 1) * digitH / 400;
                int shade = 0 + this.lastStartTick * 153 / 400;
                int color = shade << 16 | shade << 8 | shade;
                drawDigits(g3, this.digitBuf, 1, 3 + digitH / 2, this.screenWidth - 3 - digitW / 2, size, color, 3);
            }
            Screen.drawFrame(g3, 39, this.lives, this.screenWidth - 3, 3, 24);
            Screen.resetClip(g3);
            g3.drawImage(this.barImage, this.screenWidth - 3 - digitW - 2, 3, 24);
        }
        int font = 39;
        // For the last 200/1024 of comboMax the combo counter slides up off the top. During the
        // first 400 units of a combo, a large echo of the count expands beside it and fades from a
        // grey of at most 153 to black.
        if (this.comboTimer > 0 && this.comboCount > 1 && (this.tutorial == null || this.tutorial.isEnabled(1))) {
            int y = 3;
            int slide = this.comboMax * 200 >> 10;
            if (this.comboTimer < slide) {
                y = 3 + (((this.comboTimer << 10) / slide * (digitH + 3) >> 10) - (digitH + 3));
            }
            int age;
            if ((age = this.comboMax - this.comboTimer) <= 400) {
                Screen.drawFrame(g3, 39, 10, 3, y, 20);
                int size = digitH + (age << 1) * digitH / 400;
                int shade;
                if ((shade = 0 + (400 - age) * (136 + 3 * this.comboCount) / 400) > 153) {
                    shade = 153;
                }
                drawDigits(g3, this.comboDigits, this.comboDigitCount, y + digitH / 2,
                        6 + (this.comboDigitCount + 2) * digitW / 2, size, shade << 16 | shade << 8 | shade, 3);
            }
            // The digit font steps up every five combos, from 39 to at most 42 from 15 onward, and
            // the score below reuses it. A count of 1000 or more shows only frame 10.
            font = 39 + Math.min(3, this.comboCount / 5);
            Screen.drawFrame(g3, font, 10, 3, y, 20);
            if (this.comboCount < 10) {
                Screen.drawFrame(g3, font, this.comboCount, digitW + 6, y, 20);
            } else if (this.comboCount < 100) {
                Screen.drawFrame(g3, font, this.comboCount / 10, digitW + 6, y, 20);
                Screen.drawFrame(g3, font, this.comboCount % 10, 6 + (digitW << 1), y, 20);
            } else if (this.comboCount < 1000) {
                Screen.drawFrame(g3, font, this.comboCount / 100, digitW + 6, y, 20);
                Screen.drawFrame(g3, font, this.comboCount / 10 % 10, 6 + (digitW << 1), y, 20);
                Screen.drawFrame(g3, font, this.comboCount % 10, 6 + digitW * 3, y, 20);
            }
        }
        // The level title slides up out of view during the last 390 units of introTimer.
        if (this.introTimer > 0) {
            int y = 0;
            int lineH = Gfx.fontHeight();
            if (this.introTimer < 390) {
                y = 0 + (((this.introTimer << 10) / 390 * lineH >> 10) - lineH);
            }
            this.screen.setFont(0);
            Screen.drawText(this.introText, this.screen.screenWidth() >> 1, y, 17);
        }
        // The danger text blinks on for 8 ticks and off for 8.
        if (this.dangerWarning && (this.tutorial == null || this.tutorial.isEnabled(4)) && (this.screen.ticks() >> 3 & 1) == 0) {
            this.screen.setFont(0);
            this.screen.drawString(97, this.screen.screenWidth() >> 1, 0, 17);
        }
        // The HUD bar is rendered into hudBuffer at level start (frameCounter 0) and again only
        // when hudVisible changes; every paint then copies it to the screen.
        if (this.frameCounter == 0 || this.hudFlag != this.hudVisible) {
            Painter g2 = this.hudBuffer.getGraphics();
            int barHeight = this.topBarHeight;
            g2.setColor(2056);
            g2.fillRect(0, 0, this.screenWidth, barHeight);
            g2.setColor(857112);
            int grid;
            for (int x = (grid = this.topBarHeight / 6) - 1; x < this.screenWidth; x += grid) {
                g2.drawLine(x, 0, x, barHeight);
            }
            for (int y = grid - 1; y < barHeight; y += grid) {
                g2.drawLine(0, y, this.screenWidth, y);
            }
            g2.setColor(3488574);
            g2.fillRect(0, 0, this.screenWidth, 2);
            int y2 = this.topBarHeight;
            g2.drawImage(this.headerImage, this.screenWidth + 2, y2, 40);
            Picture toggle = Images.get(90);
            // The toggle image stacks two states vertically; clipping to half its height and
            // offsetting it by half selects the state that matches hudVisible.
            g2.setClip(2, y2 - 2 - (toggle.image.getHeight() >> 1), toggle.image.getWidth(), toggle.image.getHeight() >> 1);
            g2.drawImage(toggle, 2, y2 - 2 + (this.hudVisible ? toggle.image.getHeight() >> 1 : 0), 36);
            this.hudFlag = this.hudVisible;
        }
        Screen.resetClip(g3);
        g3.drawImage(this.hudBuffer, 0, this.screenHeight, 36);
        // The shown score closes half the gap each paint while the gap exceeds 2, then snaps to
        // the score. For example, going from 0 toward 1000 shows 500, 750, 875 and so on. A drop
        // in score snaps at once. Digits are drawn right to left and padded with zeros to ten
        // places.
        if (this.tutorial == null || this.tutorial.isEnabled(2)) {
            int targetScore = this.score;
            int digitWidth = Screen.frameWidth(font);
            int diff = targetScore - this.displayedScore;
            if (diff > 2) {
                this.displayedScore += (targetScore - this.displayedScore) / 2;
            } else {
                this.displayedScore = targetScore;
            }
            int value = this.displayedScore;
            int slot = 10;
            int x = this.screenWidth / 2 + digitWidth * 10 / 2;
            while (value > 0) {
                int rest = value / 10;
                int digit = value - rest * 10;
                value = rest;
                slot--;
                this.digits[slot] = digit;
                Screen.drawFrame(g3, font, digit, x, this.scoreY, 40);
                x -= digitWidth;
            }
            while (--slot >= 0) {
                Screen.drawFrame(g3, font, 0, x, this.scoreY, 40);
                x -= digitWidth;
            }
        }
        Screen.resetClip(g3);
        // Outro screen over a shaded backdrop. Labels and values appear one character per paint,
        // staggered by revealCount() delays, and the two columns sit either side of a line at
        // least as far from the left edge as the longest label.
        if (this.phase == 4) {
            this.outroFrame++;
            Gfx.shadeScreen(g3);
            this.screen.setFont(0);
            int lineH = Gfx.fontHeight();
            int labelWidth = Math.max(this.bonusLabelWidth, Math.max(this.hitsLabelWidth, this.timeLabelWidth)) + 2 + 4;
            int centerX = this.screenWidth >> 1;
            int column = Math.max(labelWidth, centerX);
            int free = this.floorY - lineH * 7;
            int margin = Math.max(2, free / 20);
            int spacing = (free - (margin << 1)) / 3;
            Gfx.drawText(this.levelTitle, 0, revealCount(this.levelTitle.length(), 0),
                    centerX - (this.levelTitleWidth >> 1), margin + lineH, 20);
            int rowY = margin + (lineH << 1) + spacing;
            Gfx.drawText(this.bonusLabel, 0, revealCount(this.bonusLabel.length(), 3),
                    column - 2 - this.bonusLabelWidth, rowY, 20);
            Gfx.drawText(this.scoreLabel, 0, revealCount(this.scoreLabel.length(), this.bonusLabel.length() + 3),
                    column + 2, rowY, 20);
            rowY += lineH;
            Gfx.drawText(this.hitsLabel, 0, revealCount(this.hitsLabel.length(), 6),
                    column - 2 - this.hitsLabelWidth, rowY, 20);
            Gfx.drawText(this.ammoLabel, 0, revealCount(this.ammoLabel.length(), this.hitsLabel.length() + 6),
                    column + 2, rowY, 20);
            rowY += lineH;
            Gfx.drawText(this.timeLabel, 0, revealCount(this.timeLabel.length(), 9),
                    column - 2 - this.timeLabelWidth, rowY, 20);
            Gfx.drawText(this.timeValue, 0, revealCount(this.timeValue.length(), this.timeLabel.length() + 9),
                    column + 2, rowY, 20);
            // Stage 0 sweeps two lines in from opposite sides over 8 ticks while the rank text
            // scrolls left by max(2, width/50) pixels per tick. Once the text is fully off the
            // left edge, stage 1 fades the lines out over 16 ticks.
            this.outroTick++;
            int lineY = this.floorY - margin - lineH - spacing;
            if (this.outroStage == 0) {
                int shade = Math.min(255, this.outroTick * 255 / 6);
                g3.setColor(shade | shade << 8 | shade << 16);
                g3.drawLine(0, lineY, this.outroTick * this.screenWidth >> 3, lineY);
                g3.drawLine(this.screenWidth, lineY - lineH, this.screenWidth - (this.outroTick * this.screenWidth >> 3), lineY - lineH);
                int x2 = this.screenWidth - this.outroTick * Math.max(2, this.screenWidth / 50);
                Gfx.drawText(this.rankText, x2, lineY, 36);
                if (x2 + Gfx.textWidth(this.rankText) < 0) {
                    this.outroStage = 1;
                    this.outroTick = 0;
                }
            } else {
                int shade = Math.max(0, 255 - this.outroTick * 255 / 16);
                g3.setColor(shade | shade << 8 | shade << 16);
                g3.drawLine(this.screenWidth, lineY, this.outroTick * this.screenWidth >> 4, lineY);
                g3.drawLine(0, lineY - lineH, this.screenWidth - (this.outroTick * this.screenWidth >> 4), lineY - lineH);
            }
            int bottom = this.floorY - margin;
            Gfx.drawText(this.continueText, 0, revealCount(this.continueText.length(), 15),
                    centerX - (this.continueTextWidth >> 1), bottom, 36);
        }
        if (this.tutorial != null) {
            this.tutorial.draw(g3);
        }
        Screen.resetClip(g3);
    }

    // number of characters shown so far by the outro typewriter effect
    private int revealCount(int max, int delay) {
        // Example: delay 3 and outroFrame 5 show 2 characters. A difference below 1 shows none,
        // and the result never exceeds max.
        int shown;
        if ((shown = this.outroFrame - delay) < 1) {
            return 0;
        }
        if (shown > max) {
            return max;
        }
        return shown;
    }

    /**
     * Draws decimal digits as seven-segment line art at any size and colour. Entry i of values is
     * placed (count - i - 1) digit widths from the left edge, so entry 0 is the rightmost digit.
     * patternMasks bits are 0 top, 1 upper left, 2 upper right, 3 middle, 4 lower left, 5 lower
     * right and 6 bottom.
     */
    private void drawDigits(Painter g2, int[] values, int count, int y, int x, int size, int color, int anchor) {
        // A digit is size*11/9 wide and two half-heights tall. The gap is a quarter of the width,
        // but at least 2, or 3 for bold digits wider than 7. Example: size 9 gives width 11,
        // half-height 4, bold strokes and a gap of 3.
        int digitDim = size * 11 / 9;
        int innerDim = size >> 1;
        boolean bold;
        int digitGap = Math.max((bold = digitDim > 7) ? 3 : 2, digitDim >> 2);
        int top;
        // Vertical anchor bits: 0x10 puts the top at y, 2 centres the digits on y, and otherwise
        // the bottom is at y.
        int upperStart = top = y + ((anchor & 0x10) != 0 ? 0 : (anchor & 2) != 0 ? -innerDim : innerDim * -2);
        int upperEnd = top + innerDim;
        int middle;
        int lowerStart = middle = top + innerDim;
        int lowerEnd = middle + innerDim;
        int bottom = middle + innerDim;
        // The top segment and the upper vertical segments move up one pixel, so the upper
        // verticals end just above the middle row.
        top--;
        upperStart--;
        upperEnd--;
        Screen.resetClip(g2);
        g2.setColor(color);
        for (int i = 0; i < count; i++) {
            int gap = (count - i - 1) * (digitDim + digitGap);
            int total;
            int halfTotal = (total = (digitDim + digitGap) * count - digitGap) / 2;
            // Horizontal anchor bits: 4 puts the left edge at x, 1 centres the block on x, and
            // otherwise the right edge is at x. Two digits at size 9 span 2 * 14 - 3 = 25 pixels.
            int left = x + gap + ((anchor & 4) != 0 ? 0 : (anchor & 1) != 0 ? -halfTotal : -total);
            int right = left + digitDim - 1;
            int digit = values[i];
            int pattern = this.patternMasks[digit];
            if (digit != 1) {
                if ((pattern & 1) != 0) {
                    g2.drawLine(left, top, right, top);
                }
                if ((pattern >> 1 & 1) != 0) {
                    g2.drawLine(left, upperStart, left, upperEnd);
                }
                if ((pattern >> 2 & 1) != 0) {
                    g2.drawLine(right, upperStart, right, upperEnd);
                }
                if ((pattern >> 3 & 1) != 0) {
                    g2.drawLine(left, middle, right, middle);
                }
                if ((pattern >> 4 & 1) != 0) {
                    g2.drawLine(left, lowerStart, left, lowerEnd);
                }
                if ((pattern >> 5 & 1) != 0) {
                    g2.drawLine(right, lowerStart, right, lowerEnd);
                }
                if ((pattern >> 6 & 1) != 0) {
                    g2.drawLine(left, bottom, right, bottom);
                }
                // Bold digits double each segment with a second line one pixel further out.
                if (bold) {
                    if ((pattern & 1) != 0) {
                        g2.drawLine(left, top - 1, right, top - 1);
                    }
                    if ((pattern >> 1 & 1) != 0) {
                        g2.drawLine(left - 1, upperStart, left - 1, upperEnd);
                    }
                    if ((pattern >> 2 & 1) != 0) {
                        g2.drawLine(right + 1, upperStart, right + 1, upperEnd);
                    }
                    if ((pattern >> 3 & 1) != 0) {
                        g2.drawLine(left, middle - 1, right, middle - 1);
                    }
                    if ((pattern >> 4 & 1) != 0) {
                        g2.drawLine(left - 1, lowerStart, left - 1, lowerEnd);
                    }
                    if ((pattern >> 5 & 1) != 0) {
                        g2.drawLine(right + 1, lowerStart, right + 1, lowerEnd);
                    }
                    if ((pattern >> 6 & 1) != 0) {
                        g2.drawLine(left, bottom + 1, right, bottom + 1);
                    }
                }
            } else {
                // the one is drawn with a serif and a foot
                int mid = right + left >> 1;
                g2.drawLine(left, top, mid, top);
                g2.drawLine(mid, upperStart, mid, lowerEnd);
                g2.drawLine(left, bottom, right, bottom);
                if (bold) {
                    g2.drawLine(left, top - 1, mid, top - 1);
                    g2.drawLine(mid + 1, upperStart, mid + 1, lowerEnd);
                    g2.drawLine(left, bottom + 1, right, bottom + 1);
                }
            }
        }
    }

    /**
     * Clips to the play area plus the first pixel row of the HUD bar.
     */
    private void clipPlayfield(Painter g2) {
        g2.setClip(0, 0, this.screenWidth, this.screenHeight - this.topBarHeight + 1);
    }

    /**
     * Disc and ring helpers centre a circle of the given diameter on the ship's cursor.
     */
    private void fillCircle(Painter g2, int size, int color) {
        g2.setColor(color);
        Screen.fillArc(g2, this.cursor.x - size / 2, this.cursor.y - size / 2, size, size, 0, 360);
    }

    private void drawCircle(Painter g2, int size, int color) {
        g2.setColor(color);
        Screen.drawArc(g2, this.cursor.x - size / 2, this.cursor.y - size / 2, size, size, 0, 360);
    }

    /**
     * Draws the given weapon sprite at the shot's screen position.
     */
    private void drawShot(Painter g2, int sprite) {
        Point aa2 = Point.obtain();
        toScreen(this.playerPos, aa2);
        Screen.drawFrame(g2, sprite, 0, aa2);
        aa2.release();
    }

    /**
     * Five beams sit 600 world units apart and are centred on the shot, at the positions
     * hitBeams() tests; only beams still in aliveMask are drawn. Trails are green lines to the
     * bottom of the screen with brightness 255*(6666 - y)/10000. They dim as the shot rises and
     * stop once that value is 30 or less, above about y 5490. With sprites set, the beam sprites
     * are drawn instead.
     */
    private void drawBeams(Painter g3, boolean sprites) {
        Point aa2 = Point.obtain();
        toScreen(this.playerPos, aa2);
        int tileW = toScreenX(600);
        aa2.x -= tileW << 1;
        for (int i = 0; i < 5; i++) {
            if (!sprites) {
                Screen.resetClip(g3);
            }
            if ((this.aliveMask & 1 << i) != 0) {
                int x = aa2.x;
                if (!sprites) {
                    int alpha;
                    if ((alpha = 255 * (6666 - this.playerPos.y) / 10000) > 30) {
                        g3.setColor(alpha << 8);
                        g3.drawLine(x, aa2.y, x, this.screenHeight);
                        g3.drawLine(x + 1, aa2.y, x + 1, this.screenHeight);
                    }
                } else {
                    Screen.drawFrame(g3, 33, 0, aa2);
                }
            }
            aa2.x += tileW;
        }
        aa2.release();
    }

    /**
     * One game step, in this order: clocks, phase logic and firing, weapon hits, formation
     * movement and firing, falling shots, carrier, pickups, effects, scrolling, ship collisions,
     * ground checks, and finally the trigger script.
     */
    public final void update() {
        // Drops exactly one update, including the clock.
        if (this.skipNextUpdate) {
            this.skipNextUpdate = false;
            return;
        }
        this.screen.pollKeys();
        this.seed += this.frameStep;
        this.frameCounter++;
        this.introTimer -= this.frameStep;
        // When the combo timer runs out while comboLength is above zero, the chain, the streak and
        // the combo all end together.
        if (this.comboTimer > 0) {
            this.comboTimer -= this.frameStep;
        } else if (this.comboTimer <= 0 && this.comboLength > 0) {
            this.comboTimer = 0;
            resetStreak();
            resetChain();
            endCombo();
        }
        if (this.lastStartTick > 0) {
            this.lastStartTick -= this.frameStep;
        }
        // A boost request starts the bonus ring with radius 1000 and sets frameStep to 14, so
        // everything timed by it runs at a fifth of normal speed.
        if (this.boostRequested) {
            this.bonusState = 1;
            this.frameStep = 14;
            this.speedBoost = 1000;
            this.boostRequested = false;
        }
        if (this.screen.wasPressed(160)) {
            this.hudVisible = !this.hudVisible;
        }
        // Phase 0 lasts 29 updates, because 2000 - 29 * 70 is below zero; the ship can already
        // move and fire. The timer drops by a fixed 70, whatever frameStep is.
        if (this.phase == 0) {
            this.phaseTimer -= 70;
            updateShip();
            updateWeapon();
            if (this.phaseTimer < 0) {
                setPhase(1);
            }
        }
        if (this.phase == 1) {
            updateShip();
            updateWeapon();
        }
        // Phase 2 lasts 11 updates, during which the blast keeps destroying formation cells. After
        // that the ship re-enters, or phase 3 follows when no lives remain.
        if (this.phase == 2) {
            this.phaseTimer++;
            updateExplosion();
            applyExplosion();
            if (this.phaseTimer > 10) {
                if (this.lives > 0) {
                    setPhase(0);
                } else {
                    setPhase(3);
                }
            }
        }
        // In the outro, the fire key first jumps the reveal to paint 30. A later press either
        // leaves for screen 4 after level index 14 or loads and starts the next level.
        if (this.phase == 4 && this.screen.wasPressed(4112)) {
            if (this.outroFrame < 30) {
                this.outroFrame = 30;
            } else if (this.levelIndex == 14) {
                this.screen.switchTo(4);
            } else {
                loadLevel(this.levelIndex + 1);
                startLevel();
            }
        }
        // Tests the player's weapon against enemy shots. Outside laser mode, a shot counts only if
        // its vertical span meets the band from the weapon's y to 1000 above it; the laser covers
        // every height. Beams take out each shot they touch, but the other weapons stop at their
        // first hit, and shots and bombs are spent by it. The destroyed shot's Point moves to the
        // projectile list, so it is removed without release.
        if (this.active) {
            for (int i = this.enemyCount - 1; i >= 0; i--) {
                Point shot = this.enemyPos[i];
                int def = this.enemyDef[i];
                int shotWidth = Playfield.enemyWidth[def];
                int shotHeight = Playfield.enemyHeight[def];
                boolean inside = !(this.mode != 1
                        && (shot.y >= this.playerPos.y + 1000 || shot.y + shotHeight <= this.playerPos.y));
                if (inside) {
                    if (this.mode == 3) {
                        if (hitBeams(shot.x, shotWidth)) {
                            addProjectile(shot);
                            removeEnemy(i, false);
                        }
                    } else {
                        int shotX = this.mode == 1 ? this.shipPos.x : this.playerPos.x;
                        if (Playfield.overlaps(shot.x, shotX, shotWidth, 160)) {
                            addProjectile(shot);
                            removeEnemy(i, false);
                            if (this.mode == 0 || this.mode == 2) {
                                this.active = false;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Formation hits stop at the first formation whose checkShotHit() returns false. The boss
        // is tested outside the cheat-10 guard.
        if (this.active || this.explosionOn) {
            if (!Screen.instance.isCheatEnabled(10)) {
                if (this.active) {
                    boolean keepChecking = true;
                    for (int i = 0; i < 5 && keepChecking; i++) {
                        Frame formation = this.formations[i];
                        if (formation.isAlive()) {
                            keepChecking = checkShotHit(formation);
                        }
                    }
                }
                applyExplosion();
            }
            if (this.boss != null) {
                checkShotHit(this.boss);
            }
        }
        // Shots, bombs and beams rise 1050 per update and end above 10000, after about ten
        // updates; the laser stays put and only animates.
        if (this.active) {
            switch (this.mode) {
                case 0:
                case 2:
                case 3:
                    if (this.playerPos.y > 10000) {
                        this.active = false;
                        break;
                    }
                    this.playerPos.y += 1050;
                    break;
                case 1:
                    this.animTick++;
                    break;
                default:
                    break;
            }
        }
        // Enemy shots within the ring's radius around the ship are destroyed. The ring keeps
        // growing until the power ends or the player fires past 14100.
        if (this.bonusState == 1) {
            this.speedBoost += 700;
            long radiusSq = (long) this.speedBoost * this.speedBoost;
            for (int i = this.enemyCount - 1; i >= 0; i--) {
                Point shot = this.enemyPos[i];
                int dx = shot.x - this.shipPos.x;
                int dy = shot.y - this.shipPos.y;
                if (dy * dy + dx * dx < radiusSq) {
                    addProjectile(shot);
                    removeEnemy(i, false);
                }
            }
        }
        if (this.boss != null) {
            this.boss.update(this.frameStep);
        }
        if (this.tutorial != null) {
            this.tutorial.update(this.frameStep);
            if (this.tutorial.isFinished() && this.tutorial.canExit()) {
                this.screen.showScreen(12);
            }
        }
        int step = this.frameStep;
        for (int i = 0; i < 5; i++) {
            Frame formation = this.formations[i];
            if (formation.aliveCount != 0 && !Screen.instance.isCheatEnabled(10)) {
                Movement movement = formation.movement;
                switch (movement.params[0]) {
                    case 1: {
                        // glide into the target row before the given time
                        int time;
                        // Kind 1 is an eased glide. During the last 500 units before params[3],
                        // each update moves the formation 2/(steps+1) of the remaining vertical
                        // distance, where steps is the number of updates left. Example: 1000 to go
                        // with 280 time left at step 70 moves 400, then 300, 200 and 100, arriving
                        // exactly. x stays put until seed passes params[3] by more than a step,
                        // when the formation snaps to (params[1], params[2]) and is marked
                        // finished.
                        if ((time = movement.formation.level.seed) < movement.params[3] && time > movement.params[3] - 500) {
                            int remaining = movement.params[3] - time;
                            int steps;
                            if ((steps = remaining / step) > 0) {
                                int total = (steps + 1) * steps / 2;
                                int dy = (movement.formation.position.y - movement.params[2]) * steps / total;
                                int newY = movement.formation.position.y - dy;
                                movement.formation.moveTo(movement.formation.position.x, newY);
                                break;
                            }
                            // Less than one step remains, so the formation moves halfway to the
                            // target row.
                            movement.formation.moveTo(movement.formation.position.x,
                                    movement.formation.position.y + movement.params[2] >> 1);
                            break;
                        }
                        if (movement.params[3] < time - step) {
                            movement.formation.moveTo(movement.params[1], movement.params[2]);
                            movement.finished = true;
                        }
                        break;
                    }
                    case 2: {
                        // march row by row, turning at the edges
                        movement.timer -= step;
                        // Kind 2 is the marching block. Each time the timer expires, the next row
                        // shifts by the current step, so the block ripples. After the last row,
                        // the formation's own position follows, the animation frame flips and the
                        // step becomes stepSize * rows * stepTicks * 70 / 1000. The first pass
                        // uses params[6] as given.
                        if (movement.timer <= 0) {
                            int dx = 0;
                            int dy = 0;
                            // params hold [1] left limit, [2] right limit, [3] drop depth, [4]
                            // direction (0 left, 1 down, 2 right), [5] drop target y and [6] step
                            // size.
                            switch (movement.params[4]) {
                                case 0:
                                    dx = -movement.params[6];
                                    break;
                                case 1:
                                    // Downward steps are 700/1024 of the sideways step.
                                    dy = -movement.params[6] * 700 >> 10;
                                    break;
                                case 2:
                                    dx = movement.params[6];
                                    break;
                                default:
                                    break;
                            }
                            int row = movement.row++;
                            for (int col = 0; col < movement.formation.columns; col++) {
                                Point cell = movement.formation.positionAt(row, col);
                                cell.x += dx;
                                cell.y += dy;
                            }
                            movement.timer += movement.formation.stepTicks * 70;
                            if (row == movement.formation.rows - 1) {
                                movement.row = 0;
                                Frame moved = movement.formation;
                                moved.animFrame = moved.animFrame == 0 ? 1 : 0;
                                movement.formation.position.x += dx;
                                movement.formation.position.y += dy;
                                movement.params[6] = movement.formation.stepSize * movement.formation.rows
                                        * movement.formation.stepTicks * 70 / 1000;
                                // Turning: the block moves left until its left edge reaches [1],
                                // then drops by [3]. After a drop it goes right if it is still at
                                // the left limit, and left otherwise. Moving right, it drops once
                                // its right edge reaches [2].
                                switch (movement.params[4]) {
                                    case 0:
                                        if (movement.formation.position.x + movement.formation.leftEdge <= movement.params[1]) {
                                            movement.params[4] = 1;
                                            movement.params[5] = movement.formation.position.y - movement.params[3];
                                        }
                                        break;
                                    case 1:
                                        if (movement.formation.position.y < movement.params[5]) {
                                            if (movement.formation.position.x + movement.formation.leftEdge <= movement.params[1]) {
                                                movement.params[4] = 2;
                                                break;
                                            }
                                            movement.params[4] = 0;
                                        }
                                        break;
                                    case 2:
                                        if (movement.formation.position.x + movement.formation.rightEdge >= movement.params[2]) {
                                            movement.params[4] = 1;
                                            movement.params[5] = movement.formation.position.y - movement.params[3];
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        int step3 = this.frameStep;
        // Firing patterns. params[1] counts the delay down, and when it runs out a column fires. A
        // one-column formation always fires column 0. Otherwise [0] chooses: 1 sweeps right and
        // wraps, 2 sweeps left and wraps, 3 and 4 bounce between the ends with [3] as the
        // direction (2 means rightward), and 5 fires every other column at once.
        for (int i = 0; i < 5; i++) {
            Frame formation = this.formations[i];
            if (formation.aliveCount != 0 && !Screen.instance.isCheatEnabled(10)) {
                FiringPattern firing = formation.firing;
                if (firing.params[0] != 0) {
                    if (firing.params[1] > 0) {
                        firing.params[1] -= step3;
                    } else if (firing.formation.columns == 1) {
                        firing.fireColumn(0);
                        // Scales the delay left in params[1] by 1500/1024, about 1.46.
                        firing.params[1] = firing.params[1] * 1500 >> 10;
                    } else {
                        switch (firing.params[0]) {
                            case 1:
                            case 2:
                                firing.fireColumn(firing.params[2]);
                                if (firing.params[0] == 1) {
                                    firing.params[2]++;
                                    if (firing.params[2] >= firing.formation.columns) {
                                        firing.params[2] = 0;
                                    }
                                    break;
                                }
                                firing.params[2]--;
                                if (firing.params[2] < 0) {
                                    firing.params[2] = firing.formation.columns - 1;
                                }
                                break;
                            case 3:
                            case 4:
                                firing.fireColumn(firing.params[2]);
                                // Bounce example with 4 columns starting rightward: 0, 1, 2, 3,
                                // then 2, 1, 0, then 1, 2, 3 again.
                                if (firing.params[3] == 2) {
                                    firing.params[2]++;
                                    if (firing.params[2] >= firing.formation.columns) {
                                        firing.params[2] = firing.formation.columns - 2;
                                        firing.params[3] = 0;
                                    }
                                    break;
                                }
                                firing.params[2]--;
                                if (firing.params[2] < 0) {
                                    firing.params[2] = 1;
                                    firing.params[3] = 2;
                                }
                                break;
                            case 5: {
                                // every other column fires from its lowest living cell
                                int newDelay = 1500;
                                for (int col = firing.params[2]; col < firing.formation.columns; col += 2) {
                                    for (int row = 0; row < firing.formation.rows; row++) {
                                        int type;
                                        if ((type = firing.formation.valueAt(row, col)) != -1) {
                                            Point pos = Point.obtain();
                                            pos.set(firing.formation.positionAt(row, col));
                                            firing.level.addEnemy(pos, Frame.typeOf(type));
                                            newDelay = Math.min(newDelay, Frame.delayOf(type));
                                            break;
                                        }
                                    }
                                    firing.params[1] = newDelay;
                                }
                                firing.params[2] = firing.params[2] == 0 ? 1 : 0;
                                firing.params[1] = firing.params[1] * 1500 >> 10;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Enemy shots fall by speed * step / 1000 per update; step is frameStep only during the
        // bonus ring and a fixed 70 otherwise. Kinds 0 and 1 vanish below the field, and kind 2
        // turns into a ship-hitting effect once it drops below its own height.
        int step5 = isBoosting() ? this.frameStep : 70;
        for (int i = this.enemyCount - 1; i >= 0; i--) {
            Point shot = this.enemyPos[i];
            int def = this.enemyDef[i];
            int shotHeight = Playfield.enemyHeight[def];
            int shotSpeed = Playfield.enemySpeed[def];
            shot.y -= shotSpeed * step5 / 1000;
            switch (this.enemyDef[i]) {
                case 0:
                case 1:
                    if (shot.y < -shotHeight) {
                        removeEnemy(i, true);
                    }
                    break;
                case 2:
                    if (shot.y < shotHeight) {
                        addBullet(shot.x, shot.y, true);
                        removeEnemy(i, true);
                    }
                    break;
                default:
                    break;
            }
        }
        // Projectiles last three updates and are released on removal.
        for (int i = this.projectileCount - 1; i >= 0; i--) {
            if (++this.projectileTimer[i] >= 3) {
                this.projectileCount = Screen.removeAt(i, this.projectileCount, true, this.projectiles, this.projectileTimer);
            }
        }
        // max is half the screen width plus half a carrier sprite, in world units, so a carrier at
        // ±max sits just off-screen.
        int scale = this.frameStep;
        int max = toWorldX(this.screenWidth + Screen.frameWidth(35)) / 2;
        if (this.carrierState != 1 && this.carrierState != 3) {
            if (this.carrierState == 2) {
                // Capture needs a live weapon test or, failing that, the blast. The laser counts
                // at any height, and other modes only above y 9000, with hit widths of 160, 260
                // for the bomb, or the beams. The blast counts when it comes within 800 plus its
                // radius.
                boolean capture;
                check: {
                    if (this.active) {
                        // Only a shot high enough (above 9000) or the laser can capture the
                        // carrier. The hit width depends on the shot's mode.
                        if (this.mode == 1 || this.playerPos.y > 9000) {
                            switch (this.mode) {
                                case 0:
                                    capture = Playfield.overlaps(this.playerPos.x, this.carrier.x, 160, 800);
                                    break check;
                                case 1:
                                    capture = Playfield.overlaps(this.shipPos.x, this.carrier.x, 160, 800);
                                    break check;
                                case 2:
                                    capture = Playfield.overlaps(this.playerPos.x, this.carrier.x, 260, 800);
                                    break check;
                                case 3:
                                    capture = hitBeams(this.carrier.x, 800);
                                    break check;
                                default:
                                    break;
                            }
                        }
                    }
                    if (this.explosionOn) {
                        int radius = 800 + this.explosionStage;
                        capture = Point.distanceSq(this.explosionPoint, this.carrier) < radius * radius;
                    } else {
                        capture = false;
                    }
                }
                // Capture drops the offered pickup at the carrier, shows an effect, scores 10000
                // (not counted in the level total) and keeps the combo alive for at least 2000.
                if (capture) {
                    addObstacle(Point.obtain(this.carrier.x, this.carrier.y), this.bitValue[this.selectedIndex],
                            this.bitIndex[this.selectedIndex]);
                    this.selectedIndex = 0;
                    this.pendingBits = 0;
                    this.carrierState = 0;
                    addBullet(this.carrier.x, this.carrier.y, false);
                    showPoints(this.carrier, 10000, 0);
                    startCombo(2000);
                    this.score += 10000;
                } else {
                    // Crossing speed is 2 world units per time unit, so the 10000-wide field takes
                    // 5000 units, about 72 updates at step 70. The offer changes every 1428 units
                    // of x: at x 0, (0 + 5000) / 1428 = 3, taken modulo the number of offers.
                    int delta = scale * 10000 / 5000;
                    if (this.movingRight) {
                        this.carrier.x += delta;
                        if (this.carrier.x > 5000) {
                            this.carrierState = 3;
                        }
                    } else {
                        this.carrier.x -= delta;
                        if (this.carrier.x < -5000) {
                            this.carrierState = 3;
                        }
                    }
                    this.selectedIndex = (this.carrier.x + 5000) / 1428 % this.selectionCount;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = -this.selectedIndex;
                    }
                }
            } else if (this.carrierState == 0 && this.pendingRequest != 0) {
                // A request flips the direction and places the carrier just off the side it enters
                // from. Each set bit becomes one offer; for example, mask 22 (binary 10110) gives
                // indices 1, 2, 4 and values 2, 4, 16.
                this.movingRight = !this.movingRight;
                this.carrier.x = this.movingRight ? -max : max;
                this.pendingBits = this.pendingRequest;
                this.pendingRequest = 0;
                this.selectionCount = 0;
                int mask = this.pendingBits;
                int bit = 0;
                for (; mask > 0; mask >>= 1) {
                    if ((mask & 1) > 0) {
                        this.bitIndex[this.selectionCount] = bit;
                        this.bitValue[this.selectionCount++] = 1 << bit;
                    }
                    bit++;
                }
                this.screen.playSound(6);
                this.carrierState = 1;
            }
        } else {
            // Entering and leaving cover the off-screen margin (max - 5000) in 500 time units.
            // State 1 becomes 2 once the carrier is inside ±5000, and state 3 becomes 0 once it is
            // beyond ±max.
            int delta = (max - 5000) * scale / 500;
            this.carrier.x += (this.movingRight ? 1 : -1) * delta;
            if (this.carrierState == 1 && (this.carrier.x > -5000 && this.carrier.x < 5000)) {
                this.carrierState = 2;
            } else if (this.carrierState == 3 && (this.carrier.x > max || this.carrier.x < -max)) {
                this.carrierState = 0;
                this.pendingBits = 0;
            }
        }
        // Pickups fall 3500 per 1000 units, which is 245 per update at step 70. A pickup below 675
        // and within 1133 of the ship sideways is collected: value 1 gives power 2, 2 gives power
        // 3, 4 gives power 1, and 16 gives an extra life. Any pickup below -1000 is discarded.
        int fallStep = isBoosting() ? this.frameStep : 70;
        for (int i = this.obstacleCount - 1; i >= 0; i--) {
            Point pos = this.obstacles[i];
            pos.y += fallStep * -3500 / 1000;
            if (pos.y < 675 && pos.x + 700 > this.shipPos.x - 433 && pos.x - 700 < this.shipPos.x + 433) {
                switch (this.obstacleType[i]) {
                    case 1:
                        this.screen.playSound(7);
                        setPower(2);
                        break;
                    case 2:
                        this.screen.playSound(9);
                        setPower(3);
                        break;
                    case 4:
                        this.screen.playSound(8);
                        setPower(1);
                        break;
                    case 16:
                        this.screen.playSound(10);
                        setLives(++this.lives);
                        break;
                    default:
                        break;
                }
                removeObstacle(i);
            } else if (pos.y < -1000) {
                removeObstacle(i);
            }
        }
        Point cursorPos = Point.obtain();
        // Effects age one frame per update and are dropped after frame 7. Each one is also pushed
        // down baseSpeed pixels through screen coordinates, so it scrolls with the background.
        for (int i = this.bulletCount - 1; i >= 0; i--) {
            this.bulletTimer[i]++;
            if (this.bulletTimer[i] > 7) {
                this.bulletCount = Screen.removeAt(i, this.bulletCount, this.bullets, this.bulletTimer, this.bulletHit);
            } else {
                Point bullet = this.bullets[i];
                toScreen(bullet, cursorPos);
                cursorPos.y += Playfield.baseSpeed;
                toWorld(cursorPos, bullet);
            }
        }
        cursorPos.release();
        Playfield.advance();
        // Ship collisions count only in phase 1. Any of these starts phase 2: an enemy shot below
        // 675 above the ship and within its width plus 433 either side, boss contact, or a flagged
        // effect within 1433 sideways. Repeated calls do nothing more, since setPhase() ignores a
        // repeat. The flags are cleared here, so a flag counts only in the update it appears.
        if (this.phase == 1) {
            for (int i = 0; i < this.enemyCount; i++) {
                Point shot = this.enemyPos[i];
                int def = this.enemyDef[i];
                int shotWidth = Playfield.enemyWidth[def];
                if (shot.y < this.shipPos.y + 675 && shot.x > this.shipPos.x - (shotWidth + 433)
                        && shot.x < this.shipPos.x + (shotWidth + 433)) {
                    setPhase(2);
                }
            }
            if (this.boss != null && this.boss.touches(this.shipPos)) {
                setPhase(2);
            }
            for (int i = 0; i < this.bulletCount; i++) {
                if (this.bulletHit[i]) {
                    Point bullet = this.bullets[i];
                    if (Math.abs(bullet.x - this.shipPos.x) < 1433) {
                        setPhase(2);
                    }
                }
                this.bulletHit[i] = false;
            }
        }
        // In phases 0 and 1, a living formation whose bottom edge is below 1350 raises the danger
        // warning. Below 675 it hits the ground and the ship is lost; the warning drops if nothing
        // in that formation is left alive.
        if (this.phase == 1 || this.phase == 0) {
            this.dangerWarning = false;
            for (int i = 0; i < 5; i++) {
                Frame formation = this.formations[i];
                if (formation.isAlive()) {
                    int bottomEdge;
                    if ((bottomEdge = formation.position.y + formation.height) < 1350) {
                        this.dangerWarning = true;
                    }
                    if (bottomEdge < 675) {
                        formation.hitGround();
                        setPhase(2);
                        if (!formation.isAlive()) {
                            this.dangerWarning = false;
                        }
                    }
                }
            }
        }
        // Triggers run only while lives remain. Each returns whether it must wait, and those that
        // wait go to nextTriggers. Triggers appended by loadTriggers() during the loop run in the
        // same pass, because size() is read on every iteration. A trigger that throws is logged
        // and dropped.
        if (this.lives > 0) {
            for (int i = 0; i < this.triggers.size(); i++) {
                Trigger trigger = (Trigger) this.triggers.elementAt(i);
                boolean keep = false;
                try {
                    boolean result;
                    // Types: 0 and 6 set movement or firing from params[2] on, and 2 brings in
                    // formation params[1]. 3 and 4 edit the active formation's rows or cells. 5, 7
                    // and 13 wait for a formation to finish moving or empty, or for the boss to
                    // fall, then load the next block. 9 requests the carrier, and 10 to 12 spawn a
                    // boss.
                    switch (trigger.params[0]) {
                        case 0: {
                            new StringBuffer().append("TRIGGER: change_movement for formation ")
                                    .append(trigger.params[1]).toString();
                            Frame formation = trigger.level.findFormation(trigger.params[1]);
                            formation.setMovement(trigger.params, 2, trigger.length - 2);
                            result = false;
                            break;
                        }
                        case 2: {
                            Screen.instance.playSound(5);
                            Frame formation = trigger.level.formations[trigger.params[1]];
                            formation.enter(trigger.params[2], trigger.params[3]);
                            trigger.level.activeFormation = formation;
                            result = false;
                            break;
                        }
                        case 3:
                            trigger.level.activeFormation.setRowType(trigger.params[1], trigger.params[2]);
                            result = false;
                            break;
                        case 4:
                            trigger.level.activeFormation.setCellType(trigger.params[1], trigger.params[2]);
                            result = false;
                            break;
                        case 5: {
                            Frame formation = trigger.level.findFormation(trigger.params[1]);
                            if (!formation.movement.finished && formation.aliveCount != 0) {
                                result = true;
                                break;
                            }
                            trigger.level.loadTriggers();
                            result = false;
                            break;
                        }
                        case 6: {
                            new StringBuffer().append("TRIGGER: change_firingpattern for formation ")
                                    .append(trigger.params[1]).toString();
                            Frame formation = trigger.level.findFormation(trigger.params[1]);
                            formation.setFiringPattern(trigger.params, 2, trigger.length - 2);
                            result = false;
                            break;
                        }
                        case 7:
                            if (trigger.level.findFormation(trigger.params[1]).aliveCount == 0) {
                                trigger.level.loadTriggers();
                                result = false;
                                break;
                            }
                            result = true;
                            break;
                        case 9:
                            trigger.level.pendingRequest = trigger.params[1];
                            result = false;
                            break;
                        case 10:
                            trigger.level.spawnBoss(0);
                            result = false;
                            break;
                        case 11:
                            trigger.level.spawnBoss(1);
                            result = false;
                            break;
                        case 12:
                            trigger.level.spawnBoss(2);
                            result = false;
                            break;
                        // Restores the plain base speed that spawnBoss() raised.
                        case 13:
                            if (trigger.level.boss.isDefeated()) {
                                trigger.level.loadTriggers();
                                Playfield.setSpeed(Playfield.baseSpeed, false);
                                result = false;
                                break;
                            }
                            result = true;
                            break;
                        default:
                            result = false;
                            break;
                    }
                    keep = result;
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Blam! Trigger #").append(i).append(" - ").append(trigger).toString());
                    e.printStackTrace();
                }
                if (keep) {
                    this.nextTriggers.addElement(trigger);
                }
            }
            // Swaps the queues; the old live vector is emptied and becomes the spare for the next
            // pass.
            Vector temp = this.triggers;
            this.triggers.removeAllElements();
            this.triggers = this.nextTriggers;
            this.nextTriggers = temp;
        }
    }

    /**
     * Changes phase and runs the new phase's entry actions; asking for the current phase does
     * nothing. Death (phase 2) is refused while cheat 4 is on or the boss is dying or defeated,
     * and any other phase is always allowed.
     */
    private void setPhase(int newPhase) {
        boolean bossIntro = this.boss != null && (this.boss.isDying() || this.boss.isDefeated());
        if (!this.screen.isCheatEnabled(4) && !bossIntro || newPhase != 2) {
            if (this.phase == newPhase) {
                return;
            }
            switch (newPhase) {
                case 0:
                    this.phaseTimer = 2000;
                    // No sound on the first entry, while frameCounter is still at most 2.
                    if (this.frameCounter > 2) {
                        this.screen.playSound(14);
                    }
                    setPower(0);
                    resetChain();
                    resetStreak();
                    endCombo();
                    break;
                case 2:
                    this.explosionStage = 0;
                    this.explosionOn = true;
                    // The death blast is centred 337 above the ship and shows no rings.
                    this.explosionPoint.set(this.shipPos);
                    this.explosionPoint.y += 337;
                    new StringBuffer().append("Explosion at ").append(this.explosionPoint.x).append(", ")
                            .append(this.explosionPoint.y).toString();
                    this.explosionTickFlag = true;
                    this.phaseTimer = 0;
                    // Cheat 6 keeps the life.
                    if (!this.screen.isCheatEnabled(6)) {
                        setLives(--this.lives);
                    }
                    setPower(0);
                    resetChain();
                    resetStreak();
                    endCombo();
                    this.screen.playSound(12);
                    break;
                case 3:
                    this.screen.showScreen(12);
                    for (int i = 0; i < 5; i++) {
                        this.formations[i].aliveCount = 0;
                    }
                    break;
                case 4:
                    this.dangerWarning = false;
                    this.screen.playSound(13);
                    this.introTimer = 0;
                    break;
                default:
                    break;
            }
            this.phase = newPhase;
        }
    }

    /**
     * Takes ownership of position; when all five slots are full, position is released instead. x
     * is clamped into the ±5000 field.
     */
    public final void addObstacle(Point position, int useType, int useValue) {
        if (this.obstacleCount >= 5) {
            position.release();
            return;
        }
        position.x = Screen.clamp(position.x, -5000, 5000);
        this.obstacles[this.obstacleCount] = position;
        this.obstacleType[this.obstacleCount] = useType;
        this.obstacleValue[this.obstacleCount] = useValue;
        this.obstacleCount++;
    }

    // reads triggers until a wait marker (1) or the end-of-level record (8)
    private void loadTriggers() {
        // Record layout: one signed byte n, then n big-endian 16-bit signed values, the first of
        // which is the type. Example: bytes 03 00 02 00 01 FF FE give type 2 with values 1 and -2.
        // Type 1 ends the block without being stored, 8 ends the level, and anything else is
        // queued.
        int count = 0;
        while (this.dataPos < this.levelData.length) {
            byte size;
            int[] values = new int[size = this.levelData[this.dataPos++]];
            for (int i = 0; i < size; i++) {
                int at = this.dataPos + (i << 1);
                values[i] = (short) ((0xff & this.levelData[at]) << 8 | 0xff & this.levelData[at + 1]);
            }
            this.dataPos += size << 1;
            if (values[0] == 1) {
                break;
            }
            if (values[0] != 8) {
                Trigger trigger = new Trigger();
                System.arraycopy(values, 0, trigger.params, 0, values.length);
                trigger.length = values.length;
                this.triggers.addElement(trigger);
                count++;
                new StringBuffer().append("LEVEL: add ").append(trigger).toString();
                continue;
            }
            // End of level: prepares the outro texts and their widths, picks the rank text, enters
            // phase 4 and saves progress.
            this.outroFrame = 0;
            this.bonusLabel = Gfx.loadText(95, this.bonusLabel);
            this.hitsLabel = Gfx.loadText(96, this.hitsLabel);
            this.timeLabel = Gfx.loadText(94, this.timeLabel);
            this.continueText = Gfx.loadText(92, this.continueText);
            this.screen.setFont(0);
            this.bonusLabelWidth = Gfx.textWidth(this.bonusLabel);
            this.speedLabel.setLength(0);
            if (this.levelIndex < 14) {
                // The stage label reads world.stage, so levelIndex 7 gives 2.3; index 14 uses its
                // own title.
                int world = this.levelIndex / 5;
                this.speedLabel.append(world + 1);
                this.speedLabel.append(".");
                this.speedLabel.append(this.levelIndex - world * 5 + 1);
                this.levelTitle = Gfx.loadText(93, this.levelTitle);
                this.levelTitle = this.levelTitle.format(this.speedLabel);
            } else {
                this.levelTitle = Gfx.loadText(59, this.levelTitle);
            }
            this.levelTitleWidth = Gfx.textWidth(this.levelTitle);
            this.scoreLabel.setLength(0);
            this.scoreLabel.append(this.scoreTotal);
            this.bonusLabelWidth = Gfx.textWidth(this.bonusLabel);
            this.ammoLabel.setLength(0);
            this.ammoLabel.append(this.levelHits);
            this.hitsLabelWidth = Gfx.textWidth(this.hitsLabel);
            this.timeValue = Format.time(this.seed);
            this.timeLabelWidth = Gfx.textWidth(this.timeLabel);
            // On the first clear of a level, when saved progress is not past it, the level's own
            // closing text is used. Replays pick a random text id from 98 up to one below that
            // text.
            int lastText = LevelTable.endTextIds[this.levelIndex];
            byte reached;
            int textId;
            if ((reached = this.screen.readSetting(2)) <= this.levelIndex) {
                textId = lastText;
            } else {
                textId = 98 + Playfield.random.next() % (lastText - 98);
            }
            this.rankText = Gfx.loadText(textId, this.rankText);
            if (textId == 120) {
                this.rankText = this.rankText.format(this.totalHits);
            }
            this.outroTick = 0;
            this.outroStage = 0;
            this.continueTextWidth = Gfx.textWidth(this.continueText);
            setPhase(4);
            this.active = false;
            this.explosionOn = false;
            // Saved progress only moves forward. totalHits is stored least significant byte first
            // in settings 3 to 6.
            if (reached < this.levelIndex + 1) {
                this.screen.writeSetting(2, (byte) (this.levelIndex + 1));
            }
            this.screen.writeSetting(3, (byte) this.totalHits);
            this.screen.writeSetting(4, (byte) (this.totalHits >> 8));
            this.screen.writeSetting(5, (byte) (this.totalHits >> 16));
            this.screen.writeSetting(6, (byte) (this.totalHits >> 24));
            this.screen.saveSettings();
            endCombo();
            break;
        }
        new StringBuffer().append("LEVEL: continueLevel, ").append(count).append(" triggers loaded").toString();
    }

    /**
     * Tests the live weapon against one target and returns false when the caller should stop
     * testing further targets. A shot is spent on a hit, the laser never stops the search, and a
     * bomb hit starts a ringed blast 1000 above the bomb. Beams stop the search only once every
     * beam is used.
     */
    private boolean checkShotHit(Collider target) {
        boolean continueCheck = true;
        switch (this.mode) {
            case 0:
                if (target.hitByShot(this.playerPos)) {
                    this.active = false;
                    continueCheck = false;
                }
                break;
            case 1:
                target.hitByLaser(this.shipPos);
                break;
            case 2:
                if (target.hitByBomb(this.playerPos)) {
                    this.explosionStage = 0;
                    this.explosionTicks = 0;
                    this.explosionOn = true;
                    this.explosionPoint.set(this.playerPos);
                    this.explosionPoint.y += 1000;
                    toScreen(this.explosionPoint, this.blastPos);
                    this.explosionTickFlag = false;
                    this.active = false;
                    continueCheck = false;
                }
                break;
            case 3:
                if (target.hitByBeams(this.playerPos) && this.aliveMask == 0) {
                    continueCheck = false;
                }
                break;
            default:
                break;
        }
        return continueCheck;
    }

    /**
     * Beams sit at -1200, -600, 0, 600 and 1200 from the shot's x, each 160 wide, and every
     * remaining beam that overlaps x with the given radius is used up. Returns true on any hit;
     * the weapon goes inactive when no beam remains.
     */
    public final boolean hitBeams(int x, int radius) {
        int hitX = this.playerPos.x - 1200;
        int hits = 0;
        int mask = this.aliveMask;
        for (int i = 0; i < 5; i++) {
            int bit = 1 << i;
            if ((mask & bit) != 0 && Playfield.overlaps(hitX, x, 160, radius)) {
                hits |= bit;
            }
            hitX += 600;
        }
        if (hits != 0) {
            this.aliveMask &= ~hits;
            if (this.aliveMask == 0) {
                this.active = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Destroys every living cell within explosionStage of the blast centre and leaves an effect at
     * each. The radius grows with each updateExplosion() call, so cells further out fall on later
     * updates.
     */
    private void applyExplosion() {
        if (this.explosionOn && !Screen.instance.isCheatEnabled(10)) {
            for (int i = 0; i < 5; i++) {
                Frame formation = this.formations[i];
                if (formation.isAlive()) {
                    Point ep = this.explosionPoint;
                    int radius = this.explosionStage;
                    for (int row = 0; row < formation.rows; row++) {
                        for (int col = 0; col < formation.columns; col++) {
                            int enemyType = formation.valueAt(row, col);
                            Point cell = formation.positionAt(row, col);
                            boolean inBlast = enemyType != -1 && Point.distanceSq(ep, cell) < radius * radius;
                            if (inBlast) {
                                formation.destroy(row, col);
                                Point fp = formation.positionAt(row, col);
                                formation.level.addBullet(fp.x, fp.y, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drains power, fires, and ends the bonus ring. Power loses 70 per update, and the laser loses
     * 70*1700/1024 = 116 while firing. At zero the weapon reverts to power 0, normal speed returns
     * and a running ring ends.
     */
    private void updateWeapon() {
        if (this.powerType != 0 && !this.screen.isCheatEnabled(5) && (this.tutorial == null || this.tutorial.isEnabled(16))) {
            int pf = 70;
            if (this.powerType == 1 && this.active) {
                pf = 70 * this.powerScale >> 10;
            }
            this.powerTimer -= pf;
            if (this.powerTimer <= 0) {
                this.powerTimer = 0;
                setPower(0);
                this.frameStep = 70;
                if (this.bonusState == 1) {
                    this.bonusState = 2;
                }
            }
        }
        // A new shot needs no shot in flight and at least 200 time units since the last one.
        boolean canFire = !this.active && this.hitCounter + 200 <= this.seed;
        boolean hudUp = this.hudVisible;
        switch (this.powerType) {
            case 0:
            case 2:
            case 3:
                // With hudVisible set, eligible updates cycle fireCooldown through -1, 1, 0 and
                // fire at 0 without a key, so unattended firing waits two eligible updates between
                // shots. A key press fires as soon as canFire allows, and during the bonus ring
                // only a key press fires.
                if (hudUp && canFire) {
                    if (this.fireCooldown < 0) {
                        this.fireCooldown = 1;
                    } else {
                        this.fireCooldown--;
                    }
                }
                if (!this.screen.wasPressed(4112) && (isBoosting() || !hudUp || this.fireCooldown != 0) || !canFire) {
                    break;
                }
                this.fireCooldown--;
                this.mode = this.powerType;
                this.hitCounter = this.seed;
                this.playerPos.set(this.shipPos);
                this.active = true;
                // All five beams are armed. For powers 2 and 3, each shot costs 70*8192/1024 = 560
                // of the 8000 power.
                this.aliveMask = 31;
                this.powerTimer -= 70 * this.powerScale >> 10;
                break;
            // The laser turns on with the key, or by itself while hudVisible is set outside the
            // bonus ring. It stays on until setPower() changes the power.
            case 1:
                if (!this.screen.wasPressed(4112) && (isBoosting() || !this.hudVisible)) {
                    break;
                }
                this.mode = this.powerType;
                this.active = true;
                break;
            default:
                break;
        }
        // Once the ring passes 14100 while a weapon is live, time returns to normal, the ring ends
        // and the shot is relaunched from the ship.
        if (this.active && this.bonusState == 1 && this.speedBoost > 14100) {
            this.frameStep = 70;
            this.bonusState = 2;
            this.hitCounter = this.seed;
            this.playerPos.set(this.shipPos);
        }
        updateExplosion();
    }

    /**
     * Moves the cursor one ship step when exactly one direction is held and the cursor is inside
     * its range; starting from the origin, it can take exactly 14 steps either way. A live laser
     * slows each step to two thirds, so 7 pixels become 4. shipPos is then derived from the
     * cursor.
     */
    private void updateShip() {
        boolean left = this.screen.isDown(2052);
        boolean right = this.screen.isDown(8200);
        int delta = 0;
        if (left && !right && this.cursor.x > this.minCursorX) {
            delta = -this.shipStep;
        } else if (right && !left && this.cursor.x < this.maxCursorX) {
            delta = this.shipStep;
        }
        if (this.powerType == 1 && this.active) {
            delta = (delta << 1) / 3;
        }
        this.cursor.x += delta;
        toWorld(this.cursor, this.shipPos);
    }

    /**
     * Screen.removeAt returns the new count. The type and value arrays are patched by copying the
     * entry at that count into the freed index, which keeps them aligned with the positions.
     */
    private void removeObstacle(int index) {
        int count;
        if ((count = Screen.removeAt(index, this.obstacleCount, true, this.obstacles)) > 0) {
            this.obstacleType[index] = this.obstacleType[count];
            this.obstacleValue[index] = this.obstacleValue[count];
        }
        this.obstacleCount = count;
    }

    /**
     * Takes ownership of position; it is released when all 60 slots are taken.
     */
    public final void addEnemy(Point position, int type) {
        if (this.enemyCount == 60) {
            position.release();
            return;
        }
        this.enemyPos[this.enemyCount] = position;
        this.enemyDef[this.enemyCount] = type;
        this.enemyCount++;
    }

    /**
     * Takes ownership of position; it is released when all five slots are taken. Each projectile
     * starts at age 0.
     */
    public final void addProjectile(Point position) {
        if (this.projectileCount >= 5) {
            position.release();
            return;
        }
        this.projectiles[this.projectileCount] = position;
        this.projectileTimer[this.projectileCount] = 0;
        this.projectileCount++;
    }

    /**
     * release is false when the Point has been handed to the projectile list, and true when
     * nothing uses it any more.
     */
    private void removeEnemy(int index, boolean release) {
        this.enemyCount = Screen.removeAt(index, this.enemyCount, release, this.enemyPos, this.enemyDef);
    }

    public final void addBullet(int x, int y, boolean hitsShip) {
        // At most twenty bullets; extras are not shown.
        if (this.bulletCount >= 20) {
            return;
        }
        this.bulletHit[this.bulletCount] = hitsShip;
        // The coordinates are copied into a new pooled point, so the caller keeps its own.
        this.bullets[this.bulletCount] = Point.obtain(x, y);
        this.bulletTimer[this.bulletCount] = 0;
        this.bulletCount++;
    }

    public final void toScreen(Point world, Point screenPos) {
        toScreen(world.x, world.y, screenPos);
    }

    /**
     * Converts world to pixels. x is scaled by scaleX/10000 with half-pixel rounding away from
     * zero, and y is flipped so larger world y is higher. Example with origin (120, 295), scaleX
     * 203 and playHeight 285: world (1000, 5000) gives x 120 + 1024*203/10000 = 140 and y 295 -
     * 142 = 153.
     */
    public final void toScreen(int x, int y, Point point) {
        int rounded = x;
        if (x < 0) {
            rounded -= this.slack;
        } else if (rounded > 0) {
            rounded += this.slack;
        }
        point.x = this.origin.x + rounded * this.scaleX / 10000;
        point.y = this.origin.y - y * this.playHeight / 10000;
    }

    /**
     * Inverse of toScreen without the rounding; the division truncates toward zero.
     */
    private void toWorld(Point screenPos, Point world) {
        world.x = (screenPos.x - this.origin.x) * 10000 / this.scaleX;
        world.y = -(screenPos.y - this.origin.y) * 10000 / this.playHeight;
    }

    /**
     * Pixel length of a world x distance, rounded the same way as toScreen.
     */
    public final int toScreenX(int n) {
        if (n < 0) {
            n -= this.slack;
        } else if (n > 0) {
            n += this.slack;
        }
        return n * this.scaleX / 10000;
    }

    /**
     * The reverse conversions for x and y lengths truncate toward zero.
     */
    public final int toWorldX(int x) {
        return x * 10000 / this.scaleX;
    }

    public final int toWorldY(int y) {
        return y * 10000 / this.playHeight;
    }

    public final int toScreenY(int t2) {
        if (t2 < 0) {
            t2 -= this.slack;
        } else if (t2 > 0) {
            t2 += this.slack;
        }
        return t2 * this.playHeight / 10000;
    }

    /**
     * Finds a slot by its id; returns null when no id matches.
     */
    private Frame findFormation(int index) {
        for (int i = 0; i < 5; i++) {
            Frame formation = this.formations[i];
            if (formation.id == index) {
                return formation;
            }
        }
        return null;
    }

    /**
     * Leaving the laser switches the weapon off. Powers 1 to 3 start at 8000, with a drain scale
     * of 1700 for the laser and 8192 otherwise, and powerMax keeps the start value for the gauge.
     * Power 0 leaves the timer and scale as they were.
     */
    public final void setPower(int newPower) {
        if (this.powerType == 1) {
            this.active = false;
        }
        this.powerType = newPower;
        switch (newPower) {
            case 1:
                this.powerTimer = 8000;
                this.powerScale = 1700;
                break;
            case 2:
                this.powerTimer = 8000;
                this.powerScale = 8192;
                break;
            case 3:
                this.powerTimer = 8000;
                this.powerScale = 8192;
                break;
            default:
                break;
        }
        this.powerMax = this.powerTimer;
    }

    /**
     * Each call widens the blast by 400, so the blast ends after five calls at radius 2000.
     * explosionTicks keeps counting until it reaches at least 5.
     */
    private void updateExplosion() {
        if (this.explosionOn || this.explosionTicks < 5) {
            this.explosionTicks++;
            this.explosionStage += 400;
            if (this.explosionStage >= 2000) {
                this.explosionOn = false;
            }
        }
    }

    /**
     * Creates the boss and raises the scroll to 4, 3 or 2 times the base speed for boss types 0, 1
     * and 2; trigger 13 restores the base speed once the boss falls.
     */
    public final void spawnBoss(int bossType) {
        this.boss = Boss.create(bossType, this);
        this.screen.playSound(11);
        switch (bossType) {
            case 0:
                Playfield.setSpeed(4 * Playfield.baseSpeed, false);
                break;
            case 1:
                Playfield.setSpeed(3 * Playfield.baseSpeed, false);
                return;
            case 2:
                Playfield.setSpeed(2 * Playfield.baseSpeed, false);
                return;
            default:
                break;
        }
    }

    /**
     * Extends the combo timer to at least time without ever shortening it, and restarts the
     * display's timing from that value.
     */
    final void startCombo(int time) {
        this.comboTimer = time < this.comboTimer ? this.comboTimer : time;
        this.comboMax = this.comboTimer;
    }

    /**
     * Adds to both the running score and this level's outro total.
     */
    public final void addScore(int points) {
        this.score += points;
        this.scoreTotal += points;
    }

    /**
     * Works as the three-argument form, then keeps the marker for 1000 time units instead of 600.
     */
    public final void showPoints(Point position, int points) {
        showPoints(position, points, 0);
        this.markerValues[this.markerIndex] = this.seed + 1000;
    }

    /**
     * Advances the three-slot marker ring, overwriting the oldest slot, and stores up to six
     * digits least significant first: 10000 becomes 0, 0, 0, 0, 1 with length 5, and zero stores
     * no digits. Each call also adds one to totalHits.
     */
    final void showPoints(Point position, int points, int type) {
        this.totalHits++;
        this.markerIndex = (this.markerIndex + 1) % 3;
        toScreen(position, this.markers[this.markerIndex]);
        this.markerValues[this.markerIndex] = this.seed + 600;
        int length = 0;
        int ten;
        for (; points > 0 && length < 6; points = ten, length++) {
            ten = points / 10;
            this.markerDigits[this.markerIndex][length] = points - ten * 10;
        }
        this.markerLengths[this.markerIndex] = length;
        this.markerTimes[this.markerIndex] = type;
    }

    final void resetChain() {
        this.chainType = -1;
        this.chainCount = 0;
    }

    final void resetStreak() {
        this.streakType = -1;
        this.streakCount = 0;
    }

    /**
     * Ends the combo and quarters its timing, capping the remaining time at the slide-out window
     * so the counter leaves at once. Example: comboMax 2000 and timer 1500 become 500 and min(375,
     * 97) = 97.
     */
    private void endCombo() {
        this.comboLength = 0;
        this.comboMax >>= 2;
        this.comboTimer >>= 2;
        this.comboTimer = Math.min(this.comboTimer, this.comboMax * 200 >> 10);
    }

    /**
     * Caps lives at 9 so a single digit frame can show them, and restarts the lives digit
     * animation.
     */
    public final void setLives(int count) {
        if (count > 9) {
            count = 9;
        }
        this.lives = count;
        this.digitBuf[0] = count;
        this.lastStartTick = 400;
    }

    /**
     * Reads the level file only when the index changes, but sets the theme for the world (five
     * levels per world) on every call.
     */
    public final void loadLevel(int index) {
        if (index != this.levelIndex) {
            Resources.readInto(LevelTable.files[index], this.levelData);
            this.levelIndex = index;
        }
        Playfield.setTheme(index / 5);
    }

    /**
     * True only while the bonus ring runs.
     */
    private boolean isBoosting() {
        if (this.bonusState == 1) {
            return true;
        }
        return false;
    }
}
