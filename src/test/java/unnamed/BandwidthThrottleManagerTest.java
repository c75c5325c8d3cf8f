package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import wc.proxy.throttle.throttlePolicy;

/**
 * Bandwidth throttling: once the measured rate passes an enabled policy's threshold that policy
 * becomes active, and a connection to a capped category gets its bytes from the cap's window.
 */
class BandwidthThrottleManagerTest {

	/** The store the manager keeps its policies and settings in, in memory. */
	private static final class MemoryStore implements ThrottlePolicyStore {
		private Collection<throttlePolicy> policies = new ArrayList<>();
		private String name = "Categories";
		private Integer policyId = 1000;
		public Collection<throttlePolicy> getPolicies() { return policies; }
		public void setPolicies(Collection<throttlePolicy> p) { policies = new ArrayList<>(p); }
		public void setName(String n) { name = n; }
		public String getName() { return name; }
		public void setPolicyId(Integer id) { policyId = id; }
		public Integer getPolicyId() { return policyId; }
	}

	@Test
	void theThrottleAppliesAboveTheThreshold() {
		BandwidthThrottleManager manager = new BandwidthThrottleManager(new MemoryStore(), "throttle-test");
		throttlePolicy policy = new throttlePolicy("busy", 100, true, false);
		policy.addCap(7, 2048, List.of(12L));
		manager.addPolicy(policy);

		manager.setRate(50);
		assertNull(manager.getActivePolicy());
		assertNull(manager.createWindow(12, 0L));

		manager.setRate(150);
		assertEquals(100, manager.getActivePolicy().getThreshold());
		BandwidthThrottle2 window = manager.createWindow(12, 0L);
		assertEquals(2048, window.getLimit());
		int granted = 0;
		for (int i = 0; i < 10; i++) {
			granted += window.acquireBytes(1000);
		}
		assertEquals(2048, granted);
		assertNull(manager.createWindow(13, 0L));

		manager.reset();
		assertNull(manager.getActivePolicy());
	}

	@Test
	void theMaximumBandwidthMustCoverThePolicies() {
		BandwidthThrottleManager manager = new BandwidthThrottleManager(new MemoryStore(), "throttle-max");
		manager.addPolicy(new throttlePolicy("busy", 500, true, false));
		IllegalArgumentException below = assertThrows(IllegalArgumentException.class, () -> manager.setPolicyId(400));
		assertTrue(below.getMessage().contains("\"threshold\" : 500"));
		assertThrows(IllegalArgumentException.class, () -> manager.setPolicyId(0));
		manager.setPolicyId(600);
		assertEquals(600, manager.getPolicyId());
	}
}
