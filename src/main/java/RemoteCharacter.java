/** A pet or summon in view, with the player that owns it (null if none). */
public class RemoteCharacter extends CharacterIndex {

    public Player owner;
    public int secondId;
    public short modelIndex;
    /** 11 and 12 walk to a target position; 12 is always special. */
    public byte type;
    public byte subType;
    /**
     * Set only by markSpecial; nothing here clears it.
     */
    public boolean special;

    public void markSpecial() {
        special = true;
    }

    /**
     * name and id are CharacterIndex fields; secondId belongs to this class.
     */
    public void setInfo(String name, int id, int secondId) {
        this.name = name;
        this.id = id;
        this.secondId = secondId;
    }

    public void setPosition(int mapId, short x, short y, byte dir) {
        place(mapId, x, y, dir);
    }
}
