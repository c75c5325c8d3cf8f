package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.builders.formatters.CsvTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlHeatmapTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.DataTableStyle;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.HeatmapTableStyle;
import com.wc.reporter.metric.client.parsers.ReportAuditSearchResponseParser;
import com.wc.reporter.metric.client.parsers.ReportHeatmapSearchResponseParser;
import com.wc.reporter.metric.client.parsers.ReportTopSearchResponseParser;
import com.wc.reporter.metric.client.queries.ReportAuditSectionQueryBuilder;
import com.wc.reporter.metric.client.queries.ReportHeatmapSectionQueryBuilder;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilders;
import com.wc.reporter.metric.client.queries.ReportTopSectionQueryBuilder;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.xcontent.XContentType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;

class ReportSectionsTest {
	private static final String INDEX = "wc-sections-2024.01";
	private static final ZonedDateTime FROM = ZonedDateTime.parse("2024-01-01T00:00:00Z");
	private static final ZonedDateTime TO = ZonedDateTime.parse("2024-01-04T00:00:00Z");
	private static ReportClient client;

	@BeforeAll
	static void load() throws Exception {
		int port = MetricServerNode.shared().getPort();
		client = ReportClient.builder().addMasterMetric("127.0.0.1", port, "http").build();
		org.elasticsearch.client.RestHighLevelClient admin = new org.elasticsearch.client.RestHighLevelClient(
				org.elasticsearch.client.RestClient.builder(new org.apache.http.HttpHost("127.0.0.1", port)));
		admin.indices().create(new CreateIndexRequest(INDEX).mapping("{\"properties\":{\"domain\":{\"type\":\"keyword\"},"
				+ "\"user\":{\"type\":\"text\",\"fields\":{\"keyword\":{\"type\":\"keyword\"}}},\"group\":{\"type\":\"keyword\"},\"datetime\":{\"type\":\"date\"},\"bytes\":{\"type\":\"long\"}}}", XContentType.JSON),
				org.elasticsearch.client.RequestOptions.DEFAULT);
		admin.close();
		BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
		Object[][] rows = {
				{ "a.com", "ann", "Staff", "2024-01-01T10:00:00Z", 100 },
				{ "a.com", "bob", "Staff", "2024-01-01T11:00:00Z", 300 },
				{ "b.com", "ann", "Staff", "2024-01-02T10:00:00Z", 600 },
				{ "a.com", "vic", "VIP", "2024-01-02T12:00:00Z", 5000 },
				{ "c.com", "bob", "Staff", "2024-01-05T10:00:00Z", 9 } };
		for (Object[] r : rows) {
			bulk.add(new IndexRequest(INDEX).source(Map.of("domain", r[0], "user", r[1], "group", r[2], "datetime", r[3], "bytes", r[4])));
		}
		client.performBulkInsert(bulk);
	}

	@Test
	void topSectionRanksGroupsWithSumsAndShares() throws Exception {
		ReportTopSectionQueryBuilder top = ReportSectionQueryBuilders.top();
		top.setIndices("wc-sections-*");
		top.addDateRangeFilter(FROM, TO);
		top.addGroupFilter(List.of("VIP"), false);
		top.addGroupBy("domain");
		top.addField("hits");
		top.addField("bytes");
		top.addOrderBy("bytes", false);
		top.addPercentField("bytes");
		top.setSize(10);
		StringBuilder csv = new StringBuilder();
		CsvTableBuilder table = new CsvTableBuilder(csv::append);
		table.setTableTitle("Top domains");
		table.addField("domain", "Domain", null);
		table.addField("hits", "Hits", null);
		table.addField("bytes", "Bytes", null);
		table.addField("bytes_percent", "Share", v -> String.format("%.0f%%", (Double) v));
		client.performSearch(top.buildSearchRequest(), new ReportTopSearchResponseParser(table));
		assertEquals("Top domains\nDomain,Hits,Bytes,Share\nb.com,1,600,60%\na.com,2,400,40%\n\n", csv.toString());
	}

	@Test
	void auditSectionPagesRecordsIntoRankedRowsUpToItsSize() throws Exception {
		ReportAuditSectionQueryBuilder audit = ReportSectionQueryBuilders.audit();
		audit.setIndices("wc-sections-*");
		audit.addDateRangeFilter(FROM, TO);
		audit.addUserFilter(List.of("ann"), true);
		audit.addOrderBy("datetime", true);
		audit.addField("domain");
		audit.addField("datetime");
		audit.setSize(1);
		StringBuilder html = new StringBuilder();
		HtmlTableBuilder table = new HtmlTableBuilder(new DataTableStyle(), html::append);
		table.setRankFieldKey("rank");
		table.addField("rank", "", null);
		table.addField("domain", "Domain <name>", null);
		table.setNumberOfEntries(5);
		List<SearchResults> pages = client.performScrollSearch(audit.buildSearchRequest(), new ReportAuditSearchResponseParser(table));
		assertEquals(3, pages.size());
		String out = html.toString();
		assertTrue(out.contains("<td>Domain &lt;name&gt;</td>"), out);
		assertTrue(out.indexOf("<td>1</td>\n\t\t\t<td>a.com</td>") < out.indexOf("<td>2</td>\n\t\t\t<td>b.com</td>"), out);
		assertTrue(out.endsWith("\t</table>\n</div>\n"), out);
	}

	@Test
	void heatmapShadesEachDayByItsShareOfTheBusiestDay() throws Exception {
		ReportHeatmapSectionQueryBuilder heatmap = ReportSectionQueryBuilders.heatmap();
		heatmap.setIndices("wc-sections-*");
		heatmap.addDateRangeFilter(FROM, TO);
		heatmap.addGroupFilter(List.of("VIP"), false);
		heatmap.addField("datetime");
		heatmap.addField("bytes");
		StringBuilder html = new StringBuilder();
		HtmlHeatmapTableBuilder table = new HtmlHeatmapTableBuilder(HeatmapTableStyle.newBuilder().build(), html::append);
		table.addField("datetime", "Day", null);
		table.addField("bytes", "Bytes", null);
		client.performSearch(heatmap.buildSearchRequest(), new ReportHeatmapSearchResponseParser(table));
		String out = html.toString();
		assertTrue(out.contains("<td>2024-01-01</td>\n\t\t\t<td style=\"background-color: rgba(220,53,69,0.67)\">400</td>"), out);
		assertTrue(out.contains("<td>2024-01-02</td>\n\t\t\t<td style=\"background-color: rgba(220,53,69,1.00)\">600</td>"), out);
	}

	@Test
	void failedSectionShowsItsMessageInPlaceOfRows() {
		StringBuilder csv = new StringBuilder();
		CsvTableBuilder table = new CsvTableBuilder(csv::append);
		table.addField("domain", "Domain", null);
		table.start();
		table.stop(Optional.of("Metric Server Error: NOT_FOUND, index"));
		assertEquals("Domain\n\"Metric Server Error: NOT_FOUND, index\"\n\n", csv.toString());
	}
}
