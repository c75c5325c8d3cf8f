package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.reporter.parsers.configuration.DateConfiguration;
import wc.reporter.parsers.configuration.HeaderConfig;
import wc.reporter.parsers.configuration.RecordConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey;
import wc.reporter.parsers.configuration.tokens.GroupedTokens;
import wc.reporter.parsers.configuration.tokens.HeaderKeywordToken;
import wc.reporter.parsers.configuration.tokens.IndexToken;
import wc.reporter.parsers.configuration.tokens.KeywordExpressionToken;
import wc.reporter.parsers.records.PaloAltoRecord;
import wc.reporter.parsers.records.firewall.FortigateForwardRecord;
import wc.reporter.parsers.records.vpn.VpnConnectionRecord;

/** Firewall and VPN logfiles read as the importer reads them: file source, record parsers of the configurations, records out. */
class RecordConfigurationsParserTest {

	private static RecordConfiguration config(String type, char delimiter, String dateformat, boolean timestamp) {
		RecordConfiguration c = new RecordConfiguration(type.toLowerCase());
		c.typeSet(type);
		c.delimiterSet(delimiter);
		c.commentStartsWithSet("#");
		DateConfiguration date = new DateConfiguration();
		date.dateformatSet(dateformat);
		date.dateTimestampSet(timestamp);
		c.dateConfigsAdd(date);
		return c;
	}

	private static void index(RecordConfiguration c, String... names) {
		for (int i = 0; i < names.length; i++) {
			IndexToken t = new IndexToken(names[i]);
			t.indexSet(i);
			c.tokensAdd(t);
		}
	}

	private static void keyword(RecordConfiguration c, TokenKey key, String expression) {
		KeywordExpressionToken t = new KeywordExpressionToken(key);
		t.expressionSet(expression);
		c.tokensAdd(t);
	}

	private final List<LogEntry> records = new ArrayList<>();
	private ParserObservationSnapshot done;

	private void parse(RecordConfiguration config, Path log) throws Exception {
		parse(List.of(config), log);
	}

	private void parse(List<RecordConfiguration> configList, Path log) throws Exception {
		RecordConfigurations configs = new RecordConfigurations();
		configList.forEach(configs::configsAdd);
		RecordConsumer collect = new RecordConsumer() {
			@Override
			public boolean test(Class type) {
				return true;
			}

			@Override
			public void accept(LogEntry record) {
				records.add(record);
			}
		};
		Collection<TextParser> parsers = RecordConfigurationsFactory.createParsers(configs, ZoneOffset.UTC, List.of(collect), null,
				List.of(), RecordConfigurationsFactory.failOnError);
		RecordDataInputSource source = new RecordDataInputSource(new FileRecordDataSupplier(log));
		source.setRecordConsumer(parsers.iterator().next());
		source.addObserver(new ParserObserver() {
			@Override
			public void onProgress(ParserObservationSnapshot data) {
			}

			@Override
			public void onComplete(boolean success, ParseOutcome outcome, ParserObservationSnapshot data) {
				done = data;
			}
		});
		source.parse();
	}

	@Test
	void aTypeScriptIsReadBackAsTheSameConfigurations() throws Exception {
		RecordConfiguration c = config("FORTIGATE_FORWARD", ' ', null, true);
		keyword(c, TokenKey.SENTBYTES, "sentbyte=");
		index(c, "datetime", "user");
		RecordConfigurations configs = new RecordConfigurations();
		configs.nameSet("Firewall");
		configs.configsAdd(c);
		CustomUrlParser reader = new CustomUrlParser(ConfigJsonHelper.getXmlHeader() + XmlCommandSerializer.toCommandXml(configs)
				+ ConfigJsonHelper.getXmlFooter());
		assertTrue(reader.parse());
		assertEquals(List.of(configs), reader.getConfigurations());
	}

