import java.util.Vector;

/**
 * Static text and byte helpers: UTF-8 coding, splitting and joining, text templates, sorting,
 * the debug log, and finish(), which completes the header of an outgoing frame.
 *
 * Templates: each "%s" in a text is a placeholder; format/replaceArgs fill them from left to
 * right with their arguments (the first "%s" gets the first argument).
 */
public class StringCodec {

    /** The placeholder of a template text. */
    public static final String MARK = "%s";

    /** Text bytes in the charset; null for null text or an unknown charset. */
    public static byte[] encode(String text, String charset) {
        try {
            // Null text returns null before the charset is looked at.
            return text == null ? null : text.getBytes(charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    public static byte[] getBytes(String text, String charset) {
        return encode(text, charset);
    }

    /** The inverse of encode; an unknown charset falls back to the platform's. */
    public static String decode(byte[] data, String charset) {
        try {
            // data must not be null; the String constructor throws on null.
            return new String(data, charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** Unsigned little-endian 16-bit value at offset. */
    public static int decodeShort(byte[] data, int offset) {
        // The masks stop negative bytes from sign-extending; e.g. 0x34, 0x12 give 0x1234 (4660).
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    /**
     * Completes a frame before it is sent: writes len into bytes off..off+1 and turns the command
     * (written little-endian at off+2..off+3) big-endian, the header order of the wire, so that
     * Connection.readLength(buf) == len afterwards.
     */
    public static void finish(byte[] buf, int off, int len) {
        // The command bytes are swapped before the length is written, and only bytes off+2 and
        // off+3 are swapped.
        byte low = buf[off + 2];
        buf[off + 2] = buf[off + 3];
        buf[off + 3] = low;
        // Length goes big-endian into two bytes, so only its low 16 bits survive; e.g. 300 gives
        // 0x01, 0x2C.
        buf[off] = (byte) (len >> 8);
        buf[off + 1] = (byte) len;
    }

    /** Every field between separators, empty ones included. */
    public static String[] split(String text, String sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        // Adjacent separators give an empty field, and a trailing separator gives a trailing "",
        // e.g. "a^^b^" gives a, "", b, "".
        while ((at = text.indexOf(sep, from)) != -1) {
            parts.addElement(text.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(text.substring(from));
        String[] fields = new String[parts.size()];
        parts.copyInto(fields);
        return fields;
    }

    /** Exactly count fields: the last keeps the rest of the text, missing ones are "". */
    public static String[] split(String text, String sep, int count) {
        String[] fields = new String[count];
        int from = 0;
        for (int i = 0; i < count; i++) {
            // The last field never searches, so it keeps the rest of the text, separators
            // included.
            int at = i == count - 1 ? -1 : text.indexOf(sep, from);
            // Once from is past the end the text is used up; e.g. split("a^b", "^", 4) gives a, b,
            // "", "".
            if (from > text.length()) {
                fields[i] = "";
            } else if (at == -1) {
                fields[i] = text.substring(from);
                // Moving past the end marks the text as used up for the fields that follow.
                from = text.length() + 1;
            } else {
                fields[i] = text.substring(from, at);
                from = at + sep.length();
            }
        }
        return fields;
    }

    /** The fields joined with "^", the inverse of split(text, "^", n). */
    public static String join(String[] fields) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            // Fields must not contain "^", or split will not give them back.
            sb.append(i > 0 ? "^" : "").append(fields[i]);
        }
        return sb.toString();
    }

    /** The text before the first sep, or all of it. */
    public static String splitFirst(String text, String sep) {
        int at = text.indexOf(sep);
        return at == -1 ? text : text.substring(0, at);
    }

    public static String replace(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int at;
        // Matches are found left to right without overlap; e.g. replace("aaa", "aa", "b") gives
        // "ba".
        while ((at = text.indexOf(from, start)) != -1) {
            sb.append(text.substring(start, at)).append(to);
            start = at + from.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    public static String removeAll(String text, String token) {
        return replace(text, token, "");
    }

    /** Doubles every character of chars in text, so markup characters show as themselves. */
    public static String escape(String text, String chars) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c);
            // E.g. escape("a%b", "%") gives "a%%b".
            if (chars.indexOf(c) != -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Fills the first placeholder with arg. */
    public static String format(String template, String arg) {
        int at = template.indexOf(MARK);
        // Without a placeholder the template comes back unchanged; arg goes in as is.
        return at == -1 ? template : template.substring(0, at) + arg + template.substring(at + MARK.length());
    }

    public static String replaceArg(String template, String arg) {
        return format(template, arg);
    }

    /** Fills the first two placeholders with a and b. */
    public static String replaceArgs(String template, String a, String b) {
        int at = template.indexOf(MARK);
        if (at == -1) {
            return template;
        }
        // at moves past a, so a "%s" inside a is not taken as the second placeholder; e.g. "%s-%s"
        // with x, y gives "x-y".
        at += a.length();
        String first = format(template, a);
        // With a single placeholder, b is dropped.
        return first.substring(0, at) + format(first.substring(at), b);
    }

    public static String formatPair(String template, String a, String b) {
        return replaceArgs(template, a, b);
    }

    public static String formatInt(String template, int n) {
        return format(template, String.valueOf(n));
    }

    public static String formatNumber(String template, int n) {
        return formatInt(template, n);
    }

    public static String formatInts(String template, int a, int b) {
        return replaceArgs(template, String.valueOf(a), String.valueOf(b));
    }

    /**
     * Stable ascending sort of v[lo..hi] (hi may be lo - 1 for nothing). Strings are
     * "^"-separated entries compared by their field key (as numbers when both are numbers);
     * MenuItems are compared by value (kind, then inverted image).
     */
    public static void sortVector(Vector v, int lo, int hi, int key) {
        // Insertion sort; only a strict greater-than moves an element, which keeps equal ones in
        // order.
        for (int i = lo + 1; i <= hi; i++) {
            Object o = v.elementAt(i);
            int j = i - 1;
            while (j >= lo && compare(v.elementAt(j), o, key) > 0) {
                v.setElementAt(v.elementAt(j), j + 1);
                j--;
            }
            v.setElementAt(o, j + 1);
        }
    }

    public static void sort(Vector v, int lo, int hi, int key) {
        sortVector(v, lo, hi, key);
    }

    private static int compare(Object a, Object b, int key) {
        if (a instanceof MenuItem) {
            // The key is ignored here, and a list must not mix MenuItems with Strings or the cast
            // throws.
            return ((MenuItem) a).value - ((MenuItem) b).value;
        }
        String x = field((String) a, key);
        String y = field((String) b, key);
        try {
            // Numbers compare by value only when both parse, so "9" comes before "10"; otherwise
            // text order puts "10" first.
            return Long.compare(Long.parseLong(x), Long.parseLong(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private static String field(String entry, int key) {
        String[] fields = split(entry, "^");
        // A missing field counts as "", which sorts before any other text.
        return key < fields.length ? fields[key] : "";
    }

    /** Debug log line. */
    public static void log(String text) {
        System.err.println(text);
    }
}
