package unnamed;

import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.util.SyslogUtility;

import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parser.LogfileConfiguration.CompositeToken;
import wc.reporter.parser.LogfileConfiguration.Token;
import wc.reporter.parser.LogfileConfiguration.TokenGroup;
import wc.utils.logging.logging;

/**
 * Parses syslog lines and publishes the resulting LogRecord records to listeners
 * 
 */
public class SyslogTextParser extends FilteringSyslogEventConsumer {
private static final String PARSER_NAME = "SyslogTextParser";
  /**
   * Copy-on-write lets listeners be added or removed while records are being published.
   */
  private final List<LogRecordConsumer> listeners = new CopyOnWriteArrayList<>();

  private final LogfileConfiguration config;
  private final Pattern lineReplacePattern;
  private final Pattern subsequentLineReplacePattern;
  private final boolean hostStripped;
  private final int maxTokenIndex;
  private final DateFormat dateFormat;
  private final Collection<String> requiredTokens;
  private final Function<SyslogServerEventIF, String> lineFormatter;
  private final LogfileParser.ParserControl tokenState = new LogfileParser.ParserControl();
  private Optional<Supplier<String>> contextSupplier = Optional.empty();
  private Optional<Supplier<String>> labelSupplier = Optional.empty();
  
  

  /**
   * Construct a parser for LogRecords
   * 
   * @param config the LogfileConfiguration
   */
  public SyslogTextParser(final LogfileConfiguration config) {
    this.config = config;
    // Include and ignore patterns must match the whole message. When both are set, a line must
    // match the include and not the ignore.
    createLineFilter(this.config.includeLinePatternGet(), this.config.ignoreLinePatternGet()).ifPresent(f -> setFilter(f));
    if (this.config.applyRegexReplaceToLine()) {
      lineReplacePattern = Pattern.compile(this.config.regexLineReplacePatternGet());
    } else {
      lineReplacePattern = null;
    }
    if (this.config.applySubequentRegexReplaceToLine()) {
      subsequentLineReplacePattern = Pattern.compile(this.config.subsequentRegexLineReplacePatternGet());
    } else {
      subsequentLineReplacePattern = null;
    }
    if(this.config.isSyslogEnabled()) {
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
      // Builds a tab-separated line of the current time, facility.level, host and message from the
      // event.
      lineFormatter = data -> String.format("%s\t%s.%s\t%s\t%s", LocalDateTime.now().format(formatter), SyslogUtility.getFacilityString(data.getFacility() * 8), SyslogUtility.getLevelString(data.getLevel()), data.getHost(), data.getMessage());
    } else {
      lineFormatter = data -> {
        // Drops the text up to the first space, taken as the host; the leading space stays. A
        // message with no space, or starting with one, is kept whole.
        if (!data.isHostStrippedFromMessage()) {
          final int pos = data.getMessage().indexOf(" ");
          if (pos > 0) {
            return data.getMessage().substring(pos);
          }
        }
        return data.getMessage();
      };
    }
    // Always true, so tokenize may start token groups away from a delimiter.
    this.hostStripped = true;
    this.maxTokenIndex = maxTokenIndex();
    this.dateFormat = createDateFormat();
    this.requiredTokens = this.config.requiredTokenNames;
  }
  
  private static class LineFilter implements Predicate<SyslogServerEventIF> {
    private final Pattern pattern;
    private final boolean negated;
  
    public LineFilter(final Pattern p, final boolean negated) {
      super();
      this.pattern = p;
      this.negated = negated;
    }
  
    @Override
    public boolean test(final SyslogServerEventIF t) {
      if (this.negated) {
        return !this.pattern.matcher(t.getMessage()).matches();
      } else {
        return this.pattern.matcher(t.getMessage()).matches();
      }
    }
  }
  
  private Optional<Predicate<SyslogServerEventIF>> createLineFilter(final String includePattern, final String ignorePattern) {
    if (null != includePattern) {
      Predicate<SyslogServerEventIF> f = new LineFilter(Pattern.compile(includePattern), false);
      if (null != ignorePattern) {
        f = f.and(new LineFilter(Pattern.compile(ignorePattern), true));
      }
      return Optional.of(f);
    } else if (null != ignorePattern) {
      return Optional.of(new LineFilter(Pattern.compile(ignorePattern), true));
    } else {
      return Optional.empty();
    }
  }
  
