/** A value pair the server stores under (id, key) in RecordStore (command 652). */
public class RecordEntry {
    public short id;
    public short key;
    public byte value1;
    public int value2;

    public RecordEntry(short id, short key, byte value1, int value2) {
        this.id = id;
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
    }

    /** The table key of (id, key). */
    public static Object key(short id, short key) {
        // id fills the high 16 bits and key the low 16, masked so a negative key cannot reach id;
        // e.g. (1, 2) gives 65538.
        return new Integer(id << 16 | key & 0xffff);
    }
}
