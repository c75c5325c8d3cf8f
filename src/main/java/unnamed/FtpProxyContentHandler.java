/*
 * Answers an HTTP request for an FTP resource by speaking FTP itself: it logs in on the control
 * connection, moves to the requested directory, opens a passive data connection, and then streams
 * a file to the client or turns a LIST reply into an HTML page. The constructor splits the request
 * path into directory and file name. init wraps the two channels as blocking SocketConnections,
 * and setClientResponse supplies the header object; both must happen before transferBody runs.
 * transferBody is a reply-driven loop, and if it never reaches a 125 or 150 reply the client gets
 * a 404 page instead.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

import wc.utils.logging.logging;
import wc.utils.utilProperties;

public class FtpProxyContentHandler extends ProxyContentHandler {
	private long byteCount = 0;
	private long lastOffset = 0;
	private boolean headerPending = true;
	private boolean finished = false;
	private boolean closing = false;
	private static final String handlerName = "proxyContentFtpHandler";
	// message templates
	public static final String DIRECTORY_PAGE_TEMPLATE = "<HTML><HEAD><TITLE>{0}</TITLE></HEAD><BODY><H1>\"{1}\" at {0}</H1><HR>{3}<TABLE BORDER=\"0\">{2}</TABLE></BODY></HTML>"; // host, directory, file list, parent link
	public static final String ROW_TEMPLATE = "\n<TR><TD><a href=\"{0}{4}{1}{3}\">{1}{3}</a></TD><TD>{2}</TD></TR>"; // directory, name, size, directory indicator, directory separator
	public static final String PARENT_LINK_TEMPLATE = "\n<P><a href=\"{0}/..\">Go up one directory...</a></P>"; // directory target
	/**
	 * Stays "/" when the request path has no slash after its first character.
	 */
	private String directory = "/";
	private String fileName = "";
	private String userName = "";
	private String password = "";
	private HttpHeader clientResponse = null; // the response to send to the client
	private SocketConnection clientChannel; // the socket connection to be used for writing to the client
	private SocketConnection serverChannel; // the socket connection to be used for reading and writing to the server

	public FtpProxyContentHandler(int bufferSize, RequestArgs in_request) {
		buffer = ByteBuffer.allocate(bufferSize);
		response = in_request;
		byteCount = 0;
		lastOffset = 0;
		headerPending = true;
		finished = false;
		closing = false;
		if (logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(handlerName, "proxyContentFtpHandler", "Created new Content Ftp Handler for w/ buffer (" + bufferSize + ")");
		}
		String file = in_request.getFile(); // may include hex-encoded characters

		// parse out the file and directory information from the request
		int index = file.lastIndexOf('/');
		// Example: "/pub/readme" gives index 4, directory "/pub" and file name "readme". "/readme"
		// gives index 0, so directory keeps "/". A path ending in "/" leaves an empty file name,
		// which later selects a listing.
		if (index > 0) {
			directory = StringUtils.decodeHexCharacters(file.substring(0, index)); // assign the directory variable and hex decode it
		}
		fileName = StringUtils.decodeHexCharacters(file.substring(index + 1));
		userName = in_request.getUsername();
		password = in_request.getDefaultPassword();
		if (logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(handlerName, "proxyContentFtpHandler", "Username (" + userName + "), Password (****), filename (" + fileName + "), directory (" + directory + ")");
		}
	}

	/**
	 * Flips b only when it has been written into, copies all its remaining bytes into buffer
	 * (first asking growBuffer for room when they don't fit), and clears b for reuse.
	 */
	@Override
	public void appendData(ByteBuffer b) {
		String METHOD_NAME = "appendData";
		if (b.position() != 0) {
			b.flip(); // make sure we're ready to read from 'm
		}
		int len = b.remaining();
		byteCount += len;

		// Adjust buffer size if necessary
		if (buffer.remaining() < b.remaining()) {
			growBuffer(buffer.position() + b.remaining());
		}
		buffer.put(b); // Copy b into buffer
		b.clear();
		byteCount = len;
	}

	@Override
	public boolean transferBody() throws IOException
	{
		String METHOD_NAME = "transferBody";
		boolean writeError = true;
		if (logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(handlerName, METHOD_NAME, "Transferring from (" + primaryChannel.toString() + ") to (" + secondaryChannel.toString() + ")");
		}
		clientChannel.setReaderDebug(false);
		serverChannel.setReaderDebug(false);

		// FTP constructs
		SocketConnection dataConnectionSocket = new SocketConnection();
		ByteReader dataReader = null;
		// The names go verbatim into CWD and RETR lines, where a CR or LF would end the command
		// early; such a request never enters the loop and ends with the 404.
		boolean processing = directory.indexOf('\r') < 0 && directory.indexOf('\n') < 0 && fileName.indexOf('\r') < 0 && fileName.indexOf('\n') < 0; // line breaks cannot be sent in FTP commands
		boolean openedDataConnection = false; // true - a data socket was established
		boolean sentData = false; // true once the data transfer has started
		int ftpState = 0; // 0 = SYST, 1 = CWD (skipped at the root), 2 = TYPE I, 3 = PASV
		boolean wasWindows = false;
		// Token positions passed to getTokenAt and getTokenRemainder when parsing LIST lines; they
		// are set from the SYST reply.
		int sizeIndex = 0;
		int nameIndex = 0;
		// Turned on after the data phase and at QUIT; from then on a silent server yields an empty
		// reply, and the empty-message check stops the loop.
		boolean monitoringNow = false; // when true, an empty read ends the reply

		// The server greeting is read before any command is sent; the loop then answers each reply
		// and reads the next one at its bottom.
		FtpResponse serverReply = readFtpRequest(serverChannel.getReader(), monitoringNow);

		if (logging.getInstance().pproxyReady()) {
			logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> (" + serverReply.getMessage() + ")");
		}
		while (serverReply.isReadyForNextCommand() && processing) {
			switch (serverReply.getStatusCode()) {
			case 220: // service is ready
			{
				String message = "USER " + userName + "\r\n";
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
				}
				serverChannel.getWriter().write(message);
				serverChannel.getWriter().flush();
			}
				break;
			case 230: // login accepted
			case 200: // command accepted
			case 250: // OK
			case 213: // filesize/modification
			case 215: // SYST ok
			{
				if (ftpState == 0) // send SYST
				{
					String message = "SYST\r\n";
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
					}
					serverChannel.getWriter().write(message);
					serverChannel.getWriter().flush();
				} else if (ftpState == 1) // send CWD
				{
					// with response from SYST, check for "windows" string. keep it simple
					String system = serverReply.getMessage();
					if (system.toLowerCase().contains("windows")) {
						sizeIndex = 3;
						nameIndex = 4;
						wasWindows = true;
						if (logging.getInstance().pproxyReady()) {
							logging.getInstance().pproxy(handlerName, METHOD_NAME, "OS (" + serverReply.getMessage() + ") determined as windows. size index(" + sizeIndex + "), name index(" + nameIndex + ")");
						}
					} else {
						sizeIndex = 5;
						nameIndex = 9;
						wasWindows = false;
						if (logging.getInstance().pproxyReady()) {
							logging.getInstance().pproxy(handlerName, METHOD_NAME, "OS (" + serverReply.getMessage() + ") determined as non-windows. size index(" + sizeIndex + "), name index(" + nameIndex + ")");
						}
					}
					if ("/".equals(directory)) {
						ftpState++; // skip CWD at the root and handle this reply again in the next state
						continue;
					} else {
						// For non-Windows servers toRelativePath strips the leading slash, so the
						// CWD is relative to the login directory.
						String message = "CWD " + toRelativePath(directory, wasWindows) + "\r\n";
						if (logging.getInstance().pproxyReady()) {
							logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
						}
						serverChannel.getWriter().write(message);
						serverChannel.getWriter().flush();
					}
				} else if (ftpState == 2) // send TYPE I
				{
					// Binary type, so file bytes cross the data connection unchanged.
					String message = "TYPE I\r\n";
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
					}
					serverChannel.getWriter().write(message);
					serverChannel.getWriter().flush();
				} else if (ftpState == 3) // send PASV
				{
					String message = "PASV\r\n";
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
					}
					serverChannel.getWriter().write(message);
					serverChannel.getWriter().flush();
				}
				ftpState++;
			}
				break;
			case 227: // pasv response
			{
				String server = "";
				int port = 0;

				// extract the values in the parentheses
				String message = serverReply.getMessage();
				String stringOfNumbers = message.substring(message.indexOf('(') + 1, message.indexOf(')'));
				StringTokenizer st = new StringTokenizer(stringOfNumbers, ",");
				// extract values from delimited string
				int count = 1;
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (count <= 4) // server IP
					{
						server += token;
						if (count < 4) // we don't want a trailing dot appended to the IP
						{
							server += ".";
						}
					} else if (count == 5) // high order
					{
						// An unparsable byte comes back as -1 and contributes nothing, so that
						// part of the port stays zero.
						int highOrder = IntParser.parseOrDefault(-1, token);
						if (highOrder != -1)
						{
							port = highOrder << 8;
						}
					} else if (count == 6) // low order
					{
						int lowOrder = IntParser.parseOrDefault(-1, token);
						if (lowOrder != -1)
						{
							port += lowOrder;
						}
					}
					count++;
				}
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "Server (" + server + "), port (" + port + ")");
				}

				// The transfer command goes out only after the data socket is connected.
				if (dataConnectionSocket.connect(server, port, true)) // open the data connection and request the RETR/LIST
				{
					dataReader = dataConnectionSocket.getReader();
					dataConnectionSocket.getWriter();
					openedDataConnection = true;
					// An empty file name asks for a listing of the current directory; anything
					// else is fetched by name.
					if (fileName.equals("")) // list
					{
						message = "LIST\r\n";
					} else {
						message = "RETR " + fileName + "\r\n";
					}
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
					}
					serverChannel.getWriter().write(message);
					serverChannel.getWriter().flush();
				} else {
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().perr(handlerName, METHOD_NAME, "ERROR: Could not connect to (" + server + ") on port (" + port + ")");
					}
					processing = false; // the client receives a 404 below since nothing was sent
				}
			}
				break;
			case 125: // data connection already open
			case 150: // ok to open
			{
				// Records that the client has been answered, which suppresses the 404 after the
				// loop.
				sentData = true;
				if (!fileName.equals("")) { // the file goes to the client after its header and ends when the connection closes
					clientChannel.getWriter().write("HTTP/1.0 200 OK\r\nConnection: close\r\n\r\n");
				}
				StringBuffer sb = new StringBuffer();
				String pending = ""; // partial listing line carried over to the next read
				byte[] bytesIn = new byte[1024];
				// Reads the data connection in 1024-byte chunks until end of stream.
				int bytesRead = dataReader.read(bytesIn);
				int totalBytesRead = 0;
				while (bytesRead != -1) {
					totalBytesRead += bytesRead;
					if (!fileName.equals("")) // file: write it straight through to the client
					{
						clientChannel.getWriter().write(bytesIn, bytesRead);
						clientChannel.getWriter().flush();
						secondaryKey.markWritten();
					}
					else { // directory listing: one entry per line
						String buffered = pending + new String(bytesIn, 0, bytesRead); // convert only the bytes read this time, after any partial line from the last read...
						// parse out the lines
						int lastIndex = 0;
						// Example: buffered "a\nb" yields the line "a" and leaves "b" pending. A
						// CRLF line keeps its CR until trim removes it from the name.
						int nextIndex = buffered.indexOf("\n");
						while (nextIndex != -1) {
							String line = buffered.substring(lastIndex, nextIndex);
							String token = null;
							String status = ""; // either "/" or empty
							String fileSize = "";
							String directoryName = "";
							boolean isDirectory = false;
							// directory
							if (wasWindows) {
								// on Windows the token at index 3 is "<DIR>" for directories
								isDirectory = StringUtils.getTokenAt(line, " ", 3).equalsIgnoreCase("<DIR>");
							} else {
								// On other servers a directory line starts with the permission
								// string, whose first character is d.
								isDirectory = line.startsWith("d");
							}
							if (isDirectory) {
								status = "/";
							}
							// file size
							if (isDirectory) // blank these for directories
							{
								fileSize = "";
							} else
							{
								fileSize = StringUtils.getTokenAt(line, " ", sizeIndex);
							}
							// name: the rest of the line from the name token on
							token = StringUtils.getTokenRemainder(line, " ", nameIndex);
							if (token != null) {
								directoryName = token.trim();
								directoryName = StringUtils.stripTrailingNewlines(directoryName);
								if (!directoryName.equals(".") && !directoryName.equals("..")) // skip the current and parent directory entries
								{
									String separator = directory.endsWith("/") ? "" : "/"; // so the links all work
									// Fills ROW_TEMPLATE so the link is directory, separator, name
									// and the "/" marker: in "/pub" a directory docs links to
									// /pub/docs/ and shows docs/. Every value taken from the
									// server or the request is HTML-escaped; status and separator
									// are fixed strings.
									sb.append(utilProperties.format(ROW_TEMPLATE, new Object[] { escapeHtml(directory), escapeHtml(directoryName), escapeHtml(fileSize), status, separator }));
								}
							}
							lastIndex = nextIndex + 1;
							nextIndex = buffered.indexOf("\n", lastIndex);
						}
						pending = buffered.substring(lastIndex);
					}
					bytesRead = dataReader.read(bytesIn);
				}
				// The file body has already been sent; these calls only record the final status
				// and the byte count on clientResponse.
				if (!fileName.equals("")) {
					clientResponse.setFirstHeaderLine("HTTP/1.1 200 OK");
					clientResponse.setHeader("Content-Length", totalBytesRead + "");
					clientResponse.setConnectionClose();
					clientResponse.seal();
				} else // we just read the list of files/directories; send it as a page
				{
					// make the parent path
					String parentLink = "";
					// The root has no parent, so its page gets no up link.
					if (!directory.equals("/")) {
						parentLink = utilProperties.format(PARENT_LINK_TEMPLATE, new Object[] { escapeHtml(directory) });
					}
					// DIRECTORY_PAGE_TEMPLATE takes host, directory, the collected rows and the
					// parent link, in that order; the rows were escaped as they were built, so
					// they go in as they are.
					HttpResponse2 listPage = BlockResponses.buildPlainResponse("200 OK", utilProperties.format(DIRECTORY_PAGE_TEMPLATE, new Object[] { escapeHtml(((RequestArgs) response).getHost()), escapeHtml(directory), sb.toString(), parentLink }), "HTTP/1.0");
					if (logging.getInstance().pproxyReady()) {
						logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO CLIENT:</FONT> (" + listPage.buildMessage() + ")");
					}
					clientChannel.getWriter().write(listPage.buildMessage());
					clientChannel.getWriter().write(listPage.getContentString());
					clientChannel.getWriter().flush();
					secondaryKey.markWritten(); // make it happen on the spot...
					clientChannel.setReaderDebug(listPage.isKeepAlive());
					serverChannel.setReaderDebug(false);

					clientResponse.setFirstHeaderLine("HTTP/1.1 200 OK");
					// clientResponse copies the page's own Content-Length, so both describe the
					// same body.
					clientResponse.setHeader("Content-Length", listPage.getHeader("Content-Length"));
					clientResponse.seal();
				}
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "Data transferred successfully");
				}
				// After the data phase the 226 may be slow or missing, so a 2000 ms timeout bounds
				// each later read.
				monitoringNow = true;
				serverChannel.setSocketTimeout(2000);
			}
				break;
			case 226: // transfer complete, send QUIT
			{
				// 226 ends the session with QUIT; the loop bottom still reads and logs the reply
				// to it before the loop condition stops.
				String message = "QUIT\r\n";
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
				}
				serverChannel.getWriter().write(message);
				serverChannel.getWriter().flush();
				monitoringNow = true;
				processing = false; // turn off the loop
			}
				break;
			case 331: // send PASS
			{
				// The real password is sent, while the log line writes **** in its place.
				String message = "PASS " + password + "\r\n";
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (PASS ****\r\n)");
				}
				serverChannel.getWriter().write(message);
				serverChannel.getWriter().flush();
			}
				break;
			// Other codes send nothing and leave ftpState as it is; the loop just reads the next
			// reply.
			default:
				break;
			}

			serverReply = readFtpRequest(serverChannel.getReader(), monitoringNow);
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> (" + serverReply.getMessage() + ")");
			}
			// A 550 while a file name is pending is taken to mean that name is a directory: it is
			// appended to the path, the name is cleared and a CWD is sent. Because the name is
			// cleared, this retry happens at most once, and the later PASV lists the directory
			// instead of fetching a file.
			if (serverReply.getStatusCode() == 550 && !fileName.equals("")) // could not open file...could be a directory...
			{
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "Filename (" + fileName + ") does not exist, maybe this is a directory in (" + directory + ")");
				}
				directory += (directory.endsWith("/") ? "" : "/") + fileName;
				fileName = ""; // wipe out the file name so a LIST is requested
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "New directory is (" + directory + ")");
				}
				String message = "CWD " + toRelativePath(directory, wasWindows) + "\r\n";
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO SERVER:</FONT> (" + message + ")");
				}
				serverChannel.getWriter().write(message);
				serverChannel.getWriter().flush();
				// This CWD reply is handled at the top of the loop: with ftpState set to 3, a 2xx
				// reply sends PASV.
				serverReply = readFtpRequest(serverChannel.getReader(), monitoringNow);
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().pproxy(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> (" + serverReply.getMessage() + ")");
				}
				ftpState = 3; // loop back to "PASV" to open a data port
			}
			// An empty message means the read timed out or the stream ended with nothing; either
			// way the conversation stops.
			if (serverReply.getMessage().equals("")) {
				processing = false; // timed out
			}
		}
		if (openedDataConnection) {
			dataConnectionSocket.closeConnection();
		}

		// Reached whenever no 125 or 150 arrived: a refused login, a failed data connect, a CR or
		// LF in the path, or a silent server.
		if (!sentData) // nothing sent - send the 404 to the browser
		{
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(handlerName, METHOD_NAME, "Sent nothing to client, so send 404 message");
			}
			HttpResponse2 notFound = BlockResponses.buildFormattedResponse("HTTP/1.0 404 Not Found", "<HTML><HEAD><TITLE>Acme Proxy: Not Found</TITLE></HEAD><BODY><H1>Not Found</H1><BR>ERROR: Could not connect to {0}.</BODY></HTML>", new Object[] { escapeHtml(((RequestArgs) response).getFullUrl()) }, "HTTP/1.0");

			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().perr(handlerName, METHOD_NAME, "<FONT COLOR=\"black\">PROXY TO CLIENT:</FONT> (" + notFound.buildMessage() + ")");
			}
			clientChannel.getWriter().write(notFound.buildMessage());
			clientChannel.getWriter().write(notFound.getContentString());
			clientChannel.getWriter().flush();
			secondaryKey.markWritten(); // make it happen on the spot...
			clientChannel.setReaderDebug(notFound.isKeepAlive());
			clientResponse.setFirstHeaderLine("HTTP/1.1 404 NOT FOUND");
			clientResponse.setHeader("Content-Length", "0");
			clientResponse.seal();
		}
		return writeError;
	}

	/**
	 * Replaces the five characters that are special in HTML text and attributes with entities, so
	 * a<b becomes a&lt;b. String.valueOf turns null into the text "null" rather than failing.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Windows servers get the path unchanged. Others lose the leading slash, so "/pub/x" becomes
	 * "pub/x", and the root becomes "./" so the CWD argument is never empty.
	 */
	private String toRelativePath(String absolutePath, boolean wasWindows) {
		String relativePath = absolutePath;
		if (!wasWindows) {
			// non-Windows servers get the path without its leading slash
			if (absolutePath.equals("/")) {
				relativePath = "./";
			} else if (absolutePath.startsWith("/")) {
				relativePath = absolutePath.substring(1);
			}
		}
		return relativePath;
	}

	@Override
	public long needToRead() {
		return -1;
	}

	@Override
	public boolean needToWrite() {
		return finished;
	}

	/**
	 * 
	 * @param in
	 *            the input stream from which to read
	 * @param isExpectedMoreThanOneLine
	 *            true = stop reading when a read returns no bytes (timeout)
	 * @return the reply read from the reader
	 * @throws IOException
	 */
	public final FtpResponse readFtpRequest(ByteReader in, boolean isExpectedMoreThanOneLine) throws IOException
	{
		String METHOD_NAME = "readFtpRequest";
		FtpResponse reply = new FtpResponse();
		byte[] bytesFromServer = new byte[1024];
		// Each read of up to 1024 bytes is appended to the reply until FtpResponse reports it
		// complete or the stream ends, so a reply split across reads is joined.
		int bytesRead = in.read(bytesFromServer);
		while (bytesRead != -1)
		{
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().pproxy(handlerName, METHOD_NAME, "Bytes read (" + bytesRead + ")");
			}
			// Outside timeout mode a zero-byte read is appended as an empty string and reading
			// continues.
			if (isExpectedMoreThanOneLine && bytesRead == 0) // timeout
			{
				if (logging.getInstance().pproxyReady()) {
					logging.getInstance().perr(handlerName, METHOD_NAME, "ERROR: while reading for HTTP header, got a socket timeout!");
				}
				bytesRead = -1;
				break;
			} else
			{
				reply.addMessage(new String(bytesFromServer, 0, bytesRead));
			}
			if (reply.isMessageDone()) {
				bytesRead = -1;
				break;
			}
			bytesRead = in.read(bytesFromServer);
		}
		return reply;
	}

	@Override
	public void init(ConnectionRequest inClient, ConnectionRequest inServer, ConnectionManager inSocketSelector) {
		String METHOD_NAME = "socketSet";
		// Must run before transferBody, which uses the SocketConnection wrappers made at the end
		// of this method.
		super.init(inClient, inServer, inSocketSelector);
		try {
			// a channel can block only after its selector has dropped the key that was cancelled when it fired
			for (int i = 0; i < 1000 && (primaryChannel.getChannel().isRegistered() || secondaryChannel.getChannel().isRegistered()); i++) {
				Thread.sleep(1);
			}
			primaryChannel.getChannel().configureBlocking(true);
			secondaryChannel.getChannel().configureBlocking(true);
		} catch (Exception e) {
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().perr(handlerName, METHOD_NAME, "ERROR:(" + e + ")");
			}
			if (logging.getInstance().pproxyReady()) {
				logging.getInstance().perrStackTrace(handlerName, METHOD_NAME, e);
			}
		}
		// The primary channel is the FTP server side and the secondary channel is the browser
		// side.
		serverChannel = new SocketConnection(primaryChannel.getSocket());
		clientChannel = new SocketConnection(secondaryChannel.getSocket());
	}

	/**
	 * Must be set before transferBody, which writes status and length into it on every outcome.
	 */
	public final void setClientResponse(HttpHeader clientResponse) {
		this.clientResponse = clientResponse;
	}
}
