package unnamed;

import com.wc.reporter.metric.client.NodeClient;
import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.models.MetricNode;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;

/**
 * Once a day, at the given hour, archives the size of each metric index into .wc_metricusage and
 * the used storage of each metric server node into .wc_metricnodeusage, where the daily growth is
 * read back from.
 */
public class MetricUsageArchiveTask extends TimerTask2 {
	private static final String TAG = "MetricUsageArchiveTask";
	public static final String INDEX_USAGE = ".wc_metricusage";
	public static final String NODE_USAGE = ".wc_metricnodeusage";

	private final int hour;

	public MetricUsageArchiveTask(int hour) {
		this.hour = hour;
	}

	@Override
	public String getName() {
		return "Metric Usage Archive Task";
	}

	@Override
	public Date getFirstDate() {
		return nextOccurrenceAtHour(hour);
	}

	@Override
	public long getRepeatDelay() {
		return Duration.ofDays(1).toMillis();
	}

	@Override
	public void doTask() {
		final Optional<MetricServerConfiguration> server = ServiceLocator.createMetricReporter("");
		if (!server.isPresent()) {
			return;
		}
		final String now = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		final BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
		try {
			for (IndexStatsParser.IndexInfo index : new IndexStatsCollector().call()) {
				if (!index.getIndexName().startsWith(".")) {
					bulk.add(new IndexRequest(INDEX_USAGE).source(Map.of("datetime", now, "index", index.getIndexName(), "size", Long.parseLong(index.getStoreSize()))));
				}
			}
			try (NodeClient nodes = NodeClient.newBuilder().addMasterMetric(server.get().getServer(), server.get().getPort(), "http").build()) {
				for (MetricNode node : nodes.listNodes()) {
					bulk.add(new IndexRequest(NODE_USAGE).source(Map.of("datetime", now, "node_host", node.getId(),
							"used_bytes", node.getTotal().getTotalBytes() - node.getTotal().getAvailableBytes(),
							"total_bytes", node.getTotal().getTotalBytes())));
				}
			}
			if (bulk.numberOfActions() > 0) {
				try (ReportClient client = ReportClient.builder().addMasterMetric(server.get().getServer(), server.get().getPort(), "http").build()) {
					BulkResponse response = client.performBulkInsert(bulk);
					if (response.hasFailures() && AppLogger.getInstance().isErrorEnabled()) {
						AppLogger.getInstance().error(TAG, "doTask", "ERROR: Unable to archive metric usage. " + response.buildFailureMessage());
					}
				}
			}
		} catch (Exception e) {
			if (AppLogger.getInstance().isErrorEnabled()) {
				AppLogger.getInstance().error(TAG, "doTask", String.format("ERROR: Unable to archive metric usage. %s", e));
			}
		}
	}
}
