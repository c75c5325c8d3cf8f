package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.LogRecordMapper.TokenExtractor;
import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogRecord.Result;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parser.LogfileConfiguration.CompositeToken;
import wc.reporter.parser.LogfileConfiguration.Token;
import wc.reporter.parser.LogfileConfiguration.TokenGroup;
import wc.utils.logging.logging;

/**
 * Parser for delimited text log files, reading them line by line.
 *
 */
public class LogfileTextParser extends LogfileParser {
	/**
	 * Callbacks for non-data lines and for the header line. The default instance ignores both.
	 */
	public static interface Listener {
		void onRejectedLine(boolean beforeHeader, String line);

		void onHeaderFound(String headerLine);
	}

	/**
	 * Reads either sequentially from the source stream or through a RandomAccessFile. A sequential
	 * seek opens the stream again and skips to the offset.
	 */
	private class LineReader {
		private BufferedReader textReader;
		private RandomAccessFile file;

		public boolean randomAccess = false;

		public LineReader(final boolean randomAccess) {
			this.randomAccess = randomAccess;
		}

		/**
		 * open must have been called first, otherwise the active reader is null.
		 */
		public String readLine() throws IOException {
			if (randomAccess)
				return file.readLine();
			return textReader.readLine();
		}

		/**
		 * An already open reader is reused, so repeated readRecord calls continue where the last
		 * one stopped.
		 */
		public void open() throws IOException {
			if (randomAccess) {
				if (null == file) {
					file = new RandomAccessFile(source.decompressToTempFile(), "r");
				}
			} else {
				if (null == textReader) {
					textReader = new BufferedReader(new InputStreamReader(source.openStream()));
				}
			}
		}

		/**
		 * Nulling the fields makes the next open start again from the beginning of the source.
		 */
		public void close() throws IOException {
			if (randomAccess) {
				if (null != file) {
					file.close();
					file = null;
				}
			} else if (null != textReader) {
					textReader.close();
					textReader = null;
			}
		}

		/**
		 * Closes any open reader, then reads from the given stream.
		 */
		public void setStream(final InputStream is) throws IOException {
			close();
			textReader = new BufferedReader(new InputStreamReader(is));
		}

		public void seek(final long i) throws IOException {
			if (randomAccess)
				file.seek(i);
			else {
				close();
				open();
				textReader.skip(i);
			}
		}
	}

	private static final String LOG_NAME = "LogfileTextParser";
	/**
	 * Number of raw lines searched for the header before the stream is rewound.
	 */
	private static final int HEADER_SEARCH_LIMIT = 20;
	public Collection<String> requiredTokenNames = Collections.emptySet();
	public LogfileConfiguration config;
	public boolean headerParsed = false;
	public DateFormat dateFormat;
	/**
	 * A no-op default means calls need no null check. setListener rejects null to keep it that
	 * way.
	 */
	private LogfileTextParser.Listener listener = new Listener() {
		@Override
		public void onRejectedLine(final boolean b, final String line) {
		}

		@Override
		public void onHeaderFound(final String headerLine) {
		}
	};
	
	private final boolean applyRegexReplace;
	private final boolean applySubsequentRegexReplace;
	private final Pattern regexLineReplacePattern;
	private final Pattern subsequentRegexLineReplacePattern;
	private LineReader reader;
	private FileLogfileReader source;
	// readers max index over header
	private int maxTokenIndex = -1;
	private boolean ignoreBlankTokens = true;
	private boolean strictGroups = false;
	private final Pattern includeLinePattern;
	private final Pattern ignoreLinePattern;
	/**
	 * totalBytes is the file length. bytesRead adds one character per line terminator, so progress
	 * is approximate for multibyte charsets and CRLF files.
	 */
	private long totalBytes;
	private long bytesRead;

	/**
	 * Constructor to create an instance
	 * 
	 * @param config LogfileConfiguration for the tokenizer.
	 * @param source FileLogfileReader providing data
	 */
	public LogfileTextParser(final LogfileConfiguration config, final FileLogfileReader source) {
		this(config, source, false);
	}

