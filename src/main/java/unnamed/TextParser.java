package unnamed;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import wc.reporter.parsers.configuration.tokens.BaseToken;

/**
 * Main entry point for text input parsing and object building. Use {@link #builder()} to get an instance
 * to work with. Each line is filtered, tokenized, mapped to a token-name-to-value Map and turned into a
 * {@link LogEntry} which is passed on to the registered listeners.
 */
public class TextParser implements RecordListener {

    /**
     * Holds the filter, mapper, generator and required-field check for one configuration. All
     * entries share the parser's single tokenizer.
     */
    private static class ParserEntry {

        private final Predicate<String> lineFilter;
        private final MetricFieldMapper tokenMapper;
        private final RecordGenerator recordParser;

        /**
         * A predicate to check for required fields. Takes true if all required fields are present in a mapped line.
         * Evaluation happens immediately after token mapping.
         */
        private final Predicate<Set<String>> requiredFieldsCheck;

        /**
         * Creates a new instance of {@link ParserEntry}.
         *
         * @param recordGen Generator to create final record object from token map.
         * @param lineFilter Filter predicate.
         * @param tokenMapper Token mapper to use.
         * @param requiredFieldsCheck Check for required fields.
         */
        public ParserEntry(RecordGenerator recordGen, Predicate<String> lineFilter, MetricFieldMapper tokenMapper,
            Predicate<Set<String>> requiredFieldsCheck) {
            super();
            this.lineFilter = lineFilter;
            this.tokenMapper = tokenMapper;
            this.recordParser = recordGen;
            this.requiredFieldsCheck = requiredFieldsCheck;
        }
    }

    private final static String loggerName = "TextParser";
    /**
     * Present until header detection completes, then cleared for good.
     */
    private Optional<HeaderDetectingFunction> headerConfig = Optional.empty();

    private Tokenizer tokenizer;
    private final List<ParserEntry> parsers = new ArrayList<>();
    private final List<RecordConsumer> listeners = new ArrayList<>();

    /** New instance may be created through {@link #builder()}. */
    private TextParser() {
    }

    @Override
    public void onComplete() {
        // Flushes the partial records of every generator with true. Each partial record goes to
        // every listener whose test accepts its class.
        this.parsers.stream().map(__ -> __.recordParser).flatMap(__ -> __.getPartialRecords(true).stream())
                    .forEach(partial -> this.listeners.stream().filter(listener -> listener.test(partial.getClass()))
                                    .forEach(listener -> listener.accept(partial)));
    }

