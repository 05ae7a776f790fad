/** Traffic counters and the device data sent in sendDeviceInfo (3051). */
public class ServerInfo {
    public static long bytesSent;
    public static long receivedBytes;
    public static int channel;
    /**
     * Copied from Build.version when the class loads, not read again later.
     */
    public static int version = Build.version;
    /** The two values of the last ping pair (3050). */
    public static int[] ping = new int[2];

    public static void setPing(int first, int second) {
        ping[0] = first;
        ping[1] = second;
    }

    /** The device description: system, its version and the Java version. */
    public static String describe() {
        // Missing properties become empty text, so the result is never null.
        return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + " Java "
                + System.getProperty("java.version", "");
    }
}
