package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** When a scheduled report is due: the scheduler task runs each one that is ready in its hour. */
class ScheduleItemTest {

	private static final ZoneId UTC = ZoneOffset.UTC;

	private static ScheduleItem schedule(ScheduleItem.Frequency frequency, int hour, String weekday, int dayOfMonth) {
		ScheduleItem item = new ScheduleItem();
		item.setFrequency(frequency);
		item.setHour(hour);
		item.setWeekday(weekday);
		item.setDayOfMonth(dayOfMonth);
		return item;
	}

	private static String weekday(LocalDateTime time) {
		return time.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
	}

	@Test
	void readyInItsHourOnItsDayAndAManualOneNever() {
		LocalDateTime now = LocalDateTime.now(UTC);
		int hour = now.getHour();
		assertTrue(schedule(ScheduleItem.Frequency.DAILY, hour, "", 1).isReady(UTC));
		assertFalse(schedule(ScheduleItem.Frequency.DAILY, (hour + 1) % 24, "", 1).isReady(UTC));
		assertTrue(schedule(ScheduleItem.Frequency.WEEKLY, hour, weekday(now).toUpperCase(Locale.ENGLISH), 1).isReady(UTC));
		assertFalse(schedule(ScheduleItem.Frequency.WEEKLY, hour, weekday(now.plusDays(1)), 1).isReady(UTC));
		assertTrue(schedule(ScheduleItem.Frequency.MONTHLY, hour, "", now.getDayOfMonth()).isReady(UTC));
		assertFalse(schedule(ScheduleItem.Frequency.MONTHLY, hour, "", now.getDayOfMonth() % 28 + 1).isReady(UTC));
		assertFalse(schedule(ScheduleItem.Frequency.MANUALLY, hour, weekday(now), now.getDayOfMonth()).isReady(UTC));
	}

	@Test
	void nextRunIsTheComingHourOfItsDay() {
		LocalDateTime hour = LocalDateTime.now(UTC).truncatedTo(ChronoUnit.HOURS);
		long tomorrow = hour.plusDays(1).toEpochSecond(ZoneOffset.UTC) * 1000;
		assertEquals(tomorrow, schedule(ScheduleItem.Frequency.DAILY, hour.getHour(), "", 1).getNextRunMillis(UTC), "this hour counts as past");
		assertEquals(tomorrow, schedule(ScheduleItem.Frequency.WEEKLY, hour.getHour(), weekday(hour.plusDays(1)), 1).getNextRunMillis(UTC));
		assertEquals(hour.plusDays(7).toEpochSecond(ZoneOffset.UTC) * 1000,
				schedule(ScheduleItem.Frequency.WEEKLY, hour.getHour(), weekday(hour), 1).getNextRunMillis(UTC), "the same weekday runs a week later");
		assertEquals(Long.MAX_VALUE, schedule(ScheduleItem.Frequency.MANUALLY, hour.getHour(), "", 1).getNextRunMillis(UTC));
	}
}
