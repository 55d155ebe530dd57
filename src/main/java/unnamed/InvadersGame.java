/*
 * Runs one game session in which a cannon slides along the bottom of the playfield while up to
 * five enemy formations descend and fire at it. setUp sizes the playfield and allocates every pool
 * once, so it must run before startLevel. startLevel and resetRound reset per-round state and read
 * trigger records from the loaded level bytes. Each frame, update advances timers, the player's
 * weapon, formation movement and firing, bullets, pickups and queued triggers. paint then renders
 * that same state plus popups, the HUD and the results screen. Positions live in a model space
 * about -5000..5000 wide and 0..10000 tall, converted by projectPoint and unprojectPoint.
 */
package unnamed;

import java.util.Vector;

public final class InvadersGame extends Backdrop {
    private GameScreen host;
    private int screenWidth;
    private int screenHeight;
    /**
     * Width in pixels of the usable square area: the screen width or about 1.17 times the
     * playfield height, whichever is smaller.
     */
    private int maxOffset;
    /**
     * Pixels spanned by 10000 model units horizontally; always 23 cannon steps.
     */
    private int unitScale;
    private int playfieldHeight;
    private int hudHeight;
    private int boardBottom;
    private Point center;
    /**
     * Game clock in ticks, advanced by frameTicks on every update that is not skipped; popups,
     * weapon cooldowns and fly-in arrival times compare against it.
     */
    private int elapsedTime = 0;
    /**
     * Ticks added per frame: 90 normally, 18 while the alert ring is expanding, which slows
     * everything timed by it to a fifth.
     */
    private int frameTicks;
    /**
     * Pixels the cannon moves per frame.
     */
    private int stepSize = 0;
    /**
     * Explosion effects held in parallel arrays with shotCount in use; a flagged entry can kill
     * the player on the frame it appears.
     */
    private Point[] shotPositions;
    private boolean[] shotFlags;
    private int[] shotAges;
    private int shotCount = 0;
    /**
     * Enemy bullets, up to 60, in parallel with bulletTypes, which indexes the Backdrop size and
     * speed tables.
     */
    private Point[] bulletPositions;
    private int[] bulletTypes;
    /**
     * Short-lived bursts left where a bullet was destroyed, up to 5; bombTimers counts each one's
     * frames up to 3.
     */
    private Point[] bombPositions;
    private int bombCount;
    private int[] bombTimers;
    private int bulletCount;
    /**
     * State of the bonus sweeper that crosses the top: 0 idle, 1 sliding in from off-screen, 2
     * crossing and hittable, 3 sliding out.
     */
    private int reloadState;
    private Point targetPoint;
    private int moveCounter;
    /**
     * One entry per set bit of the queued sweep value: sweepMasks holds the bit index (used as the
     * sprite frame) and sweepValues the bit itself (used as the pickup type).
     */
    private int[] sweepMasks;
    private int[] sweepValues;
    private int sweepIndex;
    private boolean sweepForward;
    private int pendingSweep;
    private int sweepLength;
    /**
     * Falling pickups released by the sweeper, up to 5, in parallel arrays of position, type and
     * sprite frame.
     */
    private Point[] droppedPositions;
    private int[] droppedTypes;
    private int[] droppedValues;
    private int droppedCount;
    boolean levelActive;
    Point pointer;
    /**
     * Weapon whose shot is currently in flight; phaseType is the weapon held, copied into phase
     * when a shot starts.
     */
    private int phase;
    /**
     * Five-bit mask of laser lanes still alive; starts at 31 per shot and bits are cleared by
     * hitLane.
     */
    private int laneMask;
    private int phaseStartTick;
    private int phaseType = 0;
    private int phaseTimer;
    private int phaseTimerMax;
    private int phaseSpeed;
    private int phaseCounter;
    private int alertRadius = 0;
    boolean restartFlag;
    boolean skipFrame;
    int alertState;
    private boolean explosionActive;
    private int explosionRadius;
    private int explosionPhase;
    private Point explosionCenter;
    private Point explosionTarget;
    private boolean stopped;
    Point playerPos;
    public Point cannonPos;
    private int leftLimit;
    private int rightLimit;
    private int perspectiveOffset;
    private Formation[] formations;
    private Vector triggers;
    private Vector pendingTriggers;
    /**
     * Flow state: 0 respawn countdown, 1 playing, 2 death sequence, 3 entered when no lives
     * remain, 4 level results.
     */
    int levelState = 3;
    private int stateTimer;
    /**
     * Remaining lives: decremented on death, raised by the type-16 pickup and capped at 9 by
     * setLevelNumber.
     */
    int levelNumber;
    private int bannerTimer;
    private int[] bannerDigits;
    private Formation activeFormation;
    private boolean formationNearGround;
    private Bitmap titleImage;
    private Bitmap hudLabelImage;
    private byte[] levelData;
    /**
     * Level page into LevelTable; -1 until the first load, results screens go up to 14.
     */
    int levelIndex;
    /**
     * Read cursor into levelData; loadLevel resumes from here, so records are consumed in order
     * across calls.
     */
    private int dataPos;
    public int tickCounter = 0;
    int scoreTotal;
    private int displayedScore;
    /**
     * Points earned in the current round via addScore, shown on the results screen.
     */
    private int timeInLevel;
    int bonusCount;
    /**
     * Incremented on every popup and saved as four bytes to options 3 to 6 when a level ends, then
     * read back in startLevel.
     */
    private int randomSeed;
    private int[] digitBuffer;
    private Bitmap hudImage;
    private int scoreY;
    int fireCooldown;
    int fireIndex;
    int hoverCount;
    int hoverIndex;
    public int lockFlag;
    /**
     * Three score popups used as a ring buffer indexed by hitIndex; each has a screen point, an
     * expiry time, up to six digits and a value.
     */
    private Point[] messagePoints;
    private int[] hitTimers;
    private int[][] hitDigits;
    private int[] hitDigitCounts;
    private int[] hitValues;
    /**
     * Per-digit segment bit sets read by drawSevenSegment: bit 0 top, 1 upper left, 2 upper right,
     * 3 middle, 4 lower left, 5 lower right, 6 bottom.
     */
    private int[] segmentMasks;
    private int hitIndex;
    private ByteText titleText;
    private ByteText bonusText;
    private ByteText scoreLabel;
    private ByteText levelLabel;
    private ByteText ammoLabel;
    private ByteText shipsLabel;
    private ByteText timeLabel;
    private ByteText rankLabel;
    private ByteText messageText;
    private int flashTicks;
    private int flashPhase;
    private ByteText levelText;
    private int titleWidth;
    private int scoreWidth;
    private int bonusWidth;
    private int timeWidth;
    private int messageWidth;
    /**
     * Paint ticks spent on the results screen; drives the character-by-character reveal and the
     * rising cannon.
     */
    private int killCount;
    /**
     * Gift object created by selectWeapon; it is updated, drawn and collision-tested alongside the
     * formations while non-null.
     */
    GameObject modal;
    private int introTimer;
    int comboCount;
    int[] comboDigits;
    int comboDigitCount;
    /**
     * Remaining and starting time of the combo counter display; paint slides it out during the
     * last part of cooldownMax.
     */
    private int cooldownTimer;
    private int cooldownMax;
    private ByteText introText;
    private boolean blinkOn;
    private boolean blinkShown;
    /**
     * Autofire counter cycled by updatePhase; a shot fires automatically when it reaches zero.
     */
    private int holdTimer;
    /**
     * Near-ground warning animation: swingPos bounces between 0 and 3 and swingStates gives each
     * of four rows a frame.
     */
    private int swingPos = 0;
    private int swingDir = 1;
    private int[] swingStates = {0, 0, 0, 0};

    /** Creates a game session bound to the host screen passed in. */
    public InvadersGame(GameScreen host) {
        this.host = host;
        Backdrop.world = this;
    }

    /** Allocates the working buffers for the playfield and HUD. */
    public final void setUp() {
        loadGraphics();
        // The HUD is two text rows tall, a row being one eleventh of the height of image 70.
        int rowHeight = ImageCache.get(70).image.getHeight() / 11;
        hudHeight = rowHeight << 1;
        ImageCache.get(78).image.getWidth();
        ImageCache.get(78).image.getHeight();
        screenWidth = host.getScreenWidth();
        screenHeight = host.getScreenHeight();
        // Playfield is the screen minus the HUD and margins of 5 and 10 pixels. Example on 240x320
        // with 10-pixel rows: hudHeight 20, playfieldHeight 285.
        playfieldHeight = screenHeight - 5 - hudHeight - 10;
        // Continuing the example: maxOffset = min(240, 285*1200>>>10 = 333) = 240, stepSize =
        // 240*90/2300 = 9, unitScale = 207.
        maxOffset = Math.min(screenWidth, playfieldHeight * 1200 >>> 10);
        stepSize = maxOffset * 90 / 2300;
        unitScale = stepSize * 23;
        boardBottom = screenHeight - hudHeight;
        hudImage = CharCodec.createImage(screenWidth, hudHeight);
        center = new Point();
        center.x = screenWidth / 2;
        // Screen row of model y = 0; projection subtracts from it, so larger model y is higher on
        // screen.
        center.y = playfieldHeight + 10;
        // Baseline of the score digits, centred vertically within the HUD.
        scoreY = screenHeight - (hudHeight - rowHeight) / 2;
        // Half a pixel expressed in model units (10000/414 = 24 in the example); projection adds
        // it away from zero so nonzero coordinates round outward instead of collapsing toward the
        // centre.
        perspectiveOffset = 10000 / (2 * unitScale);
        playerPos = new Point();
        cannonPos = new Point();
        explosionCenter = new Point();
        explosionTarget = new Point();
        // Fixed capacities: 60 bullets, 20 effects, 5 bursts, 5 pickups, 5 sweep bits; the add
        // methods refuse entries beyond them.
        bulletPositions = new Point[60];
        bulletTypes = new int[60];
        shotPositions = new Point[20];
        shotAges = new int[20];
        shotFlags = new boolean[20];
        bombPositions = new Point[5];
        bombTimers = new int[5];
        droppedPositions = new Point[5];
        droppedTypes = new int[5];
        droppedValues = new int[5];
        sweepMasks = new int[5];
        sweepValues = new int[5];
        // The sweeper flies at model y 9000, near the top of the playfield.
        targetPoint = new Point(0, 9000);
        pointer = new Point();
        formations = new Formation[5];
        // Triggers refer to formations by this index, which findFormation matches.
        for (int i = 0; i < 5; i++) {
            formations[i] = new Formation();
            formations[i].index = i;
        }
        triggers = new Vector(12);
        pendingTriggers = new Vector(12);
        ImageCache.get(68);
        titleImage = ImageCache.get(78);
        hudLabelImage = ImageCache.get(69);
        digitBuffer = new int[10];
        hitDigits = new int[3][6];
        hitDigitCounts = new int[3];
        hitValues = new int[3];
        hitTimers = new int[3];
        messagePoints = new Point[3];
        for (int i = 0; i < 3; i++) {
            messagePoints[i] = new Point();
        }
        segmentMasks = new int[]{0x77, 0x24, 0x5d, 0x6d, 0x2e, 0x6b, 0x7b, 0x25, 0x7f, 0x6f};
        bannerDigits = new int[1];
        comboDigits = new int[5];
        CharCodec.init(3);
        levelLabel = new ByteText(8, 1);
        shipsLabel = new ByteText(8, 1);
        levelText = new ByteText(8, 1);
        introText = new ByteText(25, 0);
        blinkOn = true;
        // Buffer that loadLevelIndex fills with the bytes of the selected level page.
        levelData = new byte[3500];
        // -1 forces the first loadLevelIndex call to load, since it reloads only when the page
        // changes.
        levelIndex = -1;
        // Leaves the initial state 3 for the respawn countdown, which also resets weapon and combo
        // state.
        setLevelState(0);
    }

