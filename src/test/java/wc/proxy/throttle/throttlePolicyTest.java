package wc.proxy.throttle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.BandwidthThrottle2;
import unnamed.ThrottleCap;

class throttlePolicyTest {

	@Test
	void aDomainGetsTheThrottleOfItsCapAndTheCapLimitsItsBytesPerSecond() throws Exception {
		throttlePolicy policy = new throttlePolicy("office hours", 0, true, false);
		int uid = policy.addCap(1000, List.of(7L, 9L));
		policy.addCap(50000, List.of(3L));

		ThrottleCap cap = policy.getCap(uid);
		assertEquals(1000, cap.getLimit());
		assertEquals(51000, policy.getTotalCapCount());
		assertEquals(1000, policy.getCaps().iterator().next().getLimit());
		assertNull(policy.getThrottleCap(8L));

		BandwidthThrottle2 throttle = policy.getThrottleCap(9L);
		assertSame(cap.getThrottle(), throttle);
		assertEquals(512, throttle.acquireBytes(4096));
		assertEquals(488, throttle.acquireBytes(4096));
		assertEquals(0, throttle.acquireBytes(4096));

		// A copy keeps the caps, under new uids.
		throttlePolicy copy = new throttlePolicy(policy);
		assertEquals(2, copy.getNumberOfCaps());
		assertNotNull(copy.getThrottleCap(7L));

		assertTrue(policy.deleteCap(uid));
		assertNull(policy.getThrottleCap(7L));
		assertThrows(IllegalArgumentException.class, () -> new throttlePolicy("bad", -1, true, false));
	}
}
