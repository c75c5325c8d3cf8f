/*
 * Runs one report and sends its output to the given writer.
 */
package unnamed;

public interface ReportExecutor {

    void execute( ReportOutput writer, ReportOptions options, ReportSettings settings, ReportParams top );
    
}
