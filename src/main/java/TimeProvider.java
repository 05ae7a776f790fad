/** Hands out request ids. */
public class TimeProvider {
    /**
     * Starts from the clock's low 31 bits so ids differ between runs; synchronized so no two
     * threads get the same id.
     */
    private static int lastId = (int) (System.currentTimeMillis() & 0x7fffffff);

    /** A new id on every call, so a reply can be matched to its request. */
    public static synchronized int nextId() {
        return ++lastId;
    }
}
