package unnamed;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import wc.reporter.parsers.configuration.RecordConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.configuration.tokens.FixedToken;
import wc.reporter.parsers.configuration.tokens.HeaderKeywordToken;
import wc.reporter.parsers.configuration.tokens.IndexToken;
import wc.reporter.parsers.configuration.tokens.KeywordExpressionToken;

/**
 * Factory class for creating {@link TextParser} instances from {@link RecordConfigurations}.
 */
public class RecordConfigurationsFactory {

    /**
     * Not referenced by any code in this class.
     */
    private final static String loggerName = "RecordConfigurationTextParserFactory";
    
    public static boolean enabled = true;

    public static boolean failOnError = false;

    /**
     * Creates a date range source for the given input path and configurations.
     *
     * @param configurations Record configurations to use.
     * @param inputPath Path of the input to read.
     * @param allowedTypes Allowed data types.
     * @param zone Zone of the input.
     */
    public static DateRangeSource createParser(RecordConfigurations configurations, Path inputPath, 
                   Collection<String> allowedTypes, ZoneId zone) {

        // The first computation is used when any configuration is not synchronous or the input is
        // a compressed file. The second is used only when every configuration is synchronous and
        // the file is uncompressed.
        DateRangeSource retVal;

        // if any configuration is not synchronous -or- we can't stream (i.e. compressed formats) we'll use
        // the original version
        if (configurations.configsGet().stream().map(config -> !config.isSynchronous()).anyMatch(val -> val)
                    || CompressedFileHelper.isFileCompressed(inputPath.toString())) {
            // use original version
            retVal = new AsynchronousDateTimeComputation(configurations, inputPath, allowedTypes, zone);
        } else {
            retVal = new AsynchronousDateTimeComputation2(configurations, inputPath, allowedTypes, zone);
        }
        return retVal;
    }



    /**
     * Generate record parsers for the specified configurations. Configurations sharing the same tokenizer are
     * merged into one {@link TextParser}; configurations carrying header keyword tokens get a parser of their own.
     * <br>
     * If the config type is a web type and disabled fields are given, these fields are removed from the tokens as
     * long as a URL token is present.
     * 
     * @param configurations Record configurations to use.
     * @param logfileZone Zone to use for logs generated for the respective generators.
     * @param listeners Listeners to add to each parser.
     * @param allowedTypes Allowed data types, all types are allowed if null or empty.
     * @param disabledFields Names of fields to remove from web type configurations.
     * @param matchFullRecord Passed on to the record generators.
     * @return List of record log file parsers.
     * @throws IllegalArgumentException
     */
    public static Collection<TextParser> createParsers(RecordConfigurations configurations, ZoneId logfileZone,
                    Collection<RecordConsumer> listeners, Collection<String> allowedTypes, 
                    Collection<String> disabledFields, boolean matchFullRecord) throws IllegalArgumentException {

       // A null or empty allowed-types collection means every type is accepted.
       final  Optional<Collection<String>> allowedTypesOpt = Optional.ofNullable(allowedTypes);
        
        // local builders per tokenizer pattern
        final Map<Tokenizer, TextParser.Builder> builder = new HashMap<>(15);
        
        // Multiple TextParsers must be created if,
        //      1. multiple RecordConfigurations carry header tokens (Header tokens are not mergeable)
        //      2. configurations use different tokenizers
        final Collection<TextParser> retVal = new ArrayList<>(15);
        
        // Process each config
        configurations.getConfigurations().stream().forEach(config -> {
        
            // Configurations whose type is not in a non-empty allowed list are skipped, and no
            // parser is created for them.
            if (!allowedTypesOpt.isEmpty() && !allowedTypesOpt.get().isEmpty()
                            && !allowedTypesOpt.get().contains(config.typeGet())) {

                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(loggerName, "createParsers", String.format("Disabled data types: %s", allowedTypesOpt.get()));
                }
                return;
            }

            // if config type is web, we make some assumptions
            if (isWebType(config.typeGet()) && !disabledFields.isEmpty()) {

                // check for URL entry in tokens
                final boolean hasURL = Stream
                                .concat(config.tokensGet().stream().map(it -> it.nameGet()),
                                                config.compositeTokensGet().stream()
                                                                .map(compToken -> compToken.nameGet()))
                                .anyMatch(name -> name.equalsIgnoreCase(BaseToken.TokenKey.URL.getKey()));

                // Disabled fields are removed from plain tokens only. Composite tokens count
                // toward the URL check but are never filtered. Field names are compared exactly,
                // while the URL name check ignores case.
                if (hasURL) {

                    if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().debug(loggerName, "createParsers", String.format("Disabled fields: %s", disabledFields));
                    }

                    // only remove disabled fields if a URL entry is present
                    config.tokensGet().removeIf(it -> disabledFields.contains(it.nameGet()));

                } else if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(loggerName, "createParsers", String.format("Disabled fields not enfored."));
                }
            }
            