	/**
	 * Constructor to create an instance
	 * 
	 * @param config
	 * @param source
	 * @param randomAccess
	 */
	public LogfileTextParser(final LogfileConfiguration config, final FileLogfileReader source, final boolean randomAccess) {
		this.setConfiguration(config);
		this.source = source;
		// Random access is used only for sources that are not compressed.
		this.reader = new LineReader(randomAccess && !source.isCompressed());
		this.totalBytes = source.getFile().length();
		this.ignoreBlankTokens = config.isIgnoreBlankTokens();
		this.applyRegexReplace = config.applyRegexReplaceToLine();
		this.applySubsequentRegexReplace = config.applySubequentRegexReplaceToLine();

		if (applyRegexReplace) {
			this.regexLineReplacePattern = Pattern.compile(config.regexLineReplacePatternGet());
		} else
			this.regexLineReplacePattern = null;

		if (applySubsequentRegexReplace) {
			this.subsequentRegexLineReplacePattern = Pattern.compile(config.subsequentRegexLineReplacePatternGet());
		} else
			this.subsequentRegexLineReplacePattern = null;
		
		if (null != config.includeLinePatternGet()) {
			this.includeLinePattern = Pattern.compile(config.includeLinePatternGet());
		} else
			this.includeLinePattern = null;
		
		if (null != config.ignoreLinePatternGet()) {
			this.ignoreLinePattern = Pattern.compile(config.ignoreLinePatternGet());
		} else
			this.ignoreLinePattern = null;
		this.strictGroups = true;
		final Iterator<Token> iterator = config.tokensGet().iterator();
		while (iterator.hasNext() && null != iterator.next().keywordExpressionGet()) {
			// walks the tokens up to the first one without a keyword expression
		}

	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public boolean isSynchronous() {
		return config.isSynchronous();
	}

	@Override
	public int getByteSizeEstimate() {
		return config.seekOffsetFactorGet();
	}

	public boolean isRandomAccess() {
		return reader.randomAccess;
	}

	public FileLogfileReader getSource() {
		return source;
	}

	@Override
	public final void setConfiguration(final LogfileConfiguration config) {
		this.config = config;
		// Required names are recomputed whenever the configuration is replaced.
		requiredTokenNames = config.getAllRequiredTokenNames();
	}

	/**
	 * Created once, and only when dateTimestampGet is false. Otherwise dateFormat stays null.
	 */
	public void initDateFormat() {
		if (!config.dateTimestampGet()) {
			if (null == dateFormat) {
				dateFormat = config.createDateFormat();
			}
		}
	}

	/**
	 * 
	 * @throws ParseException2
	 */
	public void openStream() throws ParseException2 {

		try {
			reader.open();
		} catch (final IOException e) {
			final ParseException2 ee = new ParseException2(e);
			// A stream that cannot be opened ends parsing, so the error is marked fatal.
			ee.setFatal(true);
			throw ee;
		}
	}

	/**
	 * 
	 * @param offset The position to seek to
	 * @throws IOException
	 */
	public void seekTo(final long offset) throws IOException {
		// Opens the reader if needed.
		reader.open();
		reader.seek(offset);
	}

	@Override
	public void close() {
		closeStream();
		// Also removes any decompressed temp file.
		source.deleteTempFile();
	}

	public void closeStream() {
		try {
			reader.close();
		} catch (final IOException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_NAME, "closeStream", "Unable to close parser stream: " + e.getMessage());
		}
	}

	/**
	 * 
	 * @param stream
	 * @throws IOException 
	 */
	public final void setInputStream(final InputStream stream) throws IOException {
		reader.setStream(stream);
	}
	
	/**
	 * 
	 * @return The current line
	 * @throws IOException 
	 */
	private String readRawLine() throws IOException {
		return reader.readLine();
	}