    /** Resets all level state and prepares the current level for play. */
    public final void startLevel(boolean keepLevel) {
        skipFrame = false;
        elapsedTime = 0;
        tickCounter = 0;
        frameTicks = 90;
        // Zeroes the shared Point pool counter before the per-round lists below are emptied.
        Point.poolCount = 0;
        droppedCount = 0;
        moveCounter = 0;
        pendingSweep = 0;
        reloadState = 0;
        shotCount = 0;
        bombCount = 0;
        bulletCount = 0;
        phaseStartTick = 0;
        levelActive = false;
        explosionActive = false;
        phaseSpeed = 0;
        cannonPos.set(center);
        // The cannon may move 11 steps each side of centre; with the example sizes that is x
        // 21..219.
        leftLimit = center.x - 11 * stepSize;
        rightLimit = center.x + 11 * stepSize;
        setPhase(0);
        triggers.removeAllElements();
        modal = null;
        System.gc();
        scroll = 0;
        setLevelState(0);
        // A fresh game starts with zero score and three lives; keepLevel true carries both over.
        if (!keepLevel) {
            scoreTotal = 0;
            levelNumber = 3;
        }
        bannerTimer = 0;
        for (int i = 0; i < 5; i++) {
            formations[i].alive = 0;
        }
        for (int i = 0; i < 3; i++) {
            hitTimers[i] = 0;
        }
        // Speed rises by half the base (at least 1) per group of five levels: levelIndex 7 with
        // baseSpeed 4 gives setSpeed(6, true).
        int i = levelIndex / 5;
        int max = Math.max(baseSpeed / 2, 1);
        setSpeed(baseSpeed + max * i, true);
        formationNearGround = false;
        displayedScore = scoreTotal;
        // Rebuilds the seed from the four option bytes saved by loadLevel, low byte first.
        randomSeed = (host.getOption(3) & 0xFF) | (host.getOption(4) & 0xFF) << 8
                | (host.getOption(5) & 0xFF) << 16 | host.getOption(6) << 24;
        // resetRound rewinds the level data and loads its first records.
        resetRound();
    }

    private void resetRound() {
        // Rewinding the cursor makes loadLevel replay the level's records from the start.
        dataPos = 0;
        loadLevel();
        timeInLevel = 0;
        bonusCount = 0;
        tickCounter = 0;
        elapsedTime = 0;
        playerPos.setTo(0, 0);
        cannonPos.set(center);
        // Alternates by level parity; the flag flips before each sweep starts, so the first sweep
        // of an even level runs opposite to this value.
        sweepForward = levelIndex % 2 == 0;
        alertState = 0;
        restartFlag = false;
        hitIndex = 0;
        for (int i = 0; i < 3; i++) {
            hitTimers[i] = 0;
        }
        // The level intro line shows for 2000 ticks, about 22 frames at 90 ticks per frame.
        introTimer = 2000;
        introText.setLength(0);
        introText.appendText(CharCodec.load(34 + levelIndex, null));
        comboCount = 0;
        modal = null;
        bombCount = 0;
        bulletCount = 0;
        phaseStartTick = 0;
        levelActive = false;
        setPhase(0);
        setLevelState(0);
        // Drops key presses from before the reset so they cannot fire or move on the first frame.
        host.clearKeys();
    }

