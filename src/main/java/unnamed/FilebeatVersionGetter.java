/*
 * Runs the filebeat binary with the "version" argument and parses its output into a
 * FilebeatVersion made of a version string and a build timestamp. stderr is merged into stdout. A
 * LineReader on a separate single-thread executor drains that output into a buffer while the
 * calling thread waits for the process to exit. Once the reader is done, the whole buffer is
 * matched against one regular expression. finished becomes true when call returns or throws, and
 * isFinished exposes it for polling.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets the filebeat version on the server.
 */
public class FilebeatVersionGetter implements Callable<FilebeatVersion> {
    private static final String tag = "FilebeatVersionCallableImpl";

    /**
     * Reads the lines of a stream and passes each one to the consumer.
     */
    private static class LineReader implements Runnable {
        private InputStream stream;
        private Consumer<String> consumer;

        /**
         * Creates a reader.
         * @param stream the data to read.
         * @param consumer the sink.
         */
        public LineReader(InputStream stream, Consumer<String> consumer) {
            this.stream = stream;
            this.consumer = consumer;
        }

        @Override
        public void run() {
             // Each line reaches the consumer with its terminator stripped, and reading continues
             // until end of stream, which comes once the process closes its output.
             new BufferedReader(new InputStreamReader(stream)).lines().forEach(consumer);
        }
    }

    private boolean finished = false;

    @Override
    public FilebeatVersion call() throws Exception {
        final String methodName = "call";
        try {
            ProcessBuilder builder = new ProcessBuilder("/usr/bin/filebeat", "version");
            // With both streams merged, error text also lands in the buffer, and a single drained
            // pipe means the process cannot stall on unread stderr.
            builder.redirectErrorStream(true);

            Process process = builder.start();

            // Written from the reader thread; it is read only after future.get returns, which
            // makes every appended line visible here.
            StringBuffer buff = new StringBuffer();

            LineReader reader = new LineReader(
                    process.getInputStream(),
                    (line) -> {
                        // Lines are joined with no separator, so the pattern below must match the
                        // joined text as one string.
                        buff.append(line);

                        if (AppLogger.get().isInfoEnabled()) {
                            AppLogger.get().info(tag, methodName,"----------------> " + line);
                        }
                    }
            );

            Future future = Executors.newSingleThreadExecutor().submit(reader);

            int exitVal = process.waitFor();
            assert exitVal == 0;

            // Waits for the reader to reach end of stream; without this the buffer could still
            // lack trailing output when matched.
            future.get();

            // Expects "filebeat version", the version token as group 1, three more tokens, then a
            // bracket holding a token, "built", two tokens captured as group 2, one more token and
            // "UTC"; matches() requires the whole buffer to fit.
            Matcher matcher = Pattern.compile("filebeat version (\\S+) \\S+ \\S+ \\S+ \\[\\S+ built (\\S+ \\S+) \\S+ UTC\\]")
                    .matcher(buff.toString());

            if (!matcher.matches()) {
                throw new IllegalArgumentException("ERROR: Unable to get version from " + buff.toString());
            }

            return new FilebeatVersion(matcher.group(1), matcher.group(2));
        } finally {
            // Set in finally so isFinished reports true after a failure as well as after success.
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
