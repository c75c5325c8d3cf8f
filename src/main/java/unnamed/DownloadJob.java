/*
 * Holds the state of one download (byte counts, timing, trigger and job type, URL, output path,
 * status text, log buffer and summary) and turns it into readable progress text. A transfer loop
 * feeds bytes in through addBytes. Every tenth call, or on reaching the total, addBytes rebuilds
 * the status line through updateStatus, and setStatus logs each new status with the current rate.
 * The progress counter and rate timer are static, so all jobs in the process share them and
 * downloaders reset them between attempts.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class DownloadJob {

	private static final String logTag = "utilDownloadMaster";

	public FileOutputStream outputStream = null;
	public FileInputStream inputStream = null;


	public static final String propsFile = "propsCyfinListDownload";

	// Trigger types.
	public static final String triggerManual = "Manual";
	public static final String triggerScheduled = "Scheduled";

	// Flag if active.
	public boolean active = true;

	// Trigger type (e.g.,. Manual, Scheduled, etc...).
	public String triggerType = triggerManual;

	// Job type
	private String jobType = "Update";

	// Verbose status description.
	public String status = null;
	// Log buffer StringBuffer.
	public StringBuffer logBuffer = null;

	// Summary message.
	public String summary = null;

	// Default download URL.
	public String url = "/release/wavelist/v5/standard/wavecrest.war";

	// Default output download file.
	public String outputPath = utilProductPaths.createPluginPath("wavecrest.war" + ".new");

	// Tracking variables.
	public int bytesDone = 0;
	public int bytesTotal = 0;
	public double transferRate = 0;
	/**
	 * With an interval of 10, the status is rebuilt on calls 10, 20, 30 and so on, and also
	 * whenever bytesDone reaches bytesTotal.
	 */
	public static final int progressInterval = 10;
	public static int progressCounter = 0;
	/**
	 * Created lazily by getTransferRate, so timing starts at the first rate query after it is set
	 * to null, not when the job is constructed.
	 */
	public static ElapsedTimer rateTracker = null;

	/**
	 * When bytesTotal equals this value, the status and summary print UNKNOWN instead of the
	 * total.
	 */
	public static final int unknownSize = 10000000;

	/**
	 * A zero-byte call still advances the counter, so a polling loop gets periodic status
	 * refreshes even while the transfer is stalled.
	 */
	public void addBytes(int addBytes) {
		this.bytesDone += addBytes;
		this.progressCounter++;
		if (this.progressCounter >= this.progressInterval | this.bytesDone >= this.bytesTotal) {
			this.progressCounter = 0;
			updateStatus();
		}
	}

	/**
	 * Divides bytesDone by the shared timer's elapsed value and labels the result KBps, switching
	 * to MBps above 999, so 2500 becomes 2.5 and is truncated to 2 MBps. As a side effect,
	 * transferRate is overwritten with the elapsed value divided by utilNet.divisor, and
	 * updateStatus and updateSummary print that figure as seconds.
	 */
	public String getTransferRate() {

		String methodName = "getTransferRate";

		String rateReturn = "";
		double rate = -1;
		String rateUnit = "KBps";

		// Reset rate
		this.transferRate = 0;

		if (this.rateTracker == null) this.rateTracker = new ElapsedTimer();
		//compute transfer rate

		this.transferRate = this.rateTracker.elapsed();
		rate = ((this.bytesDone / this.transferRate));
		this.transferRate = (this.transferRate) / utilNet.divisor;

		if (rate > 999) {
			rate /= 1000;
			rateUnit = "MBps";
		}

		rateReturn = IntParser.formatOr("-1", (int)rate) + " " + rateUnit;

		return(rateReturn);
	}

	public void setStatus(String status) {
		String methodName = "downloadStatusSet(1)";
		this.status = status;
		// getTransferRate runs only inside this logging argument, so transferRate is refreshed
		// here only when minimum-level logging is ready.
		if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, methodName, getStatus() + " @" + getTransferRate());
	}

	/**
	 * Builds the status as the done count, " of ", the total, then the elapsed figure and "
	 * seconds", padded through padAligned to widths 10 and 7. The format pattern gives one decimal
	 * and wraps negatives in parentheses, so 12.34 prints as 12.3.
	 */
	public void updateStatus() {

		String methodName = "downloadStatusSet(2)";

		String done = StringUtils.formatIntWithCommas(this.bytesDone, Locale.getDefault());
		String total = "UNKNOWN";
		DecimalFormat df = new DecimalFormat("#,##0.0;(#,##0.0)");
		if (this.bytesTotal != unknownSize) total = StringUtils.formatIntWithCommas(this.bytesTotal, Locale.getDefault());
		// The elapsed figure comes from the previous rate refresh, and the trailing
		// getTransferRate call prepares it for the next update.
		setStatus(StringUtils.padAligned(done, " ", 10, "__RIGHT")
				+ " of " + total
				+ " bytes in " + StringUtils.padAligned(df.format(this.transferRate), " ", 7, "__RIGHT")
				+ " seconds");

		// Refresh the transfer rate.
		getTransferRate();
	}

	public void completeDownload() {
		// An ERROR status set earlier, such as a size mismatch, is kept instead of being replaced
		// by the ready message; the job is deactivated either way.
		if (!getStatus().startsWith("ERROR")) setStatus("Acme URL List is re-loaded and ready.");
		deactivate();
	}

	public void updateSummary() {

		String done = StringUtils.formatIntWithCommas(this.bytesDone, Locale.getDefault());
		String total = "UNKNOWN";
		DecimalFormat df = new DecimalFormat("#,##0.0;(#,##0.0)");
		if (this.bytesTotal != unknownSize) total = StringUtils.formatIntWithCommas(this.bytesTotal, Locale.getDefault());

		// The concatenation is evaluated left to right, so the elapsed figure is read before the
		// final getTransferRate call updates it.
		this.summary = "Downloaded" + " "
				+ StringUtils.padAligned(done, " ", 10, "__RIGHT")
				+ " of " + total
				+ " bytes in " + StringUtils.padAligned(df.format(this.transferRate), " ", 7, "__RIGHT")
				+ " seconds @" + getTransferRate();
	}

	/**
	 * The description is only logged; the status itself is rebuilt from the byte counts.
	 */
	public void updateDescription(String description) {
		updateStatus();
		if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag, "updateDescription", "INFO: Download job status updated by caller to (" + description + "). Setting download status to (" + getStatus() + ")");
	}

	public void showLoading() {
		setStatus("Loading new Acme URL List. Please Wait...");
	}

	//
	// Accessors and Mutators
	//

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public void setUrl(String url) {
		this.url = url;
		// Setting the URL rebuilds the status, which through getTransferRate also starts the
		// shared rate timer if it is null.
		updateDescription("Downloading list update " + (new File(url)).getName());
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setLogBuffer(String logBufferText) {
		this.logBuffer = new StringBuffer(logBufferText);
	}
	
	/**
	 * logBuffer starts null, so setLogBuffer must run before the first append.
	 */
	public void appendLog(String text) {
		this.logBuffer.append(text);
	}

	public boolean isManual() {
		// Case-insensitive, so "manual" and "MANUAL" both count as manual triggers.
		return(getTriggerType().toUpperCase().equals(triggerManual.toUpperCase()));
	}

	public void deactivate() {
		setActive(false);
	}

	public void clearSummary() {
		this.summary = "";
	}

	public int getPercent() {
		return(computePercent());
	}

	public int computePercent() {
		return((int)IntParser.percentOf(this.bytesDone, this.bytesTotal));
	}

	public String getPercentText() {
		return(IntParser.formatOr("-1", computePercent()) + "%");
	}


	public boolean getActive() {
		return(this.active);
	}
	
	public StringBuffer getLogBuffer() {
		return(this.logBuffer);
	}

	public String getStatus() {
		return(this.status);
	}

	public String getSummary() {
		return(this.summary);
	}

	public String getTriggerType() {
		return(this.triggerType);
	}

	public String getJobType() {
		return(this.jobType);
	}

	public String getUrl() {
		return(this.url);
	}

	public String getOutputPath() {
		return(this.outputPath);
	}

	public String getUrlFileName() {
		return((new File(getUrl())).getName());
	}

	public String getOutputFileName() {
		return((new File(getOutputPath())).getName());
	}
	
}
