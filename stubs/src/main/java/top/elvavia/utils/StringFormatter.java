// Stand-in for the maker's utility library (not served by any registry): the calls this library makes.
package top.elvavia.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text whose slots, the matches of a pattern, are filled in order by function(...).
 */
public class StringFormatter {
    private final String format;
    private final Pattern slot;

    private StringFormatter(String format, Pattern slot) {
        this.format = format;
        this.slot = slot;
    }

    public static StringFormatter createFormat(String format, Pattern slot) {
        return new StringFormatter(format, slot);
    }

    /**
     * Each slot takes the next argument; slots beyond the arguments stay as they are.
     */
    public String function(Object... args) {
        Matcher matcher = slot.matcher(format);
        StringBuffer res = new StringBuffer();
        int i = 0;
        while (matcher.find()) {
            String value = i < args.length ? String.valueOf(args[i++]) : matcher.group();
            matcher.appendReplacement(res, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(res);
        return res.toString();
    }
}