  private int maxTokenIndex() {
    // Keyword tokens have no fixed position, so a single one forces a full split. MAX_VALUE is
    // also the result when no tokens are configured.
    return this.config.tokensGet().stream().mapToInt(i -> i.keywordExpressionGet() != null ? Integer.MAX_VALUE : i.indexGet()).max().orElse(Integer.MAX_VALUE);
  }
  
  private DateFormat createDateFormat() {
    if (!this.config.dateTimestampGet() && null == dateFormat) {
      return this.config.createDateFormat();
    }
    return null;
  }

  /**
   * Add a new listener to the parser callbacks
   * 
   * @param l the listener
   * @return true if successfully added
   */
  public final boolean addListener(final LogRecordConsumer l) {
    return this.listeners.add(l);
  }

  /**
   * Remove a listener from the parser callbacks
   * 
   * @param l the listener
   * @return true if removed
   */
  public final boolean removeListener(final LogRecordConsumer l) {
    return this.listeners.remove(l);
  }

  /**
   * Parses a single line into field/value pairs. Applies a configured line or subsequent line replace, and
   * splits into tokens, taking token-group configuration into account. Then applies regular token
   * configurations as well as composite-token config.
   * 
   * @param line the line to parse
   * @return a Map of token names and values.
   * @throws ParseException2 if the token configuration could not be applied
   */
  public Map<String, String> parseLine(final String line) throws ParseException2 {
    return parseTokens(line, this.config.tokensGet(), this.config.compositeTokensGet(), false, true); 
  }