    public final void paint(Graphics2 gfx) {
        // Only restricts drawing to the area above the HUD plus one pixel row.
        clearScreen(gfx);
        drawGrid(gfx);
        if (modal != null) {
            modal.draw(gfx);
        }
        // swingPos steps one place per paint; e.g. swingPos 2 gives frames {0,1,2,1} for the four
        // rows.
        if (formationNearGround) {
            swingPos += swingDir;
            if (swingPos == 3 || swingPos == 0) {
                swingDir = -swingDir;
            }
            for (int i = 0; i < swingStates.length; i++) {
                swingStates[i] = 0;
            }
            swingStates[swingPos] = 2;
            if (swingPos > 0) {
                swingStates[swingPos - 1] = 1;
            }
            if (swingPos < 3) {
                swingStates[swingPos + 1] = 1;
            }
            int gap = GameScreen.spriteHeight(52) + 2;
            int y0 = cannonPos.y - GameScreen.spriteHeight(24) / 2 + gap * 3 / 2;
            int x1 = host.getScreenWidth() >> 1;
            int dx = GameScreen.spriteWidth(52);
            // Starts one tile left of a column aligned on the screen centre so tiles cover the
            // full width symmetrically, continuing until half a tile past the right edge.
            for (int sx = x1 - (x1 / dx + 1) * dx; sx < host.getScreenWidth() + (dx >> 1); sx += dx) {
                int ty = y0;
                for (int i = 0; i < 4; i++) {
                    GameScreen.drawSpriteAnchored(gfx, 52, swingStates[i], sx, ty, 0x21);
                    ty -= gap;
                }
            }
        }
        if (levelActive && phase == 3) {
            drawLaneMarkers(gfx, false);
        }
        Point tmp = Point.obtain();
        // Effects are drawn from newest to oldest, so older ones end on top; the frame is the age
        // 0 to 7.
        for (int i = shotCount - 1; i >= 0; i--) {
            projectPoint(shotPositions[i], tmp);
            GameScreen.drawSprite(gfx, 36, shotAges[i], tmp.x, tmp.y + GameScreen.spriteHeight(4) / 2);
        }
        tmp.release();
        tmp = Point.obtain();
        // The sweeper sprite frame is the bit index of the pickup it would currently drop.
        if (reloadState != 0) {
            projectPoint(targetPoint, tmp);
            GameScreen.drawSpriteAt(gfx, 35, sweepMasks[sweepIndex], tmp);
        }
        for (int i = 0; i < droppedCount; i++) {
            int type = droppedValues[i];
            projectPoint(droppedPositions[i], tmp);
            GameScreen.drawSpriteAt(gfx, 34, type, tmp);
        }
        tmp.release();
        Point tmp2 = Point.obtain();
        for (int i = 0; i < bulletCount; i++) {
            projectPoint(bulletPositions[i], tmp2);
            switch (bulletTypes[i]) {
                case 0:
                    // Types 0 and 2 cycle three frames by screen row so they appear to spin as
                    // they move.
                    GameScreen.drawSpriteAt(gfx, 21, tmp2.y % 3, tmp2);
                    break;
                case 1:
                    GameScreen.drawSpriteAt(gfx, 23, 0, tmp2);
                    break;
                case 2:
                    GameScreen.drawSpriteAt(gfx, 22, tmp2.y % 3, tmp2);
                    break;
            }
        }
        tmp2.release();
        tmp2 = Point.obtain();
        for (int i = 0; i < bombCount; i++) {
            projectPoint(bombPositions[i], tmp2);
            GameScreen.drawSpriteAt(gfx, 37, bombTimers[i], tmp2);
        }
        tmp2.release();
        // Formations are neither drawn, moved, fired nor hit-tested while host flag 10 is active.
        for (int i = 0; i < 5; i++) {
            Formation formation = formations[i];
            if (formation.alive != 0 && !GameScreen.instance.isCheatActive(10)) {
                tmp2 = Point.obtain();
                boolean alert = formation.owner.isAlert();
                for (int col = 0; col < formation.columns; col++) {
                    for (int row = 0; row < formation.rows; row++) {
                        int entry;
                        // -1 marks an empty cell; the low byte of an entry is the sprite id.
                        if ((entry = formation.cellAt(row, col)) != -1) {
                            formation.owner.projectPoint(formation.slots[col + row * formation.columns], tmp2);
                            GameScreen.drawSpriteAt(gfx, entry & 0xff, formation.toggle, tmp2);
                            int alertFrame;
                            // A random draw below 3 of 6 adds a spark over each enemy about half
                            // the frames during the alert.
                            if (alert && (alertFrame = Backdrop.resources.nextInt(6)) < 3) {
                                GameScreen.drawSpriteAt(gfx, 38, alertFrame, tmp2);
                            }
                        }
                    }
                }
                tmp2.release();
            }
        }
        // Death explosions set stopped, so only weapon explosions draw rings; phases 1 and 2 fill,
        // 4 and 5 outline, others draw nothing.
        if (!stopped && explosionActive) {
            int radius = scaleY(2000);
            GameScreen.drawBackground(gfx);
            switch (explosionPhase) {
                case 1: {
                    gfx.setColor(0xfffd86);
                    int radius2 = (radius << 1) / 3;
                    GameScreen.fillArc(gfx, explosionTarget.x - radius2, explosionTarget.y - radius2, radius2 << 1, radius2 << 1, 0, 360);
                    break;
                }
                case 2:
                    gfx.setColor(0xe27000);
                    GameScreen.fillArc(gfx, explosionTarget.x - radius, explosionTarget.y - radius, radius << 1, radius << 1, 0, 360);
                    break;
                case 4: {
                    gfx.setColor(0xe70000);
                    int radius3 = radius * 5 / 3;
                    GameScreen.drawArc(gfx, explosionTarget.x - radius3, explosionTarget.y - radius3, radius3 << 1, radius3 << 1, 0, 360);
                    break;
                }
                case 5: {
                    gfx.setColor(0x950000);
                    int radius2 = radius << 1;
                    GameScreen.drawArc(gfx, explosionTarget.x - radius2, explosionTarget.y - radius2, radius2 << 1, radius2 << 1, 0, 360);
                    break;
                }
            }
        }
        // Active shot: weapon 0 draws a target at the pointer, 1 a beam column from the cannon to
        // the top edge, 2 a target with a trailing ring stack, 3 the laser lane sprites.
        if (levelActive) {
            switch (phase) {
                case 0:
                    drawTarget(gfx, 29);
                    break;
                case 1: {
                    int frame = phaseCounter % 4;
                    tmp2 = Point.obtain();
                    projectPoint(playerPos, tmp2);
                    tmp2.y -= GameScreen.spriteHeight(25);
                    GameScreen.drawSpriteAt(gfx, 31, frame, tmp2);
                    // Beam tiles are stacked upward from above the cannon until they pass the top
                    // of the screen.
                    for (tmp2.y -= GameScreen.spriteHeight(31); tmp2.y > 0; tmp2.y -= GameScreen.spriteHeight(30)) {
                        GameScreen.drawSpriteAt(gfx, 30, frame, tmp2);
                    }
                    tmp2.release();
                    break;
                }
                case 2: {
                    drawTarget(gfx, 32);
                    GameScreen.drawBackground(gfx);
                    tmp2 = Point.obtain();
                    projectPoint(pointer, tmp2);
                    // Seven rings trail behind the pointer, snapped to a grid of screenHeight/16
                    // so they scroll steadily. Example h = 20, pointer at 100, i = 6: y = 200,
                    // width 40, red 255 - 212 = 43, green 21.
                    for (int i = 6; i >= 0; i--) {
                        int h = screenHeight / 16;
                        int y = h * ((tmp2.y + i * h) / h) - h;
                        int w = (y - tmp2.y) * 40 / 100;
                        int gr = 255 - 255 * (y - tmp2.y) / (h * 6);
                        // Rings drawn above the pointer give a negative distance, which would push
                        // the level past 255.
                        if (gr > 255) {
                            gr = 255;
                        }
                        int gb = Math.max(gr / 2, gr - 48);
                        if (gb < 0) {
                            gb = 0;
                        }
                        gfx.setColor(gr << 16 | gb << 8);
                        GameScreen.drawArc(gfx, tmp2.x - w / 2, y - w / 4, w, w / 2, 0, 360);
                    }
                    tmp2.release();
                    break;
                }
                case 3:
                    drawLaneMarkers(gfx, true);
                    break;
            }
        }
        if (alertState == 1) {
            // The ring radius is scaled along the larger of the playfield's two axes so it reaches
            // the screen corners.
            boolean wide = unitScale > playfieldHeight;
            int radius = wide ? scaleX(alertRadius) : scaleY(alertRadius);
            int radius2 = radius << 1;
            int size = wide ? scaleX(900) : scaleY(900);
            GameScreen.drawBackground(gfx);
            outlineCircle(gfx, radius2, 0xc600ff);
            // Up to three rings 900 units apart; inner ones are drawn only while their diameter
            // stays positive.
            if (radius2 - size > 0) {
                outlineCircle(gfx, radius2 - size, 0x9700c2);
            }
            if (radius2 - (size << 1) > 0) {
                outlineCircle(gfx, radius2 - (size << 1), 0x640282);
            }
        }
        {
            int w = screenWidth;
            int h = screenHeight;
            int anim;
            switch (levelState) {
                case 0:
                    // During the countdown the cannon blinks every two frames; the frame index
                    // falls from 3 toward 0 as stateTimer runs down from 2000.
                    if (tickCounter / 2 % 2 == 0) {
                        anim = 4 * stateTimer / 2000;
                        if (anim > 3) {
                            anim = 3;
                        }
                        GameScreen.drawSpriteAt(gfx, 24, anim, cannonPos);
                    }
                    break;
                case 1: {
                    int id = 24;
                    anim = 0;
                    switch (phaseType) {
                        case 1:
                            id = 25;
                            break;
                        case 2:
                            id = 26;
                            break;
                        case 3:
                            id = 27;
                            break;
                    }
                    // Weapon sprites show the timer in fifths: with max 8000 the step is 1600, so
                    // 4800 left gives frame 1 and 2000 gives frame 3. In the last fifth the plain
                    // cannon flashes in every two frames.
                    if (phaseType != 0) {
                        int timer = phaseTimerMax / 5;
                        if (phaseTimer > timer) {
                            anim = Math.max(0, 4 - phaseTimer / timer);
                        } else {
                            anim = 0;
                            if ((host.getFrameCount() >> 1 & 1) != 0) {
                                id = 24;
                            }
                        }
                    }
                    GameScreen.drawSpriteAt(gfx, id, anim, cannonPos);
                    break;
                }
                case 2: {
                    int min = w < h ? w : h;
                    int max = w > h ? w : h;
                    clearScreen(gfx);
                    // stateTimer counts death frames 1..10: two flash frames, then a growing
                    // filled circle, then expanding outlines; 10 draws nothing before the state
                    // changes.
                    switch (stateTimer) {
                        case 1:
                            GameScreen.drawSprite(gfx, 28, 0, cannonPos.x, h - hudHeight);
                            break;
                        case 2:
                            gfx.setColor(0xffffff);
                            gfx.fillRect(0, 0, w, h);
                            GameScreen.drawSprite(gfx, 28, 1, cannonPos.x, h - hudHeight);
                            break;
                        case 3:
                            fillCircle(gfx, min / 30, 0x8fd3ff);
                            outlineCircle(gfx, min, 0x2f7f81);
                            break;
                        case 4:
                            fillCircle(gfx, min / 6, 0x4ffffd);
                            outlineCircle(gfx, min, 0x0e486e);
                            break;
                        case 5:
                            fillCircle(gfx, min / 2, 0x6fffcc);
                            outlineCircle(gfx, min, 0x0a3551);
                            break;
                        case 6:
                            fillCircle(gfx, min * 5 / 6, 0x599b73);
                            outlineCircle(gfx, min, 0x072539);
                            break;
                        case 7:
                            fillCircle(gfx, min, 0x17353b);
                            outlineCircle(gfx, min, 0x072539);
                            break;
                        case 8:
                            outlineCircle(gfx, min, 0x072539);
                            outlineCircle(gfx, (min + max) / 2, 0x2b5d7e);
                            break;
                        case 9:
                            outlineCircle(gfx, max, 0x3c6c8a);
                            break;
                    }
                    break;
                }
                case 4: {
                    int q = 1;
                    // The cannon rises by 2 to the power of killCount, capped at 1024 pixels after
                    // ten ticks.
                    for (int i = 0; (i < killCount) & (i < 10); i++) {
                        q <<= 1;
                    }
                    GameScreen.drawSprite(gfx, 24, 0, cannonPos.x, cannonPos.y - q);
                    break;
                }
            }
        }
        int flashW10 = (screenWidth < screenHeight ? screenWidth : screenHeight) / 10;
        for (int i = 0; i < 3; i++) {
            if (hitTimers[i] > elapsedTime) {
                int count = hitDigitCounts[i];
                int pointY = messagePoints[i].y;
                int pointX = messagePoints[i].x;
                int[] digits = hitDigits[i];
                // fade counts ticks since a 600-tick popup began. Example flashW10 24 at fade 300:
                // digit size 12, gray 128, so popups grow while dimming.
                int fade = 600 - (hitTimers[i] - elapsedTime);
                int gray = 255 - fade * 255 / 600;
                // A 1000-tick popup stays white for its first 400 ticks.
                if (gray > 255) gray = 255;
                drawSevenSegment(gfx, digits, count, pointY, pointX, Math.max(5, flashW10 * fade / 600),
                        gray << 16 | gray << 8 | gray, 1);
            }
        }
        int digitW = GameScreen.spriteWidth(39);
        int digitH = GameScreen.spriteHeight(39);
        if (levelState != 4) {
            if (bannerTimer > 0) {
                // The lives digit grows from one to three digit heights while its gray falls from
                // 153 to 0 over 400 ticks.
                int h = digitH + ((400 - bannerTimer) << 1) * digitH / 400;
                int val = 0 + bannerTimer * 153 / 400;
                int color = val << 16 | val << 8 | val;
                drawSevenSegment(gfx, bannerDigits, 1, 3 + digitH / 2, screenWidth - 3 - digitW / 2, h, color, 3);
            }
            GameScreen.drawSpriteAnchored(gfx, 39, levelNumber, screenWidth - 3, 3, 0x18);
            GameScreen.drawBackground(gfx);
            gfx.drawImage(titleImage, screenWidth - 3 - digitW - 2, 3, 0x18);
        }
        if (cooldownTimer > 0 && comboCount > 1) {
            int y = 3;
            // The combo display slides out during its last 200/1024 of cooldownMax. Example
            // cooldownMax 2000: window 390 ticks, and at 195 left it sits half a row above the
            // top.
            int ct = cooldownMax * 200 >> 10;
            if (cooldownTimer < ct) {
                y = 3 + (((cooldownTimer << 10) / ct * (digitH + 3) >> 10) - (digitH + 3));
            }
            int val = cooldownMax - cooldownTimer;
            // For the first 400 ticks after the combo is extended, an enlarged fading copy of the
            // count is drawn, brighter for larger combos up to 0x99.
            if (val <= 400) {
                GameScreen.drawSpriteAnchored(gfx, 39, 10, 3, y, 0x14);
                int val1 = digitH + (val << 1) * digitH / 400;
                int val2 = 0 + (400 - val) * (0x88 + 3 * comboCount) / 400;
                if (val2 > 0x99) {
                    val2 = 0x99;
                }
                int color = val2 << 16 | val2 << 8 | val2;
                drawSevenSegment(gfx, comboDigits, comboDigitCount, y + digitH / 2, 6 + (comboDigitCount + 2) * digitW / 2, val1, color, 3);
            }
            GameScreen.drawSpriteAnchored(gfx, 39, 10, 3, y, 0x14);
            // Up to three digits are drawn after the prefix sprite 10; from 1000 on only the
            // prefix shows.
            if (comboCount < 10) {
                GameScreen.drawSpriteAnchored(gfx, 39, comboCount, digitW + 6, y, 0x14);
            } else if (comboCount < 100) {
                GameScreen.drawSpriteAnchored(gfx, 39, comboCount / 10, digitW + 6, y, 0x14);
                GameScreen.drawSpriteAnchored(gfx, 39, comboCount % 10, 6 + (digitW << 1), y, 0x14);
            } else if (comboCount < 1000) {
                GameScreen.drawSpriteAnchored(gfx, 39, comboCount / 100, digitW + 6, y, 0x14);
                GameScreen.drawSpriteAnchored(gfx, 39, comboCount / 10 % 10, 6 + (digitW << 1), y, 0x14);
                GameScreen.drawSpriteAnchored(gfx, 39, comboCount % 10, 6 + digitW * 3, y, 0x14);
            }
        }
        if (introTimer > 0) {
            int y = 0;
            int h = CharCodec.lineHeight();
            if (introTimer < 390) {
                // The intro line slides up off the top during its last 390 ticks, using the same
                // fixed-point scaling as the combo display.
                y = 0 + (((introTimer << 10) / 390 * h >> 10) - h);
            }
            host.setFont(0);
            GameScreen.drawLabel(introText, host.getScreenWidth() >> 1, y, 1 | 16);
        }
        if (formationNearGround && (host.getFrameCount() >> 3 & 1) == 0) {
            host.setFont(0);
            host.drawString(97, host.getScreenWidth() >> 1, 0, 16 | 1);
        }
        // The HUD strip is cached in an image and only redrawn when it changes.
        if (tickCounter == 0 || blinkShown != blinkOn) {
            Graphics2 gfx2 = new Graphics2();
            gfx2.setTarget(hudImage.image.getGraphics());
            int h = hudHeight;
            gfx2.setColor(0x000808);
            gfx2.fillRect(0, 0, screenWidth, h);
            gfx2.setColor(0x0d1418);
            // Grid lines every sixth of the HUD height, offset by one pixel so the last cell ends
            // on the edge.
            int cell = hudHeight / 6;
            for (int i = cell - 1; i < screenWidth; i += cell) {
                gfx2.drawLine(i, 0, i, h);
            }
            for (int i = cell - 1; i < h; i += cell) {
                gfx2.drawLine(0, i, screenWidth, i);
            }
            gfx2.setColor(0x353b3e);
            gfx2.fillRect(0, 0, screenWidth, 2);
            gfx2.drawImage(hudLabelImage, screenWidth + 2, h, 0x28);
            Bitmap img = ImageCache.get(90);
            // The clip shows one half of image 90; shifting the image by half its height picks
            // which half matches the toggle.
            gfx2.clipRect(2, h - 2 - (img.image.getHeight() >> 1), img.image.getWidth(), img.image.getHeight() >> 1);
            gfx2.drawImage(img, 2, h - 2 + (blinkOn ? img.image.getHeight() >> 1 : 0), 0x24);
            blinkShown = blinkOn;
        }
        GameScreen.drawBackground(gfx);
        gfx.drawImage(hudImage, 0, screenHeight, 0x24);
        int dispScore = scoreTotal;
        // The shown score closes half the gap each frame and snaps once within 2: a gap of 100
        // shows +50, +25, +12 and so on.
        if (dispScore - displayedScore > 2) {
            displayedScore += (dispScore - displayedScore) / 2;
        } else {
            displayedScore = dispScore;
        }
        int score = displayedScore;
        // Ten digit slots, right-aligned around the centre; digits are emitted lowest first and
        // the remaining slots are zero-filled, so a score of 0 shows ten zeros.
        int slot = 10;
        int q = screenWidth / 2 + digitW * 10 / 2;
        while (score > 0) {
            int n = score / 10;
            int m = score - n * 10;
            score = n;
            digitBuffer[--slot] = m;
            GameScreen.drawSpriteAnchored(gfx, 39, m, q, scoreY, 0x28);
            q -= digitW;
        }
        while (--slot >= 0) {
            GameScreen.drawSpriteAnchored(gfx, 39, 0, q, scoreY, 0x28);
            q -= digitW;
        }
        GameScreen.drawBackground(gfx);
        // Results screen: killCount rises once per paint and each label reveals one more character
        // per tick, staggered by the offsets passed to clampedCount.
        if (levelState == 4) {
            killCount++;
            CharCodec.drawFrame(gfx);
            host.setFont(0);
            int h = CharCodec.lineHeight();
            // The value column is right of the widest label and never left of the screen centre.
            int x0 = Math.max(scoreWidth, Math.max(bonusWidth, timeWidth)) + 2 + 4;
            int x1 = screenWidth >> 1;
            x0 = Math.max(x0, x1);
            int statsAreaH = boardBottom - h * 7;
            int statsMargin = Math.max(2, statsAreaH / 20);
            int statsRowH = (statsAreaH - (statsMargin << 1)) / 3;
            CharCodec.drawText(titleText, 0, clampedCount(titleText.length(), 0), x1 - (titleWidth >> 1), statsMargin + h, 0x14);
            int y = statsMargin + (h << 1) + statsRowH;
            CharCodec.drawText(scoreLabel, 0, clampedCount(scoreLabel.length(), 3), x0 - 2 - scoreWidth, y, 0x14);
            CharCodec.drawText(levelLabel, 0, clampedCount(levelLabel.length(), scoreLabel.length() + 3), x0 + 2, y, 0x14);
            y += h;
            CharCodec.drawText(ammoLabel, 0, clampedCount(ammoLabel.length(), 6), x0 - 2 - bonusWidth, y, 0x14);
            CharCodec.drawText(shipsLabel, 0, clampedCount(shipsLabel.length(), ammoLabel.length() + 6), x0 + 2, y, 0x14);
            y += h;
            CharCodec.drawText(timeLabel, 0, clampedCount(timeLabel.length(), 9), x0 - 2 - timeWidth, y, 0x14);
            CharCodec.drawText(rankLabel, 0, clampedCount(rankLabel.length(), timeLabel.length() + 9), x0 + 2, y, 0x14);
            flashTicks++;
            int lineY = boardBottom - statsMargin - h - statsRowH;
            // Phase 0 grows two lines over eight ticks while the message scrolls left by max(2,
            // width/50) pixels per tick; once it is fully off-screen, phase 1 retracts and fades
            // the lines over 16 ticks.
            if (flashPhase == 0) {
                int g = Math.min(255, flashTicks * 255 / 6);
                gfx.setColor(g | g << 8 | g << 16);
                gfx.drawLine(0, lineY, flashTicks * screenWidth >> 3, lineY);
                gfx.drawLine(screenWidth, lineY - h, screenWidth - (flashTicks * screenWidth >> 3), lineY - h);
                int textX = screenWidth - flashTicks * Math.max(2, screenWidth / 50);
                CharCodec.drawTextAt(messageText, textX, lineY, 36);
                if (textX + CharCodec.measure(messageText) < 0) {
                    flashPhase = 1;
                    flashTicks = 0;
                }
            } else {
                int g = Math.max(0, 255 - flashTicks * 255 / 16);
                gfx.setColor(g | g << 8 | g << 16);
                gfx.drawLine(screenWidth, lineY, flashTicks * screenWidth >> 4, lineY);
                gfx.drawLine(0, lineY - h, screenWidth - (flashTicks * screenWidth >> 4), lineY - h);
            }
            y = boardBottom - statsMargin;
            CharCodec.drawText(bonusText, 0, clampedCount(bonusText.length(), 15), x1 - (messageWidth >> 1), y, 0x24);
        }
        GameScreen.drawBackground(gfx);
    }

