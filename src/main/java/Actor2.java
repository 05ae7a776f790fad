/** An NPC on the map. */
public class Actor2 extends CharacterIndex {

    /** The map object (MapZone.objectId) the NPC stands for. */
    public int objectId;
    /** The player the NPC shows, if any. */
    public Player player;

    public boolean isNpc() {
        return true;
    }
}
