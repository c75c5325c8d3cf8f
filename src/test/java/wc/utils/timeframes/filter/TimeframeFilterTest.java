package wc.utils.timeframes.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class TimeframeFilterTest {

    private static final ZoneId ZONE = ZoneId.of("America/Chicago");

    @Test
    void todaysDayIsFoundWhereWeeksStartOnMonday() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // rows run Sunday to Saturday; only today's row is set, all day
            long[][] days = new long[7][2];
            days[LocalDate.now(ZONE).getDayOfWeek().getValue() % 7] = new long[] { -1L, -1L };
            TimeframeFilter filter = new TimeframeFilter();
            filter.setData(days);
            assertTrue(filter.isSetCurrently(ZONE));
        } finally {
            Locale.setDefault(before);
        }
    }
}
