package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HealthDataEngineTest {

	private static RequestTiming timing(long start, long processEnd, long complete) {
		RequestTiming t = new RequestTiming();
		t.setStartTime(start);
		t.setProcessEnd(processEnd);
		t.setCompleteTime(complete);
		return t;
	}

	@Test
	void proxyTimingsGiveTheAverageOfTheFastest95Percent() throws Exception {
		HealthDataEngine engine = new HealthDataEngine();
		for (int ms = 1; ms <= 100; ms++) {
			engine.record(timing(1000, 1000 + ms / 2, 1000 + ms));
		}
		// a timing that never completed is not measured
		engine.record(timing(1000, -1, -1));

		// 96 of the 100 complete-request times (1..96 ms) make up the 95th percentile average
		assertEquals(48.5, engine.averageCompleteRequest(), 1e-9);
		JSONObject json = engine.toJson();
		assertEquals(48.5, json.getJSONObject("longTerm").getDouble("completeRequestCalc"), 1e-9);
		// DNS and connection steps were never timed
		assertEquals(0.0, json.getJSONObject("shortTerm").getDouble("dnsLookup"));
	}
}
