package wc.utils.timeframes;

import static org.junit.jupiter.api.Assertions.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class TimeframeTest {

	private static final ZoneId ZONE = ZoneId.of("America/Chicago");

	@Test
	void yesterdayRunsFromMidnightToMidnightAndComparesWithTheDayBefore() {
		Timeframe yesterday = new Timeframe.TimeframeBuilder().setName("Yesterday")
				.startAddWith("HOUR_OF_DAY", 0)
				.startAddPlus("DAYS", -1)
				.stopAddPlus("DAYS", 1)
				.build();
		LocalDate today = LocalDate.now(ZONE);
		Timeframe.Bounds bounds = yesterday.getBounds(ZONE);
		assertEquals(today.minusDays(1).atStartOfDay(), bounds.getStart());
		assertEquals(today.atStartOfDay(), bounds.getStop());
		assertEquals(today.minusDays(1).atTime(23, 59, 59), bounds.getEnd());
		assertEquals(today.minusDays(2).atStartOfDay(), bounds.getCompareStart());
		assertEquals(today.minusDays(2).atTime(23, 59, 59), bounds.getCompareEnd());
	}

	@Test
	void lastWeekStartsOnTheSundayBeforeThisWeek() {
		Timeframe lastWeek = new Timeframe.TimeframeBuilder().setName("Last Week")
				.startAddWith("HOUR_OF_DAY", 0)
				.startAddWith("DAY_OF_WEEK", 1)
				.startAddPlus("DAYS", -7)
				.stopAddPlus("DAYS", 7)
				.build();
		LocalDateTime start = lastWeek.getBounds(ZONE).getStart();
		assertEquals(DayOfWeek.SUNDAY, start.getDayOfWeek());
		LocalDate today = LocalDate.now(ZONE);
		assertTrue(start.toLocalDate().isBefore(today.minusDays(6)) && !start.toLocalDate().isBefore(today.minusDays(13)));
		assertEquals(start.plusDays(7), lastWeek.getBounds(ZONE).getStop());
	}

	@Test
	void lastMonthCoversTheWholePreviousMonth() {
		Timeframe lastMonth = new Timeframe.TimeframeBuilder().setName("Last Month")
				.startAddWith("HOUR_OF_DAY", 0)
				.startAddWith("DAY_OF_MONTH", 1)
				.startAddPlus("MONTHS", -1)
				.stopAddPlus("MONTHS", 1)
				.build();
		LocalDate firstOfThisMonth = LocalDate.now(ZONE).withDayOfMonth(1);
		Timeframe.Bounds bounds = lastMonth.getBounds(ZONE);
		assertEquals(firstOfThisMonth.minusMonths(1).atStartOfDay(), bounds.getStart());
		assertEquals(firstOfThisMonth.atStartOfDay(), bounds.getStop());
		assertThrows(IllegalArgumentException.class, () -> new Timeframe.TimeframeBuilder().startAddWith("WEEK", 1));
	}
}
