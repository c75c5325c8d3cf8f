package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.jetty.jal.cloud.SystemInfo;
import wc.utils.list.listhackInterface;

/**
 * The console's category resolution status: the status and the message of the loaded URL list.
 */
class jalCommonTest {

	@TempDir
	Path root;

	@Test
	void anExpiredListShowsAsAListErrorWithItsMessage() throws Exception {
		String date = LocalDate.now().minusDays(60).format(DateTimeFormatter.BASIC_ISO_DATE);
		jalListTest.writeList(jalListTest.install(root).resolve("data.war"), date, "*.games.example\u000219\n", "Games,19,2,0,false,false,false,true,true\n");
		listhackInterface.getInstance().startup();
		HashMap<String, String> resolution = new jalCommon().getCategoryResolution();
		assertEquals("ERROR", resolution.get("list_status"), resolution.toString());
		assertTrue(resolution.get("list_message").contains("expired"), resolution.toString());
		assertTrue(new JSONObject(SystemInfo.getListError("{\"listexpired\":true}")).getBoolean("listexpired"));
	}
}