	@Test
	void paloAltoTrafficLinesBecomeRecordsAndABadDateCountsAsAnError(@TempDir Path dir) throws Exception {
		RecordConfiguration c = config("PALO_ALTO_TRAFFIC", ',', "yyyy/MM/dd HH:mm:ss", false);
		index(c, "datetime", "ipaddress", "user", "url", "resultcode", "bytes", "Destination IP");
		Path log = Files.writeString(dir.resolve("traffic.csv"), String.join("\n",
				"# Palo Alto traffic export",
				"2026/01/02 10:00:00,10.0.0.1,alice,www.example.com/a,allow,1500,93.184.216.34",
				"someday,10.0.0.2,bob,www.example.com/b,deny,10,93.184.216.34",
				"2026/01/02 10:00:05,10.0.0.3,carol,www.example.org/c,deny,2048,93.184.216.35", ""));

		parse(c, log);

		assertEquals(2, records.size());
		PaloAltoRecord first = (PaloAltoRecord) records.get(0);
		assertEquals("alice", first.getUsername());
		assertEquals(1500L, first.getBytes());
		assertEquals(2026, first.getDatetime().getYear());
		assertEquals("carol", ((PaloAltoRecord) records.get(1)).getUsername());
		assertEquals(2, done.getNumRecordsRead());
		assertEquals(1, done.getNumRecordsErrors());
		assertEquals(1, done.getNumRecordsSkipped());
	}

	@Test
	void aQuoteInsideAFieldStaysInThatFieldAlone(@TempDir Path dir) throws Exception {
		RecordConfiguration c = config("PALO_ALTO_TRAFFIC", ',', "yyyy/MM/dd HH:mm:ss", false);
		c.tokenGroupsAdd(new GroupedTokens('"', '"'));
		index(c, "datetime", "ipaddress", "user", "url", "resultcode", "bytes", "Destination IP");
		Path log = Files.writeString(dir.resolve("traffic.csv"),
				"2026/01/02 10:00:00,10.0.0.1,alice,www.example.com/search?q=\"news\"today,allow,1500,93.184.216.34\n");

		parse(c, log);

		assertEquals(1, records.size());
		assertEquals("www.example.com/search?q=\"news\"today", ((PaloAltoRecord) records.get(0)).getUrl());
	}

	@Test
	void aHeaderAfterAByteOrderMarkNamesTheColumns(@TempDir Path dir) throws Exception {
		RecordConfiguration c = config("PALO_ALTO_TRAFFIC", ',', "yyyy/MM/dd HH:mm:ss", false);
		HeaderConfig header = new HeaderConfig();
		header.delimeterSet(',');
		header.headerStartsWithSet("#Fields:");
		header.removeHeaderStartsWithSet(true);
		c.headerConfigSet(header);
		String[][] columns = { { "datetime", "date" }, { "user", "cs-username" }, { "url", "cs-uri" } };
		for (String[] column : columns) {
			HeaderKeywordToken t = new HeaderKeywordToken(column[0]);
			t.headerKeywordSet(column[1]);
			c.tokensAdd(t);
		}
		Path log = Files.writeString(dir.resolve("traffic.csv"),
				"\uFEFF#Fields: date,cs-username,cs-uri\n2026/01/02 10:00:00,alice,www.example.com/a\n");

		parse(c, log);

		assertEquals(1, records.size());
		assertEquals("alice", ((PaloAltoRecord) records.get(0)).getUsername());
	}

	@Test
	void fortigateForwardKeyValueLinesCarryPortsAndBytes(@TempDir Path dir) throws Exception {
		RecordConfiguration c = config("FORTIGATE_FORWARD", ' ', null, true);
		keyword(c, TokenKey.DATETIME, "eventtime=");
		keyword(c, TokenKey.IPADDRESS, "srcip=");
		keyword(c, TokenKey.DSTIPADDRESS, "dstip=");
		keyword(c, TokenKey.DSTPORT, "dstport=");
		keyword(c, TokenKey.SENTBYTES, "sentbyte=");
		keyword(c, TokenKey.RECEIVEDBYTES, "rcvdbyte=");
		keyword(c, TokenKey.RESULTCODE, "action=");
		Path log = Files.writeString(dir.resolve("forward.log"), String.join("\n",
				"eventtime=1767348000 srcip=10.0.0.1 dstip=93.184.216.34 dstport=443 sentbyte=120 rcvdbyte=4000 action=accept",
				"eventtime=never srcip=10.0.0.2 dstip=93.184.216.34 dstport=80 sentbyte=1 rcvdbyte=1 action=deny", ""));

		parse(c, log);

		assertEquals(1, records.size());
		FortigateForwardRecord r = (FortigateForwardRecord) records.get(0);
		assertEquals("10.0.0.1", r.getIpAddress());
		assertEquals("93.184.216.34", r.getDstip());
		assertEquals(443, r.getDstport());
		assertEquals(120L, r.getSentbyte());
		assertEquals(4000L, r.getRcvdbyte());
		assertEquals("accept", r.getAction());
		assertEquals(1767348000L, r.getDatetime().toEpochSecond());
		assertEquals(1, done.getNumRecordsErrors());
	}

