package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Replaces each value with anonymousIdHeader plus a number that stays the same for a repeated
 * value within this instance.
 */
public class AnonymousUsernameFormatter  implements Function<String, String> {

    public static final String FORMATTER_NAME = "ReportAnonymousUsernameFormatter";

    private static final class IdSequencer implements Function<String, Integer> {
        private final AtomicInteger counter = new AtomicInteger(0);
        private final Map<String, Integer> ids = new HashMap<>();
        @Override
        public Integer apply(String value) {
            // The counter advances on every call, repeats included, so ids are unique but not
            // consecutive: a→1, a→1, b→3.
            ids.putIfAbsent(value, counter.incrementAndGet());
            return ids.get(value);
        }
    }

    private final IdSequencer idAssigner = new IdSequencer();

    @Override
    public String apply(String value) {
        return HtmlReportUtil.anonymousIdHeader + idAssigner.apply(value);
    }

}
