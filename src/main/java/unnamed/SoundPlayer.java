/*
 * Keeps one sound engine for the program and caches up to seven loaded sounds as {Integer id,
 * player} pairs in a Vector, oldest first. Sound bytes come from the GameScreen given to
 * setDataLoader, which must be set before any load. The subclass built in the static initializer
 * supplies createPlayer, play, stop and isPlaying; the base versions do nothing. switchSound stops
 * the current sound, loads the new one if needed, then plays it.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer {

    private static int maxVolume = 100;
    private static final SoundPlayer instance;

    protected int volume;
    protected boolean wavSupported;
    protected int currentId;
    protected int loopCount;
    private int counter;
    private boolean enabled;
    private Vector loadedSounds;
    private GameScreen dataLoader;

    public final static SoundPlayer getInstance() {
        return instance;
    }

    public final void reset() {
        this.counter = 0;
    }

    public final void setLoopCount(int numLoops) {
        this.loopCount = numLoops;
    }

    public void setVolume(int volume) {
        // Volume is stored on a 0..maxVolume scale, multiplying before dividing. With maxVolume
        // 100 both conversions are exact, so setVolume(50) stores 50 and getVolume returns 50.
        this.volume = (SoundPlayer.maxVolume * volume) / 100;
    }

    public final int getVolume() {
        return (this.volume * 100) / SoundPlayer.maxVolume;
    }

    public void load(int id) {
        int offset;
        byte[] data;
        Object[] loadedSound;

        // An id that is already cached returns without reloading or moving, so eviction follows
        // load order, not last use.
        offset = indexOf(id);
        if (offset != -1) {
            return;
        }

        if (this.currentId == id) {
            return;
        }

        data = this.dataLoader.loadData(id);
        loadedSound = new Object[2];
        loadedSound[0] = new Integer(id);
        // A null from createPlayer is cached anyway, so later loads of that id find the entry and
        // do not retry.
        loadedSound[1] = createPlayer(data);

        // Keep at most 7 sounds loaded, dropping the oldest
        if (this.loadedSounds.size() == 7) {
            this.loadedSounds.removeElementAt(0);
        }

        this.loadedSounds.addElement(loadedSound);
    }

    public final void switchSound(int id) {
        if (this.enabled) {
            isPlaying();
            stop(this.currentId);
            load(id);
            play(id);
        }
    }

    public final void stopSound(int id) {
        stop(id);
    }

    public final void stopCurrent() {
        if (this.currentId == -1) {
            return;
        }
        stop(this.currentId);
    }

    public final void setDataLoader(GameScreen dataLoader) {
        this.dataLoader = dataLoader;
    }

    protected SoundPlayer() {
        this.volume = SoundPlayer.maxVolume;
        this.wavSupported = false;
        this.currentId = -1;
        this.loopCount = 1;

        this.counter = 0;
        this.enabled = true;
        this.loadedSounds = new Vector();
        this.dataLoader = null;
    }

    protected Object createPlayer(byte[] data) {
        return null;
    }

    private int indexOf(int id) {
        for (int i = 0, e = this.loadedSounds.size(); i < e; i++) {
            if (((Integer) (((Object[]) this.loadedSounds.elementAt(i))[0]))
                    .intValue() == id) {
                return i;
            }
        }

        return -1;
    }

    protected boolean isPlaying() {
        return false;
    }

    protected void play(int id) {
    }

    protected final Object getPlayer(int id) {
        int offset;

        offset = indexOf(id);
        if (offset == -1) {
            new StringBuffer()
                    .append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ")
                    .append(id)
                    .append(". The request will be ignored. Please load the sound before attempting to start/stop it.")
                    .toString();
            return null;
        }

        return ((Object[]) this.loadedSounds.elementAt(offset))[1];
    }

    protected void stop(int id) {

    }

    static {
        // Runs after maxVolume is set, because it comes later in the text. The MediaSoundPlayer
        // constructor therefore starts with volume 100.
        instance = new MediaSoundPlayer();
    }
}