  /**
   * Applies a supplied collection of tokens and composite-token defs to the supplied line.
   * 
   * @param line The line to parse
   * @param tokens The collection of tokens to apply to the line
   * @param composites The composite-tokens to apply
   * @param applyFirstComposite If true stop applying further tokens after the first keyword expression match.
   * @param applyComposites If true apply composite tokens.
   * @return a Map of token names and values
   * @throws ParseException2 if a subindex is used where no token group was found.
   */
  public Map<String, String> parseTokens(final String line, final Collection<Token> tokens, final Collection<CompositeToken> composites, final boolean applyFirstComposite,
      final boolean applyComposites) throws ParseException2 {
    String parseLine = line;
    if (null != this.lineReplacePattern) {
      parseLine = this.lineReplacePattern.matcher(line).replaceAll(this.config.regexLineReplaceWithGet());
      // The subsequent replace runs only when the primary line replace is configured too.
      if (null != this.subsequentLineReplacePattern) {
        parseLine = this.subsequentLineReplacePattern.matcher(parseLine).replaceAll(this.config.subsequentRegexLineReplaceWithGet());
      }
    }
    final List<LogRecordMapper.TokenExtractor> tokenizedArgs =
        tokenize(parseLine, new char[] {this.config.delimeterGet()}, this.config.tokenGroupsGet(), this.maxTokenIndex, this.config.isIgnoreBlankTokens(), this.hostStripped);
    final Map<String, String> args = new HashMap<>();
    tokenDefs:
    for (final Token tkn : tokens) {
      // The default goes in first so an extracted value overrides it. If the qualifier rejects the
      // extracted value, the default stays.
      if (tkn.defaultValueGet() != null) {
        args.put(tkn.nameGet(), tkn.defaultValueGet());
      }
      // Index -1 marks a token without a position. A token whose index is beyond the split also
      // falls through to the keyword lookup.
      if (tkn.indexGet() != -1 && tkn.indexGet() < tokenizedArgs.size()) {
        final LogRecordMapper.TokenExtractor x = tokenizedArgs.get(tkn.indexGet());
        final String val = x.value;
        if (tkn.subIndexGet() == -1) {
          final String replaced = applyReplacement(tkn, val);
          // The qualifier must match the whole replaced value, because String.matches is anchored.
          if (null != tkn.regexQualifierGet() && !replaced.matches(tkn.regexQualifierGet())) {
            //don't add;
          } else {
            args.put(tkn.nameGet(), replaced);  
          }
        } else {
          // A subindex splits a token-group value by that group's delimiter, so it only works on
          // tokens extracted from a group.
          if (null == x.group) {
            throw new ParseException2("Used subindex where no token-group subindex was found for index " + tkn.indexGet(), parseLine);
          }
          final String replaced = applyReplacement(tkn, extractDelimitedField(tkn.subIndexGet(), val, x.group.delimGet()));
          if (null != tkn.regexQualifierGet() && !replaced.matches(tkn.regexQualifierGet())) {
            //don't add;
          } else {
            args.put(tkn.nameGet(), replaced);  
          }
        }
      } else if (null != tkn.keywordExpressionGet()) { //TokenDef configured by keyword, and there was no indexed val;
        for (final LogRecordMapper.TokenExtractor tok : tokenizedArgs) {
          if (tkn.isKeywordExpressionRegex()) { //a regex, so apply it.
            if (tok.value.matches(tkn.keywordExpressionGet())) {
              // With no replacement configured, "$1" is used, so the keyword regex then needs a
              // capture group. Without one, replaceFirst throws IndexOutOfBoundsException, which
              // processLine reports as a ParseException2.
              final String replaced = applyReplacement(tkn, tok.value.replaceFirst(tkn.keywordExpressionGet(), tkn.keywordExpressionReplaceWithGet() == null ? "$1" : tkn.keywordExpressionReplaceWithGet()));
              if (null != tkn.regexQualifierGet() && !replaced.matches(tkn.regexQualifierGet())) {
                //don't add;
              } else {
                args.put(tkn.nameGet(), replaced);  
              }
              // applyFirstComposite ends the whole token loop at the first keyword match.
              // Otherwise only the search for this token stops.
              if (applyFirstComposite) {
                break tokenDefs;
              }
              break;
            }
          } else if (tok.value.contains(tkn.keywordExpressionGet())) { //is a simple contains-string test.
            //the matched keyword immediately preceeds the data we want to take.
            final int pos = tok.value.indexOf(tkn.keywordExpressionGet()) + tkn.keywordExpressionGet().length();
            final String replaced = applyReplacement(tkn, tok.value.substring(pos));
            if (null != tkn.regexQualifierGet() && !replaced.matches(tkn.regexQualifierGet())) {
              //don't add;
            } else {
              args.put(tkn.nameGet(), replaced);  
            }
            if (applyFirstComposite) {
              break tokenDefs;
            }
            break;
          }
        } //for token extract vals
      }  //if token index val
    }   //tokendefs
    if (applyComposites) {
      applyCompositeTokens(args, composites);
    }
    return args;
  }

  /**
   * Replaces values found in {token name} with the value of the corresponding token found in the map;
   * 
   * @param tokenMap The map of tokenizable values
   * @param composites The collection of CompositeToken instances to apply
   */
  public void applyCompositeTokens(final Map<String, String> tokenMap, final Collection<CompositeToken> composites) {
    // Composites run in order and store their result under their own name, so a later composite
    // can use an earlier one. Placeholders with no value stay as literal "{name}". A key "a|b"
    // takes the first alternative present in the map.
    for (final CompositeToken composite : composites) {
      String expr = composite.expressionGet();
      for (final String key : composite.tokenNamesGet()) {
        if (key.contains("|")) {
          final Optional<String> firstExpr = Arrays.asList(key.split("\\|")).stream().map(k -> tokenMap.get(k)).filter(v -> v != null).findFirst();
          if (firstExpr.isPresent()) {
            expr = expr.replace("{"+key+"}", firstExpr.get());
          }
        } else {
          final String val = tokenMap.get(key);
          if (null != val) {
            expr = expr.replace("{"+key+"}", val);
          }
        }
      }
      tokenMap.put(composite.nameGet(), expr);
    }
  }

  private String applyReplacement(final Token tkn, final String extractedVal) {
    String val = extractedVal;
    if (tkn.replaceGet() != null && tkn.replaceWithGet() != null) {
      if (tkn.isReplaceRegex()) {
        val = extractedVal.replaceAll(tkn.replaceGet(), tkn.replaceWithGet());
      } else {
        val = extractedVal.replace(tkn.replaceGet(), tkn.replaceWithGet());
      }
    }
    // Trimming happens after replacement, so replace patterns see the untrimmed value.
    if (tkn.isTrim() && null != val) {
      val = val.trim();
    }
    return val;
  }

