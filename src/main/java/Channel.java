import java.util.Vector;

/**
 * A sound channel; SoundClip is the only kind. Every channel registers itself so that stopAll can
 * silence them all before the MIDlet leaves.
 */
public abstract class Channel {
    /**
     * Channels are only ever added, so stopAll reaches every channel made since start.
     */
    private static final Vector channels = new Vector();

    static void register(final Channel channel) {
        channels.addElement(channel);
    }

    /**
     * Called before the MIDlet ends (Display2.release), before the title music and before a run
     * starts (Game).
     */
    static void stopAll() {
        for (int i = 0; i < channels.size(); i++) {
            ((Channel)channels.elementAt(i)).stop();
        }
    }

    // A fresh player each time: MicroEmulator's closes its line at the end of the sound and then
    // starts silently.
    void play() {
        release();
        startPlayback();
    }

    // Releasing the player is the only way SoundClip has to stop.
    void stop() {
        release();
    }

    public abstract boolean isPlaying();

    public abstract void setLoopCount(int count);

    public abstract void startPlayback();

    public abstract void release();
}
