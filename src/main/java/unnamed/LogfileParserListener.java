/*
 * Defines the callbacks a parser observer receives: progress reports, then a finish call with an
 * error flag, a ParseStatus reason and the counters; LogParserListenerGroup forwards both to each
 * registered listener.
 */
package unnamed;

public interface LogfileParserListener {
    
    void onProgress(LogfileParserObservationData data);
    
    void onParsingFinished(boolean error, ParseStatus reason, LogfileParserObservationData data );
    
    /**
     * Each reason carries a fixed human-readable message, returned unchanged by getMessage.
     */
    public static enum ParseStatus {
        SUCCESS("Parsing completed succesfully."), 
        STOPPED_EARLY("Parsing stopped early."), 
        FATAL_EXCEPTION("A fatal exception occurred while parsing."),
        TOO_MANY_ERRORS_START("Too many log records with errors at the start of the log."),
        TOO_MANY_ERRORS_CONSECUTIVE("Too many consecutive log records with errors.");
        
        private String message;
        
        ParseStatus(String msg) {
            this.message = msg;
        }

        public String getMessage() {
            return message;
        }
        
    }
}
