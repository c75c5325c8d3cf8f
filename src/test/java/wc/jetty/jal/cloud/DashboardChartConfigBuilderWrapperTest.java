package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.xcontent.XContentType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wc.reporter.metric.client.ReportClient;

import unnamed.DashboardChartConfig;
import unnamed.DashboardChartFetcher;
import unnamed.DeviceAddress;
import unnamed.HttpQueryClient;
import unnamed.LoginAccount;
import unnamed.ServiceLocator;
import wc.cf.server.cfs;
import wc.jetty.jal.jalLogfileConfigurationTest;
import wc.reporter.metric.server.MetricServerNode;
import wc.utils.jobqueue.jobQueue;
import wc.cf.server.cfsStartTest;

/**
 * Dashboard charts of a running report server: a chart request of the console becomes a chart
 * configuration, whose top or trend chart is computed from the web records in the metric store.
 */
class DashboardChartConfigBuilderWrapperTest {

	static Path install;
	static int consolePort;

	private static final ZonedDateTime now = ZonedDateTime.now();

	@BeforeAll
	static void startServerWithRecords() throws Exception {
		consolePort = cfsStartTest.freePort();
		install = cfsStartTest.copyInstall(consolePort);
		int metricPort = MetricServerNode.shared().getPort();
		cfsStartTest.start(install);
		// the maintenance jobs of the start (empty indices are purged) end first
		for (int i = 0; i < 200 && jobQueue.getInstance().isRunning(); i++) {
			Thread.sleep(100);
		}
		// a proxy log of the time frame, imported (the dashboard page's chart)
		jalLogfileConfigurationTest.importProxyLog(install, "Dashboard proxy log", now.minusMinutes(30).toInstant().toEpochMilli(), "ann", "bob", "ann");

		LoginAccount logon = new LoginAccount();
		logon.setFirstName("dash");
		logon.setLastName("Dash Board");
		logon.setEmail("dash@example.com");
		logon.setPassword("s3cret");
		logon.setAccountType(LoginAccount.ROLE_CLOUD_ADMIN);
		logon.setCustomerName("NO AD");
		logon.setActive(true);
		ServiceLocator.getAccountStore().save(logon);

		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", metricPort, "http").setTimeout(30_000).build()) {
			BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
			Object[][] records = { { "ann", 10 }, { "ann", 70 }, { "bob", 20 }, { "cy", 3000 } };
			for (Object[] r : records) {
				ZonedDateTime at = now.minusMinutes((Integer) r[1]).withZoneSameInstant(ZoneOffset.UTC);
				bulk.add(new IndexRequest("wc-444-" + at.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))).source(Map.of("user", r[0],
						"group", "Enterprise", "blocked", "false", "bytes", 2048, "sentbytes", 1024, "timeonline", 600,
						"datetime", at.format(DateTimeFormatter.ISO_INSTANT)), XContentType.JSON));
			}
			assertFalse(client.performBulkInsert(bulk).hasFailures());
		}
	}

	@AfterAll
	static void stopConsole() throws Exception {
		cfs.jettyServer.stop();
	}

	private static DashboardChartConfig userChart(String type) {
		return DashboardChartConfigBuilderWrapper.createConfigBuilder(DeviceAddress.fourSerial, chartParams("users", type), "dash").build();
	}

	private static JSONObject chartParams(String chart, String type) {
		DateTimeFormatter console = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		return new JSONObject().put("chart", chart).put("type", type).put("size", 5).put("subsize", 1)
				.put("timeoption", "customtimeframe").put("timezoneid", now.getZone().getId())
				.put("timestart", now.minusHours(3).format(console)).put("timestop", now.plusHours(1).format(console));
	}

	private static JSONObject chart(DashboardChartConfig config) throws Exception {
		return new JSONObject(new DashboardChartFetcher(config,
				new HttpQueryClient(ServiceLocator.createMetricReporter(DeviceAddress.fourSerial.getSerialNumber()))).call());
	}

	@Test
	void topUsersOfTheTimeFrame() throws Exception {
		JSONObject top = chart(userChart("top"));
		assertEquals("Top Users", top.getString("title"));
		// the size limits the users; the sub-size (1) only a user's breakdown
		assertEquals("[\"ann\",\"bob\"]", top.getJSONArray("categories").toString());
		assertEquals(2, top.getJSONArray("data").getJSONObject(0).getInt("y"));
		assertEquals(1, top.getJSONArray("data").getJSONObject(1).getInt("y"));
	}

	@Test
	void trendOfEachUserByHour() throws Exception {
		JSONObject trend = chart(userChart("trend"));
		JSONArray series = trend.getJSONArray("data");
		assertEquals(2, series.length());
		assertEquals("ann", series.getJSONObject(0).getString("name"));
		JSONArray hours = series.getJSONObject(0).getJSONArray("data");
		assertEquals(trend.getJSONArray("categories").length(), hours.length());
		int hits = 0;
		for (int i = 0; i < hours.length(); i++) {
			hits += hours.getJSONObject(i).getInt("y");
		}
		assertEquals(2, hits);
	}

	@Test
	void everyMetricAndIndexHasItsQueryForGroupedAndEnterpriseCharts() throws Exception {
		String[][] variants = { { "hits", "" }, { "bytes", "" }, { "timeonline", "" }, { "hits", "vpn" }, { "bytes", "vpn" },
				{ "timeonline", "vpn" }, { "bytessent", "traffic" } };
		for (String[] v : variants) {
			for (String type : new String[] { "top", "trend" }) {
				// users broken down by group, and the whole enterprise (no grouping)
				for (JSONObject params : new JSONObject[] { chartParams("users", type).put("subchart", "groups"),
						chartParams("enterprise", type) }) {
					params.put("metric", v[0]);
					if (!v[1].isEmpty()) {
						params.put("index", v[1]);
					}
					JSONObject chart = chart(DashboardChartConfigBuilderWrapper.createConfigBuilder(DeviceAddress.fourSerial, params, "dash").build());
					String variant = params.getString("chart") + " " + type + " " + v[0] + " " + v[1];
					assertFalse(chart.has("subtitle"), variant + ": " + chart.optString("subtitle"));
					assertTrue(chart.getJSONArray("data").length() > 0, variant);
					if (chart.has("stacked")) {
						// the users' hits broken down by their group
						assertTrue(chart.getJSONArray("data").toString().contains("\"name\":\"Enterprise\""), variant);
					}
				}
			}
		}
	}

	@Test
	void theConsolesDashboardPageDrawsAChartOfImportedRecords() throws Exception {
		String params = chartParams("sites", "top").put("metric", "bytes").toString();
		HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + consolePort + "/dashboard.php?ident=444&user=dash&params="
				+ URLEncoder.encode(params, StandardCharsets.UTF_8)).openConnection();
		JSONObject chart = new JSONObject(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("Top Sites", chart.getString("title"));
		assertEquals("[\"www.example.com\"]", chart.getJSONArray("categories").toString());
		assertEquals(3003, chart.getJSONArray("data").getJSONObject(0).getInt("y"));
	}

	@Test
	void metricServerErrorIsTheChartsSubtitleAndAnUnknownLogonIsRefused() throws Exception {
		JSONObject chart = new JSONObject(new DashboardChartFetcher(userChart("top"), new HttpQueryClient(Optional.empty())).call());
		assertTrue(chart.getBoolean("success"));
		assertEquals("Metric server not configured.", chart.getString("subtitle"));

		assertThrows(IllegalArgumentException.class, () -> DashboardChartConfigBuilderWrapper.createConfigBuilder(DeviceAddress.fourSerial,
				new JSONObject().put("chart", "users").put("timeoption", "Today"), "nobody"));
	}

	@Test
	void dashboardSettingIsStoredAndReadBack() {
		UserDashboardCustomization dashboard = new UserDashboardCustomization(DeviceAddress.fourSerial.getSerialNumber());
		assertEquals("1", new JSONObject(dashboard.storeSetting("layout", "[\"topusers\",\"trendusers\"]")).getString("success"));
		assertEquals("[\"topusers\",\"trendusers\"]", new JSONObject(dashboard.getSetting("layout")).getString("setting"));
	}
}
