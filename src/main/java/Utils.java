import java.util.Random;

/** Small helpers. */
public class Utils {
    private static final Random random = new Random();

    /** A fresh random code for matching a reply to its request. */
    public static int randomCode() {
        // Any int, zero and negatives included, and two calls may give the same code.
        return random.nextInt();
    }
}
