import java.util.Hashtable;

/**
 * A skill or buff effect, and the static table of the known ones by id.
 *
 * Record (little-endian): short id (unsigned), int flags, byte remaining, byte-length name.
 * A table (command 1220) is a short count followed by that many records.
 */
public class Effect {

    /** Known effects: Integer id -> Effect. */
    public static Hashtable table = new Hashtable();

    /** Id of the effect the local player uses by default (command 2710). */
    public static int activeId;

    /** Attack frames sent so far. */
    public static int count;

    public int id;
    /** Bit 7 is kept from the server; the low bits hold the slot the effect is sent in. */
    public int flags;
    public int remaining;
    public String name;
    public boolean active;

    /** The action of the default effect, for an automatic counter-attack. */
    public static Effect create() {
        Effect e = new Effect();
        // The id is always activeId; flags and name stay 0 and null when the effect is not known.
        e.id = activeId;
        Effect known = find(activeId);
        if (known != null) {
            e.flags = known.flags;
            e.name = known.name;
        }
        return e;
    }

    /** The known effect with this id, or null. */
    public static Effect find(int id) {
        return (Effect) table.get(Integer.valueOf(id));
    }

    /** The effect with this id, added to the table when it is not known yet. */
    public static Effect get(int id) {
        // An unknown id gets a placeholder with only its id set (flags 0, name null), and the
        // placeholder stays in the table.
        Effect e = find(id);
        if (e == null) {
            e = new Effect();
            e.id = id;
            table.put(Integer.valueOf(id), e);
        }
        return e;
    }

    /** Reads a whole table of effects into the known ones. */
    public static void load(ByteReader r) {
        // A count of zero or less reads nothing; a later record with the same id replaces an
        // earlier one.
        for (int n = r.readVarShort(); n > 0; n--) {
            Effect e = read(r);
            table.put(Integer.valueOf(e.id), e);
        }
    }

    public static Effect read(ByteReader r) {
        Effect e = new Effect();
        e.id = r.readVarShort();
        e.flags = r.readInt();
        e.remaining = r.readVarByte();
        e.name = r.readVarString();
        return e;
    }

    /** Makes the effect known and active. */
    public static void start(Effect e) {
        // Replaces any known effect with the same id.
        table.put(Integer.valueOf(e.id), e);
        e.setActive(true);
    }

    public static void stop(short id) {
        Effect e = find(id);
        // An unknown id is ignored.
        if (e != null) {
            e.setActive(false);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