  private String extractDelimitedField(final int desiredIndex, final String str, final char delim) {
    final char [] vals = str.toCharArray();
    int index = 0;
    int start = 0;
    int end = -1;
    for(int i = 0; i < vals.length;i++) {
      if (vals[i] == delim) {
        index++;
        if (index - desiredIndex == 0) {
          start = i + 1;
          index++;
        } else if (index > desiredIndex) {
          end = i;
          break;
        }
      }
    }
    if (end == -1 && (start > 0 || desiredIndex == 0)) {
      end = vals.length;
    }
    if (end > start) { //a find
        return str.substring(start, end);
    }
    return null;
  }    

  /**
   * Break a log line apart into tokens, using configured delimeters, token-group start and end points, etc.
   * Produce a list of extracted tokens, each carrying its token group if it was found inside one, enabling
   * index-based token functions to be applied.
   * 
   * @param source The string to split
   * @param delims an array of 1 or more delimeter chars
   * @param tgroups The collection of TokenGroup configs
   * @param maxIndex The highest token index for linear tokens - above this limit stop looking for more.
   * @param ignoreBlanks if true, ignore blanks
   * @param hostStripped if true, a token group may also start away from a delimiter, backtracking to the last one
   * @return a List of tokenized strings
   */
  public static List<LogRecordMapper.TokenExtractor> tokenize(final String source, final char [] delims, final Collection<TokenGroup> tgroups, final int maxIndex, final boolean ignoreBlanks, final boolean hostStripped) {
    final char [] chars = source.toCharArray();
    final List<LogRecordMapper.TokenExtractor> args = new ArrayList<>();
    boolean isLastDelim = false;
    boolean wasLastDelim = true;
    TokenGroup tg = null;
    int lastDelim = 0;
    int nextToken = -1;
    for(int i = 0; i < chars.length;i++) {
      final char ch = chars[i];
      isLastDelim = false;
      if (null == tg) {
        for (final char d : delims) {
          if (ch == d) {
            isLastDelim = true;
            // With ignoreBlanks, an empty field between adjacent delimiters is skipped; otherwise
            // it is kept. Example: "a,,b" gives [a, b] or [a, "", b].
            if (i > lastDelim - (ignoreBlanks ? 0 : 1)) {
              args.add(new LogRecordMapper.TokenExtractor(null, lastDelim, i).extract(source));
            }
            lastDelim = i + 1;
            // Stop once there are maxIndex + 1 tokens, which is enough for the highest configured
            // index.
            if (args.size() > maxIndex) {
              return args;
            }
            break;
          } 
        }
      }
      if (!isLastDelim && null == tg) {
        for (final TokenGroup tgt : tgroups) {
          // A group starts at its start char directly after a delimiter. With hostStripped, it may
          // also start mid-field once a delimiter has been seen. It then backtracks so the token
          // begins just after the last delimiter and keeps the text before the start char.
          if (ch == tgt.startGet() && ((hostStripped && nextToken != -1) || wasLastDelim)) {
            tg = tgt;
            tg.wasBacktracked = !wasLastDelim;
            lastDelim = wasLastDelim ? i+1 : nextToken+1;
            if (tgt.isIgnoreConsecutiveStartTokens()) {
              int startRun = 1;
              while(i + startRun < chars.length && chars[i + startRun] == tgt.startGet()) {
                startRun++;
              }
              if (startRun > 1) {
                i += (startRun - 1);
              }
            }
            break;
          }
        }
      } else if (null != tg && ch == tg.endGet()) {
        if (i + 1 < chars.length && chars[i+1] != delims[0]) {
          //end token not followed by a delimiter: drop the group and keep searching
          if (!tg.wasBacktracked) {
            lastDelim--;
          }
          tg = null;
          continue;
        }
        if (i > lastDelim - (ignoreBlanks ? 0 : 1)) {
          args.add(new LogRecordMapper.TokenExtractor(tg, lastDelim, i).extract(source));
        }
        if (args.size() > maxIndex) {
          return args;
        }
        // Without ignoreBlanks, the delimiter after the end char is skipped here so it doesn't
        // yield an empty token. With ignoreBlanks, that delimiter is met next iteration and its
        // empty token is suppressed by the length check.
        lastDelim = i + 1 + (ignoreBlanks ? 0 : 1);
        i += (ignoreBlanks ? 0 : 1);
        isLastDelim = ignoreBlanks ? false : true;
        tg = null;
      }
      wasLastDelim = isLastDelim;
      if (isLastDelim) {
        nextToken = i;
      }
    }
    // The text after the last delimiter is kept. An unclosed group makes that remainder its group
    // token.
    if (chars.length > lastDelim - (ignoreBlanks ? 0 : 1)) {
      args.add(new LogRecordMapper.TokenExtractor(tg, lastDelim, chars.length).extract(source));
    }
    return args;
  }

