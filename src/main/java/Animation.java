/** A map animation: a sprite name, its step per frame, delay, frames, and where it stands. */
public class Animation {
    public String name;
    /**
     * Sprite step per frame on each axis, kept as shorts like delay.
     */
    public short stepX;
    public short stepY;
    public short delay;
    public int frames;
    public int mapZ;
    public int tileX;
    public int tileY;
}
