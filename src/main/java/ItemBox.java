import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An item container (bag, equipment, shop, trade, storage page, synced character) whose items
 * are kept by slot, and the static state of the box, trade and storage screens.
 *
 * Box types of get/getBox: 0 = bag (also GameState.bag and GameState.inventory), 1 = equipment
 * (GameState.equipment), 2 = shop/NPC/stall, 3 = synced character. Nothing is drawn: the boxes on
 * screen are listed in opened, each with its items in view order in view.
 */
public class ItemBox {

    /** The boxes get/getBox know, by type (Integer). */
    private static Hashtable byType = new Hashtable();

    /** Boxes on screen. */
    public static Vector opened = new Vector();

    /** The item detail view (selectedItem) is shown. */
    public static boolean detailOpen;

    /** A text the box screen shows, and its kind. */
    public static String message;
    public static int messageKind;

    /** The character whose profile is shown (command 1005). */
    public static Player profile;

    /** The three values of the last trade result. */
    public static byte[] result;

    /** Set while a box is refilled: puts then do not refresh it. */
    public static boolean batchUpdate;

    /** The storage: its pages (null = not loaded yet), their names and indices. */
    public static final Vector boxes = new Vector();
    /** The same list as boxes. */
    public static final Vector entries = boxes;
    public static boolean active;
    public static byte boxCount;
    public static String[] boxNames;
    public static int[] boxIndices;
    public static byte boxType;
    /** Storage capacity. */
    public static int capacity;
    public static String currentName;
    public static int currentId;
    public static byte currentIndex;
    public static int storedMoney;

    /** Trade/box mode 0..2, its session and slot, and the other side. */
    public static int mode;
    public static int sessionId;
    public static int slot;
    public static int npcId;
    public static int ownerId;
    public static String ownerName;
    public static String ownerNote;
    public static String shopName;
    public static byte tradeState;
    public static byte tradeType;
    public static int tradeMoney;
    public static boolean ready;
    public static boolean finished;
    public static boolean pending;
    public static byte questionType;
    public static int gold;
    public static int crystals;

    /** The seven trade slots: item id, price, amount (-1 = empty). */
    public static int[] slotIds = new int[7];
    public static int[] slotPrices = new int[7];
    public static int[] slotCounts = new int[7];
    public static int[] wantedIds;
    public static boolean hasExtra;
    public static int[][] extraLists = new int[29][];
    public static int[][] extraPairs;
    public static int[][] extraRewards;
    public static int[][] attrs = new int[16][];

    /** Selection on the box screens. */
    public static Item2 selectedItem;
    public static int selectedId;
    public static int selectedIndex = -1;
    public static Object selection;
    public static Object selected;

    /** The synced character's box, which holds its stance, mood and rank. */
    public static ItemBox target;

    public int type;
    /** Number of slots. */
    public int slots;
    public int layout;
    /** Integer slot -> Item2. */
    public Hashtable items = new Hashtable();
    public boolean locked;
    public int x, y, width, height;
    public int[] cursor = new int[4];
    /** Ids listed with the storage view (command 1406). */
    public int[] list;
    /** The items in the order the box shows them: by slot, or by item id after sort(). */
    public Vector view = new Vector();
    /**
     * Once set, nothing in this class clears it.
     */
    private boolean sorted;
    /** Sum of each base attribute over the items (refreshStats). */
    public int[] totals = new int[15];
    public byte stance, mood, rank;

    public ItemBox(int type, int slots, int layout) {
        this.type = type;
        this.slots = slots;
        this.layout = layout;
    }

    /** The box of this type; with create a new one (or the known one emptied) of capacity slots. */
    public static ItemBox get(byte type, boolean create, int capacity) {
        // Keys are Integer of the widened byte, matching the int keys init puts; a Byte key would
        // never match them.
        ItemBox box = (ItemBox) byType.get(Integer.valueOf(type));
        if (create) {
            if (box == null) {
                byType.put(Integer.valueOf(type), box = new ItemBox(type, capacity, 0));
            }
            // A known box is reused: it is emptied and given the new capacity, so references to it
            // stay valid.
            box.clearItems();
            box.slots = capacity;
            if (type == 0) {
                // bag and inventory name the same box; type 3 is assigned to no GameState field.
                GameState.bag = GameState.inventory = box;
            } else if (type == 1) {
                GameState.equipment = box;
            } else if (type == 2) {
                GameState.storageBox = box;
            }
        }
        return box;
    }

