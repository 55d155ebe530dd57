/*
 * Provides a full-screen GameCanvas that collects key input and draws the Renderer. Key callbacks
 * set bits in pending masks and append events to a 16-slot ring. pollKeys, called once a frame,
 * folds those masks into held and just-pressed state and forwards queued presses to the scene.
 * isHeld and isPressed read that state statically. render paints the scene through a Painter bound
 * to the canvas Graphics once init has created both, and skips drawing while the MIDlet is paused.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas {
    private static GameScreen2 instance;
    private Painter drawable;
    public Renderer scene;
    private int[] keyTypes;
    private int[] keyCodes;
    private long[] keyTimes;
    private int queueHead;
    private int queueTail;
    /**
     * Key state is bit masks built by keyToMask. heldKeys and pressedKeys are the per-frame view;
     * the newly and repeated masks gather callbacks between polls.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int newlyPressed;
    private static int repeatedKeys;
    private static int newlyReleased;
    /**
     * While above zero, key callbacks are ignored; pollKeys counts it down by one each poll.
     */
    private static int ignoreInputTimer;
    private Graphics graphics;
    private boolean initialized;
	
    static {
        GameScreen2.instance = null;
        GameScreen2.ignoreInputTimer = 0;
    }
    
    public static GameScreen2 getInstance() {
        return GameScreen2.instance;
    }
    
    public final int getWidth() {
        // Fixed logical size, used by render for the clip whatever the real screen size.
        return 352;
    }
    
    public final int getHeight() {
        return 416;
    }
    
	public GameScreen2() {
        super(false);
        this.keyTypes = new int[16];
        this.keyCodes = new int[16];
        this.keyTimes = new long[16];
        this.queueHead = 0;
        this.queueTail = 0;
        this.initialized = false;
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        GameScreen2.instance = this;
	}
	
    public final void pollKeys() {
        if (GameScreen2.ignoreInputTimer > 0) {
            --GameScreen2.ignoreInputTimer;
        }
        final int previousHeld = GameScreen2.heldKeys;
        // Releases are applied before presses, so a key pressed and released between two polls
        // shows as held for one frame. The release bit kept below then clears it on the next poll.
        GameScreen2.heldKeys &= ~GameScreen2.newlyReleased;
        GameScreen2.heldKeys |= GameScreen2.newlyPressed;
        // Just-pressed keys are those held now but not at the previous poll.
        GameScreen2.pressedKeys = (GameScreen2.heldKeys & ~previousHeld);
        // Keeps only releases of keys also pressed this frame, the ones the merge above has not
        // yet applied.
        GameScreen2.newlyReleased &= GameScreen2.newlyPressed;
        GameScreen2.newlyPressed = 0;
        GameScreen2.repeatedKeys = 0;
        // queueTail is the read index and queueHead the write index; equal means empty.
        while (queueHead != queueTail) {
            int mask;
            // Events of types 3 and 4 already carry a mask; other types carry a raw key code to
            // map.
            if (this.keyTypes[this.queueTail] == 3 || this.keyTypes[this.queueTail] == 4) {
                mask = this.keyCodes[this.queueTail];
            }
            else {
                mask = keyToMask(this.keyCodes[this.queueTail]);
            }
            final int type = this.keyTypes[this.queueTail];
            ++this.queueTail;
            if (this.queueTail == 16) {
                this.queueTail = 0;
            }
            // Only press events reach the scene; other types are drained and dropped.
            if (type == 1) {
                this.scene.keyPressed(mask);
            }
        }
    }
    
    /**
     * Codes -1 to -7 map to bits 1 to 64, and -8 maps to 524288. Digit keys '0' to '9' (codes 48
     * to 57) map to 128 shifted left by the digit, so '3' gives 1024. '*' and '#' get 131072 and
     * 262144, and any other code gives 0, setting no bit.
     */
    private static int keyToMask(final int i) {
        if (i == -1) {
            return 1;
        }
        if (i == -2) {
            return 2;
        }
        if (i == -3) {
            return 4;
        }
        if (i == -4) {
            return 8;
        }
        if (i == -5) {
            return 16;
        }
        if (i == -6) {
            return 32;
        }
        if (i == -8) {
            return 524288;
        }
        if (i == -7) {
            return 64;
        }
        if (i >= 48 && i <= 57) {
            return 128 << i - 48;
        }
        if (i == 42) {
            return 131072;
        }
        if (i == 35) {
            return 262144;
        }
        return 0;
    }
    
    public static boolean isHeld(final int mask) {
        return (GameScreen2.heldKeys & mask) != 0x0;
    }
    
    public static boolean isPressed(final int mask) {
        return (GameScreen2.pressedKeys & mask) != 0x0;
    }
    
    public static void reset() {
        // Clears all key state and drops queued events by moving the write index onto the read
        // index; it needs an instance to exist.
        GameScreen2.newlyPressed = (GameScreen2.ignoreInputTimer = (GameScreen2.newlyReleased = GameScreen2.repeatedKeys = (GameScreen2.heldKeys = GameScreen2.pressedKeys = 0)));
        GameScreen2.instance.queueHead = GameScreen2.instance.queueTail;
    }
    
    protected final void keyPressed(final int keyCode) {
        if (GameScreen2.ignoreInputTimer > 0) {
            return;
        }
        // Timestamps use wall time minus pausedTotal, so time spent paused is left out.
        this.enqueueKey(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
        GameScreen2.newlyPressed |= keyToMask(keyCode);
    }
    
    protected final void keyReleased(final int keyCode) {
        if (GameScreen2.ignoreInputTimer > 0) {
            return;
        }
        GameScreen2.newlyReleased |= keyToMask(keyCode);
        this.enqueueKey(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    }
    
    protected final void keyRepeated(final int keyCode) {
        if (GameScreen2.ignoreInputTimer > 0) {
            return;
        }
        GameScreen2.repeatedKeys |= keyToMask(keyCode);
    }
    
    private void enqueueKey(final int type, final int keyCode, final long time) {
        this.keyTypes[this.queueHead] = type;
        this.keyCodes[this.queueHead] = keyCode;
        this.keyTimes[this.queueHead] = time;
        ++this.queueHead;
        if (this.queueHead == 16) {
            this.queueHead = 0;
        }
        // When the write index catches the read index the oldest event is dropped, so the ring
        // holds at most 15 events.
        if (this.queueHead == this.queueTail) {
            ++this.queueTail;
            if (this.queueTail == 16) {
                this.queueTail = 0;
            }
        }
    }
    
    public final void render() {
        if (this.scene == null || this.drawable == null) {
            return;
        }
        
        // A canvas no longer shown is paused and at once resumed. The renderer pause and the sound
        // stop take effect, but paused ends false, so drawing below still runs.
        if (!this.isShown()) {
            SDKMIDlet.instance.pause();
            SDKMIDlet.instance.resume();
        }
        
        if (!SDKMIDlet.instance.paused) {
            this.drawable.setGraphics(this.graphics);
            this.drawable.setClip(0, 0, this.getWidth(), this.getHeight());
            // An exception from paint is caught here, so drawing carries on next frame.
            try {
                this.scene.paint(this.drawable);
            }
            catch (Exception ex) {}
        }
    }
    
    public final void init() {
        // Later calls keep the existing Renderer and Painter.
        if (this.initialized) {
            return;
        }
        this.scene = new Renderer(this);
        this.drawable = new Painter();
        this.initialized = true;
    }
    
    protected final void hideNotify() {
        SoundManager.getInstance().stopCurrent();
        SDKMIDlet.instance.pause();
    }
    
    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }
}
