package unnamed;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A interface to allow different back ends to handle a stream of data while
 * hiding the complexities of the various implementations.
 * <p>
 * This API simply expects text written to it that it then writes somewhere.
 * <p>
 * Once the output writer is closed, this class makes no additional guarantees
 * about what can be done with it.
 */
public interface ReportOutput extends Consumer<String> {

    /**
     * Close the implementation, cleaning up any internal resources it has used.
     * Returns false if there was nothing to close.
     */
    boolean close() throws IOException;

    /**
     * Return the file path for this writer.
     */
    String getPath();

    /**
     * If <code>true</code>, indicates that the underlying implementation
     * supports marking specific positions in it's output which can be returned
     * to using <code>reset()</code>.
     */
    boolean supportsMark();

    /**
     * Mark the "current position" that can be returned to using
     * <code>reset()</code>.  If implementations return false with
     * <code>supportsMark()</code> this should also throw an exception if
     * called.
     */
    void mark() throws IOException;

    /**
     * Reset or return to the last marked position of the underlying
     * implementation.  If <code>supportsMark()</code> returns false, then
     * this method should throw an exception.
     */
    void reset() throws IOException;

    /**
     * Unchecked because accept, from Consumer, cannot throw IOException; writers wrap write
     * failures in it.
     */
    public final class ReportOutputException extends RuntimeException {

        public ReportOutputException() {
            super();
        }

        public ReportOutputException(String message) {
            super(message);
        }

        public ReportOutputException(String message, Throwable cause) {
            super(message, cause);
        }

        public ReportOutputException(Throwable cause) {
            super(cause);
        }

        public ReportOutputException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }

    }
}
