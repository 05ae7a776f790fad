/** A notice drawn for a while at a place on the screen (hints, alerts, damage events). */
public class TimedNotice {

    /** Screen position {x, y} for each damage-event type; other types are drawn at 0, 0. */
    public static int[][] table = {{95, 56}};

    /** The notice shown last. */
    public static String text;
    public static int x;
    public static int y;
    public static int width;
    public static int style;

    /** How long it stays, in ms, from shownAt (GameState.currentTime()). */
    public static int duration;
    public static long shownAt;

    public static void show(int posX, int posY, int noticeWidth, int noticeStyle, int ms, String noticeText) {
        x = posX;
        y = posY;
        width = noticeWidth;
        style = noticeStyle;
        duration = ms;
        text = noticeText;
        // Taken at the call, so the notice ends at shownAt + duration; e.g. 3000 shown at 1000
        // ends at 4000.
        shownAt = GameState.currentTime();
    }
}
