package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogRecord.Result;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parser.LogfileConfiguration.CompositeToken;
import wc.reporter.parser.LogfileConfiguration.MultiLineConfig;
import wc.reporter.parser.LogfileConfiguration.Token;
import wc.utils.logging.logging;

/**
 * Collects tokens from several lines under one record id in pendingRecords until all required
 * tokens are present.
 */
public class LogfileMultilineTextParser extends LogfileTextParser {

	private static final String TAG = "LogfileTextMultilineParser";

	/**
	 * Multiline configuration from original configuration
	 */
	private final MultiLineConfig multiLineConfig;

	/**
	 * Intermediate records which are not yet complete
	 */
	private final Map<String, Map<String, String>> pendingRecords = new HashMap<>();

	/**
	 * Constructor to create a multi-line parser
	 * 
	 * @param config
	 * @param source
	 */
	public LogfileMultilineTextParser(final LogfileConfiguration config, final FileLogfileReader source) {
		super(config, source);
		multiLineConfig = config.multiLineConfigGet();
	}

	/**
	 * Reads lines and collects their tokens per record id until all required
	 * tokens of a record are present, then maps and returns the record.
	 */
	@Override
	public LogRecord readRecord() throws ParseException2 {
		openStream();
		initDateFormat();
		if (!headerParsed) {
			parseHeader();
		}
		String recordId = null, line = null;
		try {
			while (true) {
				try {
					line = readNextLine();
				} catch (final EndOfLogException eole) {
					throw eole;
				}
				// Composite tokens are not applied here. They are applied after the pending tokens
				// for the same id have been merged in.
				final Collection<Token> fetchTokens = selectTokensForLine(line);
				Map<String, String> tokenMap;
				tokenMap = parseTokens(line, fetchTokens, config.compositeTokensGet(),
						multiLineConfig.isOneTokenPerLine(), false);
				// determine record ID
				recordId = "no id key";
				if (null != multiLineConfig.idTokenGet()) {
					recordId = tokenMap.get(multiLineConfig.idTokenGet().nameGet());
				}

				// check if we have pending tokens for this id
				Map<String, String> pendingMap = pendingRecords.get(recordId);
				if (null != pendingMap) {
					// Pending values overwrite values from the current line under the same name,
					// so the earliest line wins.
					tokenMap.putAll(pendingMap);
				}
				// compose composite tokens whose parts are all present
				applyCompositeTokens(tokenMap, filterCompleteTokens(tokenMap, config.compositeTokensGet()));

				// all tokens present? -> map record
				if (hasAllRequiredTokens(tokenMap)) {
					LogRecord rec = LogRecordMapper.toLogRecord(config, tokenMap, dateFormat);
					// The entry is removed before the skip check, so a skipped record does not
					// stay pending.
					pendingRecords.remove(recordId);
					if (rec.getResult() == Result.SKIP) {
						if (logging.getInstance().pmedReady()) {
							logging.getInstance().pmed(TAG, "readAndParseSingle",
									"Skipped result code '" + rec.getResultCode() + "' found.");
						}
						throw new SkippedRecordException("Skipped result code '" + rec.getResultCode() + "' found.", line);
					}
					return rec;
				}
				// Stores the merged map, so the next line with this id continues from it.
				pendingRecords.put(recordId, tokenMap);
				// check if tokens for this id shall be accumulated over
				// multiple lines
				if (null == multiLineConfig.endOfRecordRegexGet() || !line.matches(multiLineConfig.endOfRecordRegexGet())
						|| tokenMap.isEmpty()) {
					// continue parsing lines until 1) no more lines,
					// 2) end of record has been reached or 3) all tokens are
					// gathered
					continue;
				}
				// reached end of single record without gathering all required
				// tokens => something went wrong
				pendingRecords.remove(recordId);
				// Reached only when an end-of-record regex is set, the whole line matches it and
				// tokens were found. The pending entry has already been dropped.
				throw new ParseException2("Reached end of record, but did not complete all tokens", line);
			}
		} catch (final ParseException2 e) {
			throw e;
		} catch (final Exception e) {
			// Other failures are wrapped without the line.
			throw new ParseException2(e);
		}
	}

	/**
	 * Check if for a given token, given tokens are present
	 * 
	 * @param tokenMap
	 * @param compositeToken
	 * @return true if the given token map contains enough individual tokens
	 */
	private boolean allTokensPresent(final Map<String, String> tokenMap, final CompositeToken compositeToken) {
		// The names are copied so that removeAll does not change the composite's own collection.
		final Set<String> requiredMetaTokens = new HashSet<>(compositeToken.tokenNamesGet());
		// remove all tokens for which we have the needed values
		requiredMetaTokens.removeAll(tokenMap.keySet());
		// for all still remaining tokens, check if values for the
		// alternative
		// pieces are given (marked with pipe character between their names,
		// e.g.
		// {SRC|CIPHER} )
		return requiredMetaTokens.stream().filter(s -> !(new HashSet<String>(Arrays.asList(s.split("\\|")))).stream()
				.anyMatch(str -> tokenMap.containsKey(str))).collect(Collectors.toSet()).isEmpty();
	}

	/**
	 * Keeps composites whose every part, or one alternative of each pipe-separated part, is in the
	 * map.
	 */
	private Collection<CompositeToken> filterCompleteTokens(final Map<String, String> tokenMap,
			final Collection<CompositeToken> compositeTokens) {
		final Collection<CompositeToken> filteredTokens = new ArrayList<>();
		for (final CompositeToken compositeToken : compositeTokens) {
			if (allTokensPresent(tokenMap, compositeToken)) {
				filteredTokens.add(compositeToken);
			}
		}

		return filteredTokens;
	}

	/**
	 * Returns the key of the first tokenLineMap entry whose pattern matches the whole line,
	 * following the map's iteration order. Returns null when no pattern matches.
	 */
	private String findLineId(final String line) {
		for (final Entry<String, String> entry : multiLineConfig.tokenLineMapGet().entrySet()) {
			final String patternList = entry.getKey();
			final String pattern = entry.getValue();
			if (line.matches(pattern)) {
				return patternList;
			}
		}
		return null;
	}

	/**
	 * Determines which {@link Token}s should be used for tokenizing a line
	 * 
	 * @param line
	 *            The data line
	 * @return The {@link Token}s to be used for tokenizing the given line
	 */
	private Collection<Token> selectTokensForLine(final String line) {
		// Keyword-expression tokens are always tried. Indexed tokens are tried only when their
		// lineId equals this line's id, so a null lineId selects none of them. The id token is
		// appended so that any line can yield a record id.
		String lineId = findLineId(line);
		Collection<Token> tokens = new ArrayList<>();

		for (Token token : config.tokensGet()) {
			if (null != token.keywordExpressionGet()) {
				tokens.add(token);
			} else if (null != token.lineIdGet() && token.lineIdGet().equals(lineId)) {
				tokens.add(token);
			}
		}
		if (null != multiLineConfig.idTokenGet()) {
			tokens.add(multiLineConfig.idTokenGet());
		}

		return tokens;
	}
}
