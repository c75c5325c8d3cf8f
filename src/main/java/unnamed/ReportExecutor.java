package unnamed;

public interface ReportExecutor {

    /**
     * Implementations send their report text to the given writer.
     */
    void execute( ReportWriter writer, ReportOptions options, ReportSettings settings, ReportParams top );
    
}
