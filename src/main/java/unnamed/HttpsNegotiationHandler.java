/*
 * Handshake handler for redirected TLS traffic. The original destination is not in the client's
 * stream, so it looks up the client's address and port in the redirect log. It may then map the
 * destination address to a host name through the DNS resolver, keyed by the client's source
 * address. It builds a CONNECT request to that host. Each step records its outcome on an
 * HttpsErrorInfo attached to the client info, and any failure surfaces as an IOException.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Optional;

public class HttpsNegotiationHandler extends NegotiationHandler
{
	private static final String tag = "HttpsNegotiationHandler";

	public HttpsNegotiationHandler(ConnectionParams params)
	{
		super(params);
	}

	@Override
	public String buildConnectMessage() throws IOException
	{
		final String methodName = "getMessage";
		// Initially holds the params host and port; it is overwritten with the real destination
		// once the redirect record is found.
		HttpsErrorInfo errorInfo = new HttpsErrorInfo().setHost(params.getHost())
				.setPort(params.getPort());
		params.getClientInfo()
				.setErrorInfo(errorInfo);

		String hostname = "";
		try
		{
			// Without the redirect log there is no way to learn the destination, so the handler
			// fails immediately with NO_REDIRECT_LOG.
			if (!params.getRedirectLog()
					.isEnabled())
			{
				errorInfo.setError(HttpsErrorInfo.ErrorCode.NO_REDIRECT_LOG);
				throw new IOException("Redirect is not enabled, I don't know the destination!");
			}
			InetSocketAddress remoteAddress = getRemoteAddress();
			if (AppLogger.getInstance()
					.isDebugEnabled())
			{
				AppLogger.getInstance()
						.debug(tag, methodName, String.format("Looking up iptables redirect log entry for %s", remoteAddress));
			}
			// Looked up by the client's host string and port as seen on the accepted channel.
			Optional<RedirectRecord> clientEntry = params.getRedirectLog()
					.findRedirect(remoteAddress.getHostString(), remoteAddress.getPort());
			if (!clientEntry.isPresent())
			{
				errorInfo.setError(HttpsErrorInfo.ErrorCode.NO_REDIRECT_LOG);
				throw new IOException("Destination not found from the iptables redirect log!");
			}
			final RedirectRecord redirectRecord = clientEntry.get();

			if (AppLogger.getInstance()
					.isDebugEnabled())
			{
				AppLogger.getInstance()
						.debug(tag, methodName, String.format("Found record: %s", redirectRecord.toString()));
			}

			errorInfo.setHost(redirectRecord.getDestinationAddress())
					.setPort(redirectRecord.getDestinationPort());

			hostname = redirectRecord.getDestinationAddress();
			// When the resolver is enabled but has no entry, NO_DNS_ENTRY is set and the raw
			// destination address is still used as the host name, so negotiation continues.
			if (params.getDnsResolver()
					.isEnabled())
			{
				if (AppLogger.getInstance()
						.isDebugEnabled())
				{
					AppLogger.getInstance()
							.debug(tag, methodName, String.format("Looking up dns log entry for %s:%s", hostname, redirectRecord.getSourceAddress()));
				}

				Optional<String> dnsResolved = params.getDnsResolver()
						.lookup(hostname, redirectRecord.getSourceAddress());
				if (!dnsResolved.isPresent())
				{
					errorInfo.setError(HttpsErrorInfo.ErrorCode.NO_DNS_ENTRY);
				}
				else
				{
					errorInfo.setDnsName(dnsResolved.get());
				}
				hostname = dnsResolved.orElse(hostname);
			}
			else
			{
				// A disabled resolver is flagged the same way but also continues with the raw
				// address.
				errorInfo.setError(HttpsErrorInfo.ErrorCode.NO_DNS_ENTRY);
			}

			if (AppLogger.getInstance()
					.isDebugEnabled())
			{
				AppLogger.getInstance()
						.debug(tag, methodName, String.format("Using hostname (%s) for original destination (%s)", hostname, redirectRecord.getDestinationAddress()));
			}

			// Same header layout as the HTTP variant, with the trailing 1 marking the CONNECT
			// path.
			String secureLine = String.format("%s|%s|%s|%d", "direct", "ProxyTether", CfsData.cfsConfig.serialNumberGet(), 1);
			String secure = Base64.getEncoder()
					.encodeToString(secureLine.getBytes(Charsets.UTF_8));

			String command = "CONNECT";
			// With a resolved name n and destination port p this yields "CONNECT n:p HTTP/1.1"
			// with Host n. X-Forwarded-For comes from the redirect record's source address rather
			// than the channel.
			return new StringBuilder(command).append(" ")
					.append(hostname)
					.append(":")
					.append(redirectRecord.getDestinationPort())
					.append(" HTTP/1.1")
					.append("\r\n")
					.append("Host: ")
					.append(hostname)
					.append("\r\n")
					.append("Proxy-Connection: Keep-Alive\r\n")
					.append("X-WC-Data: ")
					.append(secure)
					.append("\r\n")
					.append("X-Forwarded-For: ")
					.append(redirectRecord.getSourceAddress())
					.append("\r\n")
					.append("\r\n")
					.toString();
		}
		catch (Throwable e)
		{
			if (AppLogger.getInstance()
					.isErrorEnabled())
			{
				AppLogger.getInstance()
						.error(tag, methodName, String.format("ERROR: While creating proxy connection. %s", e));
				AppLogger.getInstance().logException(tag, methodName, e);
			}
			if (errorInfo.isNoError())
			{
				errorInfo.setError(HttpsErrorInfo.ErrorCode.PROXY_DOWN);
			}
			throw new IOException(e);
		}
	}
}
