/*
 * Wraps another formatter and encloses its output in double quotes whenever it contains a comma,
 * so the value stays one CSV field.
 */
package unnamed;

import java.util.function.Function;

/**
 * Ensures that strings with commas are quoted in the CSV output.
 *
 */
public class CsvCommaEscapeDecorator implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportCsvCommaEscapeDecorator";
    private final Function<Object, String> delegate;

    /**
     * Wraps the given formatter.
     *
     * @param delegate the original formatter to decorate.
     */
    public CsvCommaEscapeDecorator(final Function<Object, String> delegate) {
        this.delegate = delegate;
    }

    /**
     * Ensures that commas are handled properly.
     *
     * @param value the parameter passed to the delegate.
     * @return the display string.
     */
    @Override
    public String apply(Object value) {
        String str = delegate.apply(value);
        // A delegate result of a,b is returned as a,b with surrounding double quotes, while text
        // without a comma passes through unchanged.
        if(str.contains(",")) {
            return "\"" + str + "\"";
        }
        return str;
    }
}
