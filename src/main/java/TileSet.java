/** The tile set of the current map; state 4 means the tile bytes are in place, 0 that they are needed. */
public class TileSet {

    /**
     * Only 4 and 0 have a stated meaning; nothing limits the value.
     */
    public int state;
}
