package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;

class LogfileTextParserTest {

	private static LogfileConfiguration squidLike() {
		LogfileConfiguration config = new LogfileConfiguration("test text");
		config.delimeterSet(' ');
		config.dateformatSet("yyyy-MM-dd'T'HH:mm:ss");
		config.commentStartsWithSet("#");
		config.customResultCodeMappingPut("999", LogRecord.Result.SKIP);
		String[] names = { "datetime", "ipaddress", "url", "resultcode", "bytes" };
		for (int i = 0; i < names.length; i++) {
			LogfileConfiguration.Token token = new LogfileConfiguration.Token(names[i]);
			token.indexSet(i);
			config.tokensAdd(token);
		}
		return config;
	}

	/** Space-delimited lines whose second token is a quoted group of space-delimited sub-fields. */
	private static LogfileConfiguration quotedGroup() {
		LogfileConfiguration config = new LogfileConfiguration("test groups");
		config.delimeterSet(' ');
		config.dateformatSet("yyyy-MM-dd'T'HH:mm:ss");
		LogfileConfiguration.TokenGroup group = new LogfileConfiguration.TokenGroup('"', '"');
		group.delimSet(' ');
		config.tokenGroupsAdd(group);
		String[][] tokens = { { "datetime", "0", "-1" }, { "httpverb", "1", "0" }, { "url", "1", "2" }, { "resultcode", "2", "-1" } };
		for (String[] t : tokens) {
			LogfileConfiguration.Token token = new LogfileConfiguration.Token(t[0]);
			token.indexSet(t[1]);
			token.subIndexSet(t[2]);
			config.tokensAdd(token);
		}
		return config;
	}

	@Test
	void parsesRecordsAndCountsBadAndSkippedLines(@TempDir Path dir) throws Exception {
		Path log = Files.writeString(dir.resolve("access.log"), String.join("\n",
				"# Software: test",
				"2026-01-02T10:00:00 10.0.0.1 http://a.example/x 200 100",
				"2026-01-02T10:00:01 10.0.0.2 http://b.example/y 404 50",
				"2026-01-02T10:00:02 10.0.0.3 http://c.example/z 999 10",
				"yesterday 10.0.0.4 http://d.example/ 200 1",
				"2026-01-02T10:00:03 10.0.0.5",
				"2026-01-02T10:00:04 10.0.0.6 http://e.example/w 500 7", ""));

		LogfileParser parser = ParserFactory.createParser(squidLike(), new FileLogfileReader(log.toFile()));
		List<LogRecord> records = new ArrayList<>();
		LogfileParserObservationData[] finished = new LogfileParserObservationData[1];
		parser.addListener(new LogRecordConsumer() {
			@Override
			public void onRecord(LogRecord record) {
				records.add(record);
			}
		});
		parser.addListener(new LogfileParserListener() {
			@Override
			public void onProgress(LogfileParserObservationData data) {
			}

			@Override
			public void onParsingFinished(boolean success, ParseStatus reason, LogfileParserObservationData data) {
				assertEquals(ParseStatus.SUCCESS, reason);
				finished[0] = data;
			}
		});
		parser.run();

		assertEquals(List.of("http://a.example/x", "http://b.example/y", "http://e.example/w"),
				records.stream().map(LogRecord::getUrl).toList());
		assertEquals(LogRecord.Result.FAILED, records.get(1).getResult());
		assertEquals("10.0.0.6", records.get(2).getIpAddress());
		assertEquals(7L, records.get(2).getBytes());
		assertEquals(4, finished[0].getNumRecordsRead());
		assertEquals(2, finished[0].getNumRecordsWithErrors());
		assertEquals(1, finished[0].getNumRecordsSkipped());
	}

