package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class MetricLogPopulatorSessionTest {

	private static MetricLogRecord hit(String user, String at) {
		MetricLogRecord hit = new MetricLogRecord();
		hit.getUserInfo().setUsername(user);
		hit.setDateTime(ZonedDateTime.parse(at));
		return hit;
	}

	/** Starting the session starts its populators: the visit filter forgets the visits of the run before. */
	@Test
	void startAllStartsThePopulatorsAfresh() {
		MetricLogPopulatorSession session = MetricLogPopulatorSession.builder()
				.addPopulator(VisitPopulator.builder().add(new DurationVisitFilter(60000L)).build())
				.build();
		assertTrue(session.addRecord(hit("ann", "2026-01-02T10:00:00Z")));
		session.startAll();
		MetricLogRecord next = hit("ann", "2026-01-02T10:00:10Z");
		session.addRecord(next);
		assertTrue(next.getMetrics().isVisit());
	}
}
