package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Matches parts of urls against the entries of the dynamic content file, ignoring case.
 */
public final class UrlMatchUtils {

    private UrlMatchUtils() {
    }

    /**
     * @return true when the file name ends with the suffix (such as ".swf")
     */
    public static boolean matchesSuffix(String filename, String suffix) {
        return filename.toLowerCase(Locale.ENGLISH).endsWith(suffix.toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return true when the url holds the pattern, in which '*' stands for any text
     */
    public static boolean matchesPattern(String url, String pattern) {
        StringBuilder regex = new StringBuilder(".*");
        for (String part : pattern.toLowerCase(Locale.ENGLISH).split("\\*", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        return url.toLowerCase(Locale.ENGLISH).matches(regex.toString());
    }
}
