package unnamed;

/**
 * Interface for objects that want to observe a log record parser's progress at
 * some regular interval.
 *
 */
public interface ParserObserver {
    /**
     * Method to call on the observer when an update is available on the parsing
     * progress.
     */
    void onProgress(ParserObservationSnapshot data);

    /**
     * Called when parsing ends, with the final snapshot. A stop request or end of input reports
     * success with SUCCESS; an interrupt or exception reports failure.
     */
    void onComplete(boolean success, ParseOutcome outcome, ParserObservationSnapshot data);

    public enum ParseOutcome {
        SUCCESS("Parsing completed succesfully."),
        STOPPED_EARLY("Parsing stopped early."),
        FATAL_EXCEPTION("A fatal exception occurred while parsing."),
        TOO_MANY_ERRORS_START("Too many log records with errors at the start of the log."),
        TOO_MANY_ERRORS_CONSECUTIVE("Too many consecutive log records with errors.");

        private final String message;

        ParseOutcome(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
