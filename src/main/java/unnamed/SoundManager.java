package unnamed;

import java.util.Vector;

public class SoundManager
{
    /**
     * Volume is kept in 0..VOLUME_SCALE; setVolume and getVolume convert from and to percent.
     */
    private static int VOLUME_SCALE;
    private static final SoundManager INSTANCE;
    protected int volume;
    protected boolean wavSupported;
    protected int currentId;
    protected int loopCount;
    private int pendingCount;
    private boolean enabled;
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
    
    public void setVolume(final int n) {
        this.volume = SoundManager.VOLUME_SCALE * n / 100;
    }
    
    public final int getVolume() {
        return this.volume * 100 / SoundManager.VOLUME_SCALE;
    }
    
    public void load(final int n) {
        // An already cached sound is not reloaded; a currently playing id is not replaced.
        if (this.indexOf(n) != -1) {
            return;
        }
        if (this.currentId == n) {
            return;
        }
        final Object[] array = { new Integer(n), this.createPlayer(this.soundSource.loadBitmap(n)) };
        // Cache holds at most seven players, evicting the oldest, which is not stopped or closed
        // first.
        if (this.loadedSounds.size() == 7) {
            this.loadedSounds.removeElementAt(0);
        }
        this.loadedSounds.addElement(array);
    }
    
    public final void playSound(final int currentId) {
        final SoundManager soundManager = this;
        if (soundManager.enabled) {
            // Result ignored; any current sound is stopped before the new one plays.
            soundManager.isPlaying();
            soundManager.stop(soundManager.currentId);
            soundManager.load(currentId);
            soundManager.play(currentId);
        }
    }
    
    public final void stopAll(final int n) {
        this.stop(n);
    }
    
    public final void stopCurrent() {
        if (this.currentId == -1) {
            return;
        }
        final SoundManager soundManager = this;
        final int n = this.currentId;
        soundManager.stop(n);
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
    
    protected Object createPlayer(final byte[] array) {
        return null;
    }
    
    private int indexOf(final int n) {
        for (int size = this.loadedSounds.size(), i = 0; i < size; ++i) {
            if (((Integer)((Object[])this.loadedSounds.elementAt(i))[0]).intValue() == n) {
                return i;
            }
        }
        return -1;
    }
    
    protected boolean isPlaying() {
        return false;
    }
    
    protected void play(final int n) {
    }
    
    protected final Object getPlayer(final int n) {
        final int index;
        if ((index = this.indexOf(n)) == -1) {
            new StringBuffer().append("SDKSound Attempt to manipulate a sound which is not loaded - ID: ").append(n).append(". The request will be ignored. Please load the sound before attempting to start/stop it.").toString();
            return null;
        }
        // Entries are {Integer id, player}; the player may be null if creation failed.
        return ((Object[])this.loadedSounds.elementAt(index))[1];
    }
    
    protected void stop(final int n) {
    }
    
    static {
        SoundManager.VOLUME_SCALE = 100;
        // Created in the static block after VOLUME_SCALE so the constructor sees 100.
        INSTANCE = new MediaSoundPlayer();
    }
}
