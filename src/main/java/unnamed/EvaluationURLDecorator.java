/*
 * Wraps a URL formatter and counts calls per instance. On every fifth call it returns a fixed
 * sample-report message instead of the delegate's output.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Replaces every 5th URL with a non-licensed warning message.
 *
 *
 */
public class EvaluationURLDecorator implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportEvaluationURLDecorator";
    private final Function<Object, String> delegate;
    /**
     * Counts every apply call on this instance, including the ones replaced by the message.
     */
    private final AtomicLong callCount;
    private static final int SAMPLE_INTERVAL = 5;
    private static final String SAMPLE_MESSAGE =
            "Sample Report - For Evaluation Purposes Only - Non-Licensed Version";

    /**
     * Creates the evaluation formatter.
     *
     * @param delegate the original formatter to use for display.
     */
    public EvaluationURLDecorator(final Function<Object, String> delegate) {
        this.delegate = delegate;
        this.callCount = new AtomicLong(0);
    }

    /**
     * Replaces every 5th URL with a non-licensed warning message.
     *
     * @param arg1 the url to display.
     * @return the delegate result or a non-licensed warning message.
     */
    @Override
    public String apply(Object arg1) {
        // The counter is incremented before the test, so calls 5, 10, 15 and so on are replaced.
        // On those calls the delegate is not invoked at all.
        if (callCount.incrementAndGet() % SAMPLE_INTERVAL == 0) {
            return SAMPLE_MESSAGE;
        }
        return delegate.apply(arg1);
    }
}
