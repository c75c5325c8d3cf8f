package com.wc.reporter.metric.client;

import com.wc.reporter.metric.client.models.DailyCumulativeIndicesData;
import com.wc.reporter.metric.client.models.MetricDateStats;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the time span of the metric indices and the index sizes that were archived for them.
 */
public class MetricClient extends MetricServerRestClient {
	private MetricClient(List<HttpHost> hosts, int timeout) {
		super(hosts, timeout);
	}

	public static Builder<MetricClient> newBuilder() {
		return new Builder<>() {
			@Override
			public MetricClient build() {
				return new MetricClient(new ArrayList<>(hosts), timeout);
			}
		};
	}

	private static ZonedDateTime time(JSONObject aggregation, ZoneId zone) {
		return aggregation.isNull("value") ? null : Instant.ofEpochMilli(aggregation.getLong("value")).atZone(zone);
	}

	/**
	 * The oldest and newest record time of the indices that match the pattern, in the zone.
	 */
	public MetricDateStats getMinMaxDate(String pattern, ZoneId zone) throws IOException {
		JSONObject body = new JSONObject().put("size", 0).put("aggs", new JSONObject()
				.put("min", new JSONObject().put("min", new JSONObject().put("field", "datetime")))
				.put("max", new JSONObject().put("max", new JSONObject().put("field", "datetime"))));
		JSONObject aggregations = call("POST", "/" + pattern + "/_search?ignore_unavailable=true&allow_no_indices=true", body).optJSONObject("aggregations");
		if (aggregations == null) {
			return new MetricDateStats(null, null);
		}
		return new MetricDateStats(time(aggregations.getJSONObject("min"), zone), time(aggregations.getJSONObject("max"), zone));
	}

	/**
	 * The archived size of each index that matches one of the patterns, by day from start to end;
	 * an index archived twice on a day counts with its larger size.
	 */
	public DailyCumulativeIndicesData getDailyCummulativeIndicesStats(String usageIndex, LocalDateTime start, LocalDateTime end, String[] patterns) throws IOException {
		JSONArray should = new JSONArray();
		for (String pattern : patterns) {
			should.put(new JSONObject().put("wildcard", new JSONObject().put("index.keyword", pattern)));
		}
		JSONObject body = new JSONObject().put("size", 10000).put("sort", new JSONArray().put("datetime"))
				.put("query", new JSONObject().put("bool", new JSONObject()
						.put("filter", new JSONArray().put(new JSONObject().put("range", new JSONObject().put("datetime", new JSONObject().put("gte", start.toString()).put("lte", end.toString())))))
						.put("should", should).put("minimum_should_match", 1)));
		JSONObject response = call("POST", "/" + usageIndex + "/_search?scroll=1m", body);
		JSONArray hits = response.getJSONObject("hits").getJSONArray("hits");
		Map<LocalDate, Map<String, Long>> days = new TreeMap<>();
		while (hits.length() > 0) {
			for (int i = 0; i < hits.length(); i++) {
				JSONObject source = hits.getJSONObject(i).getJSONObject("_source");
				LocalDate day = ZonedDateTime.parse(source.getString("datetime")).toLocalDate();
				days.computeIfAbsent(day, d -> new TreeMap<>()).merge(source.getString("index"), source.getLong("size"), Math::max);
			}
			response = call("POST", "/_search/scroll", new JSONObject().put("scroll", "1m").put("scroll_id", response.getString("_scroll_id")));
			hits = response.getJSONObject("hits").getJSONArray("hits");
		}
		if (response.has("_scroll_id")) {
			call("DELETE", "/_search/scroll", new JSONObject().put("scroll_id", response.getString("_scroll_id")));
		}
		List<DailyCumulativeIndicesData.DailyMetricIndicesData> data = new ArrayList<>();
		days.forEach((day, sizes) -> {
			List<DailyCumulativeIndicesData.IndexSize> indices = new ArrayList<>();
			sizes.forEach((index, size) -> indices.add(new DailyCumulativeIndicesData.IndexSize(index, size)));
			data.add(new DailyCumulativeIndicesData.DailyMetricIndicesData(day, indices));
		});
		return new DailyCumulativeIndicesData(data);
	}
}