	/**
	 * Reads lines until a data line is found or the parser is interrupted.
	 * 
	 * @return The line read last
	 * @throws ParseException2
	 */
	public String readNextLine() throws ParseException2 {
		// Blank lines are skipped without notifying the listener, and rejected lines are reported.
		// At end of input the stream is closed and EndOfLogException is thrown.
		String line = null;
		boolean isDataLine = false;
		do {
			try {
				line = readRawLine();
			} catch (final IOException e) {
				ParseException2 ee = new ParseException2(e);
				ee.setFatal(true);
				throw ee;
			}
			if (null == line){
				closeStream();
				throw new EndOfLogException();
			}
			bytesRead += (line.length() + 1);
			if ("".equals(line.trim()))
				continue;
			// The loop ends on a data line or on INTERRUPT. When interrupted, the returned line
			// may be a rejected one.
			isDataLine = isDataLine(line);
			if (!isDataLine) {
				listener.onRejectedLine(!headerParsed, line);
			}
		} while (!isDataLine && !getControl().getCommand().equals(ParserControl.RunCommand.INTERRUPT));
		return line;
	}

	/**
	 * Set's the listener
	 * 
	 * @param listener
	 * @throws NullPointerException
	 */
	public void setListener(final LogfileTextParser.Listener listener) {
		if (null == listener) {
			throw new NullPointerException();
		}
		this.listener = listener;
	}

	/**
	 *
	 * @throws ParseException2
	 */
	public void parseHeader() throws ParseException2 {
		// headerParsed is set in finally, so the header is searched only once, even after a
		// failure.
		try {
			String header = readHeader();
			mapHeaderTokens(header);
			// Must run after mapHeaderTokens, because header mapping can change token indices.
			computeMaxTokenIndex();
		} catch (final IOException e) {
			ParseException2 ee = new ParseException2("FATAL error reading header: " + e.getMessage());
			ee.setFatal(true);
			closeStream();
			throw ee;
		} finally {
			headerParsed = true;
		}
	}

	/**
	 * Sets the total number of records and the byte sizes of the log file in
	 * the parser observation data
	 */
	@Override
	public void updateProgress(final LogfileParserObservationData data) {
		// Byte ratio between 0 and about 1. With totalBytes 0 the double division gives NaN or
		// Infinity.
		data.setTotalNumberRecords((double) bytesRead / totalBytes);
		data.getAdditionalInfo().put("bytesRead", bytesRead);
		data.getAdditionalInfo().put("bytesTotal", totalBytes);
	}

	/**
	 * Treats each data line as one record. Missing required tokens raise ParseException2 with the
	 * line, and a SKIP result raises SkippedRecordException.
	 */
	@Override
	public LogRecord readRecord() throws ParseException2 {
		openStream();
		initDateFormat();
		if (!headerParsed) {
			parseHeader();
		}

		String line = null;
		try {
			line = readNextLine();
			Map<String, String> tokenMap = null; 
			tokenMap = parseLine(line);

			if (!hasAllRequiredTokens(tokenMap)) {
				if (logging.getInstance().pmedReady()) {
					logging.getInstance().pmed(LOG_NAME, "readAndParseSingle",
							"Did not find all required tokens for line '" + line + "', required token names:"
									+ this.requiredTokenNames + "; found token names: " + tokenMap.keySet());
				}
				throw new ParseException2("Unable to parse line, did not find all required tokens: "
						+ this.requiredTokenNames, line);
			}

			LogRecord rec = LogRecordMapper.toLogRecord(config, tokenMap, dateFormat);

			if (rec.getResult() == Result.SKIP) {
				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(LOG_NAME, "readAndParseSingle",
							"Skipped result code '" + rec.getResultCode() + "' found.");
				throw new SkippedRecordException("Skipped result code '" + rec.getResultCode() + "' found.", line);
			}
			return rec;
		} catch (final ParseException2 e) {
			throw e;
		} catch (final Exception e) {
			throw new ParseException2(e, line);
		}
	}

	/**
	 * The last valid token index, but no greater than {@value Integer#MAX_VALUE}.
	 */
	private void computeMaxTokenIndex() {
		// Stops at the first token with a keyword expression, since such tokens may sit at any
		// position. The limit then becomes Integer.MAX_VALUE, as it also does when no index is 0
		// or more. For example, indices 0, 3 and 5 without keywords give 5.
		int maxIndex = -1;
		boolean hasTokenExpression = false;
		for (Token t : this.config.tokensGet()) {
			maxIndex = Math.max(maxIndex, t.indexGet());
			hasTokenExpression = null != t.keywordExpressionGet();
			if (hasTokenExpression) {
				break;
			}
		}
		maxTokenIndex = ((maxIndex >= 0) && !hasTokenExpression) ? maxIndex : Integer.MAX_VALUE;
	}

