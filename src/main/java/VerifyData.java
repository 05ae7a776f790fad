/** The code of the last verification request (856), kept to match the reply. */
public class VerifyData {
    /**
     * Static, so each new request replaces the code kept before it.
     */
    public static int code;
}
