package unnamed;

import wc.reporter.parser.LogfileConfiguration;

public class ParserFactory {

    /**
     * creates a parser for the given reader; only file readers are supported
     *
     * @param lconfig the config for the logfile being parsed
     * @param preader the reader to parse
     * @return configured log parser
     */
	public static LogfileParser createParser(LogfileConfiguration lconfig, Named preader) {
		// Only FileLogfileReader is supported. Any other reader gets a RuntimeException without a
		// message.
		if (preader instanceof FileLogfileReader) {

			return createTextParser(lconfig, (FileLogfileReader) preader);

		} else {
			throw new RuntimeException();
		}
	}

    /**
     * creates a single-line or multi-line parser depending on the configuration
     *
     * @param configuration configuration for parser
     * @param preader the input flat file to be parsed
     * @return the new parser
     */
	public static LogfileTextParser createTextParser(LogfileConfiguration configuration, FileLogfileReader preader) {
		// A multi-line configuration yields MultiLineLogfileParser, which is returned as a
		// LogfileTextParser.
		if (!configuration.multiLineConfigGet().isMultiLine()) {
			return new LogfileTextParser(configuration, preader);
        } else {
			return new LogfileMultilineTextParser(configuration, preader);
		}
    }

    public static BufferedParser createBufferedParser(LogfileConfiguration configuration, FileLogfileReader preader) {
        // The buffered parser wraps the variant that honours the configuration's synchronous flag.
        LogfileParser synchronousParser = createSynchronousParser(configuration, preader);
        return new BufferedParser(synchronousParser);
    }

    public static CountingParser createCountingParser(LogfileConfiguration configuration, FileLogfileReader preader) {
        // The counting parser wraps the same parser createTextParser builds.
        LogfileParser textParser = createTextParser(configuration, preader);
        return new CountingParser(textParser);
    }

    /**
     * creates a parser using the configuration's synchronous setting
     *
     * @param configuration configuration for parser
     * @param preader the input flat file to be parsed
     * @return the new parser
     */
	private static LogfileParser createSynchronousParser(LogfileConfiguration configuration, FileLogfileReader preader) {
		// Only the single-line parser receives isSynchronous. The multi-line parser is built the
		// same way as in createTextParser.
		if (!configuration.multiLineConfigGet().isMultiLine()) {
			return new LogfileTextParser(configuration, preader, configuration.isSynchronous());
        } else {
			return new LogfileMultilineTextParser(configuration, preader);
		}
    }
}
