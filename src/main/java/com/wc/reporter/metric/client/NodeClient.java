package com.wc.reporter.metric.client;

import com.wc.reporter.metric.client.models.DailyCumulativeNodesData;
import com.wc.reporter.metric.client.models.MetricNode;
import com.wc.reporter.metric.client.models.MetricValue;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the nodes of the metric server and the storage use that was archived for them.
 */
public class NodeClient extends MetricServerRestClient {
	private NodeClient(List<HttpHost> hosts, int timeout) {
		super(hosts, timeout);
	}

	public static Builder<NodeClient> newBuilder() {
		return new Builder<>() {
			@Override
			public NodeClient build() {
				return new NodeClient(new ArrayList<>(hosts), timeout);
			}
		};
	}

	public Collection<MetricNode> listNodes() throws IOException {
		JSONObject nodes = call("GET", "/_nodes/stats/fs", null).getJSONObject("nodes");
		List<MetricNode> result = new ArrayList<>();
		for (String id : nodes.keySet()) {
			JSONObject node = nodes.getJSONObject(id);
			JSONObject total = node.getJSONObject("fs").getJSONObject("total");
			result.add(new MetricNode(id, node.optString("host", node.optString("name")),
					new MetricNode.NodeFs(total.getLong("total_in_bytes"), total.getLong("available_in_bytes"))));
		}
		return result;
	}

	/**
	 * The node's highest used storage of each day from start to end, out of the archive index.
	 */
	public DailyCumulativeNodesData getDailyCummulativeNodesStats(String index, LocalDateTime start, LocalDateTime end, String nodeId) throws IOException {
		JSONObject body = new JSONObject()
				.put("size", 0)
				.put("query", new JSONObject().put("bool", new JSONObject().put("filter", new JSONArray()
						.put(new JSONObject().put("term", new JSONObject().put("node_host.keyword", nodeId)))
						.put(new JSONObject().put("range", new JSONObject().put("datetime", new JSONObject().put("gte", start.toString()).put("lte", end.toString())))))))
				.put("aggs", new JSONObject().put("days", new JSONObject()
						.put("date_histogram", new JSONObject().put("field", "datetime").put("calendar_interval", "day").put("format", "yyyy-MM-dd").put("min_doc_count", 1))
						.put("aggs", new JSONObject().put("used", new JSONObject().put("max", new JSONObject().put("field", "used_bytes"))))));
		JSONArray buckets = call("POST", "/" + index + "/_search", body).getJSONObject("aggregations").getJSONObject("days").getJSONArray("buckets");
		List<MetricValue> used = new ArrayList<>();
		for (int i = 0; i < buckets.length(); i++) {
			JSONObject bucket = buckets.getJSONObject(i);
			used.add(new MetricValue(LocalDate.parse(bucket.getString("key_as_string")), bucket.getJSONObject("used").getDouble("value")));
		}
		return new DailyCumulativeNodesData(used);
	}
}
