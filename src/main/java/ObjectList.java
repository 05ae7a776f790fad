/** The object list window (window 81): one column array for each field, one index for each row. */
public class ObjectList {

    /**
     * Row i of the window is the entry at index i of every array below.
     */
    public static int[] ids;
    public static short[] levels;
    public static String[] titles;
    /** Owner names; with list mode 10 the local player's name. */
    public static String[] tags;
    public static byte[] mode;
    public static int[] kinds;
    public static int[] counts;
    public static int[] values;
    public static byte[] flagsA;
    public static byte[] flagsB;
    public static byte[] flagsC;
    public static long[] stamps;

    /** The kind of the last named action sent (1-3 from buttons 116-118, else the caller's flag). */
    public static byte kind;
}
