/*
 * Fetches one HTTP URL and saves the response body to a file. It goes through a proxy, or, when
 * the proxy host is empty, straight to the remote host. The constructors store the parameters, and
 * init then fixes GET or POST and builds the first request line. run opens a socket and sends the
 * request. A rejected reply gets one Basic or NTLM Proxy-Authorization retry; NTLM needs two
 * further round trips. run also follows 3xx replies in a loop and finally streams the body into
 * savePath. Outcomes are recorded on the shared progress object, and the socket is closed before
 * run returns.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import wc.utils.logging.logging;
import wc.utils.utilBase64;

public final class ProxiedDownloadThread extends Thread {
	private static final String threadName = "proxiedConnectionArrayThread";

	// PARAMETERS
	private String proxyHost, proxyDomain;
	private String remoteHost, remotePath, savePath;
	private String proxyUsername, proxyPassword;
	/**
	 * Set by init and rewritten on each redirect, then used as the first line of every request
	 * sent.
	 */
	private String requestLine;
	private String method;

	private int proxyPort;
	/**
	 * True when proxyHost was given empty. proxyHost and proxyPort then hold the remote server
	 * itself, and redirects move them to the new host.
	 */
	private boolean direct;

	/**
	 * Request body as bytes in the platform default charset; null means GET and a Content-Length
	 * of 0.
	 */
	private byte[] body;

	// DYNAMIC MEMBER VARIABLES
	private ProxiedConnectionProgress progress;

	public ProxiedDownloadThread(String proxyHost, int proxyPort,
			String remoteHost, String remotePath, String savePath,
			String proxyUsername, String proxyPassword, String proxyDomain) {

		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.remoteHost = remoteHost;
		this.remotePath = remotePath;
		progress = new ProxiedConnectionProgress();
		this.savePath = savePath;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		this.proxyDomain = proxyDomain;
		body = null;

		init();
	}

	public ProxiedDownloadThread(String proxyHost, int proxyPort,
			String remoteHost, String remotePath, String savePath,
			String proxyUsername, String proxyPassword, String proxyDomain,
			String body) {

		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.remoteHost = remoteHost;
		this.remotePath = remotePath;
		progress = new ProxiedConnectionProgress();
		this.savePath = savePath;
		this.proxyUsername = proxyUsername;
		this.proxyPassword = proxyPassword;
		this.proxyDomain = proxyDomain;

		if (body != null) {
			this.body = body.getBytes();
		} else {
			this.body = null;
		}

		init();
	}

	/**
	 * Both constructors call this last, because it reads body, proxyHost and remoteHost. A null
	 * proxyHost throws NullPointerException here, so pass an empty string for a direct connection.
	 */
	public void init() {
		String methodName = "init";
		if (body == null) {
			method = "GET ";
		} else {
			method = "POST ";
		}

		if (proxyHost.equals("")) {
			direct = true;
			// For example, "host:8080" gives proxyHost "host" and port 8080. A remoteHost with no
			// colon, or with more than one, gives port 80.
			String[] hostPort = remoteHost.split(":");

			proxyHost = hostPort[0];

			if (hostPort.length == 2) {
				proxyPort = IntParser.parseOrDefault(80, hostPort[1]);
			} else {
				proxyPort = 80;
			}

			// Direct mode asks for the path only, e.g. "GET /a HTTP/1.1", because the server is
			// the peer.
			requestLine = method + remotePath + " HTTP/1.1";

		} else {
			requestLine = method + "http://" + remoteHost + remotePath
					+ " HTTP/1.1";
		}

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName, "Url("
					+ requestLine + ")");
		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName,
					"ProxyHost(" + proxyHost + ")");
		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName,
					"ProxyPort(" + proxyPort + ")");
		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName,
					"ProxyRemoteHost(" + remoteHost + ")");
		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName,
					"ProxyPath(" + remotePath + ")");
		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName,
					"ProxySavePath(" + savePath + ")");
		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName,
					"ProxyUsername(" + proxyUsername + ")");
		if (logging.getInstance().pdebugReady())
			logging.getInstance()
					.pdebug(threadName, methodName, "ProxyPassword(HIDDEN)");
		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(threadName, methodName,
					"ProxyDomain(" + proxyDomain + ")");
	}

	@Override
	public void run() {
		String methodName = "run";
		Socket socket = null;

		try {
			// OUTER LOOP
			boolean redirect = true;

			// The first request of each pass. Body bytes are written separately after the built
			// header on every send.
			HttpMessage headerToProxy = new HttpMessage();
			headerToProxy.setFirstHeaderLine(requestLine);
			headerToProxy.addHeaderRecord("Host", remoteHost);
			headerToProxy.addHeaderRecord("Connection", "Keep-Alive");
			if (body != null) {
				headerToProxy.setContentBytes(body, body.length);
			} else {
				headerToProxy.addHeaderRecord("Content-Length", "0");
			}

			HttpMessage headerFromProxy = new HttpMessage();
			// The base for resolving relative Location values; it is replaced by each resolved
			// redirect target.
			URL location = new URL("http://" + remoteHost + remotePath);

			if (logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(threadName, methodName,
						"TOP of OUTER");

			// One socket carries the request and the authentication retries while the replies
			// allow keep-alive. It is replaced when a reply does not allow keep-alive or when a
			// direct redirect changes host.
			socket = new Socket(proxyHost, proxyPort);

			SocketConnection sockCon = new SocketConnection(socket);
			ByteReader reader = sockCon.getReader();
			ByteWriter writer = sockCon.getWriter();

			// Each pass sends the current request and handles authentication. The loop repeats
			// only when the last reply of the pass has a 3xx status.
			while (redirect) {
				redirect = false;

				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(threadName, methodName,
							headerToProxy.buildForProxy());
				byte[] data = headerToProxy.build().getBytes();
				writer.write(data, data.length);
				if (body != null)
					writer.write(body, body.length);
				writer.flush();

				headerFromProxy = HttpResponseReader.readResponse(reader, false);

				if (logging.getInstance().psapReady())
					logging.getInstance().psap(
							threadName,
							methodName,
							"<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> ("
									+ headerFromProxy
											.buildOriginalHttpHeader() + ")");

				// Any non-empty reply whose status does not start with 2 or 3 is treated as a
				// demand for authentication. Its body is drained first, so the connection is free
				// for the next request.
				if (!headerFromProxy.isEmptyRequest()
						&& !headerFromProxy.getFilePath().startsWith("2")
						&& !headerFromProxy.getFilePath().startsWith("3")) {

					HttpResponseReader.readBody(reader, null, headerFromProxy);

					if (logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(threadName, methodName,
								headerFromProxy.build());

					// The first NTLM message is built here whether or not the proxy offers NTLM;
					// it is used only if the NTLM scheme is chosen below.
					NtlmType1Message hNtlm1 = new NtlmType1Message();
					hNtlm1.setDomain(proxyDomain);
					hNtlm1.setWorkstation("Default");
					hNtlm1.getFlags().set(557575);

					HttpMessage newheaderToProxy = new HttpMessage();
					newheaderToProxy.setFirstHeaderLine(requestLine);
					newheaderToProxy.addHeaderRecord("Host", remoteHost);

					// The scheme is the text before the first space, e.g. "Basic" from "Basic
					// realm=x". The first listed scheme that is Basic or NTLM wins. If none match,
					// the retry goes out with no Proxy-Authorization header.
					List authenticationTypes = headerFromProxy
							.getHeaderRecords("Proxy-Authenticate");

					if (logging.getInstance().pmedReady())
						logging.getInstance()
								.pmed(threadName,
										methodName,
										"number of authenticationTypes: "
												+ authenticationTypes.size());

					for (Iterator it = authenticationTypes.iterator(); it
							.hasNext();) {
						String authenticationTypePlusRealm = (String) it.next();
						if (logging.getInstance().pmedReady())
							logging.getInstance().pmed(
									threadName,
									methodName,
									"authenticationTypePlusRealm: "
											+ authenticationTypePlusRealm);

						String authenticationType = "";

						if (authenticationTypePlusRealm.contains(" ")) {
							authenticationType = authenticationTypePlusRealm
									.substring(
											0,
											authenticationTypePlusRealm
													.indexOf(' '));
						} else {
							authenticationType = authenticationTypePlusRealm;
						}

						if (logging.getInstance().pmedReady())
							logging.getInstance().pmed(threadName, methodName,
									"authenticationType: ("
											+ authenticationType + ")");

						// Basic credentials are utilBase64.encode of "username:password".
						if (authenticationType.equals("Basic")) {
							newheaderToProxy.addHeaderRecord(
									"Proxy-Authorization",
									"Basic "
											+ utilBase64.encode(proxyUsername
													+ ":" + proxyPassword));
							break;
						} else if (authenticationType.equals("NTLM")) {
							newheaderToProxy.addHeaderRecord(
									"Proxy-Authorization",
									"NTLM " + hNtlm1.toBase64());
							break;
						}

					}

					newheaderToProxy.addHeaderRecord("Connection", "Keep-Alive");
					if (body != null) {
						newheaderToProxy.setContentBytes(body, body.length);
					} else {
						newheaderToProxy.addHeaderRecord("Content-Length", "0");
					}

					// The rejected reply has been read in full, so reconnecting here loses nothing
					// when the proxy announced it would close.
					if (!headerFromProxy.isKeepAlive()) {

						if (logging.getInstance().pdebugReady())
							logging.getInstance()
									.pdebug(threadName,
											methodName,
											"Server sent connection close. Open new connection to send more data");
						socket.close();
						socket = new Socket(proxyHost, proxyPort);
						sockCon = new SocketConnection(socket);
						reader = sockCon.getReader();
						writer = sockCon.getWriter();
					}

					if (logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(threadName, methodName,
								newheaderToProxy.buildForProxy());
					data = newheaderToProxy.build().getBytes();
					writer.write(data, data.length);
					if (body != null)
						writer.write(body, body.length);
					writer.flush();

					headerFromProxy = HttpResponseReader.readResponse(reader,
							false);

					if (logging.getInstance().psapReady())
						logging.getInstance()
								.psap(threadName,
										methodName,
										"<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> ("
												+ headerFromProxy
														.buildOriginalHttpHeader()
												+ ")");

					// A second rejection is handled as an NTLM challenge. The Proxy-Authenticate
					// value, minus its first five characters ("NTLM "), is parsed into a type 2
					// message, and its challenge is used in the type 3 reply together with the
					// user's credentials.
					if (!headerFromProxy.isEmptyRequest()
							&& !headerFromProxy.getFilePath().startsWith("2")
							&& !headerFromProxy.getFilePath().startsWith("3")) {

						if (logging.getInstance().pdebugReady())
							logging.getInstance().pdebug(threadName,
									methodName, "in second if");

						HttpResponseReader.readBody(reader, null,
								headerFromProxy);

						if (logging.getInstance().pdebugReady())
							logging.getInstance().pdebug(threadName,
									methodName, headerFromProxy.build());

						NtlmType2Message hNtlm2 = (NtlmType2Message) NtlmMessage
								.parse(headerFromProxy.getHeaderRecord(
										"Proxy-Authenticate").substring(5));

						NtlmType3Message hNtlm3 = new NtlmType3Message();
						hNtlm3.setDomain(proxyDomain);
						hNtlm3.setWorkstation("Default");
						hNtlm3.setUsername(proxyUsername);
						hNtlm3.getFlags().set(557573);
						hNtlm3.setChallenge(hNtlm2.getChallenge());
						hNtlm3.setPassword(proxyPassword);

						HttpMessage finalheaderToProxy = new HttpMessage();
						finalheaderToProxy.setFirstHeaderLine(requestLine);
						finalheaderToProxy.addHeaderRecord("Host", remoteHost);
						finalheaderToProxy
								.addHeaderRecord("Proxy-Authorization", "NTLM "
										+ hNtlm3.toBase64());
						finalheaderToProxy.addHeaderRecord("Connection",
								"Keep-Alive");

						if (body != null) {
							finalheaderToProxy.setContentBytes(body,
									body.length);
						} else {
							finalheaderToProxy.addHeaderRecord(
									"Content-Length", "0");
						}

						// The same reconnect rule as before: the third request goes on a fresh
						// socket if the challenge reply was not keep-alive.
						if (!headerFromProxy.isKeepAlive()) {

							if (logging.getInstance().pdebugReady())
								logging.getInstance()
										.pdebug(threadName, methodName,
												"Server sent connection close. Open new connection to send more data");
							socket.close();
							socket = new Socket(proxyHost, proxyPort);
							sockCon = new SocketConnection(socket);
							reader = sockCon.getReader();
							writer = sockCon.getWriter();
						}

						if (logging.getInstance().pdebugReady())
							logging.getInstance().pdebug(threadName,
									methodName,
									finalheaderToProxy.buildForProxy());
						data = finalheaderToProxy.build().getBytes();
						writer.write(data, data.length);
						if (body != null)
							writer.write(body, body.length);
						writer.flush();

						// This final response is checked for a rejection here. Otherwise it goes
						// to the redirect test and then to the download.
						headerFromProxy = HttpResponseReader.readResponse(
								reader, false);

						if (logging.getInstance().psapReady())
							logging.getInstance()
									.psap(threadName,
											methodName,
											"<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> ("
													+ headerFromProxy
															.buildOriginalHttpHeader()
													+ ")");

						// A third rejection ends the run through the IOException handler, which
						// logs it and marks the progress failed.
						if (!headerFromProxy.isEmptyRequest()
								&& !headerFromProxy.getFilePath().startsWith("2")
								&& !headerFromProxy.getFilePath().startsWith("3")) {
							throw new IOException("Request rejected ("
									+ headerFromProxy.getFilePath() + ")");
						}
					}
				}

				// A 3xx body is drained, and the Location, resolved against the URL just asked
				// for, becomes the request of the next round. A direct connection is reopened to
				// its host, a proxy connection only when the proxy closed it.
				if (!headerFromProxy.isEmptyRequest()
						&& headerFromProxy.getFilePath().startsWith("3")) {
					redirect = true;

					HttpResponseReader.readBody(reader, null, headerFromProxy);

					String URL = headerFromProxy.getHeaderRecord("Location");

					if (logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(threadName, methodName,
								"Redirecting to (" + URL + ")");
					headerToProxy.removeHeaderRecordsByKeyword("Host");

					try {
						URL host = new URL(location, URL);
						location = host;
						remoteHost = host.getHost()
								+ (host.getPort() != -1 ? (":" + host.getPort())
										: "");
						requestLine = method + host + " HTTP/1.1";
						headerToProxy.setFirstHeaderLine(requestLine);
						headerToProxy.setHeaderRecord("Host", remoteHost);
						if (direct) {
							proxyHost = host.getHost();
							// With no explicit port, the URL's default port is used, 80 for http.
							proxyPort = host.getPort() != -1 ? host.getPort() : host.getDefaultPort();
						}
						if (direct || !headerFromProxy.isKeepAlive()) {
							socket.close();
							socket = new Socket(proxyHost, proxyPort);
							sockCon = new SocketConnection(socket);
							reader = sockCon.getReader();
							writer = sockCon.getWriter();
						}
					} catch (MalformedURLException e) {
						if (logging.getInstance().perrReady())
							logging.getInstance().perr(threadName, methodName,
									"ERROR: Redirecting to bad URL(" + URL + ")");
						// MalformedURLException is an IOException, so rethrowing it sends the run
						// to the handler that marks the download failed.
						throw e;
					}
				}
			}

			// ONCE WE GOT THE BODY TO DOWNLOAD, DOWNLOAD IT
			if (headerFromProxy.isEmptyRequest()) {
				HttpResponseReader.readBody(reader, null, headerFromProxy);

				progress.markFailed();
			} else {
				File saveFile = new File(savePath);
				// The save file is opened only once a non-empty final reply is in hand; an
				// existing file at savePath is truncated.
				FileOutputStream fileStream = new FileOutputStream(saveFile);

				try {
					// Any error while streaming the body is swallowed. The partial file is flushed
					// and closed, and the run ends without markFailed.
					HttpResponseReader.readBody(reader, fileStream,
							headerFromProxy);
				} catch (Throwable e) {
					// Do Nothing
				}

				// CLOSE DOWN FILE STREAM
				fileStream.flush();
				fileStream.close();

				// This records time only if tracking was started earlier, through startTracking or
				// addWritten, since stopTracking ignores an inactive tracker.
				progress.stopTracking();

				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(threadName, methodName,
							"File Size -> " + saveFile.length());
			}

		} catch (IOException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(threadName, methodName, e);
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(threadName, methodName,
						"ERROR: Unable to download file. (" + e + ")");
			progress.markFailed();
		} catch (Exception e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(threadName, methodName, e);
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(threadName, methodName,
						"ERROR: Unable to download file. (" + e + ")");
			progress.markFailed();
		} finally {
			// socket holds the last connection opened; each earlier one was closed when it was
			// replaced.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ez) {
					// Do nothing. It's meaningless now.
				}
			}
		}

		// Reached after success and after any caught exception alike, so isFinished only means the
		// thread is done; isFailed tells the outcome.
		progress.markFinished();
	}

	/**
	 * Returns the same object for the whole life of the thread. The factory hands it to callers
	 * right after start.
	 */
	public ProxiedConnectionProgress getProgress() {
		return progress;
	}
}
