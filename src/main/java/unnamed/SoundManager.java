/*
 * Holds the single sound backend, created as a MediaSoundPlayer in the static initializer, and a
 * cache of up to seven loaded sounds keyed by id. Sound bytes come from the Renderer given to
 * setSource, which must be set before the first load. playSound stops the current sound, loads the
 * requested one if needed and plays it. The protected hooks are empty here and supplied by the
 * subclass.
 */
package unnamed;

import java.util.Vector;

public class SoundManager
{
    /**
     * Internal volume range; 100 percent maps to this value.
     */
    private static int VOLUME_SCALE;
    private static final SoundManager INSTANCE;
    protected int volume;
    protected boolean wavSupported;
    protected int currentId;
    protected int loopCount;
    private int pendingCount;
    private boolean enabled;
    /**
     * Entries are two-element arrays of an Integer id and a player object, oldest first.
     */
    private Vector loadedSounds;
    private Renderer soundSource;
    
    public static final SoundManager getInstance() {
        return SoundManager.INSTANCE;
    }
    
    public final void reset() {
        this.pendingCount = 0;
    }
    
    public final void setLoopCount(final int loopCount) {
        this.loopCount = loopCount;
    }
    
    /**
     * Integer math with no clamping; with the scale at 100, 37 percent stores 37, and getVolume
     * reverses the conversion.
     */
    public void setVolume(final int percent) {
        this.volume = SoundManager.VOLUME_SCALE * percent / 100;
    }
    
    public final int getVolume() {
        return this.volume * 100 / SoundManager.VOLUME_SCALE;
    }
    
    public void load(final int id) {
        // Skips ids already cached and the current id. When seven are cached, the entry at index 0
        // is evicted first.
        if (this.indexOf(id) != -1) {
            return;
        }
        if (this.currentId == id) {
            return;
        }
        final Object[] entry = { new Integer(id), this.createPlayer(this.soundSource.loadSoundData(id)) };
        if (this.loadedSounds.size() == 7) {
            this.loadedSounds.removeElementAt(0);
        }
        this.loadedSounds.addElement(entry);
    }
    
    public final void playSound(final int id) {
        // The isPlaying result is discarded; the current sound is stopped before the new one is
        // loaded and played.
        if (this.enabled) {
            this.isPlaying();
            this.stop(this.currentId);
            this.load(id);
            this.play(id);
        }
    }
    
    public final void stopSound(final int id) {
        this.stop(id);
    }
    
    public final void stopCurrent() {
        if (this.currentId == -1) {
            return;
        }
        this.stop(this.currentId);
    }
    
    public final void setSource(final Renderer soundSource) {
        this.soundSource = soundSource;
    }
    
    protected SoundManager() {
        this.volume = SoundManager.VOLUME_SCALE;
        this.wavSupported = false;
        this.currentId = -1;
        this.loopCount = 1;
        this.pendingCount = 0;
        this.enabled = true;
        this.loadedSounds = new Vector();
        this.soundSource = null;
    }
    
    protected Object createPlayer(final byte[] data) {
        return null;
    }
    
    private int indexOf(final int id) {
        for (int size = this.loadedSounds.size(), i = 0; i < size; ++i) {
            if (((Integer)((Object[])this.loadedSounds.elementAt(i))[0]).intValue() == id) {
                return i;
            }
        }
        return -1;
    }
    
    protected boolean isPlaying() {
        return false;
    }
    
    protected void play(final int id) {
    }
    
    /**
     * Returns null for ids not in the cache.
     */
    protected final Object getPlayer(final int id) {
        final int index;
        if ((index = this.indexOf(id)) == -1) {
            new StringBuffer().append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ").append(id).append(". The request will be ignored. Please load the sound before attempting to start/stop it.").toString();
            return null;
        }
        return ((Object[])this.loadedSounds.elementAt(index))[1];
    }
    
    protected void stop(final int id) {
    }
    
    static {
        // VOLUME_SCALE is assigned before INSTANCE is built, so the constructor sets volume to 100
        // rather than 0.
        SoundManager.VOLUME_SCALE = 100;
        INSTANCE = new MediaSoundPlayer();
    }
}