    public static ItemBox getBox(byte type, boolean create, int capacity) {
        return get(type, create, capacity);
    }

    /** Forgets the selection and the box screens' state (session resumed). */
    public static void clear() {
        resetSelection();
        // boxes and entries are the same Vector, so both empty here.
        boxes.removeAllElements();
        mode = 0;
        tradeMoney = 0;
        message = null;
    }

    /** Takes every box and the item detail off the screen. */
    public static void closeAll() {
        opened.removeAllElements();
        detailOpen = false;
    }

    public static void hide() {
        closeAll();
    }

    /** Shows the item detail of selectedItem. */
    public static void open(boolean editable, Object title, Object extra) {
        detailOpen = true;
    }

    public static void show(boolean editable, Object title, Object extra) {
        open(editable, title, extra);
    }

    /** Rebuilds every known box and every box on screen. */
    public static void refreshAll() {
        for (Enumeration e = byType.elements(); e.hasMoreElements();) {
            ((ItemBox) e.nextElement()).refresh();
        }
        // A box both known and opened is rebuilt twice; refresh starts from scratch each time, so
        // the result is the same.
        for (int i = 0; i < opened.size(); i++) {
            ((ItemBox) opened.elementAt(i)).refresh();
        }
    }

    /** refreshAll, and with stats the equipment totals too. */
    public static void refresh(boolean stats) {
        refreshAll();
        if (stats && GameState.equipment != null) {
            GameState.equipment.refreshStats();
        }
    }

    public static void update(boolean redraw, Object title, Object extra, boolean stats) {
        refresh(stats);
    }

    public static void resetSelection() {
        selectedItem = null;
        selectedIndex = -1;
        selection = null;
        selected = null;
    }

    public static void setActive(boolean on) {
        active = on;
    }

    /** Shows text on the box screen; it goes to the message line too. */
    public static void showText(String text, int kind) {
        message = text;
        messageKind = kind;
        GameState.addMessage(text);
    }

    public static void postMessage(String text, int kind) {
        showText(text, kind);
    }

    public static void showProfile(Player p) {
        profile = p;
    }

    public static void showResult(byte a, byte b, byte c) {
        result = new byte[] {a, b, c};
    }

    /** Puts item into box at slot with the status byte; replace empties the slot first. */
    public static void placeItem(boolean replace, ItemBox box, Item2 item, byte status, boolean redraw, byte slot) {
        item.lockState = status;
        if (replace) {
            box.removeItem(slot);
        }
        box.putItem(item, slot);
        if (redraw) {
            box.refresh();
        }
    }

    /** Adds (or with add false takes) count to item's stack; an emptied stack leaves the box. */
    public static void updateSlot(boolean add, ItemBox box, Item2 item, short count) {
        // The compound assignment narrows to short: 32767 plus 1 wraps to -32768, which counts as
        // emptied and removes the item.
        item.count += add ? count : -count;
        if (item.count <= 0) {
            // Removes by item.slot, so the item must sit under its own slot key.
            box.removeItem(item.slot);
        }
    }

    /** The item in slot, or null. */
    public Item2 getItem(int slot) {
        return (Item2) items.get(Integer.valueOf(slot));
    }

    public void putItem(Item2 item, int slot) {
        // The slot is kept as a byte but the key stays the int: slot 200 is stored as -56 under
        // key 200, and key() masks it back to 200.
        item.slot = (byte) slot;
        items.put(Integer.valueOf(slot), item);
        // While batchUpdate is set, the caller must refresh once the box is filled.
        if (!batchUpdate) {
            refresh();
        }
    }

    public void setItem(Item2 item, int slot) {
        putItem(item, slot);
    }

    public void addItem(Item2 item, byte slot) {
        putItem(item, slot);
    }

    /** Adds count of item: onto a stack of the same id, else as a copy into slot (-1 = first free). */
    public void addItem(Item2 item, int count, int slot) {
        // Stacks onto the first item of the same id found; the item passed in is never stored,
        // only a copy of it.
        Item2 stack = findById(item.itemId);
        if (stack != null) {
            stack.count += count;
            refresh();
            return;
        }
        // Ends at the first free slot, since setting slot stops the loop; with none free the copy
        // goes under slot -1.
        for (int i = 0; slot == -1 && i < slots; i++) {
            if (getItem(i) == null) {
                slot = i;
            }
        }
        Item2 copy = new Item2();
        copy.copyFrom(item);
        // count is narrowed to short: 40000 becomes -25536.
        copy.count = (short) count;
        putItem(copy, slot);
    }

