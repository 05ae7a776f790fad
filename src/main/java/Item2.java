/**
 * An item held in an ItemBox, decoded from the item record of the wire.
 *
 * Record (little-endian): short itemId, byte slot, then the body that read(reader, item) also
 * reads when the server refreshes a known item (command 954 reads id and slot itself):
 * byte key, short count, short maxCount, short type, byte lockState, byte-length name, int value,
 * byte n + n x (byte code, int value) attributes coded as in the item-attribute command
 * (low 2 bits group, high 6 bits attribute; attribute 15..20 = count, durability, maxDurability,
 * strength, bind, freeValue), byte m + m x int extended attributes, and byte detail: when 1,
 * byte-length owner and byte-length description follow. Without detail owner stays null.
 */
public class Item2 {

    /** The stat changes of the last property update, one line each. */
    public static String statusText = "";

    public short itemId;
    /** Position in its box. */
    public byte slot;
    /** Sent with the slot when the item is used (opcode 958); also its lock key. */
    public byte key;
    /** Stack size. */
    public short count;
    public int maxCount;
    /** 512 and 1024 are the two kinds ItemBox.countType counts. */
    public int type;
    public short kind;
    public int category;
    public byte lockState;
    public String name;
    public int value;
    /** [group 0..4][attribute 0..14]. */
    public int[][] attributes;
    public int[] extAttributes;
    public short durability;
    public short maxDurability;
    public byte strength;
    public byte bind;
    public int freeValue;
    public byte bonus;
    /** null until the detail of the item is known. */
    public String owner;
    public String description;
    public String note;
    public int uniqueId;
    /** When the item was last used (a 958 frame written). */
    public long time;

    /** Decodes one item record at the reader's position. */
    public static Item2 read(ByteReader r) {
        Item2 item = new Item2();
        item.itemId = r.readShort();
        item.slot = r.readByte();
        read(r, item);
        return item;
    }

    public static Item2 parse(ByteReader r) {
        return read(r);
    }

    /** Decodes the body of an item record into an existing item. */
    public static void read(ByteReader r, Item2 item) {
        item.key = r.readByte();
        item.count = r.readShort();
        item.maxCount = r.readVarShort();
        item.type = r.readVarShort();
        item.lockState = r.readByte();
        item.name = r.readVarString();
        item.value = r.readInt();
        // Runs n times, or not at all for 0. A code splits into group = low 2 bits and attribute =
        // the rest: 65 gives group 1, attribute 16 (durability).
        for (int n = r.readVarByte(); n > 0; n--) {
            int code = r.readVarByte();
            // Two bits give only groups 0..3, so row 4 of attributes is never filled here.
            item.setAttribute(code & 3, code >> 2, r.readInt());
        }
        item.extAttributes = new int[r.readVarByte()];
        for (int i = 0; i < item.extAttributes.length; i++) {
            item.extAttributes[i] = r.readInt();
        }
        // Only a detail byte of exactly 1 reads owner and description; otherwise a refreshed item
        // keeps its old texts and a new one keeps null.
        if (r.readByte() == 1) {
            item.owner = r.readVarString();
            item.description = r.readVarString();
        }
    }

    /** Stores one coded attribute, as the item-attribute command does. */
    private void setAttribute(int group, int attr, int v) {
        // Attributes below 15 go to the table, whose rows are made on first use; 15..20 set
        // fields; codes above 20 are dropped.
        if (attr < 15) {
            if (attributes == null) {
                attributes = new int[5][];
            }
            if (attributes[group] == null) {
                attributes[group] = new int[15];
            }
            attributes[group][attr] = v;
        } else if (attr == 15) {
            // Narrowed to the field's width: 70000 becomes 4464 as a short.
            count = (short) v;
        } else if (attr == 16) {
            durability = (short) v;
        } else if (attr == 17) {
            maxDurability = (short) v;
        } else if (attr == 18) {
            strength = (byte) v;
        } else if (attr == 19) {
            bind = (byte) v;
        } else if (attr == 20) {
            freeValue = v;
        }
    }

    /**
     * The arrays are shared, not copied: attribute changes on the copy show in the source.
     */
    public void copyFrom(Item2 s) {
        itemId = s.itemId;
        slot = s.slot;
        key = s.key;
        count = s.count;
        maxCount = s.maxCount;
        type = s.type;
        kind = s.kind;
        category = s.category;
        lockState = s.lockState;
        name = s.name;
        value = s.value;
        attributes = s.attributes;
        extAttributes = s.extAttributes;
        durability = s.durability;
        maxDurability = s.maxDurability;
        strength = s.strength;
        bind = s.bind;
        freeValue = s.freeValue;
        bonus = s.bonus;
        owner = s.owner;
        description = s.description;
        note = s.note;
        uniqueId = s.uniqueId;
        time = s.time;
    }

    /** No item id or nothing left of the stack. */
    public boolean isEmpty() {
        return itemId <= 0 || count <= 0;
    }

    /** A use of the item was sent and its lock has not cleared yet. */
    public boolean isLocked() {
        return GameState.lockTable.isLocked(key);
    }

    /** Sum of the base attributes (group 0): how strong the item is. */
    private int power() {
        int sum = 0;
        // Rechecked on each pass; an item with no attributes or no group 0 sums to 0.
        for (int i = 0; attributes != null && attributes[0] != null && i < 15; i++) {
            sum += attributes[0][i];
        }
        return sum;
    }

    /** The item is stronger than the equipped item of its type (false when none is worn). */
    public static boolean isUpgrade(Item2 item, ItemBox equipment) {
        if (item == null || equipment == null) {
            return false;
        }
        // The first worn item of the same type found decides. Hashtable order is unspecified, so
        // with two such items either may be compared. Equal power is no upgrade.
        for (java.util.Enumeration e = equipment.items.elements(); e.hasMoreElements();) {
            Item2 worn = (Item2) e.nextElement();
            if (worn.type == item.type) {
                return item.power() > worn.power();
            }
        }
        return false;
    }

    public static void appendStatus(String line) {
        // No newline goes before the first line.
        statusText = statusText.length() == 0 ? line : statusText + "\n" + line;
    }
}
