package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.timeframes.filter.TimeframeFilter;
import wc.utils.timeframes.filter.TimeframeFilterReport;
import wc.utils.utilProductPaths;

class TimeframeFilterManagerTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void installRoot() throws Exception {
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
	}

	/** Monday to Friday, 12:00 to 12:59 only. */
	private static TimeframeFilter lunchFilter() {
		TimeframeFilter lunch = new TimeframeFilterReport();
		lunch.setUserAddedFlags();
		lunch.setName("Lunch");
		lunch.setOwner("admin");
		long noon = 1L << 13;
		for (int day = 0; day < 7; day++) {
			long mask = day == 0 || day == 6 ? 0 : noon;
			lunch.setData(day, mask, mask);
		}
		return lunch;
	}

	@Test
	void filterIsSavedReadBackAndApplied() {
		TimeframeFilterManager manager = TimeframeFilterManager.getInstance();
		int uid = manager.addFilter(lunchFilter());
		assertTrue(manager.saveDefinitions());

		assertTrue(manager.loadDefinitions());
		TimeframeFilter read = manager.getFilter(uid);
		assertNotNull(read);
		assertEquals("Lunch", read.getName());
		assertEquals("admin", read.getOwner());
		assertEquals(TimeframeFilter.Action.REPORT, read.getType());
		assertTrue(read.matchData(lunchFilter()));
		assertTrue(read.isSet(1, 12, 30));
		assertFalse(read.isSet(1, 13, 0));
		assertFalse(read.isSet(0, 12, 0));

		assertSame(read, manager.findReportConfiguration("lunch"));
		assertSame(read, manager.findReportConfiguration(Integer.toString(uid)));
	}

	@Test
	void unknownReportFilterFallsBackToTheAllHoursDefault() {
		TimeframeFilterManager manager = TimeframeFilterManager.getInstance();
		TimeframeFilter fallback = manager.findReportConfiguration("no such filter");
		assertEquals("Default", fallback.getName());
		assertSame(manager.getDefaultFilter(TimeframeFilter.Action.REPORT), fallback);
		assertTrue(fallback.isSet(0, 0, 0) && fallback.isSet(6, 23, 59));
		assertNotEquals(fallback.getUid(), manager.getDefaultFilter(TimeframeFilter.Action.BLOCK).getUid());
	}

	@Test
	void aReloadedFileWithoutADefaultStillGivesTheAllHoursDefault() throws Exception {
		TimeframeFilterManager manager = TimeframeFilterManager.getInstance();
		manager.getDefaultFilter(TimeframeFilter.Action.REPORT);
		TimeframeFilter lunch = lunchFilter();
		lunch.setUid(5);
		Path file = root.resolve("noDefault.xml");
		Files.writeString(file, "<top>\n" + lunch.toXmlScript("\t") + "\n</top>\n");
		String saved = manager.getFilePath();
		manager.setFilePath(file.toString());
		try {
			assertTrue(manager.loadDefinitions());
			assertNotNull(manager.getFilter(5));
			TimeframeFilter fallback = manager.getDefaultFilter(TimeframeFilter.Action.REPORT);
			assertNotNull(fallback);
			assertEquals("Default", fallback.getName());
		} finally {
			manager.setFilePath(saved);
			manager.loadDefinitions();
		}
	}

	@Test
	void singleHourFilterKeepsOnlyThatHour() {
		TimeframeFilter hour = TimeframeFilterFactory.createSingleHourReport(7L, 12, lunchFilter());
		assertEquals(-2, hour.getUid());
		assertTrue(hour.isSet(3, 12, 10));
		TimeframeFilter other = TimeframeFilterFactory.createSingleHourReport(7L, 9, lunchFilter());
		assertFalse(other.isSet(3, 9, 10));
		assertFalse(other.isSet(3, 12, 10));
	}

	@Test
	void aBlockFilterReceivedAsJsonIsReadBackAsABlockFilter() throws Exception {
		TimeframeFilterManager manager = TimeframeFilterManager.getInstance();
		TimeframeFilter received = TimeframeFilter.fromJSON(new JSONObject(
				"{\"uid\":-1,\"name\":\"Nights\",\"type\":1,\"data\":[[1,1],[1,1],[1,1],[1,1],[1,1],[1,1],[1,1]]}"));
		int uid = manager.addFilter(received);
		try {
			assertTrue(manager.saveDefinitions());
			assertTrue(manager.loadDefinitions());
			TimeframeFilter read = manager.getFilter(uid);
			assertEquals(TimeframeFilter.Action.BLOCK, read.getType());
			assertEquals(1, read.toJSON().getInt("type"));
		} finally {
			manager.removeFilter(uid);
			manager.saveDefinitions();
		}
	}
}
