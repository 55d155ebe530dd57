package unnamed;

import com.ea.sdk.SDKMIDlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * A FullCanvas for the NokiaUI styled devices.
 */
public final class GameCanvas extends FullCanvas
{
    /**
     * Returns the canvas last constructed; it is null until a GameCanvas exists.
     */
    public static GameCanvas getInstance()
    {
        return instance;
    }

    /**
     * Always reports a fixed 128x128 area, whatever the real display size is.
     */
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
        if(lockInput > 0)
            lockInput--;
        int previous = keys;
        // Clears keys released since the last frame (keys2) and adds newly pressed ones (keys1).
        // repeatedKeys keeps only bits that were not held last frame, so a press counts once.
        repeatedKeys = (keys = (keys &= ~keys2) | keys1) & ~previous;
        // Keeps only releases of keys also pressed this frame. Such a key shows as held for one
        // frame and is cleared on the next.
        keys2 &= keys1;
        keys1 = 0;
        keys3 = 0;
        do
        {
            if(eventQueueReader == eventQueueWriter)
                break;
            int i = eventQueueEventTypes[eventQueueReader];
            // Types 3 and 4 store a mask that is used as is. Other types store a key code that is
            // converted here.
            int key = (eventQueueEventTypes[eventQueueReader] != 3) && (eventQueueEventTypes[eventQueueReader] != 4) ? keyToMask(eventQueueKeyCodes[eventQueueReader]) : eventQueueKeyCodes[eventQueueReader];
            eventQueueReader++;
            if(eventQueueReader == 16)
                eventQueueReader = 0;
            // Only press events reach the engine; releases are dequeued and dropped.
            if(i == 1)
                engine.keyPressed(key);
        } while(true);
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToMask(int i)
    {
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
        // Codes 48..57 ('0'..'9') map to consecutive bits; for example '5' (53) gives 128 << 5 =
        // 4096.
        if(i >= 48 && i <= 57)
            return 128 << i - 48;
        if(i == 42)
            return 0x20000;
        return i == 35 ? 0x40000 : 0;
    }

    public static boolean isHeld(int i)
    {
        return (keys & i) != 0;
    }

    public static boolean isPressed(int i)
    {
        return (repeatedKeys & i) != 0;
    }

    public static void resetInput()
    {
        lockInput = 0;
        keys = 0;
        repeatedKeys = 0;
        keys1 = 0;
        keys2 = 0;
        keys3 = 0;
        // Moving the writer onto the reader empties the event queue.
        instance.eventQueueWriter = instance.eventQueueReader;
    }

    protected final void keyPressed(int i)
    {
        if(lockInput > 0)
            return;
        queueEvent(1, i, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
        keys1 |= keyToMask(i);
    }

    protected final void keyReleased(int i)
    {
        if(lockInput > 0)
            return;
        keys2 |= keyToMask(i);
        queueEvent(2, i, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
    }

    protected final void keyRepeated(int i)
    {
        if(lockInput > 0)
            return;
        keys3 |= keyToMask(i);
    }

    private void queueEvent(int type, int keyCode, long time)
    {
        eventQueueEventTypes[eventQueueWriter] = type;
        eventQueueKeyCodes[eventQueueWriter] = keyCode;
        eventQueueEventTimes[eventQueueWriter] = time;
        eventQueueWriter++;
        if(eventQueueWriter == 16)
            eventQueueWriter = 0;
        // When the ring fills, the oldest event is dropped, so at most 15 events are pending.
        if(eventQueueWriter == eventQueueReader)
        {
            eventQueueReader++;
            if(eventQueueReader == 16)
                eventQueueReader = 0;
        }
    }

    protected final void paint(Graphics Graphics)
    {
        if(engine == null || surface == null)
            return;
        if(SDKMIDlet.instance.paused)
            return;
        surface.setGraphics(Graphics);
        // Exceptions from drawing are swallowed so paint never throws back to the system.
        try
        {
            engine.paint(surface);
        }
        catch(Exception ex)
        {
        }
    }

    public final void init()
    {
        // Runs once; later calls keep the existing engine and painter.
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
    private static int keys;
    private static int repeatedKeys;
    private static int keys1;
    private static int keys2;
    private static int keys3;
    private static int lockInput;
    private boolean initialized;

    {
        initialized = false;
    }
}
