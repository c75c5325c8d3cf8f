/*
 * Splits a line into LineSegment tokens at a single delimiter character. A span opened by a
 * configured group start character and closed by its end character stays one token even when it
 * contains the delimiter. tokenize makes a single left-to-right pass, tracking the open group,
 * where the current token starts and the last delimiter position. It returns early once maxIndex +
 * 1 tokens are collected. Whether blank tokens are emitted depends on ignoreBlankTokens, applied
 * through the tokenDelta offset.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import wc.reporter.parsers.configuration.tokens.GroupedTokens;

public class DelimAndGroupTokenizer implements Tokenizer {

    private final static char ESCAPE_CHAR = '\\';

    private final char delimiter;
    /**
     * This is the highest token index callers need. setMaxIndex can only raise it, never lower it.
     */
    private int maxIndex;
    private final boolean ignoreBlankTokens;

    private final List<GroupedTokens> groupedTokens = new ArrayList<>();

    public DelimAndGroupTokenizer(char delimiter, int maxIndex, boolean ignoreBlankTokens, Collection<GroupedTokens> groupedTokens) {
        this.delimiter = delimiter;
        this.maxIndex = maxIndex;
        this.ignoreBlankTokens = ignoreBlankTokens;
        this.groupedTokens.addAll(groupedTokens);
    }

    @Override
    public void setMaxIndex(int maxIndex) {
        this.maxIndex = Math.max(this.maxIndex, maxIndex);
    }

    @Override
    public List<LineSegment> tokenize(String line) {
        char[] chars = line.toCharArray();

        List<LineSegment> returnables = new ArrayList<>();
        GroupedTokens currentGroup = null;
        boolean groupHasNoDelimBeforeIt = false;

        int lastTokenStart = 0;
        // tokenDelta is 1 when blanks are kept, which makes each "i > start - delta" test mean i
        // >= start, so zero-length tokens pass. For example, "a,,b" yields a, an empty token and b
        // when blanks are kept, but only a and b when they are ignored.
        int tokenDelta = ignoreBlankTokens ? 0 : 1;

        // skipGroup is true at line start and on the character right after a delimiter, because it
        // takes the previous iteration's isDelim.
        boolean skipGroup = true;

        int lastDelimiterPosition = -1;

        for (int i = 0; i < chars.length; i++) {

            boolean isDelim = false;

            char c = chars[i];
            // A delimiter inside an open group is not a split point, because this branch requires
            // no current group.
            if (null == currentGroup && c == delimiter) {
                if (i > lastTokenStart - tokenDelta) {
                    returnables.add(new LineSegment(lastTokenStart, i).extract(line));
                }
                lastTokenStart = i + 1;
                isDelim = true;

                // This stops once maxIndex + 1 tokens exist; for example, maxIndex 1 returns after
                // two tokens, leaving the rest of the line unread.
                if (returnables.size() > maxIndex) {
                    return returnables;
                }
            }

            if (!isDelim && null == currentGroup) {
                for (GroupedTokens egroup : groupedTokens) {
                    // A start character opens a group at line start, right after a delimiter, or
                    // anywhere once any delimiter has been seen.
                    if (c == egroup.startGet() && ((lastDelimiterPosition != -1) || skipGroup)) {
                        currentGroup = egroup;
                        groupHasNoDelimBeforeIt = !skipGroup;
                        // A group opened right after a delimiter starts its token after the start
                        // character. A group opened mid-token rewinds the start to just past the
                        // last delimiter, so the preceding text stays in the token, and the
                        // LineSegment is told so through groupHasNoDelimBeforeIt.
                        lastTokenStart = skipGroup ? i + 1 : lastDelimiterPosition + 1;

                        // A run of start characters is stepped over together, so the repeats open
                        // the group only once and are not examined again as an end character.
                        if (egroup.isIgnoreConsecutiveStartTokens()) {
                            int length = 1;
                            while (i + length < chars.length && chars[i + length] == egroup.startGet()) {
                                length++;
                            }
                            if (length > 1) {
                                i += (length - 1);
                            }
                        }
                        break;
                    }
                }
            } else if (null != currentGroup && c == currentGroup.endGet() && chars[i - 1] != ESCAPE_CHAR) {
                // For example, with '"' as start and end, the line "a"b,c drops the group at the
                // second quote. The start moves back to 0 to take in the opening quote, and the
                // next comma yields the token "a"b.
                if (i + 1 < chars.length && chars[i + 1] != delimiter) {
                    // End token not followed by a delimiter: drop the group and keep the previous-delimiter state.
                    currentGroup = null;
                    lastTokenStart -= groupHasNoDelimBeforeIt ? 0 : 1;
                    continue;
                } else {
                    if (i > lastTokenStart - tokenDelta) {
                        returnables.add(new LineSegment(currentGroup, groupHasNoDelimBeforeIt, lastTokenStart, i).extract(line));
                    }

                    if (returnables.size() > maxIndex) {
                        return returnables;
                    }

                    // When blanks are kept, the delimiter following the end character is consumed
                    // here and recorded as the last delimiter. Otherwise the delimiter branch
                    // would emit an empty token between the end character and the delimiter. For
                    // example, with blanks kept, "a",b gives a and b.
                    lastTokenStart = (i + 1 + tokenDelta);
                    i += tokenDelta;
                    isDelim = (tokenDelta == 1);
                    currentGroup = null;
                }
            }

            skipGroup = isDelim;
            if (isDelim) {
                lastDelimiterPosition = i;
            }
        }

        // This emits the rest of the line, still tagged with the group if it never closed. With
        // blanks kept, a trailing delimiter or an empty line yields one empty token. With blanks
        // ignored, an empty line yields an empty list.
        if (chars.length > lastTokenStart - tokenDelta) {
            returnables.add(new LineSegment(currentGroup, groupHasNoDelimBeforeIt, lastTokenStart, chars.length).extract(line));
        }
        return returnables;
    }

    /**
     * maxIndex takes part in hashCode and equals, so raising it through setMaxIndex changes both.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + this.delimiter;
        hash = 59 * hash + this.maxIndex;
        hash = 59 * hash + (this.ignoreBlankTokens ? 1 : 0);
        hash = 59 * hash + Objects.hashCode(this.groupedTokens);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DelimAndGroupTokenizer other = (DelimAndGroupTokenizer) obj;
        if (this.delimiter != other.delimiter) {
            return false;
        }
        if (this.maxIndex != other.maxIndex) {
            return false;
        }
        if (this.ignoreBlankTokens != other.ignoreBlankTokens) {
            return false;
        }
        return Objects.equals(this.groupedTokens, other.groupedTokens);
    }

    @Override
    public String toString() {
        return "DelimAndGroupTokenizer{" + "delim=" + delimiter + ", maxIndex=" + maxIndex + ", ignoreBlankTokens=" + ignoreBlankTokens + ", groupedTokens=" + groupedTokens + '}';
    }

}
