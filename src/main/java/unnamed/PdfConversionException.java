package unnamed;

/**
 * Checked exception for every conversion failure. It wraps the cause for start, I/O and interrupt
 * errors, and carries a message for a nonzero exit code or a failed rename.
 */
public class PdfConversionException extends Exception {

    /**
     * Create PdfConversionException with a specific cause.
     *
     * @param cause the Throwable that caused the exception.
     */
    public PdfConversionException(Throwable cause) {
        super(cause);
    }

    /**
     * Create PdfConversionException with a specific message.
     *
     * @param message the detail message.
     */
    public PdfConversionException(String message) {
        super(message);
    }
}