    /** Adds a synced item with its count at its own slot. */
    public void add(Item2 item, short count) {
        item.count = count;
        putItem(item, item.slot);
    }

    public void removeItem(int slot) {
        items.remove(Integer.valueOf(slot));
        refresh();
    }

    public void clearItems() {
        items.clear();
        refresh();
    }

    /** Empties the box before a sync refills it. */
    public void update() {
        clearItems();
    }

    /**
     * Prepares a new box for the screen; the synced character's box becomes the target, and a
     * stall's box (type 2) becomes box 2 of get.
     */
    public void init() {
        clearItems();
        reset();
        // Type 2 replaces the box that get(2, ...) returns, but GameState.storageBox is left as it
        // was.
        if (type == 3) {
            target = this;
        } else if (type == 2) {
            byType.put(Integer.valueOf(type), this);
        }
    }

    /** Puts the cursor back on the first slot. */
    public void reset() {
        // A fresh array, so a caller holding the old cursor keeps its values.
        cursor = new int[4];
    }

    public void open() {
        // contains keeps a box from being listed twice.
        if (!opened.contains(this)) {
            opened.addElement(this);
        }
        refresh();
    }

    public void show() {
        open();
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setCursor(int a, int b, int c, int d) {
        cursor = new int[] {a, b, c, d};
    }

    public void setList(int[] ids) {
        list = ids;
    }

    public void clearList() {
        list = null;
    }

    public Item2 findById(int itemId) {
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item2 item = (Item2) e.nextElement();
            if (item.itemId == itemId) {
                return item;
            }
        }
        return null;
    }

    /** Total count of the item in the box. */
    public int countOf(int itemId) {
        int n = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item2 item = (Item2) e.nextElement();
            n += item.itemId == itemId ? item.count : 0;
        }
        return n;
    }

    /** Total count of the items of a type (512, 1024 ...). */
    public int countType(int type) {
        int n = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item2 item = (Item2) e.nextElement();
            n += item.type == type ? item.count : 0;
        }
        return n;
    }

    public int itemCount() {
        return items.size();
    }

    public int freeSlots() {
        return slots - items.size();
    }

    /** Moves the item at from to to, swapping with an item already there. */
    public void moveItem(byte from, byte to) {
        Item2 a = getItem(from);
        Item2 b = getItem(to);
        // Both keys go first so that from ends empty when to held nothing; putItem alone would
        // leave the old entry at from.
        items.remove(Integer.valueOf(from));
        items.remove(Integer.valueOf(to));
        if (b != null) {
            putItem(b, from);
        }
        if (a != null) {
            putItem(a, to);
        }
        // Covers the case where both slots were empty and no putItem refreshed.
        refresh();
    }

    /** Shows the items by item id from now on. */
    public void sort() {
        sorted = true;
        refresh();
    }

    /** Rebuilds view. */
    public void refresh() {
        // Insertion sort by key(). The strict > puts an item after those with an equal key, so
        // ties keep enumeration order.
        view.removeAllElements();
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item2 item = (Item2) e.nextElement();
            int i = view.size();
            while (i > 0 && key((Item2) view.elementAt(i - 1)) > key(item)) {
                i--;
            }
            view.insertElementAt(item, i);
        }
    }

    private int key(Item2 item) {
        // Sorted key is the id masked to 16 bits, shifted over the slot byte: id 3 in slot 5 gives
        // 3 << 8 | 5 = 773. Masking puts negative ids last, and slots 128..255 sort above 127.
        return sorted ? (item.itemId & 0xffff) << 8 | item.slot & 0xff : item.slot & 0xff;
    }

    /** Sums each base attribute (group 0) over the items into totals. */
    public void refreshStats() {
        // A new array each time: readers of the old totals keep the old sums. Items without group
        // 0 add nothing; rows longer than 15 are cut.
        totals = new int[15];
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            int[][] a = ((Item2) e.nextElement()).attributes;
            for (int i = 0; a != null && a[0] != null && i < a[0].length && i < 15; i++) {
                totals[i] += a[0][i];
            }
        }
    }
}
