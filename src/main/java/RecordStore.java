/*
 * Keeps server-stored value pairs in a table keyed by RecordEntry.key and copies them between it
 * and the Properties that Preferences reads and writes; load replaces the table, save adds one
 * property per entry.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/** The server's stored values, kept between starts in the settings file (see Preferences). */
public class RecordStore {
    /** RecordEntry.key(id, key) to RecordEntry. */
    public static Hashtable entries = new Hashtable();

    /** Reads the entries saved as "record.ID.KEY=VALUE1,VALUE2". */
    static void load(Properties p) {
        // Clearing first means a reload leaves only the file's records.
        entries.clear();
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String[] name = ((String) e.nextElement()).split("\\.");
            // Only names splitting into exactly three dot-separated parts count, so "user" or
            // "lastServer" are skipped.
            if (name.length == 3 && name[0].equals("record")) {
                String[] v = p.getProperty(name[0] + "." + name[1] + "." + name[2]).split(",");
                short id = Short.parseShort(name[1]);
                short key = Short.parseShort(name[2]);
                entries.put(RecordEntry.key(id, key),
                        new RecordEntry(id, key, Byte.parseByte(v[0]), Integer.parseInt(v[1])));
            }
        }
    }

    static void save(Properties p) {
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            RecordEntry r = (RecordEntry) e.nextElement();
            // For example, id 3, key 5, value1 1 and value2 200 give record.3.5=1,200, which load
            // reads back.
            p.setProperty("record." + r.id + "." + r.key, r.value1 + "," + r.value2);
        }
    }
}
