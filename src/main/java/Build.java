/** The client's build number, sent with the account login and the game start. */
public class Build {
    /**
     * ClientInfo.build copies this value when that class initialises.
     */
    public static int version = 1;
}
