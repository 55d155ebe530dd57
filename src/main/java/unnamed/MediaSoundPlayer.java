/*
 * Plays sounds through the MIDP media API as the concrete SoundManager. The constructor records
 * whether the platform lists WAV support. createPlayer picks a content type from the first byte of
 * a sound's data and builds a Player, which load then realizes. play rewinds, starts and sets the
 * volume on the cached Player and marks it current; stop stops and deallocates it and clears that
 * mark. Media errors are caught and dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaSoundPlayer extends SoundManager
{
    MediaSoundPlayer() {
        // A null protocol asks for types across all protocols; only the exact string audio/x-wav
        // sets the flag.
        final String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < supportedContentTypes.length; ++i) {
            if (supportedContentTypes[i].equals("audio/x-wav")) {
                super.wavSupported = true;
                break;
            }
        }
    }
    
    @Override
    public final void setVolume(final int volume) {
        // The base class converts the percentage first, and the level is then pushed to the
        // current player.
        super.setVolume(volume);
        if (super.currentId == -1) {
            return;
        }
        final Player player;
        // getPlayer returns null for ids not in the cache.
        if ((player = (Player)this.getPlayer(super.currentId)) == null) {
            return;
        }
        ((VolumeControl)player.getControl("VolumeControl")).setLevel(super.volume);
    }
    
    @Override
    protected final Object createPlayer(final byte[] data) {
        String contentType = null;
        // Only the first byte is checked, so empty data throws. Other leading bytes return null,
        // and the sound is cached with no player.
        switch (data[0]) {
            case 35: {
                contentType = "audio/amr";
                break;
            }
            case 77: {
                contentType = "audio/midi";
                break;
            }
            case 82: {
                // The WAV type string depends on what the constructor found in the supported list.
                if (this.wavSupported) {
                    contentType = "audio/x-wav";
                    break;
                }
                contentType = "audio/wav";
                break;
            }
            default: {
                break;
            }
        }
        if (contentType == null) {
            return null;
        }
        Player player = null;
        // A creation failure leaves player null, which is returned just as for an unknown type.
        try {
            final ByteArrayInputStream byteArrayInputStream;
            player = Manager.createPlayer(byteArrayInputStream = new ByteArrayInputStream(data), contentType);
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
        return player;
    }
    
    @Override
    public final void load(final int id) {
        // A null player makes realize throw, and that exception is dropped.
        super.load(id);
        try {
            ((Player)this.getPlayer(id)).realize();
        }
        catch (Exception ex) {}
    }
    
    @Override
    protected final void play(final int id) {
        Object player;
        if ((player = this.getPlayer(id)) == null) {
            return;
        }
        // Loop count and rewind are set before start so that a replayed sound begins at zero; a
        // failure here still lets start be tried.
        try {
            ((Player)player).setLoopCount(super.loopCount);
            ((Player)player).setMediaTime(0L);
        }
        catch (Exception ex2) {}
        // currentId changes only if start and the volume call both succeed.
        try {
            ((Player)player).start();
            ((VolumeControl)((Player)player).getControl("VolumeControl")).setLevel(this.getVolume());
            super.currentId = id;
        }
        catch (Exception ex) {}
    }
    
    @Override
    protected final void stop(final int id) {
        // Runs only while some sound is current, but acts on the given id; an error leaves
        // currentId unchanged.
        if (super.currentId == -1) {
            return;
        }
        final Player player;
        if ((player = (Player)this.getPlayer(id)) == null) {
            return;
        }
        try {
            // Stopping moves STARTED to PREFETCHED, so the second check also deallocates it.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
        }
        catch (Exception ex) {
            return;
        }
        super.currentId = -1;
    }
    
    @Override
    protected final boolean isPlaying() {
        // True only while a current id is set and its Player reports STARTED.
        return super.currentId != -1 && ((Player)this.getPlayer(super.currentId)).getState() == Player.STARTED;
    }
}
