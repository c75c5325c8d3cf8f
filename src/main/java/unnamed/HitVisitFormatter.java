package unnamed;

import java.util.function.Function;

public class HitVisitFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportHitVisitFormatter";

    @Override
    public String apply(Object value) {
        boolean isVisit = Boolean.valueOf(value.toString()).booleanValue();
        // This is the reverse of the CSV variant: visits print empty and hits are marked "(Hit)".
        return isVisit ? "" : "(Hit)";
    }

}
