// Stand-in for the maker's utility library (not served by any registry): the calls this library makes.
package top.elvavia.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String splitting that keeps empty fields.
 */
public class StrUtils {
    public static String[] splitBy(String str, char c) {
        return splitBy(str, c, Integer.MAX_VALUE);
    }

    /**
     * At most limit parts; the last one holds the rest of the string.
     */
    public static String[] splitBy(String str, char c, int limit) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int index;
        while (parts.size() < limit - 1 && (index = str.indexOf(c, start)) != -1) {
            parts.add(str.substring(start, index));
            start = index + 1;
        }
        parts.add(str.substring(start));
        return parts.toArray(new String[0]);
    }
}
