/*
 * Scans the first lines of a file for a header line and, when one is found, tells each
 * HeaderKeywordToken its column from the header's segments. It then reports the highest IndexToken
 * index to indexListener. apply returns false while it is still looking and true once it is done,
 * either because a header was found or because it gave up. Every line that is not a header is kept
 * in bufferedLines for the caller to process later.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import wc.reporter.parsers.configuration.HeaderConfig;
import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.configuration.tokens.GroupedTokens;
import wc.reporter.parsers.configuration.tokens.HeaderKeywordToken;
import wc.reporter.parsers.configuration.tokens.IndexToken;

public class HeaderDetectingFunction implements Function<String, Boolean> {

    private final static int MAX_HEADER_LINES = 20;

    private final HeaderConfig headerConfig;
    private final Predicate<String> headerMatcher;
    private final DelimAndGroupTokenizer tokenizer;
    private final Collection<BaseToken> tokens;
    private final Function<String, String> headerCleaner;
    private final List<String> bufferedLines = new ArrayList<>(MAX_HEADER_LINES);
    private final Consumer<Integer> indexListener;

    private int linesSeen = 0;

    public HeaderDetectingFunction(HeaderConfig headerConfig, Collection<GroupedTokens> groupedConfig, boolean ignoreBlanks, Collection<BaseToken> tokens, Consumer<Integer> indexListener) {
        this.headerConfig = headerConfig;
        headerConfig.headerStartsWithGet();
        // Non-ASCII characters, a leading BOM among them, are stripped before the prefix test, so
        // they do not stop a match.
        this.headerMatcher = line -> line.replaceAll("[^\\x00-\\x7F]", "").startsWith(headerConfig.headerStartsWithGet());
        if (headerConfig.removeHeaderStartsWithGet()) {
            // String.replace removes every occurrence of the prefix, not only the leading one,
            // before trimming.
            headerCleaner = line -> line.replace(headerConfig.headerStartsWithGet(), "").trim();
        } else {
            headerCleaner = line -> line;
        }

        this.tokens = tokens;
        // The tokenizer is built with Integer.MAX_VALUE as its maxIndex, so the whole header is
        // split.
        this.tokenizer = new DelimAndGroupTokenizer(headerConfig.delimeterGet(), Integer.MAX_VALUE, ignoreBlanks, groupedConfig);
        this.indexListener = indexListener;
    }

    @Override
    public Boolean apply(String t) {
        // Because of the post-increment, calls 1 to 21 are examined. From the 22nd call onward,
        // each call gives up: it reports the highest configured index, or -1 if there are none,
        // buffers the line and returns true.
        if (linesSeen++ > MAX_HEADER_LINES) {
            indexListener.accept(tokens.stream().filter(k -> k instanceof IndexToken).mapToInt(k -> ((IndexToken) k).indexGet()).max().orElse(-1));
            bufferedLines.add(t);
            return true;
        }

        if (!headerMatcher.test(t)) {
            // Not a header. 
            bufferedLines.add(t);
            return false;
        }
        // The BOM is cut first so that the prefix removal and the tokenizer see clean text. The
        // header line itself is not buffered.
        final String headerLine = headerCleaner.apply(t.startsWith("\uFEFF") ? t.substring(1) : t);
        final List<LineSegment> segments = this.tokenizer.tokenize(headerLine);
        // An empty segment list, as produced by a blank header when blanks are ignored, counts as
        // not a header.
        if (segments.isEmpty()) {
            bufferedLines.add(t);
            return false;
        }

        tokens.stream()
                .filter(k -> k instanceof HeaderKeywordToken)
                .map(k -> (HeaderKeywordToken)k)
                .forEach(b -> b.setIndexFromHeader(segments));
        // Reports the largest IndexToken index; for example, tokens at indexes 2 and 5 report 5.
        indexListener.accept(tokens.stream().filter(k -> k instanceof IndexToken).mapToInt(k -> ((IndexToken) k).indexGet()).max().orElse(-1));

        return true;
    }

    /**
     * Returns the live list itself, which grows with later apply calls.
     */
    public Collection<String> getBufferedLines() {
        return bufferedLines;
    }

}