            // The tokenizer is the merge key. A configuration joins an existing builder only when
            // its tokenizer is equal to that builder's key as a HashMap key.
            final Tokenizer tokenizer = createLineTokenizer(config);

            // Currently datatypes with header/keywords definition must be parsed separately.
            // Simply because there is no mechanism to distinguish/combined parsers (Header detection and
            // Token mapping is connected and will yield invalid results as soon as something went wrong)
            boolean needsInitialRow = config.tokensGet().stream().anyMatch(t -> t instanceof HeaderKeywordToken);

            // Header-carrying configurations never look up or register a shared builder, so each
            // one always gets a parser of its own.
            TextParser.Builder retValBuilder = null;
            if (!needsInitialRow) {
                retValBuilder = builder.get(tokenizer);
            }

            // The header detection setup comes only from the configuration that created the
            // builder. Configurations merged later only add parsers.
            if (null != retValBuilder) {

                /*
                 *  a builder exists for the computed tokenizer,
                 *  and we can merge them. 
                 *  
                 *  i.e. 2x config1 = merge
                 *       2x config2 = merge
                 *       1x config3 = does not exist, create new
                 */
                
                // add parser to existing builder
                retValBuilder.addParser(createLineFilter(config), 
                                RecordGeneratorFactory.createRecordMapper(config, logfileZone, matchFullRecord),
                                createTokenMapper(config), requiredFieldsPredicate(config));
                retValBuilder.setMaxIndex(resolveIndex(config.tokensGet()));

            } else {

                // create text parser for current tokenizer pattern
                retValBuilder = TextParser.builder()
                                .setTokenizer(tokenizer)
                                .setHeaderConfig(config.headerConfigGet() != null ?
                                                new HeaderDetectingFunction(config.headerConfigGet(),
                                                                            config.tokenGroupsGet(),
                                                                            config.isIgnoreBlankTokens(),
                                                                            config.tokensGet(),
                                                                            idx -> tokenizer.setMaxIndex(idx))
                                                :
                                                null)
                                .addParser(createLineFilter(config),
                                                RecordGeneratorFactory.createRecordMapper(config, logfileZone, matchFullRecord),
                                                createTokenMapper(config), requiredFieldsPredicate(config));

                // Header parsers are built right away and never get setMaxIndex, so build passes
                // -1 to the tokenizer. The header detecting function sets the index later through
                // its callback.
                if (needsInitialRow) {
                    retVal.add(retValBuilder.addListeners(listeners).build());
                } else {

                    // The builder keeps the highest index of all merged configurations, e.g. 3 and
                    // 7 give 7. A single configuration without a detectable index raises it to
                    // Integer.MAX_VALUE.
                    retValBuilder.setMaxIndex(resolveIndex(config.tokensGet()));

                    builder.put(tokenizer, retValBuilder);
                }
            }
            // END builder part
        });


        /*
         * Collect and return results
         */

        // if builder is used (for each individual builder) then build and add
        retVal.addAll(builder.values().stream().map(parserBuilder -> parserBuilder.addListeners(listeners).build())
                        .collect(Collectors.toList()));
        // Header parsers come first in the result. Merged parsers follow in unspecified HashMap
        // order.
        return retVal;
    }


    // Factory methods
    
    private static Tokenizer createLineTokenizer(final RecordConfiguration recordConfiguration) {

        // Starts with a max index of -1. TextParser.Builder.build later sets the index collected
        // by the builder.
        Tokenizer tokenizer = new DelimAndGroupTokenizer(recordConfiguration.delimiterGet(), -1,
                        recordConfiguration.isIgnoreBlankTokens(),
                        recordConfiguration.tokenGroupsGet());

        // do any subsequent replacements
        if (recordConfiguration.applySubequentRegexReplaceToLine()) {
            tokenizer = new RegexReplacingTokenizer(recordConfiguration.subsequentRegexLineReplacePatternGet(),
                            recordConfiguration.subsequentRegexLineReplaceWithGet(),
                            tokenizer);
        }


        // replace as first step?
        if (recordConfiguration.applyRegexReplaceToLine()) {
            // This wrapper is applied last, so it is the outermost layer around the subsequent
            // replacement and the base tokenizer. Swapping the two blocks swaps the layering.
            tokenizer = new RegexReplacingTokenizer(recordConfiguration.regexLineReplacePatternGet(),
                            recordConfiguration.regexLineReplaceWithGet(),
                            tokenizer);
        }

        return tokenizer;
    }
    
    
    /**
     * The required names are the union of required plain tokens and required composite tokens. The
     * predicate receives the key set of a mapped line.
     */
    private static Predicate<Set<String>> requiredFieldsPredicate(RecordConfiguration config) {

        final Set<String> fields = new HashSet<>();
        fields.addAll(config.tokensGet().stream().filter(t -> t.isRequired()).map(t -> t.nameGet()).collect(Collectors.toSet()));
        fields.addAll(config.compositeTokensGet().stream().filter(t -> t.isRequired()).map(t -> t.nameGet()).collect(Collectors.toSet()));
        
        // When nothing is required, every mapped line passes.
        if (fields.isEmpty()) {
            // no required fields, automatically true
            return fieldNames -> true;
        } else {
            // map & compare field names found with required fields
            return fieldNames -> {
                // A fresh copy per call keeps the shared required set unchanged across lines.
                // Example: required {a, b} and present {a, c} leave {b}, so the line fails.
                Set<String> missingFields = new HashSet<>();
                missingFields.addAll(fields);
                missingFields.removeAll(fieldNames);
                return missingFields.isEmpty();
            };
        }
    }

    private static MetricFieldMapper createTokenMapper(RecordConfiguration recordConfig) {
        
        // A fixed DEVICELOGTYPE token carrying the configuration name is added to the collection
        // returned by tokensGet before the mapper is built. Every mapped line therefore gets that
        // field.
        final Collection<BaseToken> tokens = recordConfig.tokensGet();
        tokens.add(new FixedToken(BaseToken.TokenKey.DEVICELOGTYPE, recordConfig.configNameGet()));
        return new RecordConfigurationTokenMapper(tokens, recordConfig.compositeTokensGet());
    }

    
    /**
     * Gets a combined predicate of disjunct (OR) line filter derived from all given configurations.
     * 
     * @param configs Configurations to generate line filters from.
     * @return Predicate using or operator on each result of line filter factory method applied on each given config.
     */
    public static Predicate<String> combinedLineFilter(RecordConfigurations configs) {

        // Stays null until the first filter is seen. With no configurations, every line is
        // accepted.
        Predicate<String> predicate = null;

        // remove duplicate anonymous classes by using a stream.distinct().
        for (final Predicate<String> filter : configs.configsGet().stream()
                        .map(config -> createLineFilter(config)).distinct().collect(Collectors.toList())) {
            if (predicate == null) {
                // initialize one
                predicate = filter;
            } else {
                // or concat
                predicate = predicate.or(filter);
            }
        }
        return predicate != null ? predicate : line -> true;
    }
    
    /**
     * Combines both filters using {@link Predicate#and(Predicate)}, or returns the second one if the first is null.
     */
    private static Predicate<String> combineFilters(final Predicate<String> first, final Predicate<String> second) {
        return (first != null) ? first.and(second) : second;
    }
    
    
    /**
     * All parts are ANDed. The line must not start with the comment prefix, must fully match every
     * include pattern and must fully match no exclude pattern. Example: includes "A.*" and ".*B"
     * accept "AxB" but reject "Ax".
     */
    private static Predicate<String> createLineFilter(final RecordConfiguration recordConfig) {

        Predicate<String> lineFilter = null;

        // add filter for comment lines, if any
        if (recordConfig.commentStartsWithGet() != null) {
            // The prefix is read again on every test rather than captured once.
            lineFilter = line -> !line.startsWith(recordConfig.commentStartsWithGet());
        }

        if (null != recordConfig.includeLinePatternsGet()) {
            for (final String regex : recordConfig.includeLinePatternsGet()) {

                // Patterns are compiled once when the filter is created, so an invalid regex fails
                // here rather than per line.
                final Pattern pattern = Pattern.compile(regex);
                lineFilter = combineFilters(lineFilter, line -> pattern.matcher(line).matches());
            }
        }

        if (null != recordConfig.excludeLinePatternsGet()) {
            for (final String regex : recordConfig.excludeLinePatternsGet()) {

                final Pattern pattern = Pattern.compile(regex);
                lineFilter = combineFilters(lineFilter, line -> !pattern.matcher(line).matches());
            }
        }

        return lineFilter != null ? lineFilter : line -> true;
    }
    
    /**
     * Determine end of initial line iteration by gathering highest indexed parsed token from given token collection.
     *
     * @param tokens Tokens to get highest index from.
     * @return Index of highest contained index token or {@link Integer#MAX_VALUE} if unable to detect (i.e. keyword
     *         pattern or no index tokens at all)
     */
    private static int resolveIndex(Collection<BaseToken> tokens) {

        // Any keyword expression token forces Integer.MAX_VALUE, even after index tokens were
        // seen. Example: index tokens 2 and 5 give 5. Adding a keyword token gives
        // Integer.MAX_VALUE, and so does having no index token at all.
        int maxIdx = -1;
        boolean detectionStop = false;
        for (BaseToken t : tokens) {

            if (t instanceof IndexToken) {
                maxIdx = Math.max(maxIdx, ((IndexToken) t).indexGet());
            } else if (t instanceof KeywordExpressionToken) {
                // in case of a keyword pattern we cannot guess at all
                detectionStop = true;
                break;
            }
        }
        return (maxIdx >= 0 && detectionStop == false) ? maxIdx : Integer.MAX_VALUE;
    }


    /**
     * @return True when given type equals (ignoring case) WEB or FORTIGATE_WEB.
     */
    public static boolean isWebType(final String type) {
        return "WEB".equalsIgnoreCase(type) || "FORTIGATE_WEB".equalsIgnoreCase(type);
    }

}
