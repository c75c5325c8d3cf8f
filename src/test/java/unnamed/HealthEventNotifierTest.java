package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import wc.config.adapter.common.health.HealthEventNotificationConfiguration;
import wc.config.data.health.HealthRecord;

class HealthEventNotifierTest {

	private final BlockingQueue<Collection<HealthRecord>> delivered = new LinkedBlockingQueue<>();

	private HealthEventNotifier notifier() {
		// the notifier hands over its live pending list and clears it afterwards: keep a copy
		HealthEventNotifier n = new HealthEventNotifier(c -> delivered.add(new ArrayList<>(c)));
		n.setDelayMillis(10);
		return n;
	}

	private static HealthRecord rec(String module, HealthRecord.HealthStatus status, ZonedDateTime at) {
		return HealthRecord.newBuilder().setModule(module).setSubSystem("disk").setStatus(status)
				.setStatusMessage(status.name()).setTimestamp(at).build();
	}

	@Test
	void aStatusChangeRaisesItsNotificationAndARepeatWithinTheFrequencyDoesNot() throws Exception {
		HealthEventNotifier n = notifier();
		ZonedDateTime t = ZonedDateTime.now();

		n.addNotificationEvents(List.of(rec("storage", HealthRecord.HealthStatus.OK, t)));
		assertNull(delivered.poll(300, TimeUnit.MILLISECONDS), "a first OK is not notified");

		n.addNotificationEvents(List.of(rec("storage", HealthRecord.HealthStatus.ERROR, t.plusMinutes(1))));
		assertEquals(HealthRecord.HealthStatus.ERROR, delivered.poll(5, TimeUnit.SECONDS).iterator().next().getStatus());

		n.addNotificationEvents(List.of(rec("storage", HealthRecord.HealthStatus.ERROR, t.plusHours(1))));
		assertNull(delivered.poll(300, TimeUnit.MILLISECONDS), "same status within a day is muted");

		n.addNotificationEvents(List.of(rec("storage", HealthRecord.HealthStatus.ERROR, t.plusDays(2))));
		assertEquals(1, delivered.poll(5, TimeUnit.SECONDS).size(), "repeats once the frequency has passed");

		n.addNotificationEvents(List.of(rec("storage", HealthRecord.HealthStatus.OK, t.plusDays(2).plusMinutes(1))));
		assertEquals(HealthRecord.HealthStatus.OK, delivered.poll(5, TimeUnit.SECONDS).iterator().next().getStatus());
	}

	@Test
	void theModuleLevelDecidesWhatIsNotified() throws Exception {
		HealthEventNotifier n = notifier();
		HealthEventNotificationConfiguration errorsOnly = new HealthEventNotificationConfiguration();
		errorsOnly.setLevel(HealthEventNotificationConfiguration.NotificationLevel.ERROR);
		n.setModuleConfiguration("syslog", errorsOnly);
		HealthEventNotificationConfiguration none = new HealthEventNotificationConfiguration();
		none.setLevel(HealthEventNotificationConfiguration.NotificationLevel.NONE);
		n.setModuleConfiguration("license", none);
		ZonedDateTime t = ZonedDateTime.now();

		n.addNotificationEvents(List.of(rec("syslog", HealthRecord.HealthStatus.WARNING, t),
				rec("license", HealthRecord.HealthStatus.ERROR, t)));
		assertNull(delivered.poll(300, TimeUnit.MILLISECONDS), "warnings at ERROR level and anything at NONE stay silent");

		n.addNotificationEvents(List.of(rec("syslog", HealthRecord.HealthStatus.ERROR, t.plusMinutes(1))));
		assertEquals("syslog", delivered.poll(5, TimeUnit.SECONDS).iterator().next().getModule());
	}
}
