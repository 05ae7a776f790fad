/** What the client reports about itself in sendClientInfo (2400). */
public class ClientInfo {
    /** Only the part after the last ']' is sent. */
    public static String version = "1.0";
    /** Sent joined with no separator. */
    public static String[] parts = {System.getProperty("os.name", ""), System.getProperty("java.version", "")};
    /**
     * Copied once when this class initialises; later changes to Build.version do not reach it.
     */
    public static int build = Build.version;
    public static int mode;
}
