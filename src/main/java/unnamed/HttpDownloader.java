/*
 * Downloads a URL to a local file over HTTP, either directly through HttpURLConnection or through
 * a proxied connection object, and reports progress through the inherited DownloadJob counters and
 * status. Callers configure it with setHttpParameters and then call download. download picks a
 * path from the proxy flag, raises a download error event on failure and records every outcome.
 * The direct path tries at most twice and checks the byte count against Content-Length. The
 * proxied path polls a connection and tries up to five times.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProperties;

public class HttpDownloader extends DownloadJob {

	private static final String logTag = "utilDownloadHttp";
	private static final int bufferSize = 4096;

	private boolean proxied = false;	
	private String proxyHost = "";
	private int proxyPort = 8080;
	private String proxyUser = "";
	private String proxyPassword = "";
	private String proxyDomain = "";
	private String postData = null;

	private String responseText = "";

	private boolean notFound = false;

	public HttpDownloader() {
		setActive(true);		
		setStatus("");
		setLogBuffer("");
		notFound = false;
		// progressCounter is static, so this also changes the count seen by any other running job.
		progressCounter = 1;
	}

	/**
	 * Expects at least ten entries: 0 trigger type, 1 URL, 2 "PROXY" in any case to enable the
	 * proxy, 3 to 7 proxy host, port, user, password and domain, 8 output path, 9 job type, and an
	 * optional 10 holding POST data. Fewer than ten entries throws ArrayIndexOutOfBoundsException.
	 */
	public void setHttpParameters(String[] params) {

		String methodName = "setHttpParameters";

		setTriggerType(params[0]);
		setJobType(params[9]);
		setUrl(params[1]);

		this.proxied = params[2].equalsIgnoreCase("PROXY");
		if (this.proxied) {
			this.proxyHost = params[3];
			this.proxyPort = IntParser.parseOr(8080, params[4]);
			this.proxyUser = params[5];
			this.proxyPassword = params[6];
			this.proxyDomain = params[7];
		}

		setOutputPath(params[8]);

		if (params.length > 10) {
			this.postData = params[10];
		}

	}

	public boolean download() {

		String methodName = "download";

		boolean success = false;
		String downloadType = "";
		if (this.proxied) {
			downloadType = "proxied http";
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(logTag, methodName, "PROXIED HTTP DOWNLOAD");
			success = downloadProxy();
		} else {
			downloadType = "non-proxied http";
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(logTag, methodName, "NON-PROXIED HTTP DOWNLOAD");
			success = downloadNoProxy();
		}

		if (!success) {
			String message = "failed";
			loggingEvent.downloadError("" + message + " " + this.triggerType + " " + downloadType + " download of " + this.url);
		}

		// The outcome is recorded for failures as well as successes.
		DownloadRecorder.record(getTriggerType(), getJobType(), getUrl(), success);

		return(success);

	}

	public boolean downloadNoProxy() {

		String methodName = "downloadNoProxy";
		Object[] params = { };
		// Starts true and is cleared only by a 404, a size mismatch or an exception.
		boolean success = true;

		if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, methodName, "BEGIN...");

		// Declare these as null
		HttpURLConnection connection = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, methodName, "downloading(" + getUrl() + ") to local(" + getOutputPath() + ")");

			int attemptCount = 0;
            boolean goodDownload = false;
            while (!goodDownload) {

				//
				// (Re)initialize GUI Components
				//
				setActive(true);
				setStatus("");
				setLogBuffer("");
				setStatus("Downloading the Acme URL List...");
				connection = (HttpURLConnection)(new URL(getUrl())).openConnection();
				connection.setDoInput(true);
				connection.setAllowUserInteraction(false);
				// setFollowRedirects is static and applies to every HttpURLConnection created
				// afterwards in the JVM, not just this one.
				HttpURLConnection.setFollowRedirects(true);
				connection.setInstanceFollowRedirects(true);
				connection.setUseCaches(false);
				if (this.postData != null) {
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
					// writeBytes sends only the low eight bits of each character of postData.
					dos.writeBytes(postData);
					dos.flush();	
					dos.close();
				} else {
					connection.setDoOutput(false);
					connection.setRequestMethod("GET");
				}

				// Obtain file size (will be -1 on failure)
				this.bytesTotal = connection.getContentLength();

				// Deal with 404s
				if (connection.getResponseCode() == 404) {
					if (logging.getInstance().pmedReady()) logging.getInstance().pmed(this.logTag, methodName, getUrl() + "->" + connection.getResponseCode());
					connection.disconnect();
					goodDownload = true;
					this.notFound = true;
					success = false;
				} else {

					// Open connection to the local file
					fos = new FileOutputStream(getOutputPath());
					bos = new BufferedOutputStream(fos);
					// For other 4xx and 5xx codes, getInputStream throws an IOException, which the
					// outer catch turns into a failed download.
					bis = new BufferedInputStream(connection.getInputStream());

					int size = 0;
					byte[] b = new byte[bufferSize];

					// read returns -1 at end of stream, which ends the loop; each chunk is
					// written, flushed and counted through addBytes.
					while (size >= 0) {
						b = new byte[bufferSize];
						size = bis.read(b, 0, bufferSize);
						if (size != -1) {
							bos.write(b, 0, size);
							bos.flush();
							addBytes(size);
						}
					}

					updateStatus(); // flush out last increment
					updateSummary(); // pick up end of download statistics
					// The size check applies only when the server sent a length, since
					// getContentLength returns -1 otherwise.
					if (this.bytesTotal >= 0 && this.bytesDone != this.bytesTotal) {
						success = false;
						Object[] args = { new Integer(this.bytesDone), new Integer(this.bytesTotal), getUrl(), "" };			
						setStatus(utilProperties.getPropValue(DownloadJob.propsFile, "sizeError.short", "ERROR:Bytes downloaded do not equal file size."));
						setLogBuffer(utilProperties.getPropValue(DownloadJob.propsFile, "sizeError", "\tBytes downloaded do not equal file size.\n", args));
						appendLog(utilProperties.getPropValue(DownloadJob.propsFile, "sizeError.s1", "\tTry the download again.\n"));
					}

					attemptCount++;

					// For example, if the first attempt writes 900 of 1000 bytes, the counters
					// reset and the loop retries. If the second attempt also stops short,
					// attemptCount is 2 and the loop ends with the error status kept. An unknown
					// length ends the loop after one pass.
					if (this.bytesTotal < 0 || this.bytesDone == this.bytesTotal) {
						goodDownload = true;
						if (attemptCount == 1) {
							if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, methodName, "First attempt successful. We are done.");
						} else if (attemptCount == 2) {
							if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, methodName, "Second attempt successful. We are done.");
						}
					} else if (attemptCount >= 2) {
						goodDownload = true;
						if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag, methodName, "Second attempt failed. We are done.");
					} else {
						// Reset for second attempt
						bytesDone = 0;
						bytesTotal = 0;
						transferRate = 0;
						progressCounter = 0;
						if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag, methodName, "First attempt failed. Trying again...");
					}
				}
			}

		} catch (MalformedURLException mue) {
			if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(logTag, methodName, mue);
			success = false;
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(logTag, methodName, e);
			success = false;
		} finally {
			try {
				// Every chunk was flushed through bos, so its buffer is empty and closing fos
				// before bos loses nothing.
				if (bis != null) bis.close();
				if (fos != null) fos.close();
				if (bos != null) bos.close();
				if (connection != null) connection.disconnect();
			} catch (Exception e) {
				if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag, methodName, "ERROR: Shutting down connection streams. " + e);
				if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(logTag, methodName, e);
			}
		}
		setActive(false);
		if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, methodName, "END.");
		return(success);
	}

	public boolean downloadProxy() {

		String methodName = "downloadProxy";
		boolean success = false;

		if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, "downloadProxy", "BEGIN...");
		if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, "downloadProxy", "downloading(" + getUrl() + ") to local(" + getOutputPath() + ")");

		// Clearing the shared timer makes the rate and elapsed figures start from this download.
		rateTracker = null;
		int attempts = 5;

		try {
			URL targetURL = new URL(getUrl());
			if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, "downloadProxy", "Host (" + targetURL.getHost() + ")->Path(" + targetURL.getPath() + ")");

			int i = 0;
			while (i < attempts) {
				setActive(true);
				setStatus("");
				setLogBuffer("");
				setStatus("Downloading the Acme URL List...");
				String realHost = targetURL.getHost();
				if (targetURL.getPort() != 80 && targetURL.getPort() != -1) realHost += ":" + targetURL.getPort();
				ProxiedConnectionProgress connection = ProxiedConnectionFactory.newConnection(this.proxyHost, this.proxyPort, realHost, targetURL.getPath(), getOutputPath(), this.proxyPassword, this.proxyDomain, this.proxyUser, postData);
				// Polls every 200 ms, and addBytes receives the growth since the last poll.
				// Because a zero delta still advances the counter, the status is rebuilt at least
				// every 10 polls, about every 2 seconds.
				while(!connection.isFinished()) {
					// Get the total bytes to download when we know it
					if (this.bytesTotal <= 0) this.bytesTotal = connection.getTotalSize();
					addBytes(connection.getBytesWritten() - this.bytesDone);
					if (logging.getInstance().pminReady()) logging.getInstance().pmin(logTag, methodName, connection.getBytesWritten() + "/" + this.bytesTotal + " Read");
					SystemUtils.sleepQuietly(200L);
				}
				// Picks up any bytes written between the last poll and completion.
				addBytes(connection.getBytesWritten() - this.bytesDone);
				updateStatus(); // flush out last increment
				updateSummary(); // pick up end of download statistics
				// isCancelled is consulted only when the connection failed. A cancelled failure is
				// treated as not found and stops retrying; any other failure resets the counters
				// and timer and tries again, up to five attempts.
				if (!connection.isFailed()) {
					success = true;
					break;
				} else if(connection.isCancelled()){
					this.notFound = true;
					success = false;
					break;
				} else {
					success = false;
					// Start over
					this.bytesDone = 0;
					this.bytesTotal = 0;
					this.transferRate = 0;
					this.rateTracker = null;
					this.progressCounter = 0;
					if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag, methodName, "Attempt (" + i + ") failed. Trying again...");
				}

				i++;
			}

		} catch (MalformedURLException mue) {
			if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(logTag, methodName, mue);
			success = false;
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(logTag, methodName, e);
			success = false;
		}
		setActive(false);
		return(success);
	}

	public void setResponseText(String text) {
		this.responseText = text;
	}

	public String getResponseText() {
		return(this.responseText);
	}

	/**
	 * True after a 404 on the direct path or a cancelled proxied connection.
	 */
	public boolean getNotFound() {
		return(this.notFound);
	}

}
