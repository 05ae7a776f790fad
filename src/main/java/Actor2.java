/** An NPC on the map. */
public class Actor2 extends CharacterIndex {

    /** The map object (MapZone.objectId) the NPC stands for. */
    public int objectId;
    /** The figure the NPC shows: its name, title and tag (command 2114). */
    public Player player;

    /**
     * Always true here; the base class answers false.
     */
    public boolean isNpc() {
        return true;
    }
}
