/*
 * Carries the details of a failed report run: the parse outcome, the observation data, the
 * processed file, the report name and extra body text. It is a mutable bean with no validation.
 * ReportErrorEventEmailGenerator reads the file path, outcome message, report name and body text
 * when it composes its email, so those must be set before the event is handled.
 */
package wc.utils.event;

import java.io.File;

import unnamed.LogfileParserListener;
import unnamed.LogfileParserObservationData;

public class ReportErrorEvent implements WCEvent {

    private LogfileParserListener.ParseStatus outcome;
    private LogfileParserObservationData data;
    private File file;
    private String reportName;
    private String reportEmailBody;

    public LogfileParserListener.ParseStatus getOutcome() {
        return outcome;
    }

    public void setOutcome(LogfileParserListener.ParseStatus outcome) {
        this.outcome = outcome;
    }

    public LogfileParserObservationData getData() {
        return data;
    }

    public void setData(LogfileParserObservationData data) {
        this.data = data;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportEmailBody() {
        return reportEmailBody;
    }

    public void setReportEmailBody(String reportEmailBody) {
        this.reportEmailBody = reportEmailBody;
    }
}
