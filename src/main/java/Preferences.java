import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept between starts, in client.properties in the directory named by the system
 * property client.home (the working directory when unset): account (user, pass), login server
 * (server = host:port), last game server (lastServer), values and RecordStore's entries.
 */
public class Preferences {
    /** Saved numbers; [1] is the id of the role chosen last, which auto-login picks again. */
    public static int[] values = {0, -1};
    /**
     * Keeps repeated load() calls from adding a second shutdown hook, which would save the file
     * twice at exit.
     */
    private static boolean hooked;

    public static File file() {
        return new File(System.getProperty("client.home", "."), "client.properties");
    }

    /**
     * Puts the saved settings into Constants, ClientState, values and RecordStore (no file keeps
     * the defaults) and has them saved again when the program ends.
     */
    public static void load() {
        if (!hooked) {
            hooked = true;
            // The hook is added before the file is read, so settings are still saved at exit when
            // the file is missing.
            Runtime.getRuntime().addShutdownHook(new Thread(Preferences::save));
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file())) {
            p.load(in);
        } catch (IOException e) {
            // A missing or unreadable file leaves every default as it was and skips the record
            // entries too.
            return;
        }
        Constants.loginUser = p.getProperty("user", Constants.loginUser);
        Constants.loginPass = p.getProperty("pass", Constants.loginPass);
        ClientState.loginAddress = p.getProperty("server", ClientState.loginAddress);
        // lastServer must be a decimal int; other text makes parseInt throw out of load.
        ClientState.lastServerId = Integer.parseInt(p.getProperty("lastServer", "" + ClientState.lastServerId));
        // Fields past values.length are ignored and empty ones keep their default; e.g. ",7" sets
        // only values[1] to 7.
        String[] v = p.getProperty("values", "").split(",");
        for (int i = 0; i < v.length && i < values.length; i++) {
            if (v[i].length() > 0) {
                values[i] = Integer.parseInt(v[i]);
            }
        }
        RecordStore.load(p);
    }

    /** Writes the current settings to the file; a failure is printed and the run goes on. */
    public static void save() {
        Properties p = new Properties();
        // Null fields are left out, so the next load keeps the built-in default for them.
        if (Constants.loginUser != null) {
            p.setProperty("user", Constants.loginUser);
        }
        if (Constants.loginPass != null) {
            p.setProperty("pass", Constants.loginPass);
        }
        if (ClientState.loginAddress != null) {
            p.setProperty("server", ClientState.loginAddress);
        }
        p.setProperty("lastServer", "" + ClientState.lastServerId);
        StringBuffer v = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            v.append(i > 0 ? "," : "").append(values[i]);
        }
        p.setProperty("values", v.toString());
        // Records go into the same Properties before the single store call, so one file holds
        // everything.
        RecordStore.save(p);
        try (OutputStream out = new FileOutputStream(file())) {
            p.store(out, "client settings");
        } catch (IOException e) {
            System.err.println("settings not saved: " + e);
        }
    }
}
