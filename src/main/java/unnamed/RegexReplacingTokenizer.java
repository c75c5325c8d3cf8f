/*
 * Tokenizer that rewrites each line with one regex replaceAll before handing it to a delegate
 * tokenizer. The pattern is compiled once in the constructor, so an invalid regex fails at
 * construction with PatternSyntaxException, not on the first line. The replacement follows
 * Matcher.replaceAll syntax, so "$1" inserts a captured group and a backslash escapes. For
 * example, regex "\s+" with replacement "," turns "a  b" into "a,b" before delegation.
 */
package unnamed;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

public class RegexReplacingTokenizer implements Tokenizer {
    private final Function<String,String> replacer;
    private final Tokenizer delegate;
    private final String regex;
    private final String replacement;

    public RegexReplacingTokenizer(String regex, String replacement, Tokenizer delegate) {
        this.delegate = delegate;
        Pattern p = Pattern.compile(regex);
        this.regex = regex;
        this.replacement = replacement;
        this.replacer = s -> p.matcher(s).replaceAll(replacement);
    }
    
    
    @Override
    public List<LineSegment> tokenize(final String line) {
        return this.delegate.tokenize(replacer.apply(line));
    }

    @Override
    public void setMaxIndex(final int maxIndex) {
        this.delegate.setMaxIndex(maxIndex);
    }

    /**
     * Equality and hashing use the regex and replacement strings, not the compiled Pattern or the
     * lambda, which lack value equality.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + Objects.hashCode(this.delegate);
        hash = 41 * hash + Objects.hashCode(this.regex);
        hash = 41 * hash + Objects.hashCode(this.replacement);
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
        final RegexReplacingTokenizer other = (RegexReplacingTokenizer) obj;
        if (!Objects.equals(this.regex, other.regex)) {
            return false;
        }
        if (!Objects.equals(this.replacement, other.replacement)) {
            return false;
        }
        return Objects.equals(this.delegate, other.delegate);
    }
    
    

}
