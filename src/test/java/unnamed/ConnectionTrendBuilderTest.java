package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConnectionTrendBuilderTest {

	private static long millis(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static TimestampOffset offset(LocalDateTime time, long value) {
		return new TimestampOffset(time.atZone(ZoneId.systemDefault()).toInstant(), value);
	}

	@Test
	void sumsEachSeriesPerHourInTheOrderTheSeriesWereAdded() {
		LocalDateTime start = LocalDateTime.of(2024, 3, 5, 10, 0);
		ConnectionTrendBuilder builder = new ConnectionTrendBuilder(millis(start), millis(start.plusHours(2)));
		builder.addSeries("Zeta", List.of(offset(start.plusMinutes(5), 3), offset(start.plusMinutes(40), 4), offset(start.plusHours(2), 1)));
		builder.addSeries("Alpha", List.of(offset(start.plusHours(1).plusMinutes(1), 7)));

		JSONObject chart = new JSONObject(builder.toJsonString());

		assertEquals(ChronoUnit.HOURS, builder.getUnit());
		assertEquals(3, chart.getJSONArray("categories").length());
		JSONArray data = chart.getJSONArray("data");
		assertEquals("Zeta", data.getJSONObject(0).getString("name"));
		assertEquals("Alpha", data.getJSONObject(1).getString("name"));
		JSONArray zeta = data.getJSONObject(0).getJSONArray("data");
		assertEquals(7, zeta.getJSONObject(0).getLong("y"));
		assertEquals(0, zeta.getJSONObject(1).getLong("y"));
		assertEquals(1, zeta.getJSONObject(2).getLong("y"));
		assertEquals(7, data.getJSONObject(1).getJSONArray("data").getJSONObject(1).getLong("y"));
	}

	@Test
	void usesDaysFromTwoDaysOnAndCountsAnEqualOffsetInOneSlotOnce() {
		LocalDateTime start = LocalDateTime.of(2024, 3, 5, 0, 0);
		ConnectionTrendBuilder builder = new ConnectionTrendBuilder(millis(start), millis(start.plusDays(2)));
		builder.addSeries("All", List.of(offset(start.plusHours(1), 5), offset(start.plusHours(9), 5)));

		JSONArray slots = new JSONObject(builder.toJsonString()).getJSONArray("data").getJSONObject(0).getJSONArray("data");

		assertEquals(ChronoUnit.DAYS, builder.getUnit());
		assertEquals(3, slots.length());
		assertEquals(5, slots.getJSONObject(0).getLong("y"));
	}
}