    /** Number of characters revealed so far, starting at the given tick and capped at the limit. */
    private int clampedCount(int limit, int offset) {
        int shown;
        // Example: killCount 5, offset 3 and limit 10 reveal 2 characters.
        if ((shown = killCount - offset) < 1) {
            return 0;
        }
        if (shown > limit) {
            return limit;
        }
        return shown;
    }

    private void drawSevenSegment(Graphics2 gfx, int[] digits, int count, int y, int x, int size, int color, int flags) {
        // size is the digit height; segments are 11/9 of it wide and the gap between digits is
        // about a quarter of that width, at least 2 or 3 pixels.
        int segLen = size * 11 / 9;
        int segHalf = size >> 1;
        boolean thick = segLen > 7;
        int segThick = Math.max(thick ? 3 : 2, segLen >> 2);
        // Vertical anchor: flag 0x10 places the top at y, flag 2 centres on y, otherwise y is the
        // bottom. Horizontally, flag 4 starts at x, flag 1 centres on x, otherwise x is the right
        // edge.
        int top = y + ((flags & 0x10) != 0 ? 0 : (flags & 2) != 0 ? -segHalf : segHalf * -2);
        int upperTop = top;
        int upperBottom = top + segHalf;
        int middle = top + segHalf;
        int lowerTop = middle;
        int lowerBottom = middle + segHalf;
        int bottom = middle + segHalf;
        // The top line and upper verticals move up one pixel so the upper half does not share the
        // middle row.
        top--;
        upperTop--;
        upperBottom--;
        GameScreen.drawBackground(gfx);
        gfx.setColor(color);
        for (int i = 0; i < count; i++) {
            // digits hold the least significant digit first, so digit 0 lands in the rightmost
            // place, matching how recordHit fills them.
            int oX = (count - i - 1) * (segLen + segThick);
            int strW = (segLen + segThick) * count - segThick;
            int centerX = strW / 2;
            int startX = x + oX + ((flags & 4) != 0 ? 0 : (flags & 1) != 0 ? -centerX : -strW);
            int endX = startX + segLen - 1;
            int digit = digits[i];
            int d = segmentMasks[digit];
            // A one is drawn with a left flag, a centred stem and a full base rather than its
            // segment bits.
            if (digit != 1) {
                if ((d & 1) != 0) {
                    gfx.drawLine(startX, top, endX, top);
                }
                if ((d >> 1 & 1) != 0) {
                    gfx.drawLine(startX, upperTop, startX, upperBottom);
                }
                if ((d >> 2 & 1) != 0) {
                    gfx.drawLine(endX, upperTop, endX, upperBottom);
                }
                if ((d >> 3 & 1) != 0) {
                    gfx.drawLine(startX, middle, endX, middle);
                }
                if ((d >> 4 & 1) != 0) {
                    gfx.drawLine(startX, lowerTop, startX, lowerBottom);
                }
                if ((d >> 5 & 1) != 0) {
                    gfx.drawLine(endX, lowerTop, endX, lowerBottom);
                }
                if ((d >> 6 & 1) != 0) {
                    gfx.drawLine(startX, bottom, endX, bottom);
                }
                // Beyond 7 pixels per segment every line is doubled outward by one pixel.
                if (thick) {
                    if ((d & 1) != 0) {
                        gfx.drawLine(startX, top - 1, endX, top - 1);
                    }
                    if ((d >> 1 & 1) != 0) {
                        gfx.drawLine(startX - 1, upperTop, startX - 1, upperBottom);
                    }
                    if ((d >> 2 & 1) != 0) {
                        gfx.drawLine(endX + 1, upperTop, endX + 1, upperBottom);
                    }
                    if ((d >> 3 & 1) != 0) {
                        gfx.drawLine(startX, middle - 1, endX, middle - 1);
                    }
                    if ((d >> 4 & 1) != 0) {
                        gfx.drawLine(startX - 1, lowerTop, startX - 1, lowerBottom);
                    }
                    if ((d >> 5 & 1) != 0) {
                        gfx.drawLine(endX + 1, lowerTop, endX + 1, lowerBottom);
                    }
                    if ((d >> 6 & 1) != 0) {
                        gfx.drawLine(startX, bottom + 1, endX, bottom + 1);
                    }
                }
            } else {
                int centerX2 = endX + startX >> 1;
                gfx.drawLine(startX, top, centerX2, top);
                gfx.drawLine(centerX2, upperTop, centerX2, lowerBottom);
                gfx.drawLine(startX, bottom, endX, bottom);
                if (thick) {
                    gfx.drawLine(startX, top - 1, centerX2, top - 1);
                    gfx.drawLine(centerX2 + 1, upperTop, centerX2 + 1, lowerBottom);
                    gfx.drawLine(startX, bottom + 1, endX, bottom + 1);
                }
            }
        }
    }

    private void clearScreen(Graphics2 gfx) {
        gfx.clipRect(0, 0, screenWidth, screenHeight - hudHeight + 1);
    }

    /**
     * Both circle helpers centre on the cannon's screen position and take a diameter, not a
     * radius.
     */
    private void fillCircle(Graphics2 gfx, int diameter, int color) {
        gfx.setColor(color);
        GameScreen.fillArc(gfx, cannonPos.x - diameter / 2, cannonPos.y - diameter / 2, diameter, diameter, 0, 360);
    }

    private void outlineCircle(Graphics2 gfx, int diameter, int color) {
        gfx.setColor(color);
        GameScreen.drawArc(gfx, cannonPos.x - diameter / 2, cannonPos.y - diameter / 2, diameter, diameter, 0, 360);
    }

    private void drawTarget(Graphics2 gfx, int spriteId) {
        Point tmp = Point.obtain();
        projectPoint(pointer, tmp);
        GameScreen.drawSpriteAt(gfx, spriteId, 0, tmp);
        tmp.release();
    }

    private void drawLaneMarkers(Graphics2 gfx, boolean mode) {
        Point tmp = Point.obtain();
        projectPoint(pointer, tmp);
        // Lane spacing matches the 600-unit offsets used by hitLane, starting two lanes left of
        // the pointer.
        int spacing = scaleX(600);
        tmp.x -= spacing << 1;
        for (int i = 0; i < 5; i++) {
            // Mode false draws a vertical beam from each live lane down to the bottom edge,
            // dimming as the pointer rises; at y 2000 the green level is 118, and at 30 or less it
            // is skipped.
            if (!mode) {
                GameScreen.drawBackground(gfx);
            }
            if ((laneMask & 1 << i) != 0) {
                int laneX = tmp.x;
                if (!mode) {
                    int alpha;
                    if ((alpha = 255 * (6666 - pointer.y) / 10000) > 30) {
                        gfx.setColor(alpha << 8);
                        gfx.drawLine(laneX, tmp.y, laneX, screenHeight);
                        gfx.drawLine(laneX + 1, tmp.y, laneX + 1, screenHeight);
                    }
                } else {
                    GameScreen.drawSpriteAt(gfx, 33, 0, tmp);
                }
            }
            tmp.x += spacing;
        }
        tmp.release();
    }

