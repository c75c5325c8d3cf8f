package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The names of the lists' date folders in the list archive (yyyyMMdd).
 */
public final class ListDates {

    private ListDates() {
    }

    public static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        format.setTimeZone(DateUtil.getTimeZone());
        return format.format(new Date(millis));
    }
}
