package unnamed;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * Fetches a page from an appliance that is not a member of this server's array, logged on as its
 * "admin" account with the given password (basic authentication).
 */
public class CommMessengerNonArray {
	private final String server;
	private final int port;
	private final String password;
	private boolean timedOut;

	public CommMessengerNonArray(String server, int port, String password) {
		this.server = server;
		this.port = port;
		this.password = password == null ? "" : password;
	}

	/**
	 * Sends the request and waits for the answer up to the timeout; the page content is set on the
	 * request. A timeout is reported by isTimedOut, other failures as an empty page.
	 */
	public void send(PageRequest req, long timeoutMillis) {
		timedOut = false;
		String scheme = req.isSecure() ? "https" : "http";
		String path = req.getPath().startsWith("/") ? req.getPath() : "/" + req.getPath();
		String auth = Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(scheme + "://" + server + ":" + port + path))
					.timeout(Duration.ofMillis(timeoutMillis))
					.header("Authorization", "Basic " + auth)
					.GET().build();
			HttpResponse<String> response = HttpClient.newBuilder()
					.connectTimeout(Duration.ofMillis(timeoutMillis)).build()
					.send(request, HttpResponse.BodyHandlers.ofString());
			req.setPageContent(response.statusCode() == 200 ? response.body() : "");
		} catch (HttpTimeoutException e) {
			timedOut = true;
		} catch (Exception e) {
			req.setPageContent("");
		}
	}

	public boolean isTimedOut() {
		return timedOut;
	}
}
