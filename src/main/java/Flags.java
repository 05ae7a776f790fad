/** Map-change flags read by the map view. */
public class Flags {
    /** Set when the player has entered another map. */
    public static boolean mapChanged;
    /** False when the last map info changed the area type or region. */
    public static boolean sameArea;
}