  /**
   * Every required name must be a key; a default value counts as found.
   */
  private boolean hasRequiredTokens(final Map<String, String> tokens) {
    final Set<String> reqs = new HashSet<>(this.requiredTokens);
    reqs.removeAll(tokens.keySet());
    return reqs.isEmpty();
  }

  public void setContextSupplier(final Supplier<String> supplier) {
    this.contextSupplier = Optional.ofNullable(supplier);
  }
  
  public void setLabelSupplier(final Supplier<String> supplier) {
    this.labelSupplier = Optional.ofNullable(supplier);
  }
  
  @Override
  public void process(final SyslogServerEventIF t) {
    try {
      processLine(this.lineFormatter.apply(t));
    } catch (final ParseException2 e) {
      // Parse failures go to listeners via onPosition instead of propagating. Errors from
      // lineFormatter are not caught here.
      this.listeners.stream().forEach(c -> c.onPosition(e));
    }
  }
  
  /**
   * Given a line, split it by the split rules and produce a LogRecord. The resultant
   * LogRecord will have token configuration rules applied, and will have taken date-rules
   * into account. If successful, the LogRecord will be published on the callback, otherwise
   * an exception will be thrown.
   * 
   * @param line The line to parse into a LogRecord
   * @throws ParseException2 if there was a problem breaking the line into tokens, if not all required tokens were found,
   *         if the record was skipped, or on any other error during parsing.
   */
  public void processLine(final String line) throws ParseException2 {
    try {
      final Map<String, String> tokens = this.parseLine(line);
      
      if (!hasRequiredTokens(tokens)) {
        if(logging.getInstance().pmedReady()) logging.getInstance().pmed(PARSER_NAME, "act", "Did not find all required tokens for line '" + line + "', required token names:" + this.requiredTokens + "; found token names: " + tokens.keySet());
        throw new ParseException2("Unable to parse line, did not find all required tokens: " + this.requiredTokens, line);
      }
      final LogRecord rec = LogRecordMapper.toLogRecord(this.config, tokens, this.dateFormat);

      if (rec.getResult() == LogRecord.Result.SKIP) {
        if(logging.getInstance().pmedReady()) logging.getInstance().pmed(PARSER_NAME, "act", "Skipped result code '" + rec.getResultCodeRaw() + "' found.");
        throw new SkippedRecordException("Skipped result code '" + rec.getResultCodeRaw() + "' found.", line);
      }

      // Suppliers are called once per published record, after the skip check.
      this.contextSupplier.ifPresent(s -> rec.setSource(s.get()));
      this.labelSupplier.ifPresent(s -> rec.setTag(s.get()));
      this.listeners.stream().forEach(c -> c.onRecord(rec));
    } catch (final ParseException2 pe) {
      // Rethrown as-is so the Throwable clause does not wrap it again.
      throw pe; //known parse errors are rethrown unchanged
    } catch (final Throwable e) {
      throw new ParseException2(e, line);
    }
  }

  public LogfileParser.ParserControl getTokenState() {
    return this.tokenState;
  }

  @Override
  public String toString() {
    return "SyslogTextParser{" + "config=" + this.config.configNameGet() + '}';
  }
}
