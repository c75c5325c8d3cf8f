package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import wc.jetty.jal.cloud.HealthModule;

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

	@Test
	void theHealthChartIsLabelledWithTheSampleTimes() throws Exception {
		long before = System.currentTimeMillis();
		ServiceLocator.getHealthDataEngine().record(timing(1000, 1005, 1010));
		JSONObject chart = new JSONObject();
		// the engine's sampler takes its first sample as it starts, maybe before the timing is recorded; the next one 4 s later
		for (long end = before + 10000; !chart.toString().contains("\"y\":10") && System.currentTimeMillis() < end; Thread.sleep(50)) {
			chart = new JSONObject(new HealthModule("000").getHealthChart(HealthDataEngine.Metric.COMPLETE_REQUEST.getKey(), 1));
		}
		long sampled = chart.getJSONArray("timeframes").getLong(0);
		assertTrue(sampled >= before && sampled <= System.currentTimeMillis(), chart.toString());
		assertEquals(10, chart.getJSONArray("data").getJSONObject(0).getJSONArray("data").getJSONObject(0).getInt("y"));
	}
}
