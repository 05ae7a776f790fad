/** Plays the game's sounds; there is no audio output, so it keeps what was played. */
public class SoundPlayer {

    /** The last sound played, -1 for none. */
    public int current = -1;
    public int played;

    public void play(byte id) {
        current = id;
        // Counts every call, repeated ids included.
        played++;
    }
}
