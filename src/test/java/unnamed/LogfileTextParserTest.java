package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
}
