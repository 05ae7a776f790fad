/**
 * The login side of the client: login and game servers, the character slots and the login
 * screen shown.
 */
public class ClientState {
    /** The login server, "host:port"; set by the start and saved by Preferences. */
    public static String loginAddress;
    /**
     * The login screen shown: 0 character list, 4 logged in, 5 create/delete failed, 11,
     * 13 server list, 18 line refresh, 19 line list.
     */
    public static int screen;
    /** The "please wait" indicator of the login screens. */
    public static boolean loading;
    /** Waiting for the server's answer to a choice. */
    public static boolean busy;
    /** The game login (513) has been sent and not yet answered. */
    public static boolean loginPending;
    public static boolean online;
    public static boolean proxyEnabled;
    /** Sent in the proxy reply (10000). */
    public static int sessionId;
    public static int userId;
    /** The character slot under the cursor. */
    public static int cursor;
    public static boolean listReady;
    public static int scrollIndex;
    /** The entry of GameState.servers under the cursor. */
    public static int serverIndex;
    /** The game server entered last; saved, put first in the next list and used by auto-login. */
    public static int lastServerId = -1;
    /** The game server connected to, or the address a 402 redirect names. */
    public static ServerEntry current;
    public static ServerEntry pendingServer;
    /** The server a relogin goes back to. */
    public static ServerEntry savedServer;
    /** The three character slots; a slot with no name is free. */
    public static Player[] characters = {new Player(), new Player(), new Player()};
    public static int[] characterOrder = new int[3];
    /** The character chosen to play. */
    public static Player selected;
    /** The handler connectServer made. */
    private static PacketHandler handler;

    /** Shows login screen id. */
    public static void setScreen(int id) {
        screen = id;
    }

    public static void setState(int id) {
        setScreen(id);
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    public static void showServerList() {
        // The cursor starts on the first server each time the list is shown.
        serverIndex = 0;
        setScreen(13);
    }

    /** After a failed create or delete: nothing is pending any more. */
    public static void reset() {
        // Only the pending flags clear; the screen shown stays.
        busy = false;
        loading = false;
    }

    /** The listed server with this id, open or closed, or null. */
    public static ServerEntry findServer(int id) {
        // GameState.servers is searched before extraServers; the first entry with the id wins.
        for (int list = 0; list < 2; list++) {
            java.util.Vector v = list == 0 ? GameState.servers : GameState.extraServers;
            for (int i = 0; i < v.size(); i++) {
                ServerEntry se = (ServerEntry) v.elementAt(i);
                if (se != null && se.id == id) {
                    return se;
                }
            }
        }
        return null;
    }

    /**
     * Leaves the current server and connects to the game server: a new PacketHandler becomes
     * GameState.packets and the game login (513: the login server's user id and key) is sent;
     * the connection sends it as soon as it is up. The server is saved as the last one.
     */
    public static void connectServer(ServerEntry server) {
        // The old link is closed before GameState.packets is replaced.
        if (GameState.packets != null) {
            GameState.packets.disconnect();
        }
        current = server;
        // Recorded before the connect, so it stays saved even if the connect fails.
        lastServerId = server.id;
        loginPending = true;
        online = true;
        Constants.connecting = true;
        // Kept here as well, so close() can end this link.
        handler = GameState.packets = new PacketHandler();
        handler.connect(server.host + ":" + server.port, true);
        // Sent right after the connect starts; the frame waits until the socket is up.
        handler.sendAuthToken(GameState.userId, GameState.loginKey);
        // Saves lastServerId whether or not the connect succeeds.
        Preferences.save();
    }

    /** Closes the game server connection made by connectServer. */
    public static void close() {
        if (handler != null) {
            handler.disconnect();
            // Cleared, so a second close does nothing.
            handler = null;
        }
    }

    /**
     * Chooses pc to play: its id becomes GameState.roleId and is saved as Preferences.values[1],
     * which auto-login picks again, and the enter request (524: role id, line; -1 leaves the line
     * to the server) is sent.
     */
    public static void selectCharacter(Player pc, int line) {
        selected = pc;
        cursor = pc.slot;
        // Set before save, so the saved value is the new role id.
        Preferences.values[1] = GameState.roleId = pc.id;
        Preferences.save();
        busy = true;
        // The line goes as a short; -1 leaves the choice to the server.
        GameState.packets.sendItemUse(pc.id, (short) line);
    }
}
