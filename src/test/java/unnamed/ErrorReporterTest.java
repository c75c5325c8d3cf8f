package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

class ErrorReporterTest {

	@Test
	void errorLogIsWrittenToTheLogFolder(@TempDir Path root) throws IOException {
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Paths.get(utilProductPaths.getLogDirectory()));
		// as the server's start-up sets it
		ErrorReporter.getInstance().setLogFile(utilProductPaths.createLogPath(ErrorReporter.getInstance().getLogFileName()));

		ErrorReporter.getInstance().logError("startup", ErrorReporter.LogLevel2.SYSLOG, "ERROR: Unable to bind port 514");
		ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.INFO, "Bind jetty port 8080");

		String log = Files.readString(Paths.get(utilProductPaths.getLogDirectory(), ErrorReporter.getInstance().getLogFileName()));
		assertTrue(log.contains("[startup] ERROR SYSLOG: ERROR: Unable to bind port 514"), log);
		assertTrue(log.contains("[System] INFO INFO: Bind jetty port 8080"), log);
	}
}
