/** An entry of GameState.effects; kind 4 is a UnitEntry. */
public class Unit {

    /**
     * Subclasses set kind in their constructor, as UnitEntry sets 4.
     */
    public int kind;
}
