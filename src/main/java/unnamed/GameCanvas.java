/*
 * A fixed 128 by 128 full-screen canvas that turns key callbacks into bit masks and a 16-slot
 * event ring, and hands painting to a Renderer through a Painter. Callbacks record new presses and
 * releases; processInput, called once per frame, folds them into the held and pressed masks read
 * by isHeld and isPressed, then drains the ring and passes queued presses to the engine. paint
 * does nothing until init has created the engine and surface, and hiding or showing the canvas
 * pauses or resumes the midlet.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * A FullCanvas for the NokiaUI styled devices.
 */
public final class GameCanvas extends FullCanvas
{
    public static GameCanvas getInstance()
    {
        return instance;
    }

    public final int getWidth()
    {
        return 128;
    }

    public final int getHeight()
    {
        return 128;
    }

    public GameCanvas()
    {
        instance = this;
    }

    public final void processInput()
    {
        // While lockInput is positive the key callbacks ignore input; it counts down one per call.
        if(lockInput > 0)
            lockInput--;
        int previous = heldKeys;
        // Clears keys released since the last frame (newlyReleased) and adds newly pressed ones
        // (newlyPressed). pressedKeys keeps only bits not held last frame, so a press counts once.
        pressedKeys = (heldKeys = (heldKeys &= ~newlyReleased) | newlyPressed) & ~previous;
        // Keeps release bits only for keys also pressed this frame, so a tap between two frames
        // shows as held and pressed once, then clears on the next call.
        newlyReleased &= newlyPressed;
        newlyPressed = 0;
        repeatedKeys = 0;
        do
        {
            if(eventQueueReader == eventQueueWriter)
                break;
            int type = eventQueueEventTypes[eventQueueReader];
            // Event types 3 and 4 keep the stored code; others are turned into a key mask. Only
            // presses (type 1) reach the engine.
            int key = (eventQueueEventTypes[eventQueueReader] != 3) && (eventQueueEventTypes[eventQueueReader] != 4) ? keyToMask(eventQueueKeyCodes[eventQueueReader]) : eventQueueKeyCodes[eventQueueReader];
            eventQueueReader++;
            if(eventQueueReader == 16)
                eventQueueReader = 0;
            if(type == 1)
                engine.keyPressed(key);
        } while(true);
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToMask(int i)
    {
        // Codes -1 to -6 map to bits 0 to 5, -7 to bit 6, digits '0' to '9' to bits 7 to 16, '*'
        // and '#' to bits 17 and 18, -8 to bit 19, and any other code to 0.
        if(i == -1)
            return 1;
        if(i == -2)
            return 2;
        if(i == -3)
            return 4;
        if(i == -4)
            return 8;
        if(i == -5)
            return 16;
        if(i == -6)
            return 32;
        if(i == -8)
            return 0x80000;
        if(i == -7)
            return 64;
        if(i >= 48 && i <= 57)
            return 128 << i - 48;
        if(i == 42)
            return 0x20000;
        return i == 35 ? 0x40000 : 0;
    }

    public static boolean isHeld(int i)
    {
        return (heldKeys & i) != 0;
    }

    public static boolean isPressed(int i)
    {
        return (pressedKeys & i) != 0;
    }

    public static void resetInput()
    {
        lockInput = 0;
        heldKeys = 0;
        pressedKeys = 0;
        newlyPressed = 0;
        newlyReleased = 0;
        repeatedKeys = 0;
        // Empties the ring by moving the writer onto the reader; needs a constructed canvas.
        instance.eventQueueWriter = instance.eventQueueReader;
    }

    protected final void keyPressed(int keyCode)
    {
        if(lockInput > 0)
            return;
        // Time stamps subtract the midlet's pausedTotal from the current time.
        queueEvent(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
        newlyPressed |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        if(lockInput > 0)
            return;
        newlyReleased |= keyToMask(keyCode);
        queueEvent(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    }

    protected final void keyRepeated(int keyCode)
    {
        if(lockInput > 0)
            return;
        repeatedKeys |= keyToMask(keyCode);
    }

    private void queueEvent(int type, int keyCode, long time)
    {
        eventQueueEventTypes[eventQueueWriter] = type;
        eventQueueKeyCodes[eventQueueWriter] = keyCode;
        eventQueueEventTimes[eventQueueWriter] = time;
        eventQueueWriter++;
        if(eventQueueWriter == 16)
            eventQueueWriter = 0;
        // When the writer catches the reader the oldest event is dropped, so the ring holds at
        // most 15 events.
        if(eventQueueWriter == eventQueueReader)
        {
            eventQueueReader++;
            if(eventQueueReader == 16)
                eventQueueReader = 0;
        }
    }

    protected final void paint(Graphics g)
    {
        if(engine == null || surface == null)
            return;
        if(SDKMIDlet.instance.paused)
            return;
        surface.setGraphics(g);
        try
        {
            // Exceptions thrown by the engine are discarded here.
            engine.paint(surface);
        }
        catch(Exception ex)
        {
        }
    }

    public final void init()
    {
        // Repeat calls keep the first engine and surface.
        if(initialized)
            return;
        engine = new Renderer(this);
        surface = new Painter();
        initialized = true;
    }

    protected final void hideNotify()
    {
        SoundManager.getInstance().stopCurrent();
        SDKMIDlet.instance.pause();
    }

    protected final void showNotify()
    {
        SDKMIDlet.instance.resume();
    }

    private static GameCanvas instance = null;
    public Renderer engine;
    private Painter surface;
    private int eventQueueEventTypes[] = new int[16];
    private int eventQueueKeyCodes[] = new int[16];
    private long eventQueueEventTimes[] = new long[16];
    private int eventQueueWriter = 0;
    private int eventQueueReader = 0;
    private static int heldKeys;
    private static int pressedKeys;
    private static int newlyPressed;
    private static int newlyReleased;
    private static int repeatedKeys;
    private static int lockInput;
    private boolean initialized;

    {
        initialized = false;
    }
}
