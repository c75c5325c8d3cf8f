package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebLogCloudAdapterTest {

	/** A customer's hits reach its access log after start, and stop closes the log. */
	@Test
	void hitsAreWrittenToTheCustomerLogUntilStop(@TempDir Path dir) throws Exception {
		WebLogCloudAdapter adapter = new WebLogCloudAdapter(DeviceAddress.ofSerial("7"));
		adapter.setupBroker(dir.toString(), null);
		adapter.start();

		WebLogRecord hit = new WebLogRecord();
		hit.setAuthInfo(new SessionData("127.0.0.1", false, false));
		hit.setTimestamp(System.currentTimeMillis());
		hit.setMethod("GET");
		hit.setProtocol("HTTP/1.1");
		hit.setFullUrl("http://www.example.com/a");
		hit.setBytes(1000);
		hit.setStatusCode("200");
		adapter.onEntry(hit);
		long until = System.currentTimeMillis() + 10000;
		while (dir.toFile().listFiles().length == 0 && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		// the file opens just before the hit is written to it
		Thread.sleep(500);
		adapter.stop();

		File[] logs = dir.toFile().listFiles();
		assertTrue(logs.length == 1 && Files.readString(logs[0].toPath(), StandardCharsets.UTF_8).contains("http://www.example.com/a"));
	}
}
