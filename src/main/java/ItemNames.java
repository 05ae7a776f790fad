/** Static name tables of the item, stat and mission screens, and the server's notice text. */
public class ItemNames {

    /** Names of the 15 player stats (Player.stats); 7, 9, 10, 11, 13 and 14 are percentages. */
    public static String[] statNames = {"Strength", "Intelligence", "Vitality", "Luck", "Max HP",
        "Max MP", "Attack", "Hit", "Defense", "Dodge", "Critical", "Block", "Speed", "Resist",
        "Absorb"};

    /** Names of the mission types (MapZone.typeIndex 0..4), put into titles for "%s". */
    public static String[] typeNames = {"Main", "Side", "Daily", "Guild", "Event"};

    /** Rows of the score table: {label, value}; the values come from the server. */
    public static String[][] entries = {{"First", ""}, {"Second", ""}, {"Third", ""},
        {"Fourth", ""}, {"Total", ""}, {"Extra", ""}};

    /** The server's notice (command 835). */
    public static String notice;
}