    /** Runs one frame of gameplay and input handling. */
    public final void update() {
        // A set skipFrame swallows exactly one update without advancing any timer.
        if (skipFrame) {
            skipFrame = false;
            return;
        }
        host.beginFrame();
        elapsedTime += frameTicks;
        tickCounter++;
        introTimer -= frameTicks;
        // When the combo display has expired and lockFlag is set, fire, hover and combo state are
        // cleared together.
        if (cooldownTimer > 0) {
            cooldownTimer -= frameTicks;
        } else if (cooldownTimer <= 0 && lockFlag > 0) {
            cooldownTimer = 0;
            resetHoverState();
            resetFireState();
            resetCombo();
        }
        if (bannerTimer > 0) {
            bannerTimer -= frameTicks;
        }
        // Starts the alert: time slows to 18 ticks per frame and a ring grows from 1000 units,
        // clearing bullets it reaches.
        if (restartFlag) {
            alertState = 1;
            frameTicks = 18;
            alertRadius = 1000;
            restartFlag = false;
        }
        if (host.wasPressed(0xa0)) {
            blinkOn = !blinkOn;
        }
        if (levelState == 0) {
            // The countdown always drains 90 per frame, so 2000 lasts 23 frames even while time is
            // slowed; the player can move and fire during it.
            stateTimer -= 90;
            moveCannon();
            updatePhase();
            if (stateTimer < 0) {
                setLevelState(1);
            }
        }
        if (levelState == 1) {
            moveCannon();
            updatePhase();
        }
        if (levelState == 2) {
            stateTimer++;
            updateExplosion();
            checkHits();
            // After ten death frames the player respawns if lives remain, otherwise the no-lives
            // state is entered.
            if (stateTimer > 10) {
                if (levelNumber > 0) {
                    setLevelState(0);
                } else {
                    setLevelState(3);
                }
            }
        }
        // On the results screen the first press jumps the reveal to tick 30, the next one advances
        // to the next level, and after page 14 the host switches to mode 4.
        if (levelState == 4 && host.wasPressed(0x1010)) {
            if (killCount < 30) {
                killCount = 30;
            } else if (levelIndex == 14) {
                host.setMode(4);
            } else {
                loadLevelIndex(levelIndex + 1);
                resetRound();
            }
        }
        if (levelActive) {
            for (int t = bulletCount - 1; t >= 0; t--) {
                Point bl = bulletPositions[t];
                int type = bulletTypes[t];
                int ww = Backdrop.levelWidths[type];
                int hh = Backdrop.levelGaps[type];
                // The beam hits at any height; other shots only hit bullets whose vertical span
                // overlaps the 1000 units above the pointer.
                boolean inRange = phase == 1 || !(bl.y >= pointer.y + 1000 || bl.y + hh <= pointer.y);
                if (inRange) {
                    if (phase == 3) {
                        if (hitLane(bl.x, ww)) {
                            addBomb(bl);
                            removeBullet(t, false);
                        }
                    } else {
                        int x0 = phase == 1 ? playerPos.x : pointer.x;
                        // Targeted shots destroy at most one bullet per frame; shots of weapons 0
                        // and 2 end when they hit one.
                        if (Backdrop.isNear(bl.x, x0, ww, 160)) {
                            addBomb(bl);
                            removeBullet(t, false);
                            if (phase == 0 || phase == 2) {
                                levelActive = false;
                            }
                            break;
                        }
                    }
                }
            }
        }
        if (levelActive || explosionActive) {
            if (!GameScreen.instance.isCheatActive(10)) {
                if (levelActive) {
                    boolean alive = true;
                    // A formation returning false means the shot was spent, so later formations
                    // are not tested this frame.
                    for (int i = 0; i < 5 && alive; i++) {
                        Formation f = formations[i];
                        if (f.isAlive()) {
                            alive = handlePhaseInput(f);
                        }
                    }
                }
                checkHits();
            }
            if (modal != null) {
                handlePhaseInput(modal);
            }
        }
        if (levelActive) {
            switch (phase) {
                case 0:
                case 2:
                case 3:
                    // Shots rise 1350 units per frame and end once past 10000, about eight frames
                    // from the cannon to the top.
                    if (pointer.y > 10000) {
                        levelActive = false;
                        break;
                    }
                    pointer.y += 1350;
                    break;
                case 1:
                    phaseCounter++;
                    break;
            }
        }
        if (alertState == 1) {
            alertRadius += 900;
            // Radius squared is taken as a long because the ring can grow well past 46340 units.
            long power = (long) alertRadius * alertRadius;
            for (int t = bulletCount - 1; t >= 0; t--) {
                Point bl = bulletPositions[t];
                int dx = bl.x - playerPos.x;
                int dy = bl.y - playerPos.y;
                if (dy * dy + dx * dx < power) {
                    addBomb(bl);
                    removeBullet(t, false);
                }
            }
        }
        if (modal != null) {
            modal.update(frameTicks);
        }
        int step = frameTicks;
        for (int i = 0; i < 5; i++) {
            Formation formation = formations[i];
            if (formation.alive != 0 && !GameScreen.instance.isCheatActive(10)) {
                MoveState move = formation.moveState;
                // Move type 1 is a fly-in to (values[1], values[2]) arriving at time values[3];
                // the formation waits until the last 500 ticks before moving.
                switch (move.values[0]) {
                    case 1: {
                        int x = move.formation.owner.elapsedTime;
                        if (x < move.values[3] && x > move.values[3] - 500) {
                            int dx = move.values[3] - x;
                            int step2;
                            if ((step2 = dx / step) > 0) {
                                // With k frames left the formation moves k/(k(k+1)/2) = 2/(k+1) of
                                // the remaining gap. Example gap 900, k 5: moves 300, then with
                                // gap 600 and k 4 moves 240, easing into place.
                                int n = (step2 + 1) * step2 / 2;
                                int r = (move.formation.origin.y - move.values[2]) * step2 / n;
                                move.formation.moveTo(move.formation.origin.x, move.formation.origin.y - r);
                                break;
                            }
                            move.formation.moveTo(move.formation.origin.x, move.formation.origin.y + move.values[2] >> 1);
                            break;
                        }
                        // One frame past the arrival time the formation snaps to its target and
                        // reports done, which wait trigger 5 checks.
                        if (move.values[3] < x - step) {
                            move.formation.moveTo(move.values[1], move.values[2]);
                            move.done = true;
                        }
                        break;
                    }
                    // Move type 2 marches: each time the timer expires one row shifts by the
                    // current step, so rows move one after another; speed 3 gives 270 ticks, three
                    // frames at normal time, per row.
                    case 2: {
                        move.timer -= step;
                        if (move.timer <= 0) {
                            int dx = 0;
                            int dy = 0;
                            // Direction values[4]: 0 left, 1 down, 2 right; downward steps are
                            // scaled by 700/1024.
                            switch (move.values[4]) {
                                case 0:
                                    dx = -move.values[6];
                                    break;
                                case 1:
                                    dy = -move.values[6] * 700 >> 10;
                                    break;
                                case 2:
                                    dx = move.values[6];
                                    break;
                            }
                            int row = move.step++;
                            for (int col = 0; col < move.formation.columns; col++) {
                                Point pp = move.formation.slotAt(row, col);
                                pp.x += dx;
                                pp.y += dy;
                            }
                            move.timer += move.formation.speed * 90;
                            // After the last row the animation frame toggles, the origin catches
                            // up and the step is recomputed from dropStep, rows and speed.
                            if (row == move.formation.rows - 1) {
                                move.step = 0;
                                move.formation.toggle = move.formation.toggle == 0 ? 1 : 0;
                                move.formation.origin.x += dx;
                                move.formation.origin.y += dy;
                                move.values[6] = move.formation.dropStep * move.formation.rows * move.formation.speed * 90 / 1000;
                                switch (move.values[4]) {
                                    case 0:
                                        // Reaching the left bound starts a drop of values[3]
                                        // units, whose target height is kept in values[5].
                                        if (move.formation.origin.x + move.formation.width <= move.values[1]) {
                                            move.values[4] = 1;
                                            move.values[5] = move.formation.origin.y - move.values[3];
                                        }
                                        break;
                                    case 1:
                                        // Once the drop target is passed, the march turns right if
                                        // still at the left bound, otherwise left.
                                        if (move.formation.origin.y < move.values[5]) {
                                            if (move.formation.origin.x + move.formation.width <= move.values[1]) {
                                                move.values[4] = 2;
                                            } else {
                                                move.values[4] = 0;
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (move.formation.origin.x + move.formation.height >= move.values[2]) {
                                            move.values[4] = 1;
                                            move.values[5] = move.formation.origin.y - move.values[3];
                                        }
                                        break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        int f = frameTicks;
        for (int i = 0; i < 5; i++) {
            Formation formation = formations[i];
            if (formation.alive != 0 && !GameScreen.instance.isCheatActive(10)) {
                FireState fire = formation.fireState;
                // values[0] is the firing pattern, values[1] the countdown and values[2] the
                // column to fire next; a zero pattern never fires.
                if (fire.values[0] != 0) {
                    if (fire.values[1] > 0) {
                        fire.values[1] -= f;
                    } else if (fire.formation.columns == 1) {
                        fire.fire(0);
                        fire.values[1] = fire.values[1] * 1500 >> 10;
                    } else {
                        switch (fire.values[0]) {
                            case 1:
                            case 2:
                                fire.fire(fire.values[2]);
                                // Pattern 1 walks the columns left to right and wraps; pattern 2
                                // walks right to left.
                                if (fire.values[0] == 1) {
                                    fire.values[2]++;
                                    if (fire.values[2] >= fire.formation.columns) {
                                        fire.values[2] = 0;
                                    }
                                } else {
                                    fire.values[2]--;
                                    if (fire.values[2] < 0) {
                                        fire.values[2] = fire.formation.columns - 1;
                                    }
                                }
                                break;
                            case 3:
                            case 4:
                                fire.fire(fire.values[2]);
                                // Patterns 3 and 4 bounce, with values[3] == 2 meaning rising:
                                // with four columns the order is 0,1,2,3,2,1,0,1 and so on.
                                if (fire.values[3] == 2) {
                                    fire.values[2]++;
                                    if (fire.values[2] >= fire.formation.columns) {
                                        fire.values[2] = fire.formation.columns - 2;
                                        fire.values[3] = 0;
                                    }
                                } else {
                                    fire.values[2]--;
                                    if (fire.values[2] < 0) {
                                        fire.values[2] = 1;
                                        fire.values[3] = 2;
                                    }
                                }
                                break;
                            case 5: {
                                int timer = 1500;
                                // Pattern 5 fires from every other column in one volley, taking
                                // the first occupied row of each, and alternates between even and
                                // odd columns; the delay is the fastest bullet speed among
                                // shooters, at most 1500.
                                for (int col = fire.values[2]; col < fire.formation.columns; col += 2) {
                                    for (int row = 0; row < fire.formation.rows; row++) {
                                        int cell;
                                        if ((cell = fire.formation.cellAt(row, col)) != -1) {
                                            Point pp;
                                            (pp = Point.obtain()).set(fire.formation.slotAt(row, col));
                                            fire.game.addBullet(pp, Formation.bulletTypeOf(cell));
                                            timer = Math.min(timer, Formation.bulletSpeedOf(cell));
                                            break;
                                        }
                                    }
                                    fire.values[1] = timer;
                                }
                                fire.values[2] = fire.values[2] == 0 ? 1 : 0;
                                fire.values[1] = fire.values[1] * 1500 >> 10;
                                break;
                            }
                        }
                    }
                }
            }
        }
        int fact = isAlert() ? frameTicks : 90;
        for (int i = bulletCount - 1; i >= 0; i--) {
            Point pos = bulletPositions[i];
            int ty = bulletTypes[i];
            int gap = Backdrop.levelGaps[ty];
            int speed = Backdrop.levelSpacings[ty];
            // Bullets move speed * fact / 1000 units per frame: a speed of 5000 at 90 ticks moves
            // 450 units.
            pos.y -= speed * fact / 1000;
            switch (bulletTypes[i]) {
                case 0:
                case 1:
                    if (pos.y < -gap) {
                        removeBullet(i, true);
                    }
                    break;
                case 2:
                    // Type 2 bursts into a flagged effect before reaching the bottom, and that
                    // effect can kill a player within 1433 units horizontally.
                    if (pos.y < gap) {
                        addShot(pos.x, pos.y, true);
                        removeBullet(i, true);
                    }
                    break;
            }
        }
        for (int i = bombCount - 1; i >= 0; i--) {
            // Bursts show for three frames and are then removed.
            if (++bombTimers[i] >= 3) {
                bombCount = GameScreen.removeEntry(i, bombCount, true, bombPositions, bombTimers);
            }
        }
        int sweepStep = frameTicks;
        // Half the screen width plus one sweeper sprite in model units, so the sweeper starts and
        // ends just off-screen.
        int tx = unscaleX(screenWidth + GameScreen.spriteWidth(35)) / 2;
        if (reloadState != 1 && reloadState != 3) {
            if (reloadState == 2) {
                boolean ok;
                check: {
                    if (levelActive) {
                        // The sweeper can be hit by the beam at any height or by other shots once
                        // they pass 9000; otherwise an expanding weapon explosion within 800 units
                        // plus its radius also hits it.
                        if (phase == 1 || pointer.y > 9000) {
                            switch (phase) {
                                case 0:
                                    ok = Backdrop.isNear(pointer.x, targetPoint.x, 160, 800);
                                    break check;
                                case 1:
                                    ok = Backdrop.isNear(playerPos.x, targetPoint.x, 160, 800);
                                    break check;
                                case 2:
                                    ok = Backdrop.isNear(pointer.x, targetPoint.x, 260, 800);
                                    break check;
                                case 3:
                                    ok = hitLane(targetPoint.x, 800);
                                    break check;
                            }
                        }
                    }
                    if (explosionActive) {
                        int g = 800 + explosionRadius;
                        ok = Point.distSq(explosionCenter, targetPoint) < g * g;
                    } else {
                        ok = false;
                    }
                }
                if (ok) {
                    Point pos = Point.of(targetPoint.x, targetPoint.y);
                    int type = sweepValues[sweepIndex];
                    int values = sweepMasks[sweepIndex];
                    if (droppedCount >= 5) {
                        pos.release();
                    } else {
                        // The pickup is clamped into the model width so it never falls off the
                        // side.
                        pos.x = GameScreen.clamp(pos.x, -5000, 5000);
                        droppedPositions[droppedCount] = pos;
                        droppedTypes[droppedCount] = type;
                        droppedValues[droppedCount] = values;
                        droppedCount++;
                    }
                    sweepIndex = 0;
                    moveCounter = 0;
                    reloadState = 0;
                    addShot(targetPoint.x, targetPoint.y, false);
                    recordHit(targetPoint, 10000, 0);
                    extendCooldown(2000);
                    scoreTotal += 10000;
                } else {
                    // Crossing speed is 2 units per tick, 180 per normal frame, so the 10000-unit
                    // crossing takes about 56 frames.
                    int g = sweepStep * 10000 / 5000;
                    if (sweepForward) {
                        targetPoint.x += g;
                        if (targetPoint.x > 5000) {
                            reloadState = 3;
                        }
                    } else {
                        targetPoint.x -= g;
                        if (targetPoint.x < -5000) {
                            reloadState = 3;
                        }
                    }
                    // The pickup on offer changes every 1428 units, cycling through the bits of
                    // the queued sweep value.
                    sweepIndex = (targetPoint.x + 5000) / 1428 % sweepLength;
                    if (sweepIndex < 0) {
                        sweepIndex = -sweepIndex;
                    }
                }
            } else if (reloadState == 0 && pendingSweep != 0) {
                sweepForward = !sweepForward;
                targetPoint.x = sweepForward ? -tx : tx;
                moveCounter = pendingSweep;
                pendingSweep = 0;
                sweepLength = 0;
                int p1 = moveCounter;
                int p2 = 0;
                // Each set bit of the queued value becomes one offer: 6 (binary 110) gives bit
                // indices {1,2} and types {2,4}.
                for (; p1 > 0; p1 >>= 1) {
                    if ((p1 & 1) > 0) {
                        sweepMasks[sweepLength] = p2;
                        sweepValues[sweepLength++] = 1 << p2;
                    }
                    p2++;
                }
                host.playSound(6);
                reloadState = 1;
            }
        } else {
            // Entry and exit speed scales with how far off-screen the sweeper starts; the hittable
            // state begins once it is inside ±5000.
            int tt = (tx - 5000) * sweepStep / 500;
            targetPoint.x += (sweepForward ? 1 : -1) * tt;
            if (reloadState == 1 && (targetPoint.x > -5000 && targetPoint.x < 5000)) {
                reloadState = 2;
            } else if (reloadState == 3 && (targetPoint.x > tx || targetPoint.x < -tx)) {
                reloadState = 0;
                moveCounter = 0;
            }
        }
        int fact6 = isAlert() ? frameTicks : 90;
        for (int i = droppedCount - 1; i >= 0; i--) {
            Point pos = droppedPositions[i];
            // Pickups fall 3.5 units per tick, 315 per normal frame.
            pos.y += fact6 * -3500 / 1000;
            // Collected when below 675 with centres within 1133 units horizontally; types 1, 2 and
            // 4 give weapons 2, 3 and 1, and type 16 an extra life.
            if (pos.y < 675 && pos.x + 700 > playerPos.x - 433 && pos.x - 700 < playerPos.x + 433) {
                switch (droppedTypes[i]) {
                    case 1:
                        host.playSound(7);
                        setPhase(2);
                        break;
                    case 2:
                        host.playSound(9);
                        setPhase(3);
                        break;
                    case 4:
                        host.playSound(8);
                        setPhase(1);
                        break;
                    case 16:
                        host.playSound(10);
                        setLevelNumber(++levelNumber);
                        break;
                }
                removeDropped(i);
            } else if (pos.y < -1000) {
                removeDropped(i);
            }
        }
        Point screenPos = Point.obtain();
        for (int i = shotCount - 1; i >= 0; i--) {
            shotAges[i]++;
            // Effects live eight frames; each frame they are moved down baseSpeed screen pixels
            // and converted back, so they drift with the scrolling backdrop.
            if (shotAges[i] > 7) {
                shotCount = GameScreen.removeShotEntry(i, shotCount, shotPositions, shotAges, shotFlags);
            } else {
                Point p7 = shotPositions[i];
                projectPoint(p7, screenPos);
                screenPos.y += baseSpeed;
                unprojectPoint(screenPos, p7);
            }
        }
        screenPos.release();
        Backdrop.advance();
        if (levelState == 1) {
            for (int i = 0; i < bulletCount; i++) {
                Point pos2 = bulletPositions[i];
                int wd = Backdrop.levelWidths[bulletTypes[i]];
                // A bullet kills when it is within 675 units above the player and within its width
                // plus 433 units horizontally.
                if (pos2.y < playerPos.y + 675 && pos2.x > playerPos.x - (wd + 433) && pos2.x < playerPos.x + (wd + 433)) {
                    setLevelState(2);
                }
            }
            if (modal != null && modal.collidesWith(playerPos)) {
                setLevelState(2);
            }
            for (int i = 0; i < shotCount; i++) {
                if (shotFlags[i]) {
                    Point pos2 = shotPositions[i];
                    if (Math.abs(pos2.x - playerPos.x) < 1433) {
                        setLevelState(2);
                    }
                }
                // Flags are cleared after the test, so a burst can kill only on the frame it
                // appears.
                shotFlags[i] = false;
            }
        }
        if (levelState == 1 || levelState == 0) {
            formationNearGround = false;
            for (int i = 0; i < 5; i++) {
                Formation formation;
                if ((formation = formations[i]).isAlive()) {
                    // The bottom edge below 1350 shows the warning; below 675 the formation has
                    // landed.
                    int y = formation.origin.y + formation.depth;
                    if (y < 1350) {
                        formationNearGround = true;
                    }
                    if (y < 675) {
                        boolean removed = false;
                        // A landing clears every enemy in the first row that still has one,
                        // leaving explosions, then compacts the formation and kills the player.
                        for (int row = 0; row < formation.rows && !removed; row++) {
                            for (int col = 0; col < formation.columns; col++) {
                                int o = row * formation.columns + col;
                                if (formation.cells[o] != -1) {
                                    removed = true;
                                    formation.cells[o] = -1;
                                    Point pos2 = formation.slots[o];
                                    formation.owner.addShot(pos2.x, pos2.y, false);
                                }
                            }
                        }
                        formation.compact();
                        setLevelState(2);
                        if (!formation.isAlive()) {
                            formationNearGround = false;
                        }
                    }
                }
            }
        }
        if (levelNumber > 0) {
            // Triggers run only while lives remain. size() is read on every pass, so records
            // appended by loadLevel during this loop also run this frame.
            for (int i = 0; i < triggers.size(); i++) {
                Trigger trigger = (Trigger) triggers.elementAt(i);
                boolean keep = false;
                try {
                    boolean result;
                    // values[0] is the opcode. A trigger returning true stays queued for the next
                    // frame; any other outcome, including an exception, drops it.
                    switch (trigger.values[0]) {
                        case 0: {
                            new StringBuffer().append("TRIGGER: change_movement for formation ")
                                    .append(trigger.values[1]).toString();
                            Formation formation = trigger.game.findFormation(trigger.values[1]);
                            formation.moveState.load(trigger.values, 2, trigger.count - 2);
                            MoveState mp;
                            (mp = formation.moveState).done = false;
                            mp.timer = 0;
                            mp.step = 0;
                            // A fly-in starts 10000 units above its target and its arrival time
                            // becomes relative to now; a march orders its two bounds so values[1]
                            // is the smaller and starts left, or right after a swap.
                            switch (mp.values[0]) {
                                case 1:
                                    mp.formation.moveTo(mp.values[1], mp.values[2] + 10000);
                                    mp.values[3] += mp.formation.owner.elapsedTime;
                                    break;
                                case 2: {
                                    if (mp.values[1] < mp.values[2]) {
                                        mp.values[4] = 0;
                                        break;
                                    }
                                    int g = mp.values[1];
                                    mp.values[1] = mp.values[2];
                                    mp.values[2] = g;
                                    mp.values[4] = 2;
                                    break;
                                }
                            }
                            result = false;
                            break;
                        }
                        case 2: {
                            GameScreen.instance.playSound(5);
                            Formation f0;
                            (f0 = trigger.game.formations[trigger.values[1]]).placeAt(trigger.values[2], trigger.values[3]);
                            trigger.game.activeFormation = f0;
                            result = false;
                            break;
                        }
                        case 3:
                            trigger.game.activeFormation.setPattern(trigger.values[1], trigger.values[2]);
                            result = false;
                            break;
                        case 4:
                            trigger.game.activeFormation.setMode(trigger.values[1], trigger.values[2]);
                            result = false;
                            break;
                        case 5: {
                            Formation formation;
                            // Opcode 5 waits until the formation's move is done or the formation
                            // is empty, then reads the next records.
                            if (!(formation = trigger.game.findFormation(trigger.values[1])).moveState.done && formation.alive != 0) {
                                result = true;
                                break;
                            }
                            trigger.game.loadLevel();
                            result = false;
                            break;
                        }
                        case 6: {
                            new StringBuffer().append("TRIGGER: change_firingpattern for formation ")
                                    .append(trigger.values[1]).toString();
                            Formation formation = trigger.game.findFormation(trigger.values[1]);
                            formation.fireState.load(trigger.values, 2, trigger.count - 2);
                            FireState fp;
                            // A new firing pattern starts on its first column and direction;
                            // patterns 1 and 2 also fire at once by zeroing the countdown.
                            switch ((fp = formation.fireState).values[0]) {
                                case 1:
                                    fp.values[2] = 0;
                                    fp.values[1] = 0;
                                    break;
                                case 2:
                                    fp.values[2] = fp.formation.columns - 1;
                                    fp.values[1] = 0;
                                    break;
                                case 3:
                                    fp.values[2] = 0;
                                    fp.values[3] = 2;
                                    break;
                                case 4:
                                    fp.values[2] = fp.formation.columns - 1;
                                    fp.values[3] = 0;
                                    break;
                                case 5:
                                    fp.values[2] = 0;
                                    break;
                            }
                            result = false;
                            break;
                        }
                        // Opcode 7 waits until the formation has no enemies left.
                        case 7:
                            if (trigger.game.findFormation(trigger.values[1]).alive == 0) {
                                trigger.game.loadLevel();
                                result = false;
                                break;
                            }
                            result = true;
                            break;
                        case 9:
                            trigger.game.pendingSweep = trigger.values[1];
                            result = false;
                            break;
                        case 10:
                            trigger.game.selectWeapon(0);
                            result = false;
                            break;
                        case 11:
                            trigger.game.selectWeapon(1);
                            result = false;
                            break;
                        case 12:
                            trigger.game.selectWeapon(2);
                            result = false;
                            break;
                        // Opcode 13 waits for the gift object to finish, then reads on and
                        // restores the base speed.
                        case 13:
                            if (trigger.game.modal.isDone()) {
                                trigger.game.loadLevel();
                                setSpeed(baseSpeed, false);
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
                    System.out.println("Blam! Trigger #" + i + " - " + trigger);
                    e.printStackTrace();
                }
                if (keep) {
                    pendingTriggers.addElement(trigger);
                }
            }
            // Swaps the lists: the kept triggers become current and the old list is emptied for
            // reuse next frame.
            Vector tmp = triggers;
            triggers.removeAllElements();
            triggers = pendingTriggers;
            pendingTriggers = tmp;
        }
    }

    private void setLevelState(int value) {
        // Entering the death state is refused while host flag 4 is set or the gift object is ready
        // or done; every other state is accepted.
        boolean busy = modal != null && (modal.isReady() || modal.isDone());
        if (!host.isCheatActive(4) && !busy || value != 2) {
            if (levelState == value) {
                return;
            }
            switch (value) {
                case 0:
                    stateTimer = 2000;
                    // The respawn sound is skipped at the start of a round, when tickCounter is
                    // still at most 2.
                    if (tickCounter > 2) {
                        host.playSound(14);
                    }
                    setPhase(0);
                    resetFireState();
                    resetHoverState();
                    resetCombo();
                    break;
                case 2:
                    explosionRadius = 0;
                    explosionActive = true;
                    // The death explosion centres 337 units above the player and grows through
                    // updateExplosion and checkHits, so it can still destroy nearby enemies.
                    explosionCenter.set(playerPos);
                    explosionCenter.y += 337;
                    new StringBuffer().append("Explosion at ").append(explosionCenter.x).append(", ")
                            .append(explosionCenter.y).toString();
                    stopped = true;
                    stateTimer = 0;
                    if (!host.isCheatActive(6)) {
                        setLevelNumber(--levelNumber);
                    }
                    setPhase(0);
                    resetFireState();
                    resetHoverState();
                    resetCombo();
                    host.playSound(12);
                    break;
                case 3:
                    host.cueSound(12);
                    for (int i = 0; i < 5; i++) {
                        formations[i].alive = 0;
                    }
                    break;
                case 4:
                    formationNearGround = false;
                    host.playSound(13);
                    introTimer = 0;
                    break;
            }
            levelState = value;
        }
    }

    /** Reads level records until a stop record; a level-end record builds the results screen. */
    private void loadLevel() {
        int okl = 0;
        while (dataPos < levelData.length) {
            byte len;
            // A record is a length byte followed by that many big-endian signed 16-bit values;
            // e.g. length 2 with bytes 00 07 00 03 gives {7, 3}, opcode 7 for formation 3.
            int[] buff = new int[len = levelData[dataPos++]];
            for (int i = 0; i < len; i++) {
                int k = dataPos + (i << 1);
                short v = (short) ((0xff & levelData[k]) << 8 | 0xff & levelData[k + 1]);
                buff[i] = v;
            }
            dataPos += len << 1;
            // Opcode 1 ends this batch; the cursor is already past it, so the next call continues
            // after it.
            if (buff[0] == 1) {
                break;
            }
            // Every opcode other than 1 and 8 becomes a queued trigger; 8 ends the level and
            // builds the results screen.
            if (buff[0] != 8) {
                Trigger trigger = new Trigger();
                System.arraycopy(buff, 0, trigger.values, 0, buff.length);
                trigger.count = buff.length;
                triggers.addElement(trigger);
                okl++;
                new StringBuffer().append("LEVEL: add ").append(trigger).toString();
                continue;
            }
            killCount = 0;
            scoreLabel = CharCodec.load(95, scoreLabel);
            ammoLabel = CharCodec.load(96, ammoLabel);
            timeLabel = CharCodec.load(94, timeLabel);
            bonusText = CharCodec.load(92, bonusText);
            host.setFont(0);
            scoreWidth = CharCodec.measure(scoreLabel);
            levelText.setLength(0);
            // Level names read group.number, e.g. levelIndex 7 gives "2.3"; page 14 uses its own
            // title.
            if (levelIndex < 14) {
                int g = levelIndex / 5;
                levelText.appendNumber(g + 1);
                levelText.append(".");
                levelText.appendNumber(levelIndex - g * 5 + 1);
                titleText = CharCodec.load(93, titleText);
                titleText = titleText.substitute(levelText);
            } else {
                titleText = CharCodec.load(59, titleText);
            }
            titleWidth = CharCodec.measure(titleText);
            levelLabel.setLength(0);
            levelLabel.appendNumber(timeInLevel);
            scoreWidth = CharCodec.measure(scoreLabel);
            shipsLabel.setLength(0);
            shipsLabel.appendNumber(bonusCount);
            bonusWidth = CharCodec.measure(ammoLabel);
            rankLabel = Digits.create(elapsedTime);
            timeWidth = CharCodec.measure(timeLabel);
            int n = LevelTable.messageIds[levelIndex];
            byte lastLevel;
            int t;
            // If this level was already passed before (saved progress above levelIndex), a random
            // message from 98 up to n-1 is shown instead of the level's own one.
            if ((lastLevel = host.getOption(2)) <= levelIndex) {
                t = n;
            } else {
                t = 98 + Backdrop.resources.nextInt(n - 98);
            }
            messageText = CharCodec.load(t, messageText);
            if (t == 120) {
                messageText = messageText.insertNumber(randomSeed);
            }
            flashTicks = 0;
            flashPhase = 0;
            messageWidth = CharCodec.measure(bonusText);
            setLevelState(4);
            levelActive = false;
            explosionActive = false;
            // Progress is saved only when it exceeds the stored value; the seed is always saved.
            if (lastLevel < levelIndex + 1) {
                host.saveByte(2, (byte) (levelIndex + 1));
            }
            host.saveByte(3, (byte) randomSeed);
            host.saveByte(4, (byte) (randomSeed >> 8));
            host.saveByte(5, (byte) (randomSeed >> 16));
            host.saveByte(6, (byte) (randomSeed >> 24));
            host.saveSettings();
            resetCombo();
            break;
        }
        new StringBuffer().append("LEVEL: continueLevel, ").append(okl).append(" triggers loaded").toString();
    }

    private boolean handlePhaseInput(Trackable input) {
        // false tells the caller the shot was spent, so no further formations are tested this
        // frame.
        boolean canContinue = true;
        switch (phase) {
            case 0:
                if (input.isOver(pointer)) {
                    levelActive = false;
                    canContinue = false;
                }
                break;
            case 1:
                // The beam does not end on contact; the target's drag call receives the player
                // position each frame.
                input.drag(playerPos);
                break;
            case 2:
                // Weapon 2 detonates 1000 units above the pointer, starting a weapon explosion
                // that grows through checkHits.
                if (input.isPressedAt(pointer)) {
                    explosionRadius = 0;
                    explosionPhase = 0;
                    explosionActive = true;
                    explosionCenter.set(pointer);
                    explosionCenter.y += 1000;
                    projectPoint(explosionCenter, explosionTarget);
                    stopped = false;
                    levelActive = false;
                    canContinue = false;
                }
                break;
            case 3:
                if (input.isReleasedAt(pointer) && laneMask == 0) {
                    canContinue = false;
                }
                break;
        }
        return canContinue;
    }

    /** Tests the five laser lanes against x and clears every lane that hits. */
    public final boolean hitLane(int x, int halfWidth) {
        // Lanes sit at -1200, -600, 0, 600 and 1200 from the pointer, and a bullet with halfWidth
        // can clear several at once. When the last lane goes, the shot ends.
        int laneX = pointer.x - 1200;
        int hits = 0;
        int mask = laneMask;
        for (int i = 0; i < 5; i++) {
            int bit = 1 << i;
            if ((mask & bit) != 0 && Backdrop.isNear(laneX, x, 160, halfWidth)) {
                hits |= bit;
            }
            laneX += 600;
        }
        // Example: laneMask 31 with hits 4 leaves 27, and the shot goes on.
        if (hits != 0) {
            laneMask &= ~hits;
            if (laneMask == 0) {
                levelActive = false;
            }
            return true;
        }
        return false;
    }

    private void checkHits() {
        if (explosionActive && !GameScreen.instance.isCheatActive(10)) {
            for (int i = 0; i < 5; i++) {
                Formation formation;
                if ((formation = formations[i]).isAlive()) {
                    Point pos = explosionCenter;
                    int r = explosionRadius;
                    for (int row = 0; row < formation.rows; row++) {
                        for (int col = 0; col < formation.columns; col++) {
                            int cell = formation.cellAt(row, col);
                            Point slot = formation.slotAt(row, col);
                            boolean ok;
                            if (cell != -1) {
                                // The radius stays at most about 2400 units, so its square fits in
                                // an int.
                                ok = Point.distSq(pos, slot) < r * r;
                            } else {
                                ok = false;
                            }
                            if (ok) {
                                formation.hitCell(row, col);
                                Point pos2 = formation.slotAt(row, col);
                                formation.owner.addShot(pos2.x, pos2.y, false);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updatePhase() {
        if (phaseType != 0 && !host.isCheatActive(5)) {
            int fact = 90;
            // The beam drains only while it is firing, at 1700/1024 of a frame, so 8000 ticks last
            // about 54 beam frames.
            if (phaseType == 1 && levelActive) {
                fact = 90 * phaseSpeed >> 10;
            }
            phaseTimer -= fact;
            if (phaseTimer <= 0) {
                phaseTimer = 0;
                setPhase(0);
                // When the weapon runs out, normal time resumes and an expanding alert is marked
                // finished.
                frameTicks = 90;
                if (alertState == 1) {
                    alertState = 2;
                }
            }
        }
        // A new shot needs the previous one finished and 200 ticks since it started.
        boolean ready = !levelActive && phaseStartTick + 200 <= elapsedTime;
        boolean p = blinkOn;
        switch (phaseType) {
            case 0:
            case 2:
            case 3:
                // With the toggle on, holdTimer cycles -1, 1, 0 over ready frames, firing
                // automatically every third one.
                if (p && ready) {
                    if (holdTimer < 0) {
                        holdTimer = 1;
                    } else {
                        holdTimer--;
                    }
                }
                if ((host.wasPressed(0x1010) || !isAlert() && p && holdTimer == 0) && ready) {
                    holdTimer--;
                    phase = phaseType;
                    phaseStartTick = elapsedTime;
                    pointer.set(playerPos);
                    levelActive = true;
                    laneMask = 31;
                    // Each shot of weapons 2 and 3 takes 720 ticks off the timer, so 8000 gives
                    // about eleven shots.
                    phaseTimer -= 90 * phaseSpeed >> 10;
                }
                break;
            case 1:
                // The beam has no ready check: a press or the toggle turns it on whenever it is
                // off.
                if (host.wasPressed(0x1010) || !isAlert() && blinkOn) {
                    phase = phaseType;
                    levelActive = true;
                }
                break;
        }
        // Once the ring passes 14100 units while a shot is active, normal time resumes and the
        // shot restarts from the player.
        if (levelActive && alertState == 1 && alertRadius > 14100) {
            frameTicks = 90;
            alertState = 2;
            phaseStartTick = elapsedTime;
            pointer.set(playerPos);
        }
        updateExplosion();
    }

    private void moveCannon() {
        boolean left = host.isKeyDown(0x804);
        boolean right = host.isKeyDown(0x2008);
        int step = 0;
        if (left && !right && cannonPos.x > leftLimit) {
            step = -stepSize;
        } else if (right && !left && cannonPos.x < rightLimit) {
            step = stepSize;
        }
        // While the beam fires the cannon moves at two thirds speed.
        if (phaseType == 1 && levelActive) {
            step = (step << 1) / 3;
        }
        cannonPos.x += step;
        // playerPos is always recomputed from the cannon's screen position, so model and screen
        // stay in step.
        unprojectPoint(cannonPos, playerPos);
    }

    private void removeDropped(int i) {
        int d;
        // The helper returns the new count d; the entry at d is copied into slot i in the parallel
        // type and value arrays.
        if ((d = GameScreen.removePointEntry(i, droppedCount, true, droppedPositions)) > 0) {
            droppedTypes[i] = droppedTypes[d];
            droppedValues[i] = droppedValues[d];
        }
        droppedCount = d;
    }

    /** Adds an enemy bullet, or releases the point when the bullet list is full. */
    public final void addBullet(Point p, int type) {
        // The bullet list takes ownership of p; when full, p is released instead.
        if (bulletCount == 60) {
            p.release();
            return;
        }
        bulletPositions[bulletCount] = p;
        bulletTypes[bulletCount] = type;
        bulletCount++;
    }

    /** Adds a short bullet-destroyed effect, or releases the point when the list is full. */
    public final void addBomb(Point p) {
        if (bombCount >= 5) {
            p.release();
            return;
        }
        bombPositions[bombCount] = p;
        bombTimers[bombCount] = 0;
        bombCount++;
    }

    private void removeBullet(int i, boolean a) {
        // The flag is passed through to the shared removal helper with the position and type
        // arrays.
        bulletCount = GameScreen.removeEntry(i, bulletCount, a, bulletPositions, bulletTypes);
    }

    /** Adds an explosion effect; flagged ones can still hit the player. */
    public final void addShot(int p, int q, boolean flag) {
        // At most twenty effects; extras are not shown.
        if (shotCount >= 20) {
            return;
        }
        shotFlags[shotCount] = flag;
        shotPositions[shotCount] = Point.of(p, q);
        shotAges[shotCount] = 0;
        shotCount++;
    }

    /** Converts a model-space point into screen coordinates. */
    public final void projectPoint(Point p, Point b) {
        projectInto(p.x, p.y, b);
    }

    /** Converts model-space coordinates into screen coordinates, storing them in the supplied point. */
    public final void projectInto(int x, int y, Point out) {
        // Example with unitScale 207, centre (120, 295) and playfield 285: model (5000, 5000)
        // gives px 5024 and screen (223, 153).
        int px = x;
        if (x < 0) {
            px -= perspectiveOffset;
        } else if (px > 0) {
            px += perspectiveOffset;
        }
        out.x = center.x + px * unitScale / 10000;
        out.y = center.y - y * playfieldHeight / 10000;
    }

    private void unprojectPoint(Point p, Point b) {
        // Inverse of projectInto without the half-pixel offset, so a round trip can differ by a
        // unit or so.
        b.x = (p.x - center.x) * 10000 / unitScale;
        b.y = -(p.y - center.y) * 10000 / playfieldHeight;
    }

    /**
     * scaleX and scaleY convert lengths with the same outward rounding as projection; the unscale
     * methods are plain inverses.
     */
    public final int scaleX(int x) {
        if (x < 0) {
            x -= perspectiveOffset;
        } else if (x > 0) {
            x += perspectiveOffset;
        }
        return x * unitScale / 10000;
    }

    public final int unscaleX(int x) {
        return x * 10000 / unitScale;
    }

    public final int unscaleY(int y) {
        return y * 10000 / playfieldHeight;
    }

    public final int scaleY(int y) {
        if (y < 0) {
            y -= perspectiveOffset;
        } else if (y > 0) {
            y += perspectiveOffset;
        }
        return y * playfieldHeight / 10000;
    }

    private Formation findFormation(int index) {
        for (int i = 0; i < 5; i++) {
            Formation formation;
            if ((formation = formations[i]).index == index) {
                return formation;
            }
        }
        // Returns null when no formation has that index; a trigger using it then throws and is
        // dropped.
        return null;
    }

    /** Switches the weapon phase and starts its timer. */
    public final void setPhase(int type) {
        // Leaving the beam also stops its firing.
        if (phaseType == 1) {
            levelActive = false;
        }
        phaseType = type;
        // Weapon 0 sets no timer; updatePhase never counts it down, and phaseTimerMax copies
        // whatever remains.
        switch (type) {
            case 1:
                phaseTimer = 8000;
                phaseSpeed = 1700;
                break;
            case 2:
                phaseTimer = 8000;
                phaseSpeed = 8192;
                break;
            case 3:
                phaseTimer = 8000;
                phaseSpeed = 8192;
                break;
        }
        phaseTimerMax = phaseTimer;
    }

    private void updateExplosion() {
        // The radius grows 400 per frame and the explosion ends at 2000, after five frames; the
        // phase keeps counting to at least 5 for the ring drawing.
        if (explosionActive || explosionPhase < 5) {
            explosionPhase++;
            explosionRadius += 400;
            if (explosionRadius >= 2000) {
                explosionActive = false;
            }
        }
    }

    /** Creates the gift object of the given kind and speeds up scrolling. */
    public final void selectWeapon(int id) {
        modal = GameObject.create(id, this);
        host.playSound(11);
        // Gifts raise the scroll speed to 4, 3 or 2 times the base; trigger 13 restores it.
        switch (id) {
            case 0:
                setSpeed(4 * baseSpeed, false);
                break;
            case 1:
                setSpeed(3 * baseSpeed, false);
                break;
            case 2:
                setSpeed(2 * baseSpeed, false);
                break;
        }
    }

    /** Extends the combo display time to at least the given duration. */
    final void extendCooldown(int durationTicks) {
        // Example: 500 left and a request for 2000 gives 2000 for both timer and maximum.
        cooldownTimer = durationTicks < cooldownTimer ? cooldownTimer : durationTicks;
        cooldownMax = cooldownTimer;
    }

    /** Adds points to the total and to the per-level score. */
    public final void addScore(int scorePoints) {
        scoreTotal += scorePoints;
        timeInLevel += scorePoints;
    }

    /** Shows a score popup that stays on screen longer than usual. */
    public final void queueTrigger(Point spritePos, int value) {
        recordHit(spritePos, value, 0);
        // Overrides the 600-tick life set by recordHit, which paint's fade turns into a longer
        // white start.
        hitTimers[hitIndex] = elapsedTime + 1000;
    }

    final void recordHit(Point spritePos, int action, int add) {
        int dig0;
        int dist;
        ++randomSeed;
        // Each popup takes the next of three slots, overwriting the oldest.
        hitIndex = (hitIndex + 1) % 3;
        projectPoint(spritePos, messagePoints[hitIndex]);
        hitTimers[hitIndex] = elapsedTime + 600;
        int step = 0;
        // Stores up to six digits, least significant first: 10000 gives {0,0,0,0,1} with count 5;
        // zero gives no digits.
        while (action > 0 && step < 6) {
            dist = action / 10;
            dig0 = action - dist * 10;
            hitDigits[hitIndex][step] = dig0;
            ++step;
            action = dist;
        }
        hitDigitCounts[hitIndex] = step;
        hitValues[hitIndex] = add;
    }

    final void resetFireState() {
        fireIndex = -1;
        fireCooldown = 0;
    }

    final void resetHoverState() {
        hoverIndex = -1;
        hoverCount = 0;
    }

    private void resetCombo() {
        lockFlag = 0;
        // Quarters both times and clamps the remainder into the slide-out window; e.g. max 2000
        // and 1200 left become 500 and min(300, 97) = 97.
        cooldownMax >>= 2;
        cooldownTimer >>= 2;
        cooldownTimer = Math.min(cooldownTimer, cooldownMax * 200 >> 10);
    }

    /** Sets the remaining lives (at most 9) and flashes the counter. */
    public final void setLevelNumber(int levelNumber) {
        // Any value above 9 is stored as 9 and shown in the lives flash for 400 ticks.
        if (levelNumber > 9) {
            levelNumber = 9;
        }
        this.levelNumber = levelNumber;
        bannerDigits[0] = levelNumber;
        bannerTimer = 400;
    }

    public final void loadLevelIndex(int levelPage) {
        // Bytes are reloaded only for a different page; the backdrop theme changes every five
        // pages.
        if (levelPage != levelIndex) {
            LevelLoader.load(LevelTable.levelBytes[levelPage], levelData);
            levelIndex = levelPage;
        }
        Backdrop.setTheme(levelPage / 5);
    }

    private boolean isAlert() {
        if (alertState == 1) {
            return true;
        }
        return false;
    }
}
