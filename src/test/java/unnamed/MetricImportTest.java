package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wc.reporter.metric.client.ReportClient;

import java.time.ZonedDateTime;

import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;
import wc.reporter.parsers.records.PaloAltoRecord;

class MetricImportTest {
	private static ReportClient client;

	@BeforeAll
	static void start() throws Exception {
		client = ReportClient.builder().addMasterMetric("127.0.0.1", MetricServerNode.shared().getPort(), "http").build();
	}

	private static PaloAltoRecord record(String id, String user, String url) {
		PaloAltoRecord r = new PaloAltoRecord();
		r.setDocid(id);
		r.setUsername(user);
		r.setUrl(url);
		r.setDatetime(ZonedDateTime.parse("2024-01-02T10:00:00Z"));
		return r;
	}

	@Test
	void importedRecordsLandInTheirDailyIndexOncePerId() throws Exception {
		BulkRecordMetricImporter importer = new BulkRecordMetricImporter(PaloAltoRecord.class, ServiceLocator.createMetricReporter("bulk"),
				r -> "wc-bulk-" + ((PaloAltoRecord) r).getDatetime().toLocalDate(), null);
		importer.accept(record("1", "ann", "http://a.com/"));
		importer.accept(record("2", "bob", "http://b.com/"));
		importer.accept(record("1", "ann", "http://a.com/again"));
		importer.accept(record(null, "cid", "http://c.com/"));
		importer.close();
		assertEquals(3, client.performCount(new CountRequest("wc-bulk-2024-01-02")).getCount());
		assertEquals(1, client.performCount(new CountRequest("wc-bulk-2024-01-02").query(QueryBuilders.termQuery("url.keyword", "http://a.com/again"))).getCount());
	}

	@Test
	void bulkSinkPostsPreparedLines() throws Exception {
		new ElasticSearchBulkSink("127.0.0.1", MetricServerNode.shared().getPort()).accept(
				"{\"index\":{\"_index\":\"wc-sink-2024.01.02\",\"_id\":\"x\"}}\n{\"user\":\"ann\"}\n");
		client.performBulkInsert(new org.elasticsearch.action.bulk.BulkRequest().setRefreshPolicy(org.elasticsearch.action.support.WriteRequest.RefreshPolicy.IMMEDIATE)
				.add(new org.elasticsearch.action.index.IndexRequest("wc-sink-2024.01.02").id("y").source("{}", org.elasticsearch.xcontent.XContentType.JSON)));
		assertEquals(2, client.performCount(new CountRequest("wc-sink-2024.01.02")).getCount());
	}
}
