/** The quick bar: item slots with the count the bag holds of each item. */
public class QuickBar {

    /** Item id placed in each slot (0 for an empty slot). */
    public static int[] items = new int[8];

    /** Count shown in each slot. */
    public static int[] counts = new int[8];

    /** Sets the count of every slot that holds the item. */
    public static void update(int itemId, int count) {
        // Every matching slot is set, so an item placed twice shows one count; itemId 0 also
        // matches empty slots.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == itemId) {
                counts[i] = count;
            }
        }
    }
}
