package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import wc.utils.logging.logging;

/**
 * Downloads one file (a list update or product information) over HTTP, directly or through the
 * configured HTTP proxy, or over FTP, into a local file.
 * <p>
 * HTTP parameters: state, url, method ("PROXY" goes through the proxy), proxy host, proxy port,
 * proxy user, proxy password, proxy domain, output file, kind[, form parameters to post].<br>
 * FTP parameters: state, proxy mode, host, port, user, password, method (ACTIVE or PASSIVE), url,
 * output file, kind.
 */
public class FileDownloader {
	private static final String LOG_TAG = "FileDownloader";
	public static final int HTTP = 1;
	public static final int FTP = 2;
	private static final int TIMEOUT_MILLIS = 60000;

	private final AbstractJob job;
	private final int type;
	private String[] parameters = new String[0];
	private String statusMessage = "";
	private String remoteName = "";
	private String target = "";
	private final StringBuilder output = new StringBuilder();
	private boolean ready = false;
	private boolean result = false;
	private boolean verbose = false;
	private boolean running = false;

	public FileDownloader() {
		this(null, HTTP);
	}

	/**
	 * @param job the job that reports the download's progress
	 * @param type HTTP (1) or FTP (2)
	 */
	public FileDownloader(AbstractJob job, int type) {
		this.job = job;
		this.type = type;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Takes the parameters and downloads at once.
	 */
	public void setup(String[] parameters) {
		setParameters(parameters);
		download();
	}

	/**
	 * @return true when the file was saved
	 */
	public boolean download() {
		ready = false;
		result = false;
		String url = type == FTP ? param(7) : param(1);
		String outputFile = type == FTP ? param(8) : param(8);
		remoteName = url;
		if (job != null && !statusMessage.isEmpty()) {
			job.setDescription(statusMessage);
		}
		Path file = Paths.get(outputFile);
		Path temp = file.resolveSibling(file.getFileName() + ".part");
		try (InputStream in = open(url)) {
			Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			ready = true;
			result = true;
			remoteName = "Downloaded (" + url + ")";
		} catch (FileNotFoundException e) {
			// the server answered: the file is not there
			result = true;
			remoteName = "Not found (" + url + ")";
		} catch (IOException e) {
			remoteName = "Unable to download (" + url + "). " + e;
			try {
				Files.deleteIfExists(temp);
			} catch (IOException ignored) {
				// the partial file stays beside the list
			}
		}
		output.append(remoteName).append('\n');
		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(LOG_TAG, "download", remoteName);
		}
		return ready;
	}

	private InputStream open(String url) throws IOException {
		if (type == FTP) {
			String user = param(4);
			String address = url;
			if (!user.isEmpty() && url.startsWith("ftp://") && !url.substring(6).contains("@")) {
				address = "ftp://" + URLEncoder.encode(user, StandardCharsets.UTF_8) + ":"
						+ URLEncoder.encode(param(5), StandardCharsets.UTF_8) + "@" + url.substring(6);
			}
			URLConnection connection = new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			return connection.getInputStream();
		}
		HttpURLConnection connection;
		if ("PROXY".equals(param(2)) && !param(3).isEmpty()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(param(3), IntParser.parse(8080, param(4))));
			connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			final String user = param(5);
			final String password = param(6);
			if (!user.isEmpty()) {
				connection.setAuthenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password.toCharArray());
					}
				});
			}
		} else {
			connection = (HttpURLConnection) new URL(url).openConnection();
		}
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		String form = param(10);
		if (!form.isEmpty()) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new FileNotFoundException(url);
		}
		if (code >= 400) {
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection.getInputStream();
	}

	private String param(int index) {
		return index < parameters.length && parameters[index] != null ? parameters[index] : "";
	}

	/** The download saved its file. */
	public boolean isReady() {
		return ready;
	}

	/** The server answered, with the file or without it. */
	public boolean hasResult() {
		return result;
	}

	/** What the last download did. */
	public String getRemoteName() {
		return target.isEmpty() ? remoteName : target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getOutput() {
		return output.toString();
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** Marks the downloaded files as in use. */
	public void start() {
		running = true;
	}

	/** Marks the downloaded files as released while the lists reload. */
	public void stop() {
		running = false;
	}
}
