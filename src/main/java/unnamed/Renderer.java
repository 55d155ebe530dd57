/*
 * Drives the game's frame loop. The first paint marks the canvas as started; the next update reads
 * screen size, fonts, saved options and language. After that, each update advances a state machine
 * and paint draws the matching screen. State 0 runs one resource-loading step per frame, counted
 * by phase, beside a timed splash sequence, then hands over to the menu (2), level play (1), game
 * select (3) or the result panel (4). Pointer events become key bits through touch zones, and
 * settings, scores and a resumable game are kept as byte records through SceneFactory.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores the newest instance in the static field instance, which resetClip reads,
 * so resetClip needs a constructed Renderer.
 */
public final class Renderer
implements Aimable, Tables {
    GameSelectScreen gameselectscreen;
    private boolean soundmenuoption = false;
    private SoundManager soundmanager;
    /**
     * Set by pauseSound; cleared by resume, and by applySoundOption when sound is switched off.
     */
    private boolean soundpause;
    /**
     * Stays -1 until loadSoundBanks picks sound 1, or else sound 5, whichever has data; queueSound
     * lets this id through outside level play.
     */
    private static int sound_bank = -1;
    private Canvas canvas;
    /**
     * Two fonts, indexes 0 and 1, built in the init branch of update; if font loading throws, the
     * slots not yet filled stay null.
     */
    private Object fonts[];
    /**
     * Shared scratch text reused by drawString, drawOption, drawFormattedString and the label
     * builders, so its contents last only until the next such call.
     */
    private PackedString textBuffer;
    boolean isSplash;
    private PackedString splashText;
    /**
     * Result of wrapText for the portrait message; element 0 is the line count that paint reads
     * before drawing lines from index 1.
     */
    private short splashOffsets[];
    /**
     * Set by the constructor and by setSize; update clears it once phase is past 2 and re-checks
     * whether the screen is portrait.
     */
    private boolean needCalcSplash;
    /**
     * 0 runs loading and the splash frames, 1 delegates to levelscreen, 2 to menuscreen, 3 to
     * gameselectscreen, 4 draws the result panel; other values do nothing.
     */
    int state;
    /**
     * Parsed from resource 4 during init and passed to the MenuScreen constructor at load phase 2.
     */
    private int menuData;
    /**
     * Both sizes start at 360 until the init branch of update reads the real canvas size; setSize
     * keeps them current.
     */
    private int canvasWidth;
    private int height;
    /**
     * Row index into record table 0 of ResourceCache; columns read per row are 0 image, 1
     * duration, 2 skippable, 3 background color, 4 open menu, 5 wait for loading.
     */
    private int splashFrame;
    /**
     * Milliseconds spent on the current splash row, reset by nextSplashFrame.
     */
    private int splashTime;
    LevelScreen levelscreen;
    public MenuScreen menuscreen;
    /**
     * Eleven bytes kept in record 0. Index 0 holds the language, 1 the sound flag, 2 the value
     * that menu entries are unlocked against, 7 to 9 the menu column values, and 10 bit flags for
     * unlock screens already seen.
     */
    private byte options[];
    /**
     * Becomes true after load step 11; from then on state 0 stops calling load and keyPressed
     * accepts keys.
     */
    private boolean phaseInited = false;
    /**
     * Start of the previous frame, with timenow the start of the current one; both -1 until the
     * first timed update, which makes the first delta 0.
     */
    private long time;
    private long timenow;
    /**
     * Counts frames that ran a state update; frozen while the pause overlay or the portrait
     * message is shown.
     */
    private int tick;
    /**
     * Shows the scrolling pause screen; any key press closes it through unpause.
     */
    boolean pauseOverlay;
    /**
     * True while play is paused into the menu by pauseGame(true); unpause then restores the menu
     * scroll base.
     */
    private boolean menuPaused;
    /**
     * Position and signed step of the moving split point on the separator lines drawn by
     * drawSeplines.
     */
    private int splitX;
    private int splitStep;
    private int pauseTextWidth;
    /**
     * Set on every overlay frame and cleared only after a state update has run, so the key that
     * closes the overlay is not seen by the screen on its first frame back.
     */
    private boolean inputBlocked;
    // Key sequences entered after the cheat start key; the last column marks toggle cheats.
    private static final int cheats[][] = {
        {512, 128, 128, 4096, 1}, {128, 128, 128, 256, 0}, {128, 128, 128, 512, 0}, {128, 128, 128, 1024, 0}, {8192, 128, 0x4000, 0x4000, 1}, {2048, 1024, 1024, 128, 1}, {256, 1024, 1024, 0x4000, 1}, {256, 128, 128, 256, 0}, {256, 128, 128, 512, 0}, {256, 128, 128, 1024, 0}, {256, 128, 128, 128, 0}, {512, 128, 128, 256, 1},
        {512, 128, 128, 1024, 0}
    };
    /**
     * One label per cheats row; toggle rows get "ON" or "OFF" appended when shown.
     */
    private static final PackedString cheatString[] = {
        new PackedString("FPS: "), new PackedString("BROAD"), new PackedString("BOMB"), new PackedString("LASER"), new PackedString("GOD MODE: "), new PackedString("INFINITE AMMO: "), new PackedString("INFINITE LIVES: "), new PackedString("BOSS FOT"), new PackedString("BOSS PING PONG"), new PackedString("BOSS QULOETUS"), new PackedString("BOSS OFF"), new PackedString("ALL LEVELS: "), new PackedString("GAME-DESIGNER")
    };
    /**
     * One bit per cheats row. Bit 0 shows the FPS counter, bit 10 is also set and cleared by
     * setBossActive, and bit 11 unlocks every entry in updateMenuItem.
     */
    private int cheatFlags;
    /**
     * Up to four keys captured after the start key; cheatKeyCount is -1 while no sequence is being
     * captured.
     */
    private int cheatKeys[];
    /**
     * Start key time; checkCheats drops the sequence once more than 3000 ms have passed.
     */
    private long cheatStartTime;
    private int cheatKeyCount;
    private int fpsFrames;
    /**
     * Averaged frames per second in 10.10 fixed point, or -1 before the first one-second sample.
     */
    private int fps;
    private long fpsTime;
    private PackedString fpsText;
    /**
     * Packed little-endian ints in record 2; gridBytes does the same for record 3. Both buffers
     * are reused by setEntryData and setGridData when the size matches.
     */
    private byte entryBytes[];
    private byte gridBytes[];
    /**
     * Text ids 66 to 70, the same range that updateMenuItem enables for item 8 and that menu event
     * 26 selects as 66 plus the difficulty.
     */
    private static final int difficultyLabels[] = {66, 67, 68, 69, 70};
    private PackedString messageText;
    /**
     * Milliseconds left for the centred message; paint subtracts the frame delta.
     */
    private int messageTimer;
    /**
     * Id waiting to play, or -1; queueSound keeps the highest id asked for, and update plays it
     * once System.currentTimeMillis passes nextSoundTime.
     */
    private int pendingSound;
    private long nextSoundTime;
    /**
     * Current height of the result panel; paint grows it toward four font heights or shrinks it to
     * 0 according to panelDirection.
     */
    private int panelHeight;
    /**
     * Cached line of the result panel; setState(4) clears it so paint builds it once per showing.
     */
    PackedString resultText;
    public static Renderer instance;
    /**
     * Next load step to run, 0 to 11, then 12 once loading is done. Checks such as phase > 8 mean
     * levelscreen already exists, because it is created in step 8.
     */
    int phase = 0;
    /**
     * Holds the negative scene value from findScene; nextSplashFrame turns it into menu option -1
     * - pendingScene.
     */
    private int pendingScene;
    /**
     * Result panel choice (0 retry, 1 back to menu, -1 none) and panel direction (1 opening, -1
     * closing).
     */
    private int resultChoice;
    private int panelDirection;
    /**
     * 0 until the first setState(4) after entering play checks the score; later entries show the
     * panel directly.
     */
    private int resultChecked;
    /**
     * Unlock screen index remembered by showUnlock; menu event 28 sets this bit in options[10].
     */
    private int unlockedIndex;
    /**
     * update does nothing until paint has set started, then runs init once and clears needInit.
     */
    private boolean needInit = true;
    private boolean started;
    /**
     * Rows of {left, top, right, bottom, key bits, hit flag}; init allocates 10 rows and
     * touchZoneCount says how many are in use.
     */
    private int touchZones[][];
    private int touchZoneCount;
    private int prevTouchKeys;
    /**
     * Touch key bits held during the previous update; isKeyAllowed compares it with touchKeys to
     * find new presses.
     */
    private int touchPressed;
    /**
     * Bits pressed and released by pointer events since the last update; update folds them into
     * touchKeys and clears them.
     */
    private int touchReleased;
    private int touchKeys;
    /**
     * Set by a pointer press and cleared by release or by consumeTap.
     */
    private boolean tapPending;
    /**
     * Created in init; pointer events are ignored while it is null.
     */
    private PooledPoint pointer;
    /**
     * Six bytes in record 1: level index at 0, score as a little-endian int at 1 to 4, lives at 5.
     */
    private byte progressData[];
    private boolean resumeAvailable;
    private PackedString valueText;

    /**
     * Only stores the canvas and defaults; sizes, fonts, options and touch zones are set up later
     * by update.
     */
    public Renderer(Canvas gameScreen) {
        instance = this;
        this.canvas = gameScreen;
        this.cheatKeys = new int[4];
        this.cheatKeyCount = -1;
        this.textBuffer = new PackedString("");
        this.fpsText = new PackedString(50, 1);
        this.canvasWidth = 360;
        this.height = 360;
        this.pendingSound = -1;
        this.needCalcSplash = true;
    }

    /**
     * Runs one numbered step and then advances phase; state 0 calls it once per update. The order
     * matters: step 2 builds menuscreen, which steps 4, 5 and 9 use. Step 4 needs the fonts from
     * init, step 5 needs options, and step 9 needs the levelscreen from step 8. Unknown numbers
     * also advance phase.
     */
    private void load(int newPhase) {
        new StringBuffer().append("load(").append(newPhase).append(")").toString();
        switch (newPhase) {
            case 0: {
                Renderer.preloadResources(1);
                Renderer.preloadResources(2);
                break;
            }
            case 1: {
                // Sound setup runs before menuscreen exists; its source is this object, which
                // provides loadSoundData.
                this.soundmanager = SoundManager.getInstance();
                this.soundmanager.setSource(this);
                this.soundmanager.reset();
                this.soundmanager.setVolume(100);
                this.loadSoundBanks();
                break;
            }
            case 2: {
                this.menuscreen = new MenuScreen(this, this.menuData);
                this.menuscreen.loadMenuData();
                this.menuscreen.snapScrollBase(600);
                break;
            }
            case 3: {
                // Fills the PooledPoint pool with 100 entries before any level code runs.
                PooledPoint.initPool(100);
                break;
            }
            case 4: {
                // Game select uses the canvas size directly and gets fonts[1] three times and
                // fonts[0] twice as its images. updateMusic then writes entry 9 of menu 0.
                this.gameselectscreen = new GameSelectScreen(this.canvas.getWidth(), this.canvas.getHeight());
                this.gameselectscreen.loadData(PackedResourceStream.readBytes(5));
                this.gameselectscreen.setImages(new Object[]{this.fonts[1], this.fonts[1], this.fonts[1], this.fonts[0], this.fonts[0]});
                this.updateMusic();
                break;
            }
            case 5: {
                // Record 2 holds packed ints, four bytes each, so 20 bytes give 5 entries and
                // trailing bytes short of four are ignored; no record resets the entries.
                this.entryBytes = SceneFactory.readData(2);
                if (this.entryBytes == null) {
                    this.menuscreen.resetEntries();
                } else {
                    int entries[] = new int[this.entryBytes.length / 4];
                    Renderer.unpackInts(this.entryBytes, entries);
                    this.menuscreen.setEntries(entries);
                }
                // With no grid record, setGridData gets null values and only the durations and
                // labels.
                this.gridBytes = SceneFactory.readData(3);
                if (this.gridBytes == null) {
                    this.menuscreen.setGridData(Mode.durations, difficultyLabels, null);
                } else {
                    int gridValues[] = new int[this.gridBytes.length / 4];
                    Renderer.unpackInts(this.gridBytes, gridValues);
                    this.menuscreen.setGridData(Mode.durations, difficultyLabels, gridValues);
                }
                // Restores the three column values that menu events 14 and 24 save.
                this.menuscreen.setColumnValue(0, this.options[7]);
                this.menuscreen.setColumnValue(1, this.options[8]);
                this.menuscreen.setColumnValue(2, this.options[9]);
                break;
            }
            case 6: {
                Renderer.preloadSprites();
                break;
            }
            case 7: {
                Display.setTheme(0);
                break;
            }
            case 8: {
                this.levelscreen = new LevelScreen(this);
                this.levelscreen.init();
                break;
            }
            case 9: {
                // A resume record is used only when it is exactly 6 bytes. It restores level,
                // score and lives, enables menu entry 24 and selects option 24; otherwise a blank
                // 6-byte buffer is kept for saveProgress.
                this.progressData = SceneFactory.readData(1);
                if (this.progressData != null && this.progressData.length == 6) {
                    this.levelscreen.loadLevel(this.progressData[0]);
                    this.levelscreen.score = Renderer.readInt(this.progressData, 1);
                    this.levelscreen.setLives(this.progressData[5]);
                    this.setResumeEnabled(true);
                    this.menuscreen.selectOption(24);
                    this.resumeAvailable = true;
                    break;
                }
                this.progressData = new byte[6];
                break;
            }
            case 10: {
                // The low 10 bits of each code give the asset to load, and the top bits (code >>>
                // 26) the frame count that divides the image height.
                for (int i = 0; i < 54; ++i) {
                    if (54 != Tables.codes.length) {
                        throw new IllegalArgumentException("IResourceMappings.SPRITE_COUNT != SPRITE_INFO.length");
                    }
                    if (i < 54) {
                        // Only empty slots are loaded, so a code is OR-ed with its sizes just once
                        // even if this step runs again.
                        if (Tables.sprites[i] == null) {
                            Tables.sprites[i] = ResourceCache.loadAsset(Tables.codes[i] & 1023);
                            if (Tables.sprites[i] != null) {
                                // Pack the frame width and the height of one frame into the sprite code.
                                Tables.codes[i] |= Tables.sprites[i].image.getWidth() << 8;
                                Tables.codes[i] |= Tables.sprites[i].image.getHeight() / (Tables.codes[i] >>> 26) << 17;
                            }
                        }
                        if (Tables.sprites[i] == null) {
                            new StringBuffer().append("E>Loading sprite ").append(i).toString();
                        }
                    }
                }
                break;
            }
            case 11: {
                // Loading ends here: phaseInited stops further load calls and unlocks keyPressed.
                PackedResourceStream.closeCache();
                System.gc();
                this.phaseInited = true;
                break;
            }
            default: {
                break;
            }
        }
        new StringBuffer().append("load(").append(newPhase).append(") success").toString();
        ++this.phase;
    }

    private static void preloadSprites() {
        for (int i1 = 22; i1 < 80; ++i1) {
            ResourceCache.loadAsset(i1);
        }
    }

    /**
     * Loads lazily and caches in Tables.bitmaps; the top 8 bits of the sound's Tables.tints entry
     * give the resource id, and the low 24 bits give the replay delay used by update.
     */
    public final byte[] loadSoundData(int bankId) {
        if (Tables.bitmaps[bankId] == null) {
            int resourceId = Tables.tints[bankId] >>> 24;
            Tables.bitmaps[bankId] = ResourceCache.loadBytes(resourceId);
        }
        return Tables.bitmaps[bankId];
    }

    /**
     * Milliseconds between the last two update calls; 0 on the first timed frame because both
     * stamps start equal.
     */
    private int getTimeDelta() {
        return (int)(this.timenow - this.time);
    }

    /**
     * Returns the frame counter, not milliseconds.
     */
    public final int getTime() {
        return this.tick;
    }

    /**
     * Sets entry 9 of menu 0 to 1 only when game select reports products and the MG_Impl property
     * is not "off".
     */
    private void updateMusic() {
        boolean musicOn = this.gameselectscreen.hasProducts();
        if ("off".equals(SDKMIDlet.getProperty("MG_Impl"))) {
            musicOn = false;
        }
        this.menuscreen.setEntryValue(0, 9, musicOn ? 1 : 0);
    }

    /**
     * Called once per frame with a millisecond time. It does nothing before the first paint; the
     * first call after that only initializes and returns, and the next calls advance timing, touch
     * keys, orientation, the current state and the sound queue in that order.
     */
    public final void update(long newTime) {
        if (this.needInit) {
            if (this.started) {
                // -1 marks the first frame, so the next call sets time equal to timenow.
                this.timenow = -1L;
                this.time = -1L;
                this.canvasWidth = this.canvas.getWidth();
                this.height = this.canvas.getHeight();
                this.touchZones = new int[10][6];
                this.pointer = new PooledPoint();
                this.touchZoneCount = 0;
                this.touchKeys = 0;
                this.prevTouchKeys = 0;
                // Menu data must be parsed here, before load step 2 builds the MenuScreen from it.
                this.menuData = SceneFactory.parseData(PackedResourceStream.readBytes(4));
                try {
                    this.fonts = new Object[2];
                    byte fontData[] = PackedResourceStream.readBytes(0);
                    this.fonts[0] = SceneFactory.createFont(ResourceCache.loadAsset(1), fontData);
                    fontData = PackedResourceStream.readBytes(2);
                    this.fonts[1] = SceneFactory.createFont(ResourceCache.loadAsset(3), fontData);
                } catch (Exception exception) {
                    new StringBuffer().append("E>Failed at font loading: ").append(exception).toString();
                }
                boolean optionsReset = false;
                // Saved options are used only when the record is exactly 11 bytes; otherwise a new
                // zeroed array is saved later by the code that changes options.
                this.options = SceneFactory.readData(0);
                if (this.options != null && this.options.length == 11) {
                    new StringBuffer().append("I> Options loaded: ").append(this.options.length).append(" bytes").toString();
                } else {
                    optionsReset = true;
                    this.options = new byte[11];
                    this.clearOptions();
                }
                // With invalid options the search starts from -1; a negative result is kept for
                // nextSplashFrame, which opens a selection menu, and any other result is applied
                // at once.
                byte savedScene = -1;
                if (!optionsReset) {
                    savedScene = this.options[0];
                }
                int scene = SceneFactory.findScene(savedScene);
                if (scene < 0) {
                    this.pendingScene = scene;
                } else {
                    SceneFactory.setLanguage(scene);
                }
                // Enters state 0 so the next updates run the loading steps and the splash.
                this.setState(0);
                this.needInit = false;
            }
            return;
        }
        if (this.time == -1L) {
            this.time = newTime;
        } else {
            this.time = this.timenow;
        }
        this.timenow = newTime;
        // Once a second the new sample is averaged with the old one; the first sample is taken as
        // is. For example, 30720 (30.0) and then 25600 give (30720 + 25600) / 2 = 28160, shown as
        // 27.5.
        if (this.isCheatOn(0)) {
            if (this.timenow - this.fpsTime > 1000L) {
                if (this.fps == -1) {
                    this.fps = this.fpsFrames;
                } else {
                    this.fps += this.fpsFrames;
                    this.fps /= 2;
                }
                this.fpsFrames = 0;
                this.fpsTime = this.timenow;
            } else {
                // Frames are counted in 1/1024 units, so fps holds frames per second in 10.10
                // fixed point. The FPS display shows it with >>10 and the fraction in tenths.
                this.fpsFrames += 1024;
            }
        }
        // Touch keys change once per update: new presses are added and releases removed, and
        // prevTouchKeys keeps the old set so isKeyAllowed reports a press on one update only. A
        // release sets every bit in touchReleased, so all touch keys clear.
        this.prevTouchKeys = this.touchKeys;
        this.touchKeys |= this.touchPressed;
        this.touchKeys &= ~this.touchReleased;
        this.touchPressed = 0;
        this.touchReleased = 0;
        // Waits until phase is past 2 so the sound manager and menu exist before pausing or
        // stopping anything.
        if (this.needCalcSplash) {
            if (!this.needInit && this.phase > 2) {
                this.needCalcSplash = false;
                // A portrait screen shows a message instead of the game.
                if (this.height > this.canvasWidth) {
                    // While isSplash is set, update runs no state and paint shows only the wrapped
                    // message, centred on a width 4 pixels narrower than the screen.
                    this.isSplash = true;
                    if (this.soundmanager != null) {
                        this.soundmanager.stopCurrent();
                    }
                    this.setFont(0);
                    this.splashText = SceneFactory.getText(89, this.splashText);
                    this.splashOffsets = SceneFactory.wrapText(this.splashText, null, this.canvasWidth - 4, (short)124);
                } else {
                    // Turning back to landscape opens the pause overlay instead of resuming
                    // directly.
                    if (this.isSplash) {
                        this.pauseGame(false);
                    }
                    this.isSplash = false;
                }
            }
        }
        // With the overlay up nothing advances, and inputBlocked stays set for the first frame
        // after it closes.
        if (this.pauseOverlay) {
            this.inputBlocked = true;
        } else if (!this.isSplash) {
            ++this.tick;
            this.checkCheats();
            switch (this.state) {
                case 0: {
                    // One load step per frame, so paint can redraw the loading bar between steps.
                    if (!this.phaseInited) {
                        this.load(this.phase);
                    }
                    // The last splash row waits, with its timer stopped, until loading has
                    // finished.
                    if (!this.phaseInited && this.splashFrame >= ResourceCache.getRecordCount(0) - 1) {
                        break;
                    }
                    this.splashTime += this.getTimeDelta();
                    // A duration of 0 or less never times out; column 5 equal to 1 also holds the
                    // row while loading runs.
                    int duration = ResourceCache.lookup(0, this.splashFrame, 1);
                    boolean expired = duration > 0 && this.splashTime > duration;
                    if (ResourceCache.lookup(0, this.splashFrame, 5) == 1 && !this.phaseInited) {
                        expired = false;
                    }
                    // Once loading is done, a row with column 2 set can also be skipped by the
                    // keys in 4112 or by a tap.
                    if (expired || (this.phase >= 11 && ResourceCache.lookup(0, this.splashFrame, 2) != 0 && (this.isKeyAllowed(4112) || this.consumeTap()))) {
                        this.nextSplashFrame();
                    }
                    break;
                }
                case 1: {
                    // Exceptions from the level are printed and the frame goes on, so paint and
                    // the sound queue still run.
                    try {
                        this.levelscreen.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 2: {
                    Display.advance(true);
                    this.menuscreen.tick();
                    if (this.soundmenuoption) {
                        this.updateMusic();
                        this.soundmenuoption = false;
                    }
                    break;
                }
                case 3: {
                    // When game select becomes inactive, play returns to the menu.
                    if (this.gameselectscreen.isActive()) {
                        Display.advance(true);
                        this.gameselectscreen.handleKeys();
                        break;
                    }
                    this.setState(2);
                    break;
                }
                case 4: {
                    Display.step();
                    // Either choice starts closing the panel; the action runs only after paint has
                    // shrunk panelHeight to 0.
                    if (this.isKeyAllowed(4144)) {
                        this.resultChoice = 0;
                        this.panelDirection = -1;
                    } else if (this.isKeyAllowed(524352)) {
                        this.resultChoice = 1;
                        this.panelDirection = -1;
                    }
                    if (this.panelDirection == -1 && this.panelHeight <= 0) {
                        switch (this.resultChoice) {
                            case 0: {
                                this.handleMenuEvent(15);
                                break;
                            }
                            case 1: {
                                // Going back to the menu selects option 60 after a mode and option
                                // 8 after a level.
                                this.menuscreen.stopScroll();
                                this.menuscreen.setLayoutMode(0, true);
                                this.setState(2);
                                this.menuscreen.selectEntry(-1, -1, 0, 0);
                                if (this.levelscreen.overlay != null) {
                                    this.menuscreen.selectOption(60);
                                    break;
                                }
                                this.menuscreen.selectOption(8);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            this.inputBlocked = false;
        }
        // Plays the queued sound once its wait is over. The next sound may start no sooner than
        // max(500, delay) ms later, so a delay of 1200 waits 1200 ms and one of 300 waits 500 ms.
        // If playSound throws, pendingSound stays set and is tried again on the next update.
        if (this.pendingSound >= 0 && this.nextSoundTime < System.currentTimeMillis()) {
            try {
                this.soundmanager.playSound(this.pendingSound);
                // The low 24 bits hold the delay; the shift pair then sign-extends them from bit
                // 21.
                int delay = Tables.tints[this.pendingSound] & 16777215;
                this.nextSoundTime = System.currentTimeMillis() + Math.max(500, delay << 10 >> 10);
                new StringBuffer().append("I>Playing sound ").append(this.pendingSound).toString();
                this.pendingSound = -1;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Until initialization is done, each call sets started and draws a filled screen with the
     * loading bar. Afterwards it draws the pause overlay, the portrait message or the current
     * state, then the message box and the FPS counter.
     */
    public final void paint(Painter painter) {
        if (this.started && !this.needInit) {
            SceneFactory.beginFrame(painter);
            painter.setClip(0, 0, this.canvasWidth, this.height);
            if (this.pauseOverlay) {
                // The pause band is two font heights tall and centred; text 23 moves one pixel per
                // 10 ms. Two copies are drawn half a scroll range apart: with width 360 and text
                // width 120 the range is 480, so at time 2000 they sit at x = 80 and x = 320.
                int centerY = this.height >> 1;
                this.setFont(0);
                int seplineHeight = SceneFactory.getFontHeight() << 1;
                int verticalPos = centerY - (seplineHeight >> 1);
                painter.setColor(399396);
                painter.fillRect(0, 0, this.canvasWidth, this.height);
                painter.setColor(0);
                painter.fillRect(0, verticalPos, this.canvasWidth, seplineHeight);
                this.drawSeplines(painter, verticalPos, seplineHeight);
                int scrollRange = this.canvasWidth + this.pauseTextWidth;
                int curOffset = Math.abs((int)(this.timenow / 10L)) % scrollRange - this.pauseTextWidth;
                int centOffset = Math.abs((int)(this.timenow / 10L) + (scrollRange >> 1)) % scrollRange - this.pauseTextWidth;
                this.drawString(23, curOffset, centerY - (SceneFactory.getFontHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                this.drawString(23, centOffset, centerY - (SceneFactory.getFontHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            } else if (this.isSplash) {
                painter.setColor(399396);
                painter.fillRect(0, 0, this.canvasWidth, this.height);
                // Lines start at index 1 and the whole block is centred vertically: 3 lines of
                // height 20 on a height of 360 start at y = 150.
                short lineCount = this.splashOffsets[0];
                this.setFont(0);
                int lineH = SceneFactory.getFontHeight();
                SceneFactory.drawTextLines(this.splashText, this.splashOffsets, 1, lineCount, this.canvasWidth >> 1, this.height - lineCount * lineH >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                switch (this.state) {
                    case 0: {
                        // Column 3 of the splash row gives the background color and column 0 the
                        // image, drawn centred.
                        this.fillScreen(painter, ResourceCache.lookup(0, this.splashFrame, 3));
                        int splashId = ResourceCache.lookup(0, this.splashFrame, 0);
                        ImageHolder splash = ResourceCache.loadAsset(splashId);
                        if (splashId == 109 && splash == null) {
                            splash = ResourceCache.loadAsset(68);
                        }
                        if (splash == null) {
                            new StringBuffer().append("E>Splash ").append(this.splashFrame).append(" not found: ").append(splashId).toString();
                        } else {
                            painter.drawImage(splash, this.canvasWidth >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // The bar shows until phase reaches 11; after that a skippable row shows
                        // text 92 at 960/1024 of the height, on for 500 ms and off for 500 ms.
                        if (this.phase < 11) {
                            this.drawLoadingBar(painter);
                            break;
                        }
                        if (ResourceCache.lookup(0, this.splashFrame, 2) != 0 && (this.splashTime / 500 & 1) == 0) {
                            this.drawString(92, this.canvasWidth >> 1, this.height * 960 >> 10, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        break;
                    }
                    case 1: {
                        try {
                            this.levelscreen.paint(painter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 2: {
                        this.menuscreen.draw(painter);
                        break;
                    }
                    case 3: {
                        this.gameselectscreen.paint(painter);
                        break;
                    }
                    case 4: {
                        Display.drawBackground(painter);
                        // Opening moves the height a third of the way to four font heights each
                        // frame, and closing halves it until it is under 2, when it snaps to 0.
                        // With a target of 64 the height runs 0, 21, 35, 44 and so on.
                        int lineH = SceneFactory.getFontHeight() << 2;
                        if (this.panelDirection > 0) {
                            this.panelHeight += (lineH - this.panelHeight) / 3;
                        } else if (this.panelHeight >= 2) {
                            this.panelHeight += (0 - this.panelHeight) / 2;
                        } else {
                            this.panelHeight = 0;
                        }
                        int panelY = this.height - this.panelHeight >> 1;
                        int rowHeight = this.menuscreen.getLineHeight();
                        // ratio steps 0, 51, … 969 over 20 ticks, and fadeIn flips every 20 ticks,
                        // so the panel color swings from primary to secondary and back.
                        boolean fadeIn = (this.tick / 20 & 1) == 0;
                        int ratio = this.tick % 20 * 51;
                        int centerX = this.canvasWidth >> 1;
                        if (this.panelHeight > 0) {
                            Renderer.resetClip(painter);
                            painter.setColor(Renderer.blendColor(this.menuscreen.getSecondaryColor(), 0, fadeIn ? 1024 - ratio : ratio));
                            painter.fillRect(0, panelY, this.canvasWidth, this.panelHeight);
                            painter.setClip(0, panelY, this.canvasWidth, this.panelHeight);
                            // Text 28 sits one and a half rows above the middle, the highlighted
                            // result row below it, and text 57 or 72 one row lower.
                            int textY = (this.height >> 1) - rowHeight * 3 / 2;
                            this.setFont(0);
                            this.drawString(28, centerX, textY, Graphics.TOP | Graphics.HCENTER);
                            textY += rowHeight;
                            painter.setColor(Renderer.blendColor(this.menuscreen.getPrimaryColor(), this.menuscreen.getSecondaryColor(), ratio));
                            painter.fillRect(0, textY, this.canvasWidth, rowHeight);
                            // The label is built once per showing: it is text 95 with the score
                            // after a level or when the mode's column-0 option is 0, and text 94
                            // with a formatted time when that option is 1.
                            if (this.resultText == null) {
                                PackedString label;
                                if (this.levelscreen.overlay == null) {
                                    label = SceneFactory.getText(95, null);
                                } else {
                                    Mode overlay = this.levelscreen.overlay;
                                    int curTimeBarValue = this.menuscreen.getOptionValueAt(overlay.getCategory(), 0);
                                    label = curTimeBarValue == 0 ? SceneFactory.getText(95, null) : (curTimeBarValue == 1 ? SceneFactory.getText(94, null) : null);
                                }
                                PackedString strLabel = label.concatText(" ");
                                if (this.levelscreen.overlay == null) {
                                    this.valueText = new PackedString(String.valueOf(this.levelscreen.score));
                                } else {
                                    Mode overlay = this.levelscreen.overlay;
                                    int curTimeBarValue = this.menuscreen.getOptionValueAt(overlay.getCategory(), 0);
                                    int value = this.levelscreen.overlay.getTimer();
                                    // An unfinished bonus mode shows "---" instead of a value.
                                    if (overlay.isBonus() && !overlay.isFinished()) {
                                        value = -1;
                                    }
                                    if (value == -1) {
                                        this.valueText = new PackedString("---");
                                    } else if (curTimeBarValue == 0) {
                                        this.valueText = new PackedString(String.valueOf(this.levelscreen.score));
                                    } else if (curTimeBarValue == 1) {
                                        this.valueText = MenuScreen.formatTime(value);
                                    }
                                }
                                this.resultText = strLabel.concat(this.valueText);
                            }
                            SceneFactory.drawText(this.resultText, centerX, textY, Graphics.TOP | Graphics.HCENTER);
                            this.drawString(this.levelscreen.overlay == null ? 57 : 72, centerX, textY + rowHeight, Graphics.TOP | Graphics.HCENTER);
                            Renderer.resetClip(painter);
                            this.drawSeplines(painter, panelY, this.panelHeight);
                        }
                        this.menuscreen.setLabels(6, 7, false);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // The message is drawn on a primary-color band two lines tall; its time runs down only
            // on frames that are painted.
            if (this.messageTimer > 0) {
                this.messageTimer -= this.getTimeDelta();
                painter.setColor(this.menuscreen.getPrimaryColor());
                int lineH = SceneFactory.getFontHeight();
                painter.fillRect(0, this.height / 2 - lineH, this.canvasWidth, lineH << 1);
                int x1 = this.canvasWidth / 2;
                int y = this.height / 2 - (lineH / 2);
                SceneFactory.drawText(this.messageText, x1, y, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.isCheatOn(0)) {
                try {
                    int integer = this.fps >> 10;
                    // The fraction is shown in tenths: 28160 & 1023 = 512 and 512 × 10 >> 10 = 5.
                    // Before the first sample fps is -1, so integer is -1 and only "FPS: " is
                    // drawn.
                    int decimal = (this.fps & 1023) * 10 >> 10;
                    this.fpsText.setLength(0);
                    this.fpsText.appendString("FPS: ");
                    if (integer >= 0) {
                        this.fpsText.appendInt(integer);
                        this.fpsText.appendString(".");
                        this.fpsText.appendInt(decimal);
                    }
                    this.setFont(1);
                    SceneFactory.drawText(this.fpsText, 0, 0, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    new StringBuffer().append("E>Drawing FPS failed. ").append(e).toString();
                }
            }
            return;
        }
        // The first paint only sets started, which lets the next update run initialization.
        this.started = true;
        SceneFactory.beginFrame(painter);
        painter.fillRect(0, 0, GameScreen.getInstance().getWidth(), GameScreen.getInstance().getHeight());
        this.drawLoadingBar(painter);
    }

    /**
     * Centres an oval in the box with each diameter capped at 360: a 400×100 box at (0, 0) gives
     * an oval at (20, 0) sized 360×100, outlined through 360 degrees. fillArcShape does the same
     * with a fill.
     */
    public static final void drawArcShape(Painter painter, int posX, int posY, int wid, int hig, int startAngle, int arcAngle) {
        int arcXOffset = posX + wid / 2;
        int arcYOffset = posY + hig / 2;
        int arcOvalDiameterX = Math.min(wid, 360);
        int arcOvalDiameterY = Math.min(hig, 360);
        int arcX = arcXOffset - arcOvalDiameterX / 2;
        int arcY = arcYOffset - arcOvalDiameterY / 2;
        painter.graphics.drawArc(arcX, arcY, arcOvalDiameterX, arcOvalDiameterY, 0, 360);
    }

    public static final void fillArcShape(Painter painter, int posX, int posY, int wid, int hig, int startAngle, int arcAngle) {
        int arcXOffset = posX + wid / 2;
        int arcYOffset = posY + hig / 2;
        int arcOvalDiameterX = Math.min(wid, 360);
        int arcOvalDiameterY = Math.min(hig, 360);
        int arcX = arcXOffset - arcOvalDiameterX / 2;
        int arcY = arcYOffset - arcOvalDiameterY / 2;
        painter.graphics.fillArc(arcX, arcY, arcOvalDiameterX, arcOvalDiameterY, 0, 360);
    }

    /**
     * Ignored until update has run init and load step 2 has built the menu.
     */
    public final void pause() {
        if (!this.needInit && this.phase > 2) {
            this.pauseGame(false);
        }
    }

    /**
     * The split point starts at the right edge and moves a tenth of the width per drawSeplines
     * call.
     */
    private void resetSeplines() {
        this.splitX = this.canvasWidth;
        this.splitStep = this.canvasWidth / 10;
    }

    /**
     * false opens the scrolling pause overlay and measures text 23 for its scroll range. true
     * switches to the menu, selecting the mode or level pause entry and option 10, and marks
     * menuPaused.
     */
    private void pauseGame(boolean toMenu) {
        this.soundmanager.stopCurrent();
        if (!toMenu) {
            this.pauseOverlay = true;
            this.resetSeplines();
            SceneFactory.getText(23, this.textBuffer);
            this.pauseTextWidth = SceneFactory.getTextWidth(this.textBuffer);
            return;
        }
        this.menuPaused = true;
        this.menuscreen.snapScrollBase(550);
        this.menuscreen.stopScroll();
        this.setState(2);
        if (this.levelscreen.overlay != null) {
            this.menuscreen.selectEntry(-1, -1, 2, 0);
        } else {
            this.menuscreen.selectEntry(-1, -1, 1, 0);
        }
        this.menuscreen.selectOption(10);
        this.menuscreen.setLayoutMode(0, true);
    }

    /**
     * Acts only after pauseSound: it clears the queue and lets the next sound play at once; with
     * sound on it also stops sound 0.
     */
    public final void resume() {
        if (this.soundpause) {
            this.soundpause = false;
            if (this.options[1] != 0) {
                this.soundmanager.stopSound(0);
                this.nextSoundTime = 0L;
            }
            this.nextSoundTime = System.currentTimeMillis();
            this.pendingSound = -1;
        }
    }

    /**
     * Loops without end (-1) and queues sound 0; resetTimer sets the wait to 0 so it can start on
     * the next update.
     */
    private void pauseSound(boolean resetTimer) {
        this.soundpause = true;
        this.soundmanager.setLoopCount(-1);
        if (resetTimer) {
            this.nextSoundTime = 0L;
        }
        this.pendingSound = -1;
        this.queueSound(0);
    }

    /**
     * Closing the overlay makes the level or menu skip its next frame and, outside the portrait
     * message, re-queues the pause sound if it was paused. Otherwise it ends a menu pause by
     * restoring the scroll base to 600.
     */
    private void unpause() {
        if (this.pauseOverlay) {
            if (this.state == 1) {
                this.levelscreen.skipFrame = true;
            } else if (this.state == 2) {
                this.menuscreen.skipNextTick();
            }
            if (!this.isSplash && this.soundpause) {
                this.pauseSound(true);
            }
            this.pauseOverlay = false;
            return;
        }
        if (this.menuPaused) {
            this.menuPaused = false;
            this.menuscreen.setScrollBase(600, false);
        }
    }

    /**
     * Runs once per update that advances a state. Four captured keys are compared with the first
     * four columns of each row, and the first match applies. For example, 512, 128, 128, 1024
     * matches row 12, which only shows its label. A sequence with no match, or one older than 3000
     * ms, is dropped.
     */
    private void checkCheats() {
        if (this.timenow - this.cheatStartTime > 3000L) {
            this.cheatKeyCount = -1;
            return;
        }
        if (this.cheatKeyCount == 4) {
            for (int row = 0; row < cheats.length; ++row) {
                boolean matches = true;
                for (int i = 0; matches && i < 4; ++i) {
                    matches = this.cheatKeys[i] == cheats[row][i];
                }
                if (!matches) continue;
                this.cheatKeyCount = -1;
                switch (row) {
                    // Rows 1 to 3 set gun modes, 7 to 9 turn the boss bit on and start popups 2, 1
                    // and 0, and 10 clears the bit and the popup.
                    case 1: {
                        this.levelscreen.setGunMode(3);
                        break;
                    }
                    case 2: {
                        this.levelscreen.setGunMode(2);
                        break;
                    }
                    case 3: {
                        this.levelscreen.setGunMode(1);
                        break;
                    }
                    case 7: {
                        this.setBossActive(true);
                        this.levelscreen.startPopup(2);
                        break;
                    }
                    case 8: {
                        this.setBossActive(true);
                        this.levelscreen.startPopup(1);
                        break;
                    }
                    case 9: {
                        this.setBossActive(true);
                        this.levelscreen.startPopup(0);
                        break;
                    }
                    case 10: {
                        this.setBossActive(false);
                        this.levelscreen.popup = null;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows marked as toggles flip the row's bit of cheatFlags and report ON or OFF. The
                // others act once.
                if (cheats[row][4] != 0) {
                    StringBuffer buffer = new StringBuffer().append(cheatString[row]);
                    this.cheatFlags ^= 1 << row;
                    this.showMessage(new PackedString(buffer.append(this.isCheatOn(row) ? "ON" : "OFF").toString()));
                } else {
                    this.showMessage(cheatString[row]);
                }
                // Turning the FPS display on restarts averaging, so the first second is taken as
                // is.
                if (row == 0 && this.isCheatOn(0)) {
                    this.fps = -1;
                    this.fpsFrames = 0;
                    this.fpsTime = this.timenow;
                }
                return;
            }
            this.cheatKeyCount = -1;
        }
    }

    /**
     * Keys are ignored while loading, except to close the overlay; a code of 0 is dropped.
     */
    public final void keyPressed(int keyCode) {
        if (!this.phaseInited && !this.pauseOverlay) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        this.handleKey(keyCode);
    }

    /**
     * Pointer presses also come here, with a touch zone's key bits, or 0 when no zone was hit. The
     * start key begins capture and the next four keys fill cheatKeys whatever else they do.
     */
    private void handleKey(int keyCode) {
        if (keyCode == 262144) {
            this.cheatKeyCount = 0;
            this.cheatStartTime = this.timenow;
        } else if (this.cheatKeyCount >= 0 && this.cheatKeyCount < 4) {
            this.cheatKeys[this.cheatKeyCount++] = keyCode;
        }
        if (this.pauseOverlay) {
            this.unpause();
            return;
        }
        // Game select sees keys in both menu and game select states.
        if (this.gameselectscreen != null && (this.state == 2 || this.state == 3)) {
            this.gameselectscreen.pressKey(keyCode);
        }
        switch (this.state) {
            case 1: {
                // During play, keys in 0x80040 pause into the menu.
                if ((keyCode & 0x80040) != 0) {
                    this.pauseGame(true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Entering state 1 first sets up the touch zones; starting a level drops any resume record.
     */
    private void startLevel(int level) {
        try {
            this.setState(1);
            this.levelscreen.loadLevel(level);
            this.levelscreen.restart(false);
            this.clearResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null overlay marks mode play; setState, the result panel and the menu events check it
     * to tell modes from levels.
     */
    private void startMode(int mode, int arg) {
        this.setState(1);
        LevelScreen levelScreen = this.levelscreen;
        levelScreen.reset(false, true);
        levelScreen.overlay = Mode.create(mode, levelScreen, arg);
    }

    /**
     * Applies a menu action by id and returns 0 for ids it does not handle, 2 or 3 otherwise.
     */
    public final int handleMenuEvent(int menuId) {
        switch (menuId) {
            case 3: {
                if (this.soundmanager != null) {
                    this.soundmanager.stopCurrent();
                }
                SDKMIDlet.stop();
                return 3;
            }
            case 4: {
                this.setState(3);
                return 2;
            }
            case 7: {
                this.options[1] = (byte)(1 - this.options[1]);
                this.applySoundOption();
                this.saveOptions();
                return 2;
            }
            case 9: {
                this.menuscreen.handleCommand(menuId);
                this.menuscreen.selectEntry(-1, -1, 27, 0);
                return 3;
            }
            case 10: {
                // A reset keeps the language and sound bytes, deletes the resume record and clears
                // scores.
                this.clearOptions();
                this.saveOptions();
                this.clearResume();
                this.menuscreen.resetScores();
                this.menuscreen.goBack();
                return 2;
            }
            case 11: {
                this.setState(1);
                // Restores the saved game only when load step 9 found one.
                if (this.resumeAvailable) {
                    this.levelscreen.restart(this.resumeAvailable);
                    this.clearResume();
                }
                return 2;
            }
            case 12: {
                this.setState(4);
                return 2;
            }
            case 13: {
                // Items from 45 hold five levels each: item 47 with option 3 starts level 5 × 2 +
                // 3 = 13. The first level start shows unlock screen 48 once.
                this.startLevel(5 * (this.menuscreen.getCurrentItem() - 45) + this.menuscreen.getCurrentOption());
                if (!this.isOptionFlag(0)) {
                    this.showUnlock(0);
                }
                return 2;
            }
            case 14: 
            case 24: {
                // Stores the menu column values in options 7 to 9 for load step 5 to restore.
                this.options[7] = (byte)this.menuscreen.getColumnValue(0);
                this.options[8] = (byte)this.menuscreen.getColumnValue(1);
                this.options[9] = (byte)this.menuscreen.getColumnValue(2);
                this.saveOptions();
                return 2;
            }
            case 15: {
                // Retry resets and restarts the current mode, or reloads the same level.
                if (this.levelscreen.overlay != null) {
                    this.levelscreen.reset(false, false);
                    this.levelscreen.overlay.reset();
                    this.setState(1);
                } else {
                    this.startLevel(this.levelscreen.levelIndex);
                }
                return 2;
            }
            case 16: {
                this.setState(4);
                return 2;
            }
            case 17: {
                this.setSound(true);
                return 2;
            }
            case 18: {
                this.setSound(false);
                return 2;
            }
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 23: {
                // Ids 19 to 23 start modes 0 to 4, with unlock bits 1 to 5 and unlock screens 49
                // to 53.
                int mode = menuId - 19;
                int flagBit = mode + 1;
                this.startMode(mode, this.menuscreen.getCurrentOption());
                if (!this.isOptionFlag(flagBit)) {
                    this.showUnlock(flagBit);
                }
                return 2;
            }
            case 25: {
                this.menuscreen.selectEntry(40, 0, 0, 0);
                this.menuscreen.resetHighlight(1024);
                if (this.levelscreen.overlay != null) {
                    this.menuscreen.selectOption(60);
                } else {
                    this.menuscreen.selectOption(8);
                    this.clearResume();
                }
                return 2;
            }
            case 26: {
                int mode = this.levelscreen.overlay.getDifficulty();
                this.menuscreen.selectEntry(41, 0, 9, 0);
                this.menuscreen.resetHighlight(1024);
                this.menuscreen.selectOption(mode + 66);
                return 2;
            }
            case 27: {
                this.setState(1);
                return 2;
            }
            case 28: {
                this.setState(1);
                // Marks the unlock screen from showUnlock as seen, so it isn't shown again.
                this.options[10] |= 1 << this.unlockedIndex;
                this.saveOptions();
                return 2;
            }
            case 29: {
                // Clearing all bits makes every unlock screen show again.
                this.options[10] = 0;
                this.saveOptions();
                this.menuscreen.goBack();
                return 2;
            }
            case 30: {
                this.startMode(this.levelscreen.overlay.getCategory(), this.menuscreen.getCurrentOption());
                return 2;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Saves the choice and returns to state 0, which picks up the splash sequence at the current
     * row.
     */
    private void setSound(boolean on) {
        this.options[1] = (byte)(on ? 1 : 0);
        this.applySoundOption();
        this.saveOptions();
        this.menuscreen.selectEntry(-1, -1, 0, this.menuscreen.findEnabledOption(0));
        this.menuscreen.setLayoutMode(0, true);
        this.setState(0);
    }

    /**
     * Only a real change updates the sizes and asks update to re-check orientation.
     */
    public final void setSize(int width, int height) {
        if (width != this.canvasWidth || height != this.height) {
            this.canvasWidth = width;
            this.height = height;
            if (this.menuscreen != null) {
                this.menuscreen.setSize(width, height);
            }
            this.needCalcSplash = true;
        }
    }

    /**
     * Game select gets raw coordinates. Otherwise the press is mapped to zone keys, sent through
     * handleKey, latched for the next update, passed to the level once it exists, and left as a
     * pending tap.
     */
    public final void pointerPressed(int x, int y, long l) {
        if (this.state == 3 && !this.pauseOverlay) {
            this.gameselectscreen.handlePointer(x, y);
            return;
        }
        if (this.pointer != null) {
            this.pointer.set(x, y);
            // Keys of the first touch zone that contains the point.
            int keys = 0;
            for (int i1 = 0; i1 < this.touchZoneCount && keys == 0; ++i1) {
                int[] zone = this.touchZones[i1];
                if (x >= zone[0] && x <= zone[2] && y >= zone[1] && y <= zone[3]) {
                    // Marks the zone as hit; the hit flag is cleared again only when addTouchZone
                    // refills the row.
                    zone[5] = 1;
                    keys |= zone[4];
                }
            }
            this.handleKey(keys);
            this.touchPressed |= keys;
            if (this.phase > 8) {
                this.levelscreen.onTouch(x, l);
            }
            this.tapPending = true;
            new StringBuffer().append("I> Pointer pressed at ").append(x).append(", ").append(y).append(" keys:").append(keys).toString();
        }
    }

    /**
     * Setting every bit in touchReleased clears all touch keys on the next update.
     */
    public final void pointerReleased(int x, int y) {
        if (this.state == 3 && !this.pauseOverlay) {
            return;
        }
        if (this.pointer != null) {
            this.pointer.set(-1, -1);
            this.touchReleased = -1;
            if (this.phase > 8) {
                LevelScreen levelScreen = this.levelscreen;
                levelScreen.touching = false;
                levelScreen.touchActive = false;
            }
            this.tapPending = false;
            new StringBuffer().append("I> Pointer released at ").append(x).append(", ").append(y).toString();
        }
    }

    public final void pointerDragged(int x, int y, long l) {
        if (this.pointer != null) {
            this.pointer.set(x, y);
            if (this.phase > 8) {
                this.levelscreen.onTouch(x, l);
            }
            new StringBuffer().append("I> Pointer dragged to ").append(x).append(", ").append(y).toString();
        }
    }

    /**
     * Index 0 or 1 only; the text calls that follow use this font.
     */
    public final void setFont(int fontIndex) {
        SceneFactory.setFont(this.fonts[fontIndex]);
    }

    /**
     * Fetches text into the shared buffer, so a string drawn here is overwritten by the next text
     * call.
     */
    public final void drawString(int stringIndex, int x, int y, int anchor) {
        SceneFactory.getText(stringIndex, this.textBuffer);
        SceneFactory.drawText(this.textBuffer, x, y, anchor);
    }

    public static void drawString(PackedString s, int x, int y, int anchor) {
        SceneFactory.drawText(s, x, y, anchor);
    }

    public final void drawFormattedString(int stringIndex, int value, int x, int y) {
        SceneFactory.formatText(stringIndex, value, this.textBuffer);
        SceneFactory.drawText(this.textBuffer, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * SceneFactory may return a new object, which replaces the shared buffer.
     */
    public final void drawOption(int option, int stringIndex, int x, int y) {
        this.textBuffer = SceneFactory.getOptionText(option, stringIndex, this.textBuffer);
        SceneFactory.drawText(this.textBuffer, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    private static void preloadResources(int sceneId) {
        if (!SceneFactory.hasScene(sceneId)) {
            SceneFactory.loadScene(sceneId);
        }
    }

    /**
     * The switch prepares the new state before state is written, so code here still sees the old
     * state.
     */
    public final void setState(int newState) {
        new StringBuffer().append("STATE CHANGE : ").append(this.state).append(" ").append(newState).toString();
        switch (newState) {
            case 1: {
                this.touchZoneCount = 0;
                // Entering play adds two square zones in the bottom corners, 150/1024 of the
                // shorter side wide: on 640×360 that is 52 pixels, giving (0, 308)–(52, 360) and
                // (588, 308)–(640, 360). Their key bits are the same ones the result panel reads.
                int currArg = this.canvasWidth < this.height ? this.canvasWidth : this.height;
                int mSize = currArg * 150 >> 10;
                this.addTouchZone(0, this.height - mSize, mSize, this.height, 4144);
                this.addTouchZone(this.canvasWidth - mSize, this.height - mSize, this.canvasWidth, this.height, 524352);
                this.resultChecked = 0;
                this.soundmanager.setLoopCount(1);
                break;
            }
            case 2: {
                this.menuscreen.drawFrame();
                break;
            }
            case 3: {
                Renderer.preloadResources(4);
                this.gameselectscreen.init();
                break;
            }
            case 4: {
                // On the first entry after play starts, a qualifying mode result or score selects
                // its grid cell or score slot and goes to the menu instead of showing the panel.
                boolean showResult = true;
                if (this.resultChecked == 0) {
                    this.resultChecked = 1;
                    boolean done;
                    if (this.levelscreen.overlay != null) {
                        Mode cOverlay = this.levelscreen.overlay;
                        if ((!cOverlay.isBonus() || cOverlay.isFinished()) && this.menuscreen.canAdjustValue(cOverlay.getCategory(), cOverlay.getDifficulty(), cOverlay.getTimer())) {
                            this.menuscreen.stopScroll();
                            this.menuscreen.selectGridCell(cOverlay.getCategory(), cOverlay.getDifficulty(), cOverlay.getTimer());
                            done = true;
                        } else {
                            done = false;
                        }
                    } else {
                        int row = this.menuscreen.findRowAt(this.levelscreen.score);
                        if (row >= 0) {
                            this.menuscreen.stopScroll();
                            this.menuscreen.selectSlot(row, this.levelscreen.score);
                            done = true;
                        } else {
                            done = false;
                        }
                    }
                    if (done) {
                        newState = 2;
                        showResult = false;
                    }
                }
                // Showing the panel restarts its opening animation and result line, and drops any
                // resume record.
                if (showResult) {
                    this.resetSeplines();
                    this.panelHeight = 0;
                    this.resultChoice = -1;
                    this.panelDirection = 1;
                    this.resultText = null;
                    this.clearResume();
                }
                break;
            }
            default: {
                break;
            }
        }
        this.state = newState;
    }

    public final void fillScreen(Painter painter, int n) {
        painter.setClip(0, 0, this.canvasWidth, this.height);
        painter.setColor(n);
        painter.fillRect(0, 0, this.canvasWidth, this.height);
    }

    /**
     * Reads resources 7 to 21, then loads and registers each sound 0 to 14 that has data, and
     * picks the default sound id.
     */
    private void loadSoundBanks() {
        int i1;
        for (i1 = 7; i1 < 22; ++i1) {
            ResourceCache.loadBytes(i1);
        }
        for (i1 = 0; i1 < 15; ++i1) {
            if (!Renderer.hasSound(i1)) continue;
            this.loadSoundData(i1);
            this.soundmanager.load(i1);
        }
        if (Renderer.hasSound(1)) {
            sound_bank = 1;
        } else if (Renderer.hasSound(5)) {
            sound_bank = 5;
        }
    }

    /**
     * A resource of one byte or less counts as no sound.
     */
    private static boolean hasSound(int soundId) {
        if (ResourceCache.loadBytes(Tables.tints[soundId] >>> 24).length > 1) {
            return true;
        }
        return false;
    }

    public static void drawSpriteAt(Painter painter, int imageId, int frame, PooledPoint pos) {
        Renderer.drawSpriteCentered(painter, imageId, frame, pos.x, pos.y);
    }

    /**
     * Sheets store frames stacked vertically. The clip shows one frame whose bottom edge is at y,
     * centred on x: with h = 32, frame 2 and y = 100 the image top is at 4, so rows 64 to 95 fall
     * in the clip 68 to 100.
     */
    public static void drawSpriteCentered(Painter painter, int imageId, int frame, int x, int y) {
        ImageHolder sprite = Tables.sprites[imageId];
        int h = Renderer.spriteHeight(imageId);
        int w = Renderer.spriteWidth(imageId);
        int left = x - (w >> 1);
        painter.setClip(left, y - h, w, h);
        painter.drawImage(sprite, left, y - (frame + 1) * h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The position bits match the Graphics anchors HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM
     * (32); without them the frame's top-left is at (x, y).
     */
    public static void drawSpriteAnchored(Painter painter, int imageId, int frame, int x, int y, int position) {
        ImageHolder sprite = Tables.sprites[imageId];
        int h = Renderer.spriteHeight(imageId);
        int w = Renderer.spriteWidth(imageId);
        int dx = (position & 1) != 0 ? w >> 1 : ((position & 8) != 0 ? w : 0);
        int dy = (position & 2) != 0 ? h >> 1 : ((position & 32) != 0 ? h : 0);
        painter.setClip(x - dx, y - dy, w, h);
        painter.drawImage(sprite, x - dx, y - dy - frame * h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Nine bits each, so widths and heights read back in the range 0 to 511.
     */
    public static int spriteWidth(int id) {
        return Tables.codes[id] >>> 8 & 511;
    }

    public static int spriteHeight(int id) {
        return Tables.codes[id] >>> 17 & 511;
    }

    public static void resetClip(Painter painter) {
        painter.setClip(0, 0, instance.canvasWidth, instance.height);
    }

    /**
     * Evicts the current image unless a later row uses it, then moves on. After the last row it
     * closes the resource cache and opens the menu. A row with column 4 set opens the menu early:
     * the language selection entry 26 when the scene search failed (pendingScene -3 picks option
     * 2), otherwise entry 27.
     */
    private void nextSplashFrame() {
        int frameCount = ResourceCache.getRecordCount(0);
        int splashId = ResourceCache.lookup(0, this.splashFrame, 0);
        if (splashId >= 0) {
            boolean usedLater = false;
            for (int frame = this.splashFrame + 1; frame < frameCount && !usedLater; ++frame) {
                if (splashId == ResourceCache.lookup(0, frame, 0)) {
                    usedLater = true;
                }
            }
            if (!usedLater) {
                ResourceCache.evict(splashId);
            }
        }
        this.splashTime = 0;
        ++this.splashFrame;
        if (this.splashFrame >= frameCount) {
            PackedResourceStream.closeCache();
            this.setState(2);
            return;
        }
        if (ResourceCache.lookup(0, this.splashFrame, 4) == 1) {
            this.setState(2);
            if (this.pendingScene < 0) {
                this.menuscreen.selectEntry(-1, -1, 26, -1 - this.pendingScene);
                this.pendingScene = 0;
                return;
            }
            this.menuscreen.selectEntry(-1, -1, 27, 0);
        }
    }

    // Mixes two RGB colors; ratio runs from 0 (first color) to 1024 (second color).
    public static int blendColor(int rgb1, int rgb2, int ratio) {
        // Each channel is scaled to 10 bits of headroom so the weighted sum stays under 2^31.
        // Mixing 0xFF0000 and 0x0000FF at 512 gives 0x7F007F.
        return ((rgb1 & 0xff0000) >> 6) * (1024 - ratio) + ((rgb2 & 0xff0000) >> 6) * ratio >> 20 << 16
                | ((rgb1 & 0xff00) << 2) * (1024 - ratio) + ((rgb2 & 0xff00) << 2) * ratio >> 20 << 8
                | ((rgb1 & 0xff) << 10) * (1024 - ratio) + ((rgb2 & 0xff) << 10) * ratio >> 20;
    }

    public static final int clamp(int value, int min, int max) {
        return value <= min ? min : (value >= max ? max : value);
    }

    public static final int sign(int n) {
        return n > 0 ? 1 : (n < 0 ? -1 : 0);
    }

    public final byte getOption(int index) {
        return this.options[index];
    }

    public final void setOption(int index, byte value) {
        this.options[index] = value;
    }

    /**
     * Bits of options[10] say which unlock screens have been seen: bit 0 for levels and bits 1 to
     * 5 for modes.
     */
    private boolean isOptionFlag(int bit) {
        return (this.options[10] & 1 << bit) != 0;
    }

    public final void saveOptions() {
        SceneFactory.writeData(0, this.options);
    }

    /**
     * Keeps bytes 0 and 1, the language and the sound flag.
     */
    private void clearOptions() {
        for (int i1 = 0; i1 < 11; ++i1) {
            if (i1 == 0 || i1 == 1) continue;
            this.options[i1] = 0;
        }
    }

    /**
     * Menu label 15 becomes text 15 joined with text 26 when sound is on or text 27 when off.
     */
    private void updateSoundLabel() {
        SceneFactory.getText(15, this.textBuffer);
        this.textBuffer = this.textBuffer.joinOne(this.options[1] != 0 ? SceneFactory.getText(26, null) : SceneFactory.getText(27, null));
        this.menuscreen.setCustomLabel(15, this.textBuffer);
        new StringBuffer().append("I> Setting IDS_TOGGLE_SOUND to ").append(this.textBuffer.toString()).toString();
    }

    /**
     * Switching off stops playback and empties the queue; switching on in the menu queues the menu
     * sound to play once.
     */
    private void applySoundOption() {
        this.updateSoundLabel();
        if (this.options[1] == 0) {
            this.soundpause = false;
            this.soundmanager.stopCurrent();
            this.pendingSound = -1;
            this.nextSoundTime = System.currentTimeMillis();
            return;
        }
        if (this.state == 2) {
            this.soundmanager.setLoopCount(1);
            this.queueSound(Renderer.sound_bank);
        }
    }

    /**
     * Item 44 selects option 31 + options[2] / 5, so a value of 12 selects 33; items 45 to 47
     * select 34 + options[2].
     */
    public final void refreshGridOption(int strIdx) {
        switch (strIdx) {
            case 44: {
                int blocker = this.options[2] / 5;
                this.menuscreen.selectOption(31 + blocker);
                break;
            }
            case 45: 
            case 46: 
            case 47: {
                this.menuscreen.selectOption(34 + this.options[2]);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Refreshes a menu item before it shows; item 0 resumes from the pause overlay and re-queues
     * the pause sound.
     */
    public final void updateMenuItem(int itemId) {
        switch (itemId) {
            case 0: {
                this.pauseSound(false);
                this.unpause();
                break;
            }
            case 8: {
                // Entries 66 up to 66, 67 or 70 are enabled once options[2] reaches 0, 10 or 14: a
                // value of 11 enables 66 and 67.
                int vis = this.options[2] >= 14 ? 70 : (this.options[2] >= 10 ? 67 : 66);
                for (int i1 = 66; i1 <= 70; ++i1) {
                    this.menuscreen.setEntryValue(itemId, i1, i1 <= vis ? 1 : 0);
                }
                return;
            }
            case 10: {
                this.menuscreen.setCurrentRow(0);
                return;
            }
            case 11: {
                this.menuscreen.setCurrentRow(1);
                return;
            }
            case 12: {
                this.menuscreen.setCurrentRow(2);
                return;
            }
            case 13: {
                this.menuscreen.setCurrentRow(3);
                return;
            }
            case 14: {
                this.menuscreen.setCurrentRow(4);
                return;
            }
            case 20: {
                this.updateSoundLabel();
                return;
            }
            case 44: {
                // Entry 31 + i is enabled once options[2] is at least 5 × i, or when cheat 11 is
                // on: a value of 7 enables 31 and 32.
                for (int i1 = 0; i1 < 3; ++i1) {
                    boolean blocked = this.options[2] < i1 * 5 && !this.isCheatOn(11);
                    this.menuscreen.setEntryValue(44, 31 + i1, blocked ? 0 : 1);
                }
                return;
            }
            case 45: 
            case 46: 
            case 47: {
                int resIdx = 0;
                switch (itemId) {
                    case 46: {
                        resIdx = 1;
                        break;
                    }
                    case 47: {
                        resIdx = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Entry 34 + 5 × resIdx + i is enabled when 5 × resIdx + i is at most options[2]:
                // for item 46 and a value of 7, entries 39 to 41 are enabled and 42 and 43 are
                // not.
                byte diff = this.options[2];
                for (int i1 = 0; i1 < 5; ++i1) {
                    boolean blocked = i1 + resIdx * 5 > diff && !this.isCheatOn(11);
                    this.menuscreen.setEntryValue(itemId, 34 + resIdx * 5 + i1, blocked ? 0 : 1);
                }
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds label 12 from text 13 joined with text 90 and the upper-cased MIDlet-Version
     * property, followed by text 12.
     */
    private void updateVersionLabel() {
        this.textBuffer = SceneFactory.getText(13, this.textBuffer);
        PackedString parts[] = {SceneFactory.getText(90, null), new PackedString(SDKMIDlet.getProperty("MIDlet-Version").toUpperCase())};
        this.textBuffer = this.textBuffer.join(parts);
        this.textBuffer = this.textBuffer.concat(SceneFactory.getText(12, null));
        this.menuscreen.setCustomLabel(12, this.textBuffer);
    }

    public final void optionsChanged() {
        this.updateVersionLabel();
    }

    /**
     * Stores the current language in options[0] so init can restore it.
     */
    public final void saveLanguage() {
        this.updateVersionLabel();
        this.options[0] = (byte)SceneFactory.getLanguage();
        this.saveOptions();
    }

    private void setResumeEnabled(boolean enabled) {
        new StringBuffer().append("Resume ").append(enabled).toString();
        this.menuscreen.setEntryValue(0, 24, enabled ? 1 : 0);
    }

    /**
     * Shows the text for 1500 ms of painted frames.
     */
    private void showMessage(PackedString string) {
        this.messageText = string;
        this.messageTimer = 1500;
    }

    /**
     * The split point moves by splitStep per call and bounces between 0 and width - 1. With width
     * 360 it starts at 360, moves to 396, is pulled back to 359, and the step becomes -36. Lines
     * left of it are white and those right of it grey.
     */
    private void drawSeplines(Painter painter, int y, int h) {
        this.splitX += this.splitStep;
        if (this.splitX >= this.canvasWidth) {
            this.splitX = this.canvasWidth - 1;
            this.splitStep = -this.splitStep;
        } else if (this.splitX < 0) {
            this.splitX = 0;
            this.splitStep = -this.splitStep;
        }
        painter.setColor(16777215);
        painter.drawLine(0, y, this.splitX, y);
        painter.drawLine(0, y + h, this.splitX, y + h);
        painter.setColor(8947848);
        painter.drawLine(this.splitX, y, this.canvasWidth, y);
        painter.drawLine(this.splitX, y + h, this.canvasWidth, y + h);
    }

    /**
     * True for a new press from GameScreen, or a touch key bit set on this update only; false on
     * the first frame after the overlay closes.
     */
    public final boolean isKeyAllowed(int keyCode) {
        if (this.inputBlocked) {
            return false;
        }
        if (!(GameScreen.isPressed(keyCode) || (keyCode & this.touchKeys) != 0 && (keyCode & this.prevTouchKeys) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * One pointer press can be taken only once, and not while input is blocked.
     */
    public final boolean consumeTap() {
        if (this.inputBlocked) {
            return false;
        }
        if (this.tapPending) {
            this.tapPending = false;
            return true;
        }
        return false;
    }

    /**
     * Unlike isKeyAllowed, a touch bit counts for as long as it is held.
     */
    public final boolean isHeldAllowed(int keyCode) {
        if (this.inputBlocked) {
            return false;
        }
        if (!(GameScreen.isHeld(keyCode) || (keyCode & this.touchKeys) != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Bounds are inclusive in pointerPressed. Rows come from the 10 allocated in init, so zones
     * can be added only after init and before the count reaches 10.
     */
    public final void addTouchZone(int left, int top, int right, int bottom, int keys) {
        this.touchZones[this.touchZoneCount][0] = left;
        this.touchZones[this.touchZoneCount][1] = top;
        this.touchZones[this.touchZoneCount][2] = right;
        this.touchZones[this.touchZoneCount][3] = bottom;
        this.touchZones[this.touchZoneCount][4] = keys;
        this.touchZones[this.touchZoneCount][5] = 0;
        ++this.touchZoneCount;
    }

    public final void clearTouchZones() {
        this.touchZoneCount = 0;
    }

    /**
     * Draws nothing until load step 7 has set the theme. Menus 23 and 24 get only the background;
     * during a menu pause text 23 blinks every 8 ticks at the top, otherwise assets 68 and 69 are
     * drawn centred.
     */
    public final void drawMenuBackground(Painter painter, int menuId) {
        if (this.phase <= 7) {
            return;
        }
        Display.drawBackground(painter);
        int scw = this.canvasWidth >> 1;
        if (menuId != 23 && menuId != 24) {
            if (this.menuPaused) {
                if ((this.tick >> 3 & 1) == 0) {
                    this.drawString(23, this.canvasWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
            } else {
                painter.drawImage(ResourceCache.loadAsset(68), scw, 100 * this.height >> 10, Graphics.TOP | Graphics.HCENTER);
                painter.drawImage(ResourceCache.loadAsset(69), scw, this.menuscreen.getFocusY() + this.menuscreen.getAreaHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Uses bit 10 of cheatFlags, the same bit as row 10 of the cheat table.
     */
    private void setBossActive(boolean active) {
        if (active) {
            this.cheatFlags |= 1024;
            return;
        }
        this.cheatFlags &= -1025;
    }

    public final boolean isCheatOn(int bit) {
        return (this.cheatFlags & 1 << bit) != 0;
    }

    /**
     * Removes without keeping order: the last element moves into the gap and the new count is
     * returned. With count 5 and index 1, slot 1 takes slot 4 and 4 is returned; when secondary is
     * set, the removed point is recycled first.
     */
    public static final int swapRemove(int index, int count, boolean secondary, PooledPoint[] spritePositions) {
        --count;
        if (secondary) {
            spritePositions[index].recycle();
        }
        spritePositions[index] = spritePositions[count];
        return count;
    }

    /**
     * Keeps a parallel int array in step with the point array.
     */
    public static final int swapRemove(int index, int count, boolean secondary, PooledPoint[] spritePositions, int[] data) {
        count = Renderer.swapRemove(index, count, secondary, spritePositions);
        data[index] = data[count];
        return count;
    }

    /**
     * Always recycles the point and also keeps a parallel boolean array in step.
     */
    public static final int swapRemove(int index, int count, PooledPoint[] spritePositions, int[] data, boolean[] flags) {
        count = Renderer.swapRemove(index, count, true, spritePositions, data);
        flags[index] = flags[count];
        return count;
    }

    public final int getWidth() {
        return this.canvasWidth;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte)value;
        buffer[offset + 1] = (byte)(value >> 8);
        buffer[offset + 2] = (byte)(value >> 16);
        buffer[offset + 3] = (byte)(value >> 24);
    }

    private static void packInts(int[] values, byte[] buffer) {
        for (int i1 = 0; i1 < values.length; ++i1) {
            Renderer.writeInt(values[i1], buffer, i1 << 2);
        }
    }

    /**
     * Masking each byte with 255 stops sign extension from spreading into the higher bytes.
     */
    static int readInt(byte[] buffer, int offset) {
        return buffer[offset] & 255 | (buffer[offset + 1] & 255) << 8 | (buffer[offset + 2] & 255) << 16 | (buffer[offset + 3] & 255) << 24;
    }

    private static void unpackInts(byte[] buffer, int[] values) {
        for (int i1 = 0; i1 < values.length; ++i1) {
            values[i1] = Renderer.readInt(buffer, i1 << 2);
        }
    }

    /**
     * Reuses the buffer when the size matches and writes record 2 straight away.
     */
    public final void setEntryData(int[] values) {
        if (this.entryBytes == null || this.entryBytes.length != values.length << 2) {
            this.entryBytes = new byte[values.length << 2];
        }
        Renderer.packInts(values, this.entryBytes);
        SceneFactory.writeData(2, this.entryBytes);
    }

    /**
     * Same as setEntryData, for record 3.
     */
    public final void setGridData(int[] values) {
        if (this.gridBytes == null || this.gridBytes.length != values.length << 2) {
            this.gridBytes = new byte[values.length << 2];
        }
        Renderer.packInts(values, this.gridBytes);
        SceneFactory.writeData(3, this.gridBytes);
    }

    /**
     * The bar is 900/1024 of the width, placed at 960/1024 of the height, and filled by phase /
     * 11. On a 360-wide screen w is 316, the fill area 314, and phase 5 fills (5120 / 11) × 314 >>
     * 10 = 142 pixels.
     */
    private void drawLoadingBar(Painter painter) {
        int w = this.canvasWidth * 900 >> 10;
        int h2 = this.height * 22 >> 10;
        int x = this.canvasWidth - w >> 1;
        int y = this.height * 960 >> 10;
        painter.setColor(11184810);
        painter.drawRect(x, y, w, h2);
        w -= 2;
        --h2;
        int filled = (this.phase << 10) / 11 * w >> 10;
        painter.setColor(16777215);
        painter.fillRect(x + 1, y + 1, filled, h2);
    }

    /**
     * Uses the same six-byte layout that load step 9 reads back.
     */
    public final void saveProgress() {
        this.progressData[0] = (byte)this.levelscreen.levelIndex;
        Renderer.writeInt(this.levelscreen.score, this.progressData, 1);
        this.progressData[5] = (byte)this.levelscreen.lives;
        SceneFactory.writeData(1, this.progressData);
    }

    /**
     * Deletes record 1 unless SceneFactory says it is already cleared, and hides menu entry 24.
     */
    private void clearResume() {
        this.resumeAvailable = false;
        if (!SceneFactory.isResumeCleared()) {
            SceneFactory.deleteData(1);
        }
        this.setResumeEnabled(false);
    }

    /**
     * Queues only sounds that have data. Outside play only sound 0 and sound_bank pass, and only
     * while sound is on. A higher id replaces a lower pending one: with 3 pending, 2 is ignored
     * and 5 takes its place.
     */
    public final void queueSound(int soundId) {
        if (!Renderer.hasSound(soundId)) {
            return;
        }
        if (this.state != 1 && soundId != 0 && soundId != sound_bank) {
            return;
        }
        if (this.options[1] != 0 && soundId > this.pendingSound) {
            new StringBuffer().append("I>Queueing sound ").append(soundId).toString();
            this.pendingSound = soundId;
        }
    }

    /**
     * Ignored before load step 2 has built the menu.
     */
    public final void setMenuPalette(int palette) {
        if (this.menuscreen != null) {
            this.menuscreen.setPalette(palette);
        }
    }

    /**
     * Opens unlock screen 48 + index in the menu and remembers index for menu event 28.
     */
    private void showUnlock(int index) {
        this.unlockedIndex = index;
        this.setState(2);
        index += 48;
        this.menuscreen.selectEntry(-1, -1, index, 0);
    }
}
