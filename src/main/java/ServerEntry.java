/** A game server as the login server lists it, or the address a 402 redirect names. */
public class ServerEntry {
    public int id;
    public String name;
    public String host;
    public int port;
    /** The second address of the same server. */
    public String backupHost;
    public int backupPort;
    /** Load state from the login server; 2 means full. */
    public byte status;
    /** A closed server is listed apart and cannot be entered. */
    public boolean closed;
    public int ping;

    public boolean isFull() {
        // Only status 2 counts as full; closed is a separate flag and is not checked here.
        return status == 2;
    }
}