	@Test
	void readsGzipCompressedLogs(@TempDir Path dir) throws Exception {
		File gz = dir.resolve("access.log.gz").toFile();
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(gz))) {
			out.write("2026-01-02T10:00:00 10.0.0.1 http://a.example/x 200 100\n".getBytes());
		}
		LogfileParser parser = ParserFactory.createParser(squidLike(), new FileLogfileReader(gz));
		assertEquals("http://a.example/x", parser.readRecord().getUrl());
	}

	@Test
	void joinsTheLinesOfOneRecordIdInAMultiLineLog(@TempDir Path dir) throws Exception {
		LogfileConfiguration config = new LogfileConfiguration("test multi-line");
		config.delimeterSet(' ');
		config.dateformatSet("yyyy-MM-dd'T'HH:mm:ss");
		String[][] keywords = { { "datetime", "time=" }, { "ipaddress", "ip=" }, { "url", "url=" }, { "resultcode", "rc=" } };
		for (String[] k : keywords) {
			LogfileConfiguration.Token token = new LogfileConfiguration.Token(k[0]);
			token.keywordExpressionSet(k[1]);
			config.tokensAdd(token);
		}
		config.requiredTokenNamesAdd(LogRecordMapper.LogField.DATETIME);
		config.requiredTokenNamesAdd(LogRecordMapper.LogField.URL);
		LogfileConfiguration.Token id = new LogfileConfiguration.Token("id");
		id.keywordExpressionSet("id=");
		config.multiLineConfigGet().multiLine(true);
		config.multiLineConfigGet().idTokenSet(id);
		Path log = Files.writeString(dir.resolve("multi.log"), String.join("\n",
				"id=7 time=2026-01-02T10:00:00 ip=10.0.0.1",
				"id=8 time=2026-01-02T10:00:01 ip=10.0.0.2",
				"id=8 url=http://b.example/ rc=200",
				"id=7 url=http://a.example/ rc=404", ""));

		LogfileParser parser = ParserFactory.createParser(config, new FileLogfileReader(log.toFile()));
		LogRecord first = parser.readRecord();
		LogRecord second = parser.readRecord();

		assertEquals("http://b.example/", first.getUrl());
		assertEquals("10.0.0.2", first.getIpAddress());
		assertEquals("http://a.example/", second.getUrl());
		assertEquals("10.0.0.1", second.getIpAddress());
		assertEquals(LogRecord.Result.FAILED, second.getResult());
	}

	@Test
	void parsesSyslogMessagesOfTheSameFormatAndReportsTheBadOnes() throws Exception {
		LogfileConfiguration config = squidLike();
		config.requiredTokenNamesAdd(LogRecordMapper.LogField.URL);
		SyslogTextParser parser = new SyslogTextParser(config);
		List<LogRecord> records = new ArrayList<>();
		List<ParseException2> bad = new ArrayList<>();
		parser.addListener(new LogRecordConsumer() {
			@Override
			public void onRecord(LogRecord record) {
				records.add(record);
			}

			@Override
			public void onPosition(ParseException2 position) {
				bad.add(position);
			}
		});
		for (String message : List.of("<14>Jan  2 10:00:00 gateway 2026-01-02T10:00:00 10.0.0.1 http://a.example/x 200 100",
				"<14>Jan  2 10:00:01 gateway 2026-01-02T10:00:01 10.0.0.2")) {
			byte[] data = message.getBytes(StandardCharsets.UTF_8);
			parser.accept(new SyslogServerEvent(data, data.length, InetAddress.getLoopbackAddress()));
		}

		assertEquals(1, records.size());
		assertEquals("http://a.example/x", records.get(0).getUrl());
		assertEquals("10.0.0.1", records.get(0).getIpAddress());
		assertEquals(1, bad.size());
	}

	@Test
	void picksTheRequestedSubFieldOfATokenGroup(@TempDir Path dir) throws Exception {
		LogfileConfiguration config = quotedGroup();
		Path log = Files.writeString(dir.resolve("groups.log"),
				"2026-01-02T10:00:00 \"GET - http://a.example/x HTTP/1.1\" 200\n");

		LogRecord record = ParserFactory.createParser(config, new FileLogfileReader(log.toFile())).readRecord();

		assertEquals("GET", record.getMethod());
		assertEquals("http://a.example/x", record.getUrl());
	}

	@Test
	void picksTheRequestedSubFieldOfATokenGroupInSyslogMessages() throws Exception {
		LogfileConfiguration config = quotedGroup();
		config.requiredTokenNamesAdd(LogRecordMapper.LogField.URL);
		SyslogTextParser parser = new SyslogTextParser(config);
		List<LogRecord> records = new ArrayList<>();
		parser.addListener(new LogRecordConsumer() {
			@Override
			public void onRecord(LogRecord record) {
				records.add(record);
			}
		});
		byte[] data = "<14>Jan  2 10:00:00 gateway 2026-01-02T10:00:00 \"GET - http://a.example/x\" 200".getBytes(StandardCharsets.UTF_8);
		parser.accept(new SyslogServerEvent(data, data.length, InetAddress.getLoopbackAddress()));

		assertEquals(1, records.size());
		assertEquals("GET", records.get(0).getMethod());
		assertEquals("http://a.example/x", records.get(0).getUrl());
	}

	@Test
	void keepsARecordWithoutAddressWhenHexAddressesAreConverted(@TempDir Path dir) throws Exception {
		LogfileConfiguration config = new LogfileConfiguration("test hex");
		config.delimeterSet(' ');
		config.dateformatSet("yyyy-MM-dd'T'HH:mm:ss");
		config.convertHexToIp(true);
		String[] names = { "datetime", "url", "resultcode" };
		for (int i = 0; i < names.length; i++) {
			LogfileConfiguration.Token token = new LogfileConfiguration.Token(names[i]);
			token.indexSet(i);
			config.tokensAdd(token);
		}
		Path log = Files.writeString(dir.resolve("hex.log"), "2026-01-02T10:00:00 http://a.example/x 200\n");

		LogRecord record = ParserFactory.createParser(config, new FileLogfileReader(log.toFile())).readRecord();

		assertEquals("http://a.example/x", record.getUrl());
		assertEquals(null, record.getIpAddress());
	}
}
