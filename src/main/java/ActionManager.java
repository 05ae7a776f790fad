/** Starts the client's scripted actions (7 when the board opens, 9 when a trade finishes). */
public class ActionManager {

    /** The action started last and its two arguments. */
    public static int action;
    public static int arg1;
    public static int arg2;

    public static void startAction(int id, int a, int b) {
        action = id;
        arg1 = a;
        arg2 = b;
    }

    /**
     * Same as startAction: only records the action and its two arguments.
     */
    public static void trigger(int id, int a, int b) {
        startAction(id, a, b);
    }
}
