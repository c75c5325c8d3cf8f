package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Runs a system command and keeps what it wrote: standard output, standard error, and both
 * together as the output log.
 */
public class CommandRunner {
	private String stdout = "";
	private String stderr = "";

	/**
	 * Runs the command, split into words at white space, and waits for it.
	 *
	 * @return true when it ran and ended with exit code 0
	 */
	public boolean executeWithLog(String command) {
		List<String> words = new ArrayList<>();
		StringTokenizer tok = new StringTokenizer(command);
		while (tok.hasMoreTokens()) {
			words.add(tok.nextToken());
		}
		return executeWithTimeout(words, 0, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the command and waits for it at most the given time (0 waits until it ends); one that
	 * runs longer is killed.
	 *
	 * @return true when it ended in time with exit code 0
	 */
	public boolean executeWithTimeout(List<String> command, long timeout, TimeUnit unit) {
		stdout = "";
		stderr = "";
		try {
			Process p = new ProcessBuilder(command).start();
			p.getOutputStream().close();
			Thread err = Thread.ofVirtual().start(() -> stderr = readAll(p.getErrorStream()));
			Thread out = Thread.ofVirtual().start(() -> stdout = readAll(p.getInputStream()));
			boolean ended = true;
			if (timeout > 0) {
				ended = p.waitFor(timeout, unit);
			} else {
				p.waitFor();
			}
			if (!ended) {
				p.destroyForcibly();
			}
			out.join();
			err.join();
			return ended && p.exitValue() == 0;
		} catch (IOException e) {
			stderr = e.toString();
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static String readAll(InputStream in) {
		try (in) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public String getStdout() {
		return stdout;
	}

	public String getStderr() {
		return stderr;
	}

	/** Standard output followed by standard error. */
	public String getOutputLog() {
		return stdout + stderr;
	}
}