	private String readHeader() throws IOException, ParseException2 {
		// Without a header prefix the stream is left untouched.
		if (this.config.headerStartsWithGet() == null) {
			return null;
		}
		String header = null;
		boolean headerFound = false;
		for (int i = 0; i < HEADER_SEARCH_LIMIT; ++i) {
			final String line = readRawLine();
			if (null == line) {
				break;
			}
			this.bytesRead += (line.length() + 1);
			if (line.startsWith(this.config.headerStartsWithGet())) {
				headerFound = true;
				header = line;
				listener.onHeaderFound(line);
				break;
			} else {
				listener.onRejectedLine(!this.headerParsed, line);
			}
		}
		// The reopened stream reads the searched lines again as data. bytesRead is not reset.
		if (!headerFound) {
			closeStream();
			// rewind
			openStream();
			return null;
		}
		if ((null != header) && this.config.removeHeaderStartsWithGet()) {
			// replace removes every occurrence of the prefix, not only the leading one.
			header = header.replace(this.config.headerStartsWithGet(), "").trim();
		}
		return header;
	}

	/**
	 * @param tokens
	 *            A map of token names to values
	 * @return true if all required token names are present
	 */
	public boolean hasAllRequiredTokens(final Map<String, String> tokens) {
		// Copies the set so that requiredTokenNames is not modified.
		Set<String> req = new HashSet<>(this.requiredTokenNames);
		req.removeAll(tokens.keySet());
		return req.isEmpty();
	}

	/**
	 * Checks if a line is a data line. E.g. starts not with a comment character.
	 * 
	 * @param line
	 * @return true, comment character not found, so it is a data line
	 */
	private boolean isDataLine(final String line) {
		// The comment prefix is checked first. When includeLinePattern is set it takes precedence
		// and ignoreLinePattern is not consulted. Both patterns must match the whole line.
		boolean isDataLine = true;
		if (null != this.config.commentStartsWithGet()) {
			isDataLine = !line.startsWith(this.config.commentStartsWithGet());
			// short cut
			if (! isDataLine) {
				return false;
			}
		}
		if (null != this.config.includeLinePatternGet()) {
			return isDataLine && includeLinePattern.matcher(line).matches();
		} else if (null != this.config.ignoreLinePatternGet()) {
				return isDataLine && ! ignoreLinePattern.matcher(line).matches();
		}
		return true;
	}

