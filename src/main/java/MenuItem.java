/** An option of an NPC dialog menu or an item of a shop list. */
public class MenuItem {

    /**
     * The shop sort orders by this after kind.
     */
    public short id;

    /** In a dialog menu: kind in the high byte, inverted image index in the low byte; in a shop list, the number the server sends. */
    public int value;

    /** The kind of a shop item. */
    public byte kind;

    public String label;
}
