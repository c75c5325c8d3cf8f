/*
 * Writes "Visit" when the value's text is "true" in any letter case and an empty string otherwise;
 * a null value throws from toString.
 */
package unnamed;

import java.util.function.Function;

public class CsvHitVisitFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportCsvHitVisitFormatter";

    @Override
    public String apply(Object value) {
        boolean isVisit = Boolean.valueOf(value.toString()).booleanValue();
        return isVisit ? "Visit" : "";
    }

}
