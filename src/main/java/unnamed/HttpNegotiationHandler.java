/*
 * Handshake handler for plain HTTP targets. It asks the upstream proxy for a GET /connect to the
 * params host and port, and records that target on the client info so a failure can be reported
 * with it.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.util.Base64;

public class HttpNegotiationHandler extends NegotiationHandler
{
	private static final String tag = "HttpNegotiationHandler";

	public HttpNegotiationHandler(ConnectionParams params)
	{
		super(params);
	}

	@Override
	public String buildConnectMessage() throws IOException
	{
		// Must run before the request is built because NegotiationHandler posts the ClientInfo
		// with this error info attached; the port is stored through setCode.
		// params.getClientInfo() must be non-null.
		HttpErrorInfo errorInfo = new HttpErrorInfo().setTarget(params.getHost())
				.setCode(params.getPort());
		params.getClientInfo()
				.setErrorInfo(errorInfo);

		// Pipe-joined fields, Base64-encoded into the custom header; the trailing 0 marks this
		// plain variant, while the HTTPS handler sends 1.
		String secureLine = String.format("%s|%s|%s|%d", "direct", "ProxyTether", CfsData.cfsConfig.serialNumberGet(), 0);
		String secure = Base64.getEncoder()
				.encodeToString(secureLine.getBytes(Charsets.UTF_8));

		String command = "GET";
		// For host h and port 80 the result starts "GET /connect HTTP/1.1\r\nHost: h:80\r\n", and
		// the blank line at the end closes the headers.
		return new StringBuilder(command).append(" /connect")
				.append(" HTTP/1.1")
				.append("\r\n")
				.append("Host: ")
				.append(params.getHost())
				.append(":")
				.append(params.getPort())
				.append("\r\n")
				.append("Proxy-Connection: Keep-Alive\r\n")
				.append("X-WC-Data: ")
				.append(secure)
				.append("\r\n")
				.append("X-Forwarded-For: ")
				.append(getRemoteHost())
				.append("\r\n")
				.append("\r\n")
				.toString();
	}
}
