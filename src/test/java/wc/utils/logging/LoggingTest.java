package wc.utils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

class LoggingTest {
	@TempDir
	static Path root;

	@BeforeAll
	static void logFolder() throws IOException {
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Paths.get(utilProductPaths.getLogDirectory()));
		Files.createDirectories(Paths.get(utilProductPaths.getDbDirectory()));
	}

	@Test
	void aPausedMonitorSessionIsClosedWhenItIsRemoved() {
		logging log = logging.getInstance();
		log.addRtmProtocol(new loggingRtmProtocolFilterData(), "paused", 10);
		java.util.logging.Logger session = log.getRtmProtocol("paused");
		assertTrue(log.hasRtmProtocolActive());

		log.pauseRtmProtocol("paused");
		log.removeRtmProtocol("paused");
		assertEquals(0, session.getHandlers().length);
		assertFalse(log.hasRtmProtocolActive());
	}

	@Test
	void eventLogHoldsSystemAndErrorEntries() throws IOException {
		logging.getInstance().startEventLog(utilProductPaths.getLogDirectory());
		loggingEvent.system("Started");
		loggingEvent.arrayError("[array]", "Unable to remove member");
		logging.getInstance().stopEventLog();

		String html = Files.readString(Paths.get(utilProductPaths.createLogPath("eventlog.html")));
		assertTrue(html.contains("Event Log"), html);
		assertTrue(html.contains("System - Started"), html);
		assertTrue(html.contains("<font color=\"red\">") && html.contains("[array] Unable to remove member"), html);
	}

	@Test
	void profilerWritesHtmlAtLevelOneAndTwo() throws IOException {
		Path file = Paths.get(utilProductPaths.createLogPath("sprofile.html"));
		logging log = logging.getInstance();
		log.addProfiler(file.toString());

		log.setProfilerMinimum();
		log.pmin("LoggingTest", "level1", "minimum entry");
		if (log.pmedReady()) {
			log.pmed("LoggingTest", "level1", "medium entry");
		}
		String level1 = Files.readString(file);
		assertTrue(level1.contains("<html>") && level1.contains("LoggingTest::level1:minimum entry"), level1);
		assertFalse(level1.contains("medium entry"), level1);

		log.setProfilerMedium();
		log.pmed("LoggingTest", "level2", "medium entry");
		String level2 = Files.readString(file);
		assertTrue(level2.contains("LoggingTest::level2:medium entry"), level2);
		assertFalse(level2.contains("minimum entry"), "each level starts the file anew");

		log.resetProfiler();
		assertFalse(log.pminReady());
	}
}
