/** The detail of one shop item (615/616): the list fields plus its description and stats. */
public class ShopItem extends MenuItem {
    /**
     * The list fields come from MenuItem; these fields add the detail.
     */
    public String description;
    public String note;
    public short level;
    public short quantity;
    public short durability;
    public int attack;
    public int defense;
    public int hitPoints;
    public int manaPoints;
    public int speed;
    public int price;
}
