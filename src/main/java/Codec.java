/**
 * Loader of monster resources. No renderer is kept, so a monster's resource is its shipped data
 * as GameState.monsterData gives it (null when none is shipped).
 */
public class Codec {

    public static Object load(byte[] data) {
        // Returns the same array, not a copy; null stays null.
        return data;
    }
}