	@Test
	void anEmptySourcePortLeavesTheRestOfTheRecord(@TempDir Path dir) throws Exception {
		RecordConfiguration c = config("FORTIGATE_FORWARD", ' ', null, true);
		keyword(c, TokenKey.SRCPORT, "srcport=");
		keyword(c, TokenKey.DATETIME, "eventtime=");
		parse(c, Files.writeString(dir.resolve("forward.log"), "srcport= eventtime=1767348000\n"));

		assertEquals(1, records.size());
		assertEquals(1767348000L, ((FortigateForwardRecord) records.get(0)).getDatetime().toEpochSecond());
	}

	@Test
	void aWebLineWithAnEmptyBytesFieldAndABareUrlKeepsBoth(@TempDir Path dir) throws Exception {
		RecordConfiguration c = config("WEB", ',', "yyyy/MM/dd HH:mm:ss", false);
		c.ignoreBlankTokens(false);
		index(c, "datetime", "user", "bytes", "url");
		parse(c, Files.writeString(dir.resolve("web.csv"), "2026/01/02 10:00:00,alice,,www.example.com/a\n"));

		assertEquals(1, records.size());
		WebRecord r = (WebRecord) records.get(0);
		assertEquals("www.example.com/a", r.getUrl());
		assertEquals(0L, r.getBytes());
	}

	@Test
	void twoTypesOfOneLogfileEachGetAllTheirColumns(@TempDir Path dir) throws Exception {
		RecordConfiguration traffic = config("PALO_ALTO_TRAFFIC", ',', "yyyy/MM/dd HH:mm:ss", false);
		traffic.includeLinePatternsAdd("TRAFFIC,.*");
		index(traffic, "Type", "datetime", "user");
		RecordConfiguration threat = config("PALO_ALTO_THREAT", ',', "yyyy/MM/dd HH:mm:ss", false);
		threat.includeLinePatternsAdd("THREAT,.*");
		index(threat, "Type", "datetime", "user", "url", "bytes");
		parse(List.of(traffic, threat), Files.writeString(dir.resolve("paloalto.csv"), String.join("\n",
				"TRAFFIC,2026/01/02 10:00:00,alice", "THREAT,2026/01/02 10:00:01,bob,www.example.com/x,1500", "")));

		assertEquals(2, records.size());
		PaloAltoRecord threatRecord = (PaloAltoRecord) records.get(1);
		assertEquals("bob", threatRecord.getUsername());
		assertEquals("www.example.com/x", threatRecord.getUrl());
		assertEquals(1500L, threatRecord.getBytes());
	}

	@Test
	void vpnConnectionLinesNameTheirServerAndARequiredFieldMissingSkipsTheLine(@TempDir Path dir) throws Exception {
		RecordConfiguration c = config("VPN_CONNECTION", ' ', "yyyy-MM-dd'T'HH:mm:ss", false);
		index(c, "datetime", "user", "ipaddress", "vpnserver", "destip", "dstport", "sentbts", "recvbts");
		for (BaseToken t : c.tokensGet()) {
			t.required(t.nameGet().equals("user"));
		}
		Path log = Files.writeString(dir.resolve("vpn.log"), String.join("\n",
				"2026-01-02T10:00:00 alice 172.16.0.5 198.51.100.1 10.1.1.1 22 300 900",
				"2026-01-02T10:00:01", ""));

		parse(c, log);

		assertEquals(1, records.size());
		VpnConnectionRecord r = (VpnConnectionRecord) records.get(0);
		assertEquals("alice", r.getUsername());
		assertEquals("198.51.100.1", r.getVpnServer());
		assertEquals("10.1.1.1", r.getDestinationIpAddress());
		assertEquals(1200L, r.getBytes());
		assertEquals(1, done.getNumRecordsSkipped());
	}
}
