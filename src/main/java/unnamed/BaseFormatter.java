package unnamed;

import java.util.logging.Formatter;
import java.util.logging.Handler;

/**
 * Abstract base implementation for a formatter with an optional file header.
 *
 * <p>The header text is returned by {@link #getHead(Handler)} when
 * {@link #headerEnabled} is {@code true}; subclasses implement
 * {@code format(LogRecord)} to write the data of each record.</p>
 *
 */
public abstract class BaseFormatter extends Formatter  {

    /** Component name used in logging messages */
    private static final String COMPONENT_NAME = "baseFormatter";

    /** Distinguishes formatter of this type from its peers */
    public String name;

    /** Indicates if file header writing is enabled */
    public boolean headerEnabled;

    /** Text of descriptive header written to file */
    public String headerText;

    /**
     * Constructor
     * @param headerEnabled   {@code true} indicates a header is written
     * @param name            name of this formatter
     * @param headerText      text of descriptive header written to file
     */
    public BaseFormatter(final boolean headerEnabled,
                              final String name,
                              final String headerText) {
        // All fields are public and mutable. A change takes effect on the next getHead call.
        this.headerEnabled = headerEnabled;
        this.name = name;
        this.headerText = headerText;
    }

    /**
     * <p>Return the header string for a file.</p>
     * <p>
     *     This will return {@link #headerText}
     *     if {@link #headerEnabled} is {@code true}, otherwise empty String.
     * </p>
     *
     * @param handler  handler for which header is retrieved
     *
     * @return header string (empty String if header is disabled)
     */
    @Override
    public final String getHead(final Handler handler) {
        // Final so subclasses cannot bypass the headerEnabled switch. Handlers write the head
        // before the first record of an output, so a header changed later reaches only new
        // outputs. A null headerText with the header enabled is returned as null.
        return this.headerEnabled ? this.headerText : "";
    }

    /**
     * Get the name of this formatter
     * @return  the name of this formatter
     */
    public String getName() {
        return name;
    }

    /**
     * Returns {@code true} if a header will be written to file, {@code false}
     * otherwise.
     * @return {@code true} if a header will be written to file, {@code false} otherwise
     */
    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    /**
     * Get the file header text
     * @return the file header text
     */
    public String getHeaderText() {
        return headerText;
    }

    /**
     * Set the name of this formatter
     * @param name the name of this formatter
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets whether the file header is written or not
     * @param enabled  {@code true} to write the header
     */
    public void setHeaderEnabled(final boolean enabled) {
        this.headerEnabled = enabled;
    }

    /**
     * <p>Sets the header text for a file.</p>
     *
     * @param text    text of header descriptive header
     */
    public void setHeaderText(final String text) {
        this.headerText = text;
    }

}
