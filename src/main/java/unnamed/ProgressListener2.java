package unnamed;

import java.util.function.Consumer;

/**
 * A ProgressListener reports % progress and messages.
 */
public interface ProgressListener2 extends Consumer<String> {

    /**
     * Set the progress as the number of percent complete.
     *
     * @param percentComplete
     */
    public void setPercent(long percentComplete);

    /**
     * Report a message.
     *
     * @param report Simple text to describe what is happening for this progress
     * report
     */
    public void report(String report);

}
