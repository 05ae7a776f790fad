import java.util.Vector;

/**
 * A mission of the player (607, its detail 608, updates 632), with the static lists of the
 * mission, marker and shop views.
 */
public class MapZone {
    /** The player's missions. */
    public static Vector zones = new Vector();
    /** The map's animations (656); made on first use. */
    public static Vector list;
    /** The map's shown actors, "id^name^x^y". */
    public static Vector markers = new Vector();
    /** The shop list (MenuItem). */
    public static Vector shopItems = new Vector();
    /** The shop item whose detail is shown. */
    public static ShopItem shopDetail = new ShopItem();

    public short id;
    /** The NPC object the mission belongs to. */
    public int objectId;
    public String title;
    public byte typeIndex;
    /** The NPC service the mission opens: 0 none, -1 the mall. */
    public int serviceId;
    public int value;
    /** The detail form (608) last read: 0, 1, 4 full detail, 2, 3 title only. */
    public byte infoType;
    public int minLevel;
    public int maxLevel;
    public int gold;
    public int exp;
    public int honor;
    public int credit;
    public int bonus;
    public int limit;
    /** "label x amount@kind@itemId". */
    public Vector rewards = new Vector();
    /** The mission's marker animations; the first one stands at its NPC. */
    public Vector animations = new Vector();
    /** Progress value and kind of each of the 4 slots. */
    public int[] slotValues = new int[4];
    public int[] slotKinds = new int[4];
    /** Read as a mission shown in full (615). */
    public boolean detailed;

    /**
     * Reads the record, little-endian: short id, int objectId, byte typeIndex, short serviceId,
     * int value, title (1-byte length + UTF-8), byte count, then count animations of name
     * (1-byte length + UTF-8), short stepX, short stepY, short delay, byte frames.
     */
    public void read(ByteReader r) {
        // Fields must be read in exactly this order; one read out of step shifts every field after
        // it.
        id = r.readShort();
        objectId = r.readInt();
        typeIndex = r.readByte();
        serviceId = r.readShort();
        value = r.readInt();
        title = r.readVarString();
        // count comes from a signed byte, so 128 or more arrives negative and the loop then reads
        // no animations.
        int count = r.readByte();
        for (int i = 0; i < count; i++) {
            Animation a = new Animation();
            a.name = r.readVarString();
            a.stepX = r.readShort();
            a.stepY = r.readShort();
            a.delay = r.readShort();
            a.frames = r.readByte();
            // Animations are appended, so reading the same object twice doubles the list.
            animations.addElement(a);
        }
    }

    public void setDetailed(boolean on) {
        detailed = on;
    }

    public boolean hasService() {
        // Only 0 means no service; -1, the mall, counts as one.
        return serviceId != 0;
    }

    /** Stores a slot's progress; refresh also marks the mission list for redraw. */
    public void setSlot(byte slot, int value, int kind, boolean refresh) {
        // slot must be 0-3; anything else throws ArrayIndexOutOfBoundsException before either
        // array changes.
        slotValues[slot] = value;
        slotKinds[slot] = kind;
        if (refresh) {
            refresh();
        }
    }

    /** Marks the mission list for redraw. */
    public void refresh() {
        GameState.refreshQuests = true;
    }

    /** The mission with this id, or null. */
    public static MapZone find(int id) {
        for (int i = 0; i < zones.size(); i++) {
            MapZone z = (MapZone) zones.elementAt(i);
            // Null entries are skipped; with a repeated id the first mission wins.
            if (z != null && z.id == id) {
                return z;
            }
        }
        return null;
    }

    /** Puts the mission last in the list, taking it out first if it is there. */
    public static void add(MapZone zone) {
        // MapZone keeps Object's equals, so only this very object is removed; another one with the
        // same id stays listed.
        zones.removeElement(zone);
        zones.addElement(zone);
    }

    /**
     * Makes the mission with this id the current one (a new one if it is not listed, for an
     * NPC's offer) and puts the cursor on it.
     */
    public static void select(int id) {
        MapZone z = find(id);
        if (z == null) {
            z = new MapZone();
            // The new mission is not added to zones, and the cursor index keeps its old value.
            z.id = (short) id;
        } else {
            PlayerSession.selectedIndex = zones.indexOf(z);
        }
        PlayerSession.currentZone = z;
    }

    public static void addMarker(int actorId, String name, int x, int y) {
        // E.g. actor 7 named Guard at (120, 45) is stored as "7^Guard^120^45".
        markers.addElement(actorId + "^" + name + "^" + x + "^" + y);
    }

    /** Sorts the shop list by kind, then id. */
    public static void sortShopItems() {
        // Insertion sort: stable, and a list already in order costs one comparison per item.
        for (int i = 1; i < shopItems.size(); i++) {
            MenuItem m = (MenuItem) shopItems.elementAt(i);
            int j = i;
            for (; j > 0; j--) {
                MenuItem p = (MenuItem) shopItems.elementAt(j - 1);
                // Kind first, then id; equal keys stop the shift, so equal items keep their order.
                // E.g. (kind 1, id 5), (kind 0, id 9) becomes (0, 9), (1, 5).
                if (p.kind < m.kind || p.kind == m.kind && p.id <= m.id) {
                    break;
                }
                // Moves the larger item up one place to open the gap for m.
                shopItems.setElementAt(p, j);
            }
            shopItems.setElementAt(m, j);
        }
    }
}
