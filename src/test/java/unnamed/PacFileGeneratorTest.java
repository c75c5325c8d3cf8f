package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The PAC file of the console's proxy settings: the proxies in their order, then DIRECT, and the
 * exceptions that go direct.
 */
class PacFileGeneratorTest {

	@Test
	void pacFileFromTheConsoleSettings() throws Exception {
		JSONObject settings = new JSONObject()
				.put("bypasslocal", true)
				.put("adddirect", true)
				.put("proxies", new JSONArray()
						.put(new JSONObject().put("ip", "127.0.0.1").put("port", 8080))
						.put(new JSONObject().put("ip", "127.0.0.2").put("port", 3128)))
				.put("exceptions", new JSONArray().put("intranet.test").put("\"quoted\".test"));
		ValueCollection data = new ProxyPacJsonSerializer().fromJson(settings);

		String pac = PacFileGenerator.generatePac(data);

		assertTrue(pac.contains("function FindProxyForURL(url, host)"), pac);
		assertTrue(pac.contains("return \"PROXY 127.0.0.1:8080;PROXY 127.0.0.2:3128; DIRECT\";"), pac);
		assertTrue(pac.contains("\"intranet.test\"") && pac.contains("\"quoted.test\"") && !pac.contains("\"\"quoted"), pac);
		assertTrue(pac.contains("var bypassLocal = true;"), pac);
	}

	@Test
	void withoutDirectTheProxiesAloneAreListed() throws Exception {
		String pac = PacFileGenerator.generatePacForProxy("127.0.0.1:8080");
		assertTrue(pac.contains("return \"PROXY 127.0.0.1:8080; DIRECT\";"), pac);
		ValueCollection data = new ValueCollection();
		data.addValue("127.0.0.1:8080");
		data.setWritable(false);
		assertTrue(PacFileGenerator.generatePac(data).contains("return \"PROXY 127.0.0.1:8080\";"));
	}
}
