import java.util.Vector;

/**
 * An entry of the slot lists of commands 1421 (list) and 1453 (slots): an item-like slot with a
 * grade, a name and levels. Both commands use one entry layout; the 1421 handler names the
 * fields id/count/kind/label/minLevel/maxLevel/extra, the 1453 handler
 * itemId/attribute/grade/name/option/bonus/soulName.
 */
public class SkillSlot {

    /** The command-1421 list and its default entry (-1 for none), cursor and synced entry id. */
    public static Vector list = new Vector();
    /**
     * The two lists are independent; each keeps its own selection, and -1 means nothing is picked.
     */
    public static int defaultIndex = -1;
    public static int cursor;
    public static short current;

    /** The command-1453 list, its selected slot (-1 for none) and view position. */
    public static Vector slots = new Vector();
    public static int selectedIndex = -1;
    public static int scrollOffset;
    public static int selectedRow;
    public static byte slotNumber;
    public static int freeAmount;
    public static byte itemPresence;
    /** counts[3] is the quantity set by command 1448. */
    public static int[] counts = new int[4];
    public static int selectedId;

    /** The synced character: flags, and for an NPC its name and level. */
    public static byte flags;
    public static String target;
    public static short level;

    public short id;
    public int count;
    public byte kind;
    public String label;
    public byte minLevel;
    public byte maxLevel;
    public String extra;

    public short itemId;
    public int attribute;
    public byte grade;
    public String name;
    public byte option;
    public byte bonus;
    public byte itemLevel;
    public String soulName;
    public byte excellence;

    /** Animation frame of the slot's icon, and the line the list shows for it. */
    public int frame;
    public String text;

    public void setExcellence(short itemId, byte level) {
        this.itemId = itemId;
        excellence = level;
    }

    /**
     * level is cut to a byte, so values above 127 wrap to negative.
     */
    public void init(short id, int level) {
        setExcellence(id, (byte) level);
    }

    /** Restarts the icon at frame and rebuilds the shown line. */
    public void refresh(int frame) {
        this.frame = frame;
        // The 1453 name wins over the 1421 label; " +N" is added only when excellence is above 0,
        // e.g. "Sword +3".
        text = (name != null ? name : label) + (excellence > 0 ? " +" + excellence : "");
    }

    public void setIndex(int frame) {
        refresh(frame);
    }

    /**
     * Reads the two special slots (12 and 13) of a synced character into GameState.itemBox, in
     * the layout the profile command reads inline for a viewed character: per slot a presence
     * byte, the slot - 12, a value (0 = empty); slot 12 then a bonus byte; then a byte count of
     * short attributes.
     */
    public static void read(ByteReader r) {
        ItemBox box = GameState.itemBox;
        for (int i = 0; i < 2; i++) {
            // The presence byte is read and dropped so the reader stays aligned.
            r.readByte();
            Item2 item = new Item2();
            // The wire gives the slot relative to 12, so 0 and 1 become 12 and 13.
            byte slot = item.slot = (byte) (r.readByte() + 12);
            byte value = r.readByte();
            // A zero value empties the slot and reads nothing more for it, not even the attribute
            // count.
            if (value == 0) {
                box.removeItem(slot);
                continue;
            }
            if (slot == 12) {
                // The kind is value + 65, e.g. 3 gives 68; only kinds 66 to 70 get a text, whose
                // id is kind + 895.
                item.kind = (short) (value + 65);
                item.bonus = r.readByte();
                if (item.kind >= 66 && item.kind <= 70) {
                    item.description = GameState.getText(item.kind + 895) + item.bonus;
                }
            } else if (slot == 13) {
                // Slot 13 has no bonus byte; the value byte itself is the bonus.
                item.kind = 65;
                item.bonus = value;
                item.description = GameState.getText(966) + value;
            }
            item.category = 3;
            item.count = 1;
            // A negative count gives an empty array instead of throwing.
            item.attributes = new int[1][Math.max(0, r.readByte())];
            for (int a = 0; a < item.attributes[0].length; a++) {
                item.attributes[0][a] = r.readShort();
            }
            // Replaces whatever the box held in this slot.
            box.putItem(item, slot);
        }
    }
}
