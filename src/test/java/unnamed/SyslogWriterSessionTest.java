package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SyslogWriterSessionTest {

	/** Fewer hits than the flush batch are still sent when the session ends. */
	@Test
	void hitsPendingWhenTheSessionEndsReachTheSyslogHost() throws Exception {
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			host.setSoTimeout(20000);
			SyslogWriterSession session = new SyslogWriterSession("127.0.0.1", host.getLocalPort(), false, false);
			try (Socket peer = host.accept()) {
				peer.setSoTimeout(20000);
				long until = System.currentTimeMillis() + 20000;
				while (session.state != SyslogWriterSession.ConnectionState.CONNECTED && System.currentTimeMillis() < until) {
					Thread.sleep(20);
				}
				for (int i = 0; i < 3; i++) {
					WebLogRecord hit = new WebLogRecord();
					hit.setAuthInfo(new SessionData("127.0.0.1", false, false));
					hit.setTimestamp(1700000000000L + i * 60000L);
					hit.setMethod("GET");
					hit.setProtocol("HTTP/1.1");
					hit.setFullUrl("http://www.example.com/" + i);
					hit.setBytes(1000 + i);
					hit.setStatusCode("200");
					session.addRecord(hit);
				}
				session.onDone();

				List<String> lines = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8))
						.lines().collect(Collectors.toList());
				assertEquals(3, lines.size(), lines.toString());
				assertTrue(lines.get(2).contains("http://www.example.com/2"), lines.get(2));
			}
		}
	}
}
