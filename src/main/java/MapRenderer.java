/** What the map view shows: the name of the current map. */
public class MapRenderer {
    public static String mapName;

    /** Takes the current map's name for the view. */
    public static void refresh() {
        mapName = GameState.mapName;
    }
}
