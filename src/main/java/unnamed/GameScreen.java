package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that queues raw key and pointer input from MIDP, keeps bitmasks of
 * logical key states and forwards the queued events to the active
 * {@link Renderer} when {@link #processEvents()} is called. It also passes
 * hide/show notifications on to the SDKMIDlet.
 */
public final class GameScreen extends Canvas {

    /** The singleton instance of this class. */
    private static GameScreen instance = null;

    /** Returns the singleton instance of this class. */
    public static GameScreen getInstance() {
        // Null until the first GameScreen is constructed; reset() dereferences it, so it must not
        // run before then.
        return instance;
    }

    public GameScreen() {
        // The latest constructed canvas replaces any earlier one as the shared instance.
        instance = this;
    }

    /** The active renderer, or null if none is attached. */
    public Renderer renderer;

    /** Painter given to the renderer. */
    private Painter painter;

    /** Event ring buffer capacity. */
    private static final int EVENT_CAPACITY = 512;

    /** Event types for the ring buffers. */
    private static final int KEY_PRESS = 1;
    private static final int KEY_RELEASE = 2;
    private static final int POINTER_PRESS = 5;
    private static final int POINTER_RELEASE = 6;
    private static final int POINTER_DRAG = 7;

    /** Logical input action bits returned by {@link #keyToFlag(int)}. */
    private static final int ACTION_UP = 0x01, ACTION_DOWN = 0x02, ACTION_LEFT = 0x04, ACTION_RIGHT = 0x08, ACTION_FIRE = 0x10, ACTION_USE = 0x20, ACTION_SYSTEM = 0x40, ACTION_STAR = 0x20000, ACTION_HASH = 0x40000, ACTION_BACK = 0x80000;

    /** Platform key codes that are mapped to logical actions. */
    private static final int KEY_UP_CODE = -1, KEY_DOWN_CODE = -2, KEY_LEFT_CODE = -3, KEY_RIGHT_CODE = -4, KEY_FIRE_CODE = -5, KEY_ALT_CODE = -6, KEY_SOFT_LEFT_CODE = -7, KEY_SOFT_RIGHT_CODE = -8;

    /** Star/hash key codes. */
    private static final int KEY_STAR_CODE = 42;
    private static final int KEY_HASH_CODE = 35;

    /** Circular buffers storing events until the renderer consumes them. */
    private int[] eventTypes = new int[EVENT_CAPACITY];
    private int[] eventKeys = new int[EVENT_CAPACITY];
    private long[] eventTimes = new long[EVENT_CAPACITY];
    private int queueHead = 0;
    private int queueTail = 0;

    /** Bitmasks for held keys, new presses since last poll, pending presses and repeated keys. */
    private static int heldKeys;
    private static int pressedKeys;
    private static int pendingPress;
    private static int repeatedKeys;
    /** Keys released since last poll. */
    private static int pendingRelease;

    /** Input is ignored while this counter is positive; it counts down once per poll. */
    private static int pauseDepth;
    
    private boolean started = false;

    /** Returns true if the logical action mask is currently held. */
    public static boolean isHeld(int actionMask) {
        return (heldKeys & actionMask) != 0;
    }

    /** Returns true if an action was pressed since the last queue drain. */
    public static boolean isPressed(int actionMask) {
        return (pressedKeys & actionMask) != 0;
    }

    /** Resets pause depth, buffered input, and held state to a clean baseline. */
    public static void reset() {
        pauseDepth = 0;
        heldKeys = 0;
        pressedKeys = 0;
        pendingPress = 0;
        repeatedKeys = 0;
        pendingRelease = 0;
        // Moving the head onto the tail empties the ring without clearing the stored entries.
        instance.queueHead = instance.queueTail;
    }

    /** Handles key press events by queueing them until the renderer reads. */
    protected final void keyPressed(int keyCode) {
        if (pauseDepth > 0) {
            return;
        }
        
        // Timestamps are relative to the MIDlet start time, so they fit game timing rather than
        // wall-clock time.
        enqueue(KEY_PRESS, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
        // Key codes with no mapping give 0, so they are still queued but change no mask.
        pendingPress |= keyToFlag(keyCode);
    }

    /** Handles key release events by queueing them for the next poll. */
    protected final void keyReleased(int keyCode) {
        if (pauseDepth > 0) {
            return;
        }
        // The release is recorded before the event is queued; both happen only while input is not
        // paused.
        pendingRelease |= keyToFlag(keyCode);
        enqueue(KEY_RELEASE, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
    }

    /** Handles key repeat events; they update the repeat mask, and a repeated '#' counts as a press. */
    protected final void keyRepeated(int keyCode) {
        if (pauseDepth > 0) {
            return;
        }
        // A host may release '#' under another key code and then report the next '#' as a repeat;
        // a new '#' restarts cheat entry anyway.
        if (keyCode == KEY_HASH_CODE) keyPressed(keyCode);
        // Repeats are never queued and the mask is cleared on every poll, so a repeat is visible
        // only between two polls.
        repeatedKeys |= keyToFlag(keyCode);
    }

    /** Converts a platform key code to a logical action mask. */
    private static int keyToFlag(int keyCode) {
        if (keyCode == KEY_UP_CODE) return ACTION_UP;
        if (keyCode == KEY_DOWN_CODE) return ACTION_DOWN;
        if (keyCode == KEY_LEFT_CODE) return ACTION_LEFT;
        if (keyCode == KEY_RIGHT_CODE) return ACTION_RIGHT;
        if (keyCode == KEY_FIRE_CODE) return ACTION_FIRE;
        if (keyCode == KEY_ALT_CODE) return ACTION_USE;
        if (keyCode == KEY_SOFT_RIGHT_CODE) return ACTION_BACK;
        if (keyCode == KEY_SOFT_LEFT_CODE) return ACTION_SYSTEM;

        // Digit keys map to consecutive bits starting at 128.
        if (keyCode >= 48 && keyCode <= 57) return 128 << (keyCode - 48);
        if (keyCode == KEY_STAR_CODE) return ACTION_STAR;
        if (keyCode == KEY_HASH_CODE) return ACTION_HASH;
        return 0;
    }

    /** Pushes a primitive event into the ring buffer, overwriting if full. */
    private void enqueue(int type, int keyCode, long time) {
        eventTypes[queueHead] = type;
        eventKeys[queueHead] = keyCode;
        eventTimes[queueHead] = time;
        queueHead++;
        if (queueHead == EVENT_CAPACITY) queueHead = 0;
        // Drop the oldest entry if the queue is full.
        if (queueHead == queueTail) {
            queueTail++;
            if (queueTail == EVENT_CAPACITY) queueTail = 0;
        }
    }

    protected final void pointerReleased(int x, int y) {

        if (pauseDepth > 0) {
            return;
        }
        
        // x goes in the high 16 bits and y in the low 16; y is masked, so a negative y reads back
        // as 65536 + y, while x keeps its sign through >> 16.
        enqueue(POINTER_RELEASE, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
    }

    /** Queues pointer press events for the renderer. */
    protected final void pointerPressed(int x, int y) {
        if (this.pauseDepth > 0) {
            return;
        }
        
        this.enqueue(POINTER_PRESS, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
    }


    protected final void pointerDragged(int x, int y) {

        if (pauseDepth > 0) {
            return;
        }
        
        enqueue(POINTER_DRAG, x << 16 | y & 0xffff, System.currentTimeMillis() - SDKMIDlet.instance.startTime);
    }

    /** Paints the current {@link Renderer} into the screen buffer. */
    protected final void paint(Graphics g) {
        if (this.renderer == null || painter == null) return;
        // While the MIDlet is paused, nothing is drawn.
        if (SDKMIDlet.instance.paused) return;

        painter.setGraphics(g);
        try {
            this.renderer.paint(painter);
        } catch (Exception ignore) {
            // Exceptions thrown while rendering are ignored.
        }
    }

    /** Updates the key state masks and submits queued events to the renderer each game tick. */
    public final void processEvents() {
        if (pauseDepth > 0) {
            // One queued pause step is consumed per poll, so a pause depth of N drops input for N
            // polls.
            pauseDepth--;
        }
        
        // Finalize transient input (presses/releases) and consume any buffered events.
        int previousHeld = heldKeys;
        // Releases are applied before presses, so a key pressed and released within the same frame
        // still counts as held for this frame.
        heldKeys &= ~pendingRelease;
        heldKeys |= pendingPress;

        // Pressed = now set AND not set in the prior frame.
        pressedKeys = heldKeys & ~previousHeld;
        // A release stays pending only if its key was also pressed in this frame, so the key's
        // release lands on the next poll.
        pendingRelease &= pendingPress; // releases of keys pressed this frame are kept for the next poll
        pendingPress = 0;
        repeatedKeys = 0;
        
        while (queueHead != queueTail) {
            final int eventType = eventTypes[queueTail];
            // Types 3 and 4 are never enqueued here, so key events always pass their mapped action
            // bits.
            int action = (eventTypes[queueTail] != 3 && eventTypes[queueTail] != 4) ? keyToFlag(eventKeys[queueTail]) : eventKeys[queueTail];
            final int packed = eventKeys[queueTail];
            final long eventTime = eventTimes[queueTail];
            // Advance read head.
            queueTail++;
            if (queueTail == EVENT_CAPACITY) queueTail = 0;

            // Forward to the current renderer.
            if (eventType == KEY_PRESS) this.renderer.keyPressed(action);
            if (eventType == POINTER_PRESS) {
                this.renderer.pointerPressed(packed >> 16, packed & 0xffff, eventTime);
            }
            if (eventType == POINTER_RELEASE) {
                this.renderer.pointerReleased(packed >> 16, packed & 0xffff);
            }
            if (eventType == POINTER_DRAG) {
                this.renderer.pointerDragged(packed >> 16, packed & 0xffff, eventTime);
            }
        }
    }

    /** Creates the renderer and painter once and switches to full screen mode. */
    public final void start() {
        if (started) return;
        
        this.renderer = new Renderer(this);
        // Full-screen mode is set before the painter is fetched, so the painter sees the
        // full-screen size.
        super.setFullScreenMode(true);
        this.painter = new Painter();
        
        started = true;
    }

    /** Hands the new screen size on to the renderer. */
    protected final void sizeChanged(int w, int h) {
        if (this.renderer != null) this.renderer.setSize(w, h);
    }

    /** Returns the height of the canvas in pixels. */
    public final int getHeight() {
        return super.getHeight();
    }

    /** Stops the current sound and signals the MIDlet to pause. */
    protected final void hideNotify() {
        // Sound stops before pausing, so no audio plays while the canvas is hidden.
        SoundManager.getInstance().stopCurrent();
        SDKMIDlet.instance.pause();
    }

    /** Resumes the MIDlet. */
    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }
}
