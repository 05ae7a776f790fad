/** A unit marker on the map (kind 4), shown and hidden by command 1293. */
public class UnitEntry extends Unit {

    public byte slot;
    public int state;
    public int posX;
    public int posY;
    public int iconId;
    public boolean visible;

    public UnitEntry() {
        // Set here so every UnitEntry reads as kind 4 in GameState.effects.
        kind = 4;
    }
}
