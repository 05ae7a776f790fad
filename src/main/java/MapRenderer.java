/** What the map view shows: the name of the current map (GameState.mapName). */
public class MapRenderer {
    /** Redraws the map view. */
    public static void refresh() {
        // Nothing is drawn here; the redraw is left to GameState.
        GameState.refresh();
    }
}
