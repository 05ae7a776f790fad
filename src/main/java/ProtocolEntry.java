/** An (id, text) pair of the paged list that command 845 sends (Item.entries). */
public class ProtocolEntry {

    /**
     * The id the server pairs with text in this entry.
     */
    public int id;

    public String text;
}
