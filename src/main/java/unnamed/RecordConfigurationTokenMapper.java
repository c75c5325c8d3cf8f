package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.configuration.tokens.CompositeToken;

/**
 * Default token mapper for record configurations. Will call a {@link BaseToken} to get a value and store the result
 * with its respective name key in a map.
 */
public class RecordConfigurationTokenMapper implements MetricFieldMapper {

    private static final String loggerName = "RecordConfigurationTokenMapper";
    
    private final Set<Map.Entry<BaseToken, Function<List<LineSegment>, Optional<String>>>> tokenParsers;

    /** Holds composite tokens. These are being updated each time token mapper parses a line. */
    private final Collection<CompositeToken> compositeTokens = new HashSet<>();

    /**
     *
     * @param tokens Tokens. Duplicate tokens are discarded!
     * @param compositeTokens Composite tokens evaluated after all tokens have been mapped.
     */
    public RecordConfigurationTokenMapper(final Collection<BaseToken> tokens, 
                    final Collection<CompositeToken> compositeTokens) {
        
        // Tokens that are equal by equals collapse to the first one. The set comes from a HashMap,
        // so evaluation order is unspecified and no token may rely on another token's result.
        this.tokenParsers = tokens.stream()
                .collect(Collectors.toMap(t -> t, t -> t.getTokenParser(), (t1, t2) -> t1)).entrySet();

        this.compositeTokens.addAll(compositeTokens);
    }
    
    @Override
    public Map<String, String> mapFields(final List<LineSegment> segments) {

        final Map<String, String> values = new HashMap<>(64); // should properly be enough

        for (Map.Entry<BaseToken, Function<List<LineSegment>, Optional<String>>> entry : tokenParsers) {
            try {
                Optional<String> val = entry.getValue().apply(segments);
                if (val.isPresent()) {
                    // A present but empty value is stored first and then replaced by the default,
                    // when one exists. An absent value stores the default, or leaves the name
                    // unmapped if there is none.
                    values.put(entry.getKey().nameGet(), val.get());
    
                    // set default if parsed is empty
                    if (val.get().isEmpty() && null != entry.getKey().defaultValueGet()) {
                        values.put(entry.getKey().nameGet(), entry.getKey().defaultValueGet());
                    }
                } else {
                    if (null != entry.getKey().defaultValueGet()) {
                        values.put(entry.getKey().nameGet(), entry.getKey().defaultValueGet());
                    }
                }
            } catch(Throwable t) {
                // A failing token only loses its own field, and the remaining tokens are still
                // mapped. The failure is logged only when error logging is enabled.
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(loggerName, "mapConfigTokens", String.format("ERROR: Unable to parse token %s. %s",
                                    entry.getKey().nameGet(), t));
                    AppLogger.getInstance().logException(loggerName, "mapConfigTokens", t);
                }   
            }
        }

        // at last - after all mappable tokens have been parsed - evaluate composite tokens
        for (final CompositeToken compositeToken : compositeTokens) {
            // Composite tokens run after all plain tokens, so they see every mapped value. Their
            // order follows the HashSet and is unspecified.
            compositeToken.evaluateToken(values);
        }

        return values;
    }
}