	/**
	 * Maps the current indices of the header {@link Token}s to their actual
	 * occurrence in the given line
	 * 
	 * @param line
	 *            The header line
	 * @throws ParseException2
	 */
	private void mapHeaderTokens(final String line) throws ParseException2 {
		// A null header leaves the configured indices as they are. The header is split without a
		// token limit.
		if (null != line) {
			final List<TokenExtractor> extractors = splitLine(line,
					new char[] { this.config.headerDelimeterGet() }, this.config.tokenGroupsGet(),
					Integer.MAX_VALUE, this.ignoreBlankTokens, strictGroups);
			for (final Token token : this.config.tokensGet()) {
				if (null != token.headerKeywordGet()) {
					int currentIndex = 0;
					boolean tokenMatched = false;
					for (TokenExtractor extractor : extractors) {
						if (extractor.value.equals(token.headerKeywordGet())) {
							// Writes the index into the configuration's Token, so every later line
							// uses the header position.
							token.indexSet(currentIndex);							
							tokenMatched = true;
							break;
						}
						currentIndex++;
					}

					// A missing header keyword is fatal only when the token has no configured
					// index.
					if (!tokenMatched && (token.indexGet() == -1)) {
						ParseException2 ee = new ParseException2(
								"Unable to find header record of: " + token.headerKeywordGet());
						ee.setFatal(true);
						throw ee;
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param line
	 * @return The token values found in the line
	 * @throws ParseException2
	 */
	public Map<String, String> parseLine(final String line) throws ParseException2 {
		final Collection<Token> fetchTokens = this.config.tokensGet();
		return parseTokens(line, fetchTokens, config.compositeTokensGet(), false, true);
	}

	/**
	 * 
	 * @param line
	 * @param tokens
	 * @param compositeTokens
	 * @return The token values found in the line
	 * @throws ParseException2
	 */
	public Map<String, String> parseTokens(String line, final Collection<Token> tokens,
			final Collection<CompositeToken> compositeTokens, final boolean respectLineOrder,
			final boolean applyCompositeTokens) throws ParseException2 {
		// Replacements run on the whole line before splitting. The subsequent replace runs only
		// when the first is enabled.
		if (applyRegexReplace) {		
			line = regexLineReplacePattern.matcher(line).replaceAll(config.regexLineReplaceWithGet());
			if (applySubsequentRegexReplace) {
				line = subsequentRegexLineReplacePattern.matcher(line).replaceAll(config.subsequentRegexLineReplaceWithGet());
			}
		}
		final List<TokenExtractor> extractors = splitLine(line, new char[] { this.config.delimeterGet() },
				this.config.tokenGroupsGet(), maxTokenIndex, this.ignoreBlankTokens, strictGroups);
		final Map<String, String> m = new HashMap<>();
		outer:
		for (final Token token : tokens) {
			// The default is stored first, so a found value overrides it. A value that fails the
			// qualifier leaves the default in place.
			if (token.defaultValueGet() != null) {
				m.put(token.nameGet(), token.defaultValueGet());
			}
			// An index past the last extractor falls through to the keyword search.
			if ((token.indexGet() != -1) && (token.indexGet() < extractors.size())) {
				final TokenExtractor extractor = extractors.get(token.indexGet());
				String substring = extractor.value;
				if (-1 == token.subIndexGet()) {
					substring = applyReplacements(token, substring);
					// check regex qualifier
					if ((null == token.regexQualifierGet()) || substring.matches(token.regexQualifierGet())) {
						m.put(token.nameGet(), substring);
					}
				} else {
					// A subindex is only valid inside a token group, which supplies the inner
					// delimiter.
					if (null == extractor.group) {
						throw new ParseException2(
								"Used subindex where no token-group subindex was found for index " + token.indexGet(),
								line);
					}
					substring = extractSubstring(token.subIndexGet(), substring, extractor.group.delimGet());
					substring = applyReplacements(token, substring);
					// check regex qualifier
					if ((null == token.regexQualifierGet()) || substring.matches(token.regexQualifierGet())) {
						m.put(token.nameGet(), substring);
					}
				}
			} else {
				// try token expression flow
				if (null != token.keywordExpressionGet()) {
					for (final TokenExtractor extractor : extractors) {
						if (token.isKeywordExpressionRegex()) {
							if (extractor.value.matches(token.keywordExpressionGet())) {
								// Without replaceWith, the value is the first capture group. The
								// regex must match the whole token.
								String value = extractor.value.replaceFirst(token.keywordExpressionGet(),
										token.keywordExpressionReplaceWithGet() == null ? "$1"
												: token.keywordExpressionReplaceWithGet());
								value = applyReplacements(token, value);
								// check regex qualifier
								if ((null == token.regexQualifierGet()) || value.matches(token.regexQualifierGet())) {
									m.put(token.nameGet(), value);
								}

								// In one-token-per-line mode the first keyword match ends all
								// token parsing for this line.
								if (respectLineOrder) {
									break outer;
								}
								break;
							}
						} else if (extractor.value.contains(token.keywordExpressionGet())) {
							// Takes the text after the first occurrence of the keyword. For
							// example, keyword "user=" in "user=bob" gives "bob".
							int index = extractor.value.indexOf(token.keywordExpressionGet())
									+ token.keywordExpressionGet().length();
							String value = extractor.value.substring(index);
							value = applyReplacements(token, value);
							// check regex qualifier
							if ((null == token.regexQualifierGet()) || value.matches(token.regexQualifierGet())) {
								m.put(token.nameGet(), value);
							}
							if (respectLineOrder) {
								break outer;
							}
							break;
						}
					}
				}
			}
		}
		if (applyCompositeTokens) {
			this.applyCompositeTokens(m, compositeTokens);
		}

		return m;
	}

	/**
	 * Fills {name} placeholders. For a pipe name the first alternative present is used, and if
	 * none is present the composite is left out. A missing plain name leaves its placeholder in
	 * place. For example, "{SRC|CIPHER}-{PORT}" with CIPHER=x and PORT=1 gives "x-1". The result
	 * overwrites any token with the composite's name.
	 */
	public void applyCompositeTokens(final Map<String, String> result, final Collection<CompositeToken> compositeTokens) {
		for (final CompositeToken compositeToken : compositeTokens) {
			String value = compositeToken.expressionGet();
			for (final String name : compositeToken.tokenNamesGet()) {
				String matchingValue;
				if (name.contains("|")) {
					final Optional<String> firstMatch = Arrays.asList(name.split("\\|")).stream()
							.map(s -> result.get(s)).filter(s -> s != null).findFirst();
					if (firstMatch.isPresent()) {
						matchingValue = firstMatch.get();
						value = value.replace("{" + name + "}", matchingValue);
					} else {
						value = null;
						// no alternative present, the composite token is left out
						break;
					}
				} else {
					matchingValue = result.get(name);
					if (null != matchingValue)
						value = value.replace("{" + name + "}", matchingValue);
				}
			}
			if (null != value) {
				result.put(compositeToken.nameGet(), value);
			}
		}
	}

	/**
	 * Replacement is regex-based or literal depending on isReplaceRegex. Trimming happens after
	 * replacement.
	 */
	private String applyReplacements(final Token token, final String value) {
		String result = value;
		if ((token.replaceGet() != null) && (token.replaceWithGet() != null)) {
			if (token.isReplaceRegex()) {
				result = value.replaceAll(token.replaceGet(), token.replaceWithGet());
			} else {
				result = value.replace(token.replaceGet(), token.replaceWithGet());
			}
		}
		if (token.isTrim() && (null != result)) {
			result = result.trim();
		}
		return result;
	}

	/**
	 * 
	 * @param index
	 *            The (outer) token group to use
	 * @param line
	 *            The line to carve out the token from
	 * @param delim
	 *            The delimiter character to split the values in the outer token
	 *            group
	 * @return The token at index, null on OOB attempt
	 */
	private String extractSubstring(final int index, final String line, final char delim) {
		// With delimiter ',', subindex 0 of "a,b,c" gives "a" and subindex 1 gives "b". Returns
		// null when the line has no such field.
		final char[] chars = line.toCharArray();
		int tokenCount = 0;
		int startIndex = 0;
		int stopIndex = -1;
		// this character marks tokens for the match,
		// when the counter matches
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == delim) {
				tokenCount++;
				if ((tokenCount - index) == 0) {
					startIndex = i + 1;
					tokenCount++;
				} else if (tokenCount > index) {
					stopIndex = i;
					break;
				}
			}
		}
		if (stopIndex == -1 && (startIndex > 0 || index == 0)) {
			stopIndex = chars.length;
		}
		if (stopIndex > startIndex) {
			return line.substring(startIndex, stopIndex);
		}
		return null;
	}

	/**
	 * Splits the line into the tokens by delimiter character
	 * 
	 * <br/>
	 * <br/>
	 * Scenario 1
	 * <pre>
	 * [client_ip "xxx.xxx.xxx.xxx" client_id][event 6001]
	 * ^            ^                  ^        ^
	 * </pre>
	 * Scenario 2
	 * <pre>
	 * [security message: logvolume zzz2 (xxx.xxx.xxx.xxx) has {0}% free space]
	 * ^                            ^      ^                  ^
	 * </pre>
	 * 
	 * @param line
	 *            The line to split
	 * @param delims
	 *            A character to mark the token boundaries
	 * @param tokenGroups
	 *            A collection of group delimiters to handle outer group escaping
	 * @param maxTokens
	 *            The maximum number of token boundaries to support, allows to limit 
	 *            the number of supported tokens
	 * @param ignoreBlankTokens
	 *            {@code true} if all occurrences of delimiters shall be treated as
	 *            sequences of delimiters, {@code false} if every delimiter
	 *            occurrence shall mark a single token boundary
	 * @param strict
	 *            {@code true} if a group may also start when it does not directly
	 *            follow a delimiter, backtracking to the last delimiter
	 * @return A list with the tokens found in line
	 */
	public static List<TokenExtractor> splitLine(final String line, final char[] delims,
			final Collection<TokenGroup> tokenGroups, final int maxTokens, final boolean ignoreBlankTokens, boolean strict) {
		final char[] chars = line.toCharArray();
		final List<TokenExtractor> tokens = new ArrayList<>();
		TokenGroup currentGroup = null;
		int start = 0;
		// blocksize 0 drops empty tokens and 1 keeps them. For example, "a,,b" gives [a, b] or [a,
		// "", b].
		int blocksize = ignoreBlankTokens ? 0 : 1;
		boolean lastWasDelim = true;
		for (int lastDelimPos = -1, i = 0; i < chars.length; ++i) {
			// ------------------------------------------------
			// Character classification
			final char c = chars[i];
			boolean isDelimeter = false;
			outer: {
				if (null == currentGroup) {
					for (final char delim : delims) {
						if (c == delim) {
							if (i > (start - blocksize)) {
								final TokenExtractor extractor = new TokenExtractor(null, start, i);
								tokens.add(extractor.extract(line));
							}
					
							start = i + 1;
							isDelimeter = true;
							// Returns once there are more than maxTokens tokens. A limit of 5
							// returns after the sixth token, covering indices 0 to 5, and drops
							// the rest of the line.
							if (tokens.size() > maxTokens) {
								return tokens;
							}
							break outer;
						}
					}
				}
				
				if (!isDelimeter && (null == currentGroup)) {
					for (final TokenGroup group : tokenGroups) {
						// A group starts right after a delimiter or at line start. In strict mode
						// it can start anywhere after a delimiter has been seen, and start then
						// backtracks to just past that delimiter. wasBacktracked is set on the
						// shared TokenGroup.
						if (c == group.startGet() && ((strict && (lastDelimPos != -1)) || lastWasDelim)) {
							currentGroup = group;
							// backtracking required?
							currentGroup.wasBacktracked = !lastWasDelim;
							start = lastWasDelim ? i + 1 : lastDelimPos + 1;
							//  compensate consecutive starts
							if (group.isIgnoreConsecutiveStartTokens()) {
								int consecutiveStarts = 1;
								while (((i + consecutiveStarts) < chars.length)
										&& (chars[i + consecutiveStarts] == group.startGet())) {
									consecutiveStarts++;
								}
								if (consecutiveStarts > 1) {
									// compensate multiple consecutive group
									// start
									// characters
									i += (consecutiveStarts - 1);
								}
							}
							break outer;
						}
					}
				} else if ((null != currentGroup) && (c == currentGroup.endGet())) {
					/*
					 * a group end character that is not followed by the first
					 * delimiter drops the current group:
					 * 
					 * [some token]some further content
					 */
					if (((i + 1) < chars.length)
							&& (chars[i + 1] != delims[0])) {
						if (!currentGroup.wasBacktracked) {
							start--;
						}
						currentGroup = null;
						// let's check again if we have a new group start coming
						continue;
					}

					// The token excludes the end character.
					if (i > (start - blocksize)) {
						final TokenExtractor extractor = new TokenExtractor(currentGroup, start, i);
						tokens.add(extractor.extract(line));
					}

					if ((tokens.size() > maxTokens)) {
						return tokens;
					}

					// With blocksize 1 the delimiter after the group end is consumed here and
					// recorded. With 0 it is met on the next pass, where it adds no empty token.
					start = i + 1 + blocksize;
					// track compensation for further loops
					i +=  blocksize;	
					isDelimeter = (blocksize == 1);
					
					currentGroup = null;
				}
			}
						
			// Gates group starts on the next character.
			lastWasDelim = isDelimeter;
			
			if (isDelimeter) {
				lastDelimPos = i;
			}
		}
		// Adds the text after the last delimiter, keeping an unclosed group. A trailing delimiter
		// adds an empty token only when blocksize is 1.
		if (chars.length > (start - blocksize)) {
			// copy the rest
			final TokenExtractor extractor = new TokenExtractor(currentGroup, start, chars.length);
			tokens.add(extractor.extract(line));
		}

		return tokens;
	}
}
