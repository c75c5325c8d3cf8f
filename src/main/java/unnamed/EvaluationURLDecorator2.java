/*
 * Wraps a URL formatter for evaluation licences. Every tenth call returns the fixed evaluation
 * banner instead of the formatted URL, and all other calls delegate.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class EvaluationURLDecorator2 implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportEvaluationURLDecorator";

    private final Function<Object, String> delegate;
    /**
     * An atomic counter keeps the count correct when threads share one decorator; the count runs
     * for the decorator's whole life.
     */
    private final AtomicInteger callCounter = new AtomicInteger(0);

    private static final int sampleInterval = 10;
    private static final String evaluationMessage =
            "<b>Sample Report - For Evaluation Purposes Only - Non-Licensed Version</b>";

    public EvaluationURLDecorator2(Function<Object, String> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String apply(Object value) {
        // Calls 10, 20, 30 and so on return the banner, and the delegate is never called for them.
        if (callCounter.incrementAndGet() % sampleInterval == 0) {
            return evaluationMessage;
        } else {
            return delegate.apply(value);
        }
    }
}
