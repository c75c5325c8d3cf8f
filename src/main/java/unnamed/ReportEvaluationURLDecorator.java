/*
 * Wraps another URL formatter and replaces every tenth value formatted by this instance with a
 * fixed evaluation notice. All other values go to the delegate.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class ReportEvaluationURLDecorator implements Function<String, String> {

    public static final String FORMATTER_NAME = "ReportEvaluationURLDecorator";

    private final Function<String, String> delegate;
    private final AtomicInteger counter = new AtomicInteger(0);

    private static final int INTERVAL = 10;
    private static final String MESSAGE =
            "<b>Sample Report - For Evaluation Purposes Only - Non-Licensed Version</b>";

    public ReportEvaluationURLDecorator(Function<String, String> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String apply(String newURL) {
        // The counter is shared by all calls on this instance and updated atomically. Calls 10,
        // 20, 30 and so on get the notice whatever their input.
        if (counter.incrementAndGet() % INTERVAL == 0) {
            return MESSAGE;
        } else {
            return delegate.apply(newURL);
        }
    }
}