    @Override
    public void onRecord(final ParseContext pctx, String original) {
        
        // check whenever header detection is active
        // if so, feed line(s) into header config until the latter has
        // completed.
        if (headerConfig.isPresent()) {
            // Lines are fed to header detection until it reports completion. Until then, no
            // records are built and no metrics are counted.
            final boolean hasCompleted = headerConfig.get().apply(original);

            // Only create records if header detection completed
            if (!hasCompleted) {
                return;
            }

            // Header detection must be cleared before the replay, otherwise each buffered line
            // would re-enter it. After the replay, the current line continues through the normal
            // flow below.
            final Collection<String> bufferedLines = headerConfig.get().getBufferedLines();

            // header detection is done
            headerConfig = Optional.empty();

            // feed into record creation flow - start at top, since we have updated the tokenizer
            bufferedLines.stream().forEachOrdered(line -> this.onRecord(pctx, line));
        }
        
        // The context may be null, in which case metrics and the source fields are skipped.
        final Optional<ParseContext> ctx = Optional.ofNullable(pctx);

        // collect all matching parsers
        final Collection<ParserEntry> filtered = this.parsers.stream()
                        .filter(parser -> parser.lineFilter.test(original))
                        .collect(Collectors.toList());

        // A line that no entry filter accepts counts once as skipped.
        if (filtered.isEmpty()) {

            ctx.ifPresent(context -> context.getMetrics().recordSkipped());
            return;
        }

        // The line is tokenized once and the result is shared by all matching entries. An empty
        // result counts once as failed for the whole line.
        final List<LineSegment> tokens = this.tokenizer.tokenize(original);
        if (tokens.isEmpty()) {

            ctx.ifPresent(context -> context.getMetrics().recordError());
            return;
        }

        // Each matching entry is handled separately, so one line can yield several records and
        // several metric counts.
        filtered.stream().forEach(entry -> {
            // #1 - Create map of field names, either from text or using pre-defined value from config
            // #2 - if present create LogEntry
            // #3 - broadcast log entry to installed listener(s)

            final Map<String, String> mapped = entry.tokenMapper.mapFields(tokens);

            // add additional info on all records (context may be null and thus must be checked to be present)
            ctx.ifPresent(context -> {
                // Source and config id are set after mapping and overwrite mapped values with the
                // same keys. They also count toward the required-field check.
                mapped.put(BaseToken.TokenKey.SOURCE.getKey(), context.getSourceName());
                mapped.put(BaseToken.TokenKey.CONFIGID.getKey(), context.getSourceType());
            });

            // A line missing a required field counts as skipped for this entry only.
            if (!entry.requiredFieldsCheck.test(mapped.keySet())) {
                ctx.ifPresent(context -> context.getMetrics().recordSkipped());
                return;
            }

            try {
                // key/value map to log entry instance
                final LogEntry logentry = entry.recordParser.parse(mapped);
                // Counted as parsed even when the generator returns null.
                ctx.ifPresent(context -> context.getMetrics().recordRead());

                // if complete notify listeners
                if (logentry != null) {
                    listeners.stream().filter(listener -> listener.test(logentry.getClass()))
                                    .forEach(listener -> listener.accept(logentry));

                } else { // yield partial records if anything could be built
                    // A null result releases partial records from the generators of all entries,
                    // not only this one, with false.
                    this.parsers.stream().map(__ -> __.recordParser)
                                    .flatMap(__ -> __.getPartialRecords(false).stream())
                                    .forEach(partial -> listeners.stream()
                                                    .filter(listener -> listener.test(partial.getClass()))
                                                    .forEach(listener -> listener.accept(partial)));
                }

            } catch (ParseException | RuntimeException t) {
                // Only ParseException and runtime exceptions are caught here. Any other throwable
                // leaves the loop and skips the remaining entries.
                ctx.ifPresent(context -> context.getMetrics().recordError());
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(loggerName, "accept",
                                    String.format("ERROR: Invalid record type (%s) with tokens (%s) from line (%s). %s",
                                                    entry.recordParser, mapped, original, t));
                    AppLogger.getInstance().logException(loggerName, "accept", t);
                }
            }
        });
    }

    /**
     * Gets a new builder to create a text parser through.
     *
     * @return An empty build to create a new TextParser from.
     */
    public static Builder builder() {
        return new Builder();
    }

    // Builder

    public static class Builder {

        private final TextParser parser = new TextParser();
        /**
         * Stays -1 unless setMaxIndex raises it, and it is only ever increased.
         */
        private int maxIndex = -1;

        private Builder() {
            // prevent public instantiation other than #builder
        }

        public Builder setHeaderConfig(HeaderDetectingFunction headerConfig) {
            this.parser.headerConfig = Optional.ofNullable(headerConfig);
            return this;
        }

        /**
         * Set tokenizer to use to create token collection from.
         *
         * @param tokenizer Non-null tokenizer to use.
         * @return This build for chaining.
         */
        public Builder setTokenizer(Tokenizer tokenizer) {
            this.parser.tokenizer = tokenizer;
            return this;
        }


        /**
         * Raises the currently defined max index to the given one if that is higher.
         *
         * @param maxIdx New max index.
         * @return Builder for chaining.
         */
        public Builder setMaxIndex(int maxIdx) {
            this.maxIndex = Math.max(this.maxIndex, maxIdx);
            return this;
        }

        /**
         * Adds log entry parser consuming a string value line to the build. All parsers are being added and
         * appended to each other in the order they are added. On match, the line is being put through the {@link
         * Tokenizer} and then mapped to a POJO.
         *
         * @param lineFilter Filter to check whether input line matches.
         * @param recordParser Generator using the token map to create a log entry.
         * @param tokenMapper Mapper creating the token map from the tokenized line.
         * @param requiredFieldsCheck Check for required fields in the token map.
         * @return This builder for chaining.
         */
        public Builder addParser(final Predicate<String> lineFilter, final RecordGenerator recordParser,
                     final MetricFieldMapper tokenMapper, Predicate<Set<String>> requiredFieldsCheck) {

            this.parser.parsers.add(new ParserEntry(recordParser, lineFilter, tokenMapper, requiredFieldsCheck));
            return this;
        }

        public Builder addListener(RecordConsumer listener) {
            this.parser.listeners.add(listener);
            return this;
        }

        public Builder addListeners(Collection<RecordConsumer> listeners) {
            this.parser.listeners.addAll(listeners);
            return this;
        }

        /**
         * Builds the resulting text parser.
         * <p/>
         * Calls {@linkplain Tokenizer#setMaxIndex(int)} on the tokenizer using the current max index.
         *
         * @return Non-null parser instance derived from previously loaded configuration details.
         */
        public TextParser build() {

            // A tokenizer is required. Header config, parsers and listeners may stay empty.
            if (this.parser.tokenizer == null) {
                throw new IllegalArgumentException("ERROR: No tokenizer configured.");
            }

            this.parser.tokenizer.setMaxIndex(this.maxIndex);

            // Returns the one instance this builder wraps, so later builder calls still change an
            // already built parser.
            return this.parser;
        }

    }

}
