/*
 * Downloads one resource through an HTTP proxy on its own thread and writes the body to a file,
 * reporting through a progress object that other threads read via getProgress. run sends a GET, or
 * a POST when post content is given, with the absolute URL in the request line. A reply that is
 * neither 2xx nor 3xx gets one retry with Basic or NTLM proxy credentials, and for NTLM a further
 * reply carrying a challenge gets a type 3 answer. A 3xx reply rewrites the request to the
 * Location value and loops, and a final 2xx body is streamed to the save path. Failures mark the
 * progress failed, and run ends by marking it finished.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import wc.utils.logging.logging;
import wc.utils.utilBase64;

public final class ProxiedConnectionThread extends Thread
{
	private static final String			LOG_TAG = "proxiedConnectionThread";
	/**
	 * Only used as the progress total when Content-Length is missing or unparseable (60 * 1024 *
	 * 1024 = 62,914,560 bytes); the read loop does not stop at this size.
	 */
	private static final int			DEFAULT_MAX_LENGTH = 60 * 1024 * 1024;
	private String						proxyHost;
	private int							proxyPort;
	private	String						remoteHost;
	private String						path;
	/**
	 * Created once in the constructor and never replaced, so the object a caller gets from
	 * getProgress is the one run updates.
	 */
	private	ProxiedConnectionProgress	progress;
	private String						savePath;
	private	String						username;
	private	String						password;
	private String						domain;
	/**
	 * Non-null makes every request a POST carrying these bytes, including the authentication
	 * retries; null means GET with no body.
	 */
	private	String						postContent;

	/**
	 * Only stores the arguments and logs them at debug level with the password masked; no
	 * connection is made until the thread runs.
	 */
	public ProxiedConnectionThread(String aProxyHost, int aProxyPort, String aRemoteHost, String aPath, String aSavePath, String aUsername, String aPassword, String aDomain, String aPostContent)
	{
		final String METHOD_NAME = "proxiedConnectionThread";

		proxyHost = aProxyHost;
		proxyPort = aProxyPort;
		remoteHost = aRemoteHost;
		path = aPath;
		progress = new ProxiedConnectionProgress();
		savePath = aSavePath;
		username = aUsername;
		password = aPassword;
		domain = aDomain;
		postContent = aPostContent;

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxyHost(" + proxyHost + ")");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxyPort(" + proxyPort + ")");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxyRemoteHost(" + remoteHost + ")");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxyPath(" + path + ")");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"Post Content(" + postContent + ")");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxySavePath(" + savePath + ")");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxyUsername(" + username + ")");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxyPassword(HIDDEN)");

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"ProxyDomain(" + domain + ")");
	}

	@Override
	public void run()
	{
		final String METHOD_NAME = "run";

		Socket		s = null;

		try
		{
			HttpMessage heLogin = null;
			String url = null;
			// Current absolute URL used by the authentication retries; a redirect replaces it so
			// later retries ask for the new location.
			String target = "http://" + remoteHost + path;

			if (postContent != null)
			{
				url = "POST";
				byte[] postBytes = postContent.getBytes();

				heLogin = new HttpMessage();
				// The request line holds the full URL, the form a request sent to a proxy needs so
				// the proxy knows where to forward it.
				heLogin.setFirstHeaderLine("POST http://" + remoteHost + path + " HTTP/1.0");
				heLogin.addHeaderRecord("Host",remoteHost);
				heLogin.addHeaderRecord("Connection","Keep-Alive");
				heLogin.setContentBytes(postBytes,postBytes.length);
			} else {
				url = "GET";
				heLogin = new HttpMessage();
				heLogin.setFirstHeaderLine("GET http://" + remoteHost + path + " HTTP/1.0");
				heLogin.addHeaderRecord("Host",remoteHost);
				heLogin.addHeaderRecord("Connection","Keep-Alive");
				heLogin.setContentBytes(null,0);
			}

			HttpMessage	heResponse = new HttpMessage();
			HttpMessage	heSend = null;
			boolean		processingDone = false;
			// -1 stands for an unknown body length, which makes the copy loop read until the
			// stream ends.
			int			writeLength = -1;
			boolean		firstAttempt = true;
			HttpReader							in = null;
			HttpWriter							out = null; 

			if (logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"TOP of OUTER");

			// One connection to the proxy for the whole exchange; it is replaced only when a reply
			// is not keep-alive.
			s = new Socket(proxyHost,proxyPort);
			in = new HttpReader(s.getInputStream());
			out = new HttpWriter(s.getOutputStream());

			// Each pass sends heLogin, which never carries credentials; the loop repeats only when
			// the last reply of the pass is a redirect.
			do
			{
				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,heLogin.buildForProxy());

				out.write(heLogin,true);

				heResponse = in.readResponse();
				if (logging.getInstance().psapReady())
					logging.getInstance().psap(LOG_TAG,METHOD_NAME,"<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> (" + heResponse.buildOriginalHttpHeader() + ")");

				// The code treats getFilePath of a response as its status code, so any non-empty
				// reply outside 2xx and 3xx, such as 407, leads to one authentication attempt.
				if (!heResponse.isEmptyRequest() && !heResponse.getFilePath().startsWith("2") && !heResponse.getFilePath().startsWith("3"))
				{
					// The error body is read off first so the next request's reply can be read
					// from the same stream.
					in.drain(heResponse);

					if (logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,heResponse.build());

					NtlmType1Message type1Message=new NtlmType1Message();
					type1Message.setDomain(domain);
					type1Message.setWorkstation("Default");
					type1Message.getFlags().set(557575);

					heSend = new HttpMessage();
					heSend.setFirstHeaderLine(url + " " + target + " HTTP/1.0");
					heSend.addHeaderRecord("Host",remoteHost);
					// Offered schemes are tried in header order; the first Basic or NTLM one adds
					// a Proxy-Authorization header and ends the loop, and if neither appears the
					// retry goes out without credentials.
					List<String> list=heResponse.getHeaderRecords("Proxy-Authenticate");
					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(LOG_TAG,METHOD_NAME,"number of authenticationTypes: " + list.size());
					for(String authenticationTypePlusRealm : list)
					{
						if (logging.getInstance().pmedReady())
							logging.getInstance().pmed(LOG_TAG,METHOD_NAME,"authenticationTypePlusRealm: " + authenticationTypePlusRealm);

						String authenticationType="";
						String realm="";
						// The scheme is the text before the first space: "Basic realm=x" gives
						// "Basic", while a bare "NTLM" is kept whole.
						if (authenticationTypePlusRealm.contains(" "))
							authenticationType=authenticationTypePlusRealm.substring(0,authenticationTypePlusRealm.indexOf(' '));
						else
							authenticationType=authenticationTypePlusRealm;
						if (logging.getInstance().pmedReady())
							logging.getInstance().pmed(LOG_TAG,METHOD_NAME,"authenticationType: (" + authenticationType + ")");
						
						if(authenticationType.equalsIgnoreCase("basic")){

							// Basic credentials are "username:password" Base64-encoded, for
							// example user "a" and password "b" encode "a:b".
							heSend.addHeaderRecord("Proxy-Authorization","Basic " + utilBase64.encode(username + ":" + password));
							break;

						}else if(authenticationType.equalsIgnoreCase("ntlm")){
							
							heSend.addHeaderRecord("Proxy-Authorization","NTLM " + type1Message.toBase64());
							break;
						}

					}
					heSend.addHeaderRecord("Connection","Keep-Alive");
					// Each retry is a complete new request, so the POST body is attached again.
					heSend.setContentBytes(postContent == null ? null : postContent.getBytes(),postContent == null ? 0 : postContent.getBytes().length);

					// When the proxy will not keep the connection, a fresh socket with new reader
					// and writer is opened before the retry is sent.
					if (heResponse.isKeepAlive() == false)
					{
						if (logging.getInstance().pdebugReady())
							logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"Server sent connection close. Open new connection to send more data");

						s.close();
						s = new Socket(proxyHost,proxyPort);
						in = new HttpReader(s.getInputStream());
						out = new HttpWriter(s.getOutputStream());
					}

					if (logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,heSend.buildForProxy());

					out.write(heSend,true);

					heResponse = in.readResponse();
					if (logging.getInstance().psapReady())
						logging.getInstance().psap(LOG_TAG,METHOD_NAME,"<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> (" + heResponse.buildOriginalHttpHeader() + ")");
					// A second round happens only when the retry still failed and the proxy sent a
					// Proxy-Authenticate header, which is read here as the NTLM challenge.
					if (!heResponse.isEmptyRequest() && !heResponse.getFilePath().startsWith("2") && !heResponse.getFilePath().startsWith("3") && heResponse.getHeaderRecord("Proxy-Authenticate") != null)
					{
						if (logging.getInstance().pdebugReady())
							logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"in second if");

						in.drain(heResponse);
						if (logging.getInstance().pdebugReady())
							logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,heResponse.build());
						// substring(5) removes the "NTLM " prefix (four letters and a space) so
						// only the encoded message is parsed.
						NtlmType2Message type2Message=(NtlmType2Message)NtlmMessage.parse(heResponse.getHeaderRecord("Proxy-Authenticate").substring(5));

						// The type 3 message answers the proxy's challenge using the domain,
						// username and password.
						NtlmType3Message type3Message=new NtlmType3Message();
						type3Message.setDomain(domain);
						type3Message.setWorkstation("Default");
						type3Message.setUsername(username);
						type3Message.getFlags().set( 557573);
						type3Message.setChallenge(type2Message.getChallenge());
						type3Message.setPassword(password);

						heSend = new HttpMessage();
						heSend.setFirstHeaderLine(url + " " + target + " HTTP/1.0");
						heSend.addHeaderRecord("Host",remoteHost);
						heSend.addHeaderRecord("Proxy-Authorization","NTLM " + type3Message.toBase64());
						heSend.addHeaderRecord("Connection","Keep-Alive");
						heSend.setContentBytes(postContent == null ? null : postContent.getBytes(),postContent == null ? 0 : postContent.getBytes().length);

						if (heResponse.isKeepAlive() == false)
						{
							if (logging.getInstance().pdebugReady())
								logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"Server sent connection close. Open new connection to send more data");

							s.close();
							s = new Socket(proxyHost,proxyPort);
							in = new HttpReader(s.getInputStream());
							out = new HttpWriter(s.getOutputStream());
						}

						if (logging.getInstance().pdebugReady())
							logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,heSend.buildForProxy());

						out.write(heSend,true);

						heResponse = in.readResponse();
						if (logging.getInstance().psapReady())
							logging.getInstance().psap(LOG_TAG,METHOD_NAME,"<FONT COLOR=\"black\">SERVER TO PROXY:</FONT> (" + heResponse.buildOriginalHttpHeader() + ")");
					}

				}

				// Runs after any authentication step; a 3xx reply points heLogin at the Location
				// value and loops, and any other reply ends the loop.
				if (!heResponse.isEmptyRequest() && heResponse.getFilePath().startsWith("3"))
				{
					String redirectUrl = null;

					in.drain(heResponse);
					redirectUrl = heResponse.getHeaderRecord("Location");

					if (logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"Redirecting to (" + redirectUrl + ")");

					heLogin.setFirstHeaderLine(url + " " + redirectUrl + " HTTP/1.0");
					target = redirectUrl;
					// The Host header named the old remote host, so it is dropped and the absolute
					// URL in the request line carries the new target.
					heLogin.removeHeaderRecordsByKeyword("Host");
				} else {
					processingDone = true;
				}
			} while (processingDone == false);

			if (logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"RC TEMP(" + heResponse.toString() + ")");

			// Only a 2xx reply produces a file; every other outcome is reported as a failure.
			if (heResponse.isEmptyRequest() == false && heResponse.getFilePath().startsWith("2"))
			{
				int		bytesRead = 0;
				byte	b[] = null;
				int		totalWritten = 0;

				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,heResponse.build());

				// Missing or unparseable Content-Length yields -1.
				writeLength = IntParser.parseIntOr(-1,heResponse.getHeaderRecord("Content-Length"));
				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"Length of list (" + writeLength + ")");
				progress.setTotalSize(writeLength == -1 ? DEFAULT_MAX_LENGTH : writeLength);

				File f = new File(savePath);
				FileOutputStream fos = new FileOutputStream(f);

				// A body shorter than 4096 bytes gets a buffer of exactly its length, e.g.
				// Content-Length 1000 gives 1000 bytes; other lengths, including unknown, use
				// 4096.
				if (writeLength > 0 && writeLength < 4096)
					b = new byte[writeLength];
				else
					b = new byte[4096];

				// With a known length, say 10000, reading stops once 10000 bytes are written or
				// the stream ends; with -1 only the end of the stream stops it.
				while (writeLength == -1 || totalWritten < writeLength)
				{
					bytesRead = in.read(b);
					if (bytesRead == -1)
						break;

					fos.write(b,0,bytesRead);

					if (logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"Read -> (" + bytesRead + ") Written -> (" + totalWritten + ") Length -> (" + f.length() + ")");

					// The running total is updated after the debug line, so that line shows the
					// count before this chunk.
					totalWritten += bytesRead;
					progress.addWritten(bytesRead);
				}
				progress.stopTracking();
				fos.close();

				if (logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(LOG_TAG,METHOD_NAME,"File Size -> " + f.length());
			} else {
				// A 404 reply marks the progress cancelled before it is marked failed; an empty
				// reply is only marked failed.
				if (heResponse.isEmptyRequest() == false)
				{
					if (heResponse.getFilePath().equals("404"))
						progress.markCancelled();
				}
				progress.markFailed();
			}

			try
			{
				// Close errors are ignored here; the finally block below closes again in any case.
				s.close();
			} catch (Exception e) {}
		} catch (IOException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(LOG_TAG,METHOD_NAME,e);
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_TAG,METHOD_NAME,"ERROR: Unable to download file. (" + e + ")");
			progress.markFailed();
		} catch (Exception e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(LOG_TAG,METHOD_NAME,e);
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(LOG_TAG,METHOD_NAME,"ERROR: Unable to download file. (" + e + ")");
			progress.markFailed();
		} finally {
			// s may have been replaced by a reconnect, so this closes whichever socket was opened
			// last.
			if (s != null)
			{
				try
				{
					s.close();
				} catch (Exception e) {}
			}
		}

		// Reached after success and after either caught failure, so watchers see the download end
		// in both cases.
		progress.markFinished();
	}

	/**
	 * Returns the same progress object for the life of the thread.
	 */
	public ProxiedConnectionProgress getProgress()
	{
		return progress;
	}
}
