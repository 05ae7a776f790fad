/** The view of the current map: which map it shows. */
public class MapView {

    public int mapId;

    /** Shows map mapId; unless the area is the same, the tile set must be loaded again. */
    public void loadMap(int mapId, boolean sameArea) {
        this.mapId = mapId;
        if (!sameArea) {
            // State 0 makes the tile set load again; a move within the same area keeps the loaded
            // tiles.
            GameState.tileSet.state = 0;
        }
        GameState.refresh();
    }
}
