/*
 * Decides whether a proxied request is allowed or blocked, and builds the HTTP responses the proxy
 * sends back. evaluateBlock, isContentBlocked and isExtensionBlocked each look up the device's
 * policy through ServiceLocator and return a decision. A caller passes that decision to
 * buildBlockResponse, which picks a page and a numeric block code. The page itself is built by
 * buildFormattedResponse, which fills {0}, {1} and {2} placeholders in a template from an argument
 * array. The class keeps no state of its own beyond constant templates, and every log line is
 * built only when the proxy log is ready.
 */
package unnamed;

import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.PolicyAction;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.utilBlockedContentGroupInfo;
import wc.utils.utilProperties;

import com.google.common.html.HtmlEscapers;

public class BlockResponses {
	
	/**
	 * Tag passed as the source of every log line written here.
	 */
	private static final String LOG_SOURCE = "proxyUtils";
	
	public static final String REDIRECT_STATUS_LINE = "HTTP/1.0 302 Temporary Move";
	/**
	 * The caller's args fill these in order: {0} is who was denied, {1} the target
	 * (buildBlockResponse treats args[1] as the URL) and {2} the reason.
	 */
	public static final String REDIRECT_PAGE_HTML = "<HTML><HEAD><TITLE>Blocked Site</TITLE></HEAD><BODY>CyBlock denied <b>{0}</b> access to <b>{1}</b>.<br>Reason: <b>{2}</b> content.</BODY></HTML>";
	
	//host unknown
	public static final String BAD_REQUEST_STATUS_LINE = "HTTP/1.0 400 Bad Request";
	public static final String BAD_REQUEST_PAGE_HTML = "<HTML><HEAD><TITLE>Tidemark Proxy: Bad Request</TITLE></HEAD><BODY><H1>Bad Request</H1><BR>Error: Could not determine destination.<BR><PRE>{0}.</PRE></BODY></HTML>";
	
	public static final String FORBIDDEN_STATUS_LINE = "HTTP/1.0 403 Forbidden";
	public static final String SECURE_PAGE_HTML = "<HTML><HEAD><TITLE>Blocked Site</TITLE></HEAD><BODY>CyBlock denied <b>{0}</b> access to <b>{1}</b>.<br>Reason: <b>{2}</b> content.</BODY></HTML>";
	
	//host unreachable
	public static final String NOT_FOUND_STATUS_LINE = "HTTP/1.0 404 Not Found";
	public static final String NOT_FOUND_PAGE_HTML = "<HTML><HEAD><TITLE>Tidemark Proxy: Not Found</TITLE></HEAD><BODY><H1>Not Found</H1><BR>ERROR: Could not connect to {0}.</BODY></HTML>";
	
	//host error
	public static final String SERVER_ERROR_STATUS_LINE = "HTTP/1.0 500 Server Error";
	public static final String SERVER_ERROR_PAGE_HTML = "<HTML><HEAD><TITLE>Tidemark Proxy: Internal Server Error</TITLE></HEAD><BODY><H1>Internal Server Error</H1><BR>ERROR: The requested site's server experienced errors that preven it from completing the request.<BR><PRE>{0}</PRE>.</BODY></HTML>";
	
	public static final String BANNER_AD_PAGE_HTML = "<HTML><BODY><B>CyBlock</B>ed Banner/Ad</BODY></HTML>";
	public static final String SEARCH_TERM_PAGE_HTML = "<HTML><BODY><B>CyBlock</B>ed Search Term</BODY></HTML>";
	public static final String EXTENSION_PAGE_HTML = "<HTML><BODY><B>CyBlock</B>ed {0} Extension</BODY></HTML>";
	public static final String CONTENT_PAGE_HTML = "<HTML><BODY><B>CyBlock</B>ed {0} Content</BODY></HTML>";
	
	/**
	 * Pairs a policy decision with whether the matching policy block lists any YouTube videos; the
	 * decision can be replaced after evaluation through setDecision.
	 */
	public static class BlockResult {

		private PolicyAction decision;
		private boolean youtubeVideoPresent;
		
		public BlockResult(PolicyAction decision, boolean youtubeVideoPresent) {
			this.decision = decision;
			this.youtubeVideoPresent = youtubeVideoPresent;
		}
		
		public void setDecision(PolicyAction decision) {
			this.decision = decision;
		}
		
		public PolicyAction getDecision() {
			return decision;
		}
		
		public boolean getYoutubeVideoPresent() {
			return youtubeVideoPresent;
		}
	}
	
	/**
	 * Precedence is explicit allow, then explicit block, then the category rule. A URL that
	 * matches both the allowed and the blocked rule id is therefore allowed, because the allow
	 * test runs first and short-circuits the rest.
	 */
	public BlockResult evaluateBlock(DeviceAddress deviceAddress, String categoryGroupName, String url, int categoryIndex) {
		
		String methodName = "isBlocked";
		String msg = "";

		policyDataBlock dataBlock = ServiceLocator.getBlock(deviceAddress, categoryGroupName);
		PolicyRule.FilterIds ruleSet = ServiceLocator.getFilterIdResolver(deviceAddress).resolveBlocked(dataBlock);

			// The message is concatenated only inside this check, so no strings are built when
			// proxy logging is off.
			if (logging.getInstance().pproxyReady()) {
				msg = "Checking user (" + categoryGroupName + ") going to (" + url + ") and categoryIndex (" + categoryIndex + ") with block policy (" + dataBlock.uidGet() 
				    + ") using key (" + deviceAddress + ") and " + ruleSet;
				logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
			}

			PolicyAction decision;

			// isPolicyMatch runs only when the rule set has an allowed id, because && stops on a
			// false hasAllowedId.
			if (ruleSet.hasAllowedId() && ServiceLocator.getPluginView(deviceAddress).getPolicyMatcher().isPolicyMatch(url, ruleSet.getAllowedId())) {

				if (logging.getInstance().pproxyReady()) {
					msg = "Checking user (" + categoryGroupName + ") going to (" + url + ") explicit allow!";
					logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
				}

				decision = PolicyAction.ALLOW;
			} else if (ruleSet.hasBlockedId() && ServiceLocator.getPluginView(deviceAddress).getPolicyMatcher().isPolicyMatch(url, ruleSet.getBlockedId())) {

				if (logging.getInstance().pproxyReady()) {
					msg = "Checking user (" + categoryGroupName + ") going to (" + url + ") explicit block!";
					logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
				}

				decision = PolicyAction.BLOCK;
			} else {
				// Neither explicit rule matched, or neither rule id exists, so the category index
				// alone decides.
				decision = dataBlock.isCategoryBlocked(categoryIndex, url);
			}

			if (logging.getInstance().pproxyReady()) {
				msg = "Checking user (" + categoryGroupName + "), catIndex (" + categoryIndex
						+ "), isBlocked(" + decision.toString() + ")";
				logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
			}

		// The YouTube flag comes from the data block whatever the decision was, so it is set even
		// for allowed requests.
		return new BlockResult(decision, !dataBlock.youtubeVideosGet().isEmpty());
	}
	/**
	 * A null content type returns false at once, so the via record is then never checked.
	 * Otherwise the content type is tested first, and the anonymous-proxy test on via runs only
	 * when the content type passed.
	 */
	public boolean isContentBlocked(String contentTypeURI, String urlForContentBlocking,
									 String via, String categoryGroupName, Integer catIndex, DeviceAddress deviceAddress) {
		String methodName = "isContentBlocked";
		boolean isBlocked = false;

		if (contentTypeURI != null) {
			// The content block name is looked up only to appear in the log message.
			String contentBlockName = GaiDirectory.getContentUidFromName(categoryGroupName);

			if (logging.getInstance().pproxyReady()) {
				String msg = "Checking user (" + categoryGroupName + ") going to content-type("
						+ contentTypeURI
						+ ") with block policy (" + contentBlockName
						+ ") and category (" + catIndex + ") and via record of (" + via + ")"
						+ " and vpath (" + urlForContentBlocking + ")";

				logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
			}

			policyDataBlockContent contentDataBlock = ServiceLocator.getBlockContent(deviceAddress, categoryGroupName);

			isBlocked = contentDataBlock.isContentTypeBlocked(contentTypeURI,
					urlForContentBlocking, catIndex);

			if (isBlocked) {
				if (logging.getInstance().pproxyReady()) {
					String msg = "Checking user (" + categoryGroupName
							+ "), content-type (" + contentTypeURI
							+ "), isBlocked(" + isBlocked + ")";

					logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
				}
			} else {
				// A blocked anonymous-proxy via record turns an allowed content type into a block.
				if (contentDataBlock.isAnonymousProxyBlocked(via)) {
					isBlocked = true;

					if (logging.getInstance().pproxyReady()) {
						String msg = "Checking user (" + categoryGroupName
								+ "), via record (" + via + "), isBlocked("
								+ isBlocked + ")";

						logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
					}
				}
			}
		}

		return isBlocked;
	}

	/**
	 * Returns false for a null URL without consulting the policy; otherwise the content policy's
	 * extension test decides.
	 */
	public boolean isExtensionBlocked(String urlForContentBlocking, String categoryGroupName, Integer catIndex, DeviceAddress deviceAddress) {
		String methodName = "isExtensionBlocked";
		boolean isBlocked = false;
		
		if(urlForContentBlocking != null) {
			String contentBlockName = GaiDirectory.getContentUidFromName(categoryGroupName);
			
			if(logging.getInstance().pproxyReady()) {
				String msg = "Checking user (" + categoryGroupName
							  + ") going to extension(" + urlForContentBlocking 
							  + ") with block policy (" + contentBlockName 
							  + ") with category (" + catIndex + ")";
				
				logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
			}

			policyDataBlockContent contentDataBlock = ServiceLocator.getBlockContent(deviceAddress, categoryGroupName);

				isBlocked = contentDataBlock.isExtensionBlocked(urlForContentBlocking, catIndex);
				
			if(logging.getInstance().pproxyReady()) {
				String  msg = "Checking user (" + categoryGroupName
					   + "), extension (" + urlForContentBlocking
					   + "), isBlocked(" + isBlocked + ")"; 
				
				logging.getInstance().pproxy(LOG_SOURCE, methodName, msg);
			}
		}
		
		return isBlocked;
	}
	
	/**
	 * Unlike buildFormattedResponse, this prefixes "HTTP/1.1 ", so callers pass only the code and
	 * text, e.g. "404 Not Found". A null content gives an empty body, and only the Connection
	 * header is set, not Proxy-Connection.
	 */
	public static HttpResponse2 buildPlainResponse(String responseCodeAndCodeText, String content, String connection) {
		String methodName = "buildResponseMessage";

		HttpResponse2 success = new HttpResponse2();
		success.setFirstHeaderLine("HTTP/1.1 " + responseCodeAndCodeText);

		if (connection != null) {
			success.setKeepAliveIfNeeded(connection);
		} else {
			success.setConnectionClose();
		}

		success.addHeader("Content-Type", "text/html");
		// The body length is the byte count, not the character count, so multi-byte text still
		// gets a matching length.
		byte[] contentBytes = ((content != null) ? content : "").getBytes();
		success.setContent(contentBytes, contentBytes.length);
		success.seal();

		return success;
	}
	
	/**
	 * The status text is used as the whole first line, so callers pass a full line such as
	 * FORBIDDEN_STATUS_LINE. Both Connection and Proxy-Connection are set, either to keep-alive or
	 * to close, depending on whether a connection value was given.
	 */
	public final static HttpResponse2 buildFormattedResponse(String responseCodeAndCodeText, String format, Object[] args, String connection) {
		String methodName = "buildResponseMessage";
						  
		HttpResponse2 success = new HttpResponse2();
		success.setFirstHeaderLine(responseCodeAndCodeText);
		
		//see if we should keep the connection alive
		if(connection != null) {
			success.setKeepAliveIfNeeded(connection);
			success.setProxyConnectionKeepAlive();
		}		
		else {
			success.setConnectionClose();
			success.setProxyConnectionClose();
		}
		
		
		success.addHeader("Content-Type", "text/html");
		
		// A null format gives an empty body, and args are then ignored.
		String content = ((format != null) ? 
							  utilProperties.format(format, args) : "");
		byte[] contentBytes = content.getBytes();
		success.setContent(contentBytes, contentBytes.length);
		
		// Sealed only after every header and the body are set, in each builder here.
		success.seal();
		
		return success;
	}
	
	/**
	 * Block codes encode the kind of block plus an index. Search term gives 400000 plus the
	 * category, content type gives 300000 plus the content group index, extension gives 200000
	 * plus the extension group index, and anything else gives 100000 plus the category. For
	 * example, category 12 blocked normally gives code "100012".
	 */
	public final static HttpResponse2 buildBlockResponse(boolean usingHttps, String categoryGroupName, int categoryIndex,
														Object[] args, String connection, PolicyAction decision, DeviceAddress deviceAddress) {
		String methodName = "buildBlockMessage";
		HttpResponse2 result = null;
		
		// Escaping happens before any template is filled, so user and URL text appear literally in
		// the page. The result is a copy, which leaves the caller's array unchanged.
		args = escapeHtmlArgs(args);
		
		/*
		 *Okay, now we get the specific server response
		 */
		String webMessage = ServiceLocator.getDataValue(deviceAddress, ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKWEBMESSAGE");
		
		if(decision == PolicyAction.SEARCH_TERM) {
			if(logging.getInstance().pproxyReady())
				logging.getInstance().pproxy(LOG_SOURCE, methodName, "BLOCKED: Search Term");
				
			// For example, category 7 gives "400007".
			String coddy = "" + (400000 + categoryIndex);
			
			result = buildFormattedResponse(FORBIDDEN_STATUS_LINE, SEARCH_TERM_PAGE_HTML, args, connection);
			result.setCode(coddy);
		} else if (decision == PolicyAction.BLOCK_CONTENT) {
			if (logging.getInstance().pproxyReady())
				logging.getInstance().pproxy(LOG_SOURCE, methodName, "BLOCKED: Content-Type");

			String code = "" + 300000;
			String contentGroupName = "";

			// If no content group is found for the group name, the page shows an empty name and
			// the code stays at the bare 300000. The escaped args are not used on this path; only
			// the group name fills {0}.
			utilBlockedContentGroupInfo blockedContentGroup = ConnectionInfo.config.contentXmlReader.findContentGroup(categoryGroupName);
			if (blockedContentGroup != null) {
				contentGroupName = blockedContentGroup.nameGet();
				code = "" + (300000 + blockedContentGroup.catIndexGet());
			}

			result = buildFormattedResponse(FORBIDDEN_STATUS_LINE,
					CONTENT_PAGE_HTML, new Object[] { contentGroupName }, connection);
			result.setCode(code);
		} else if (decision == PolicyAction.BLOCK_EXTENSION) {
			if (logging.getInstance().pproxyReady())
				logging.getInstance().pproxy(LOG_SOURCE, methodName, "BLOCKED: Extension");
			String code = "" + 200000;
			String extensionGroupName = "";

			// The same fallback applies here: with no extension group found, the name is empty and
			// the code stays at 200000.
			utilBlockedContentGroupInfo blockedExtensionGroup = ConnectionInfo.config.contentXmlReader.findExtensionGroup(categoryGroupName);
			if (blockedExtensionGroup != null) {
				extensionGroupName = blockedExtensionGroup.nameGet();
				code = "" + (200000 + blockedExtensionGroup.catIndexGet());
			}

			result = buildFormattedResponse(FORBIDDEN_STATUS_LINE, EXTENSION_PAGE_HTML, new Object[] { extensionGroupName }, connection);
			result.setCode("" + code);
		} else {
			// The banner/ad test comes before the redirect test, so banner and ad categories
			// always get the fixed 403 page and never a redirect. That page has no placeholders,
			// so args go unused.
			if (listhackInterface.getInstance().isBannerAdCategory(categoryIndex)) {
				if (logging.getInstance().pproxyReady())
					logging.getInstance().pproxy(LOG_SOURCE, methodName, "BLOCKED: BANNER AND AD Category");
				result = buildFormattedResponse(FORBIDDEN_STATUS_LINE, BANNER_AD_PAGE_HTML, args, connection);
				
			}
			else if(UrlDownloader.isValidUrl(webMessage))	{
				if(logging.getInstance().pproxyReady())
					logging.getInstance().pproxy(LOG_SOURCE, methodName, "BLOCKED: Redirection");
				result = buildFormattedResponse(REDIRECT_STATUS_LINE, REDIRECT_PAGE_HTML, args, connection);
				result.setHeader("Location", webMessage);
			} 
			else {
				// HTTPS blocks use the fixed SECURE page instead of the customer template.
				if(usingHttps)	{
					if(logging.getInstance().pproxyReady())
						logging.getInstance().pproxy(LOG_SOURCE, methodName, "BLOCKED: SECURE site");
					result = buildFormattedResponse(FORBIDDEN_STATUS_LINE, SECURE_PAGE_HTML, args, connection);
				} 
				else {
					if(logging.getInstance().pproxyReady())
						logging.getInstance().pproxy(LOG_SOURCE, methodName, "BLOCKED: NORMAL site");
					
					//make the blocked URL wrappable in the page
					args[1] = StringUtils.makeUrlWrapable((String)args[1]);
					// The customer message is the template here; if it is null,
					// buildFormattedResponse produces an empty body.
					result = buildFormattedResponse(FORBIDDEN_STATUS_LINE, webMessage, args, connection);
				}
			}		
			
			// Set after whichever of the three pages above was chosen, so every non-search,
			// non-content, non-extension block gets the 100000-based code.
			String coddy = "" + (100000 + categoryIndex);

			result.setCode(coddy);
		}
		
		return result;
	}
	
	/*
	 *Custom NTLM-type 
	 */
	public final static HttpResponse2 buildNtlmChallengeResponse(String protocolName,
			String viaHost, String token, boolean doKeepAlive) {
		
		String methodName = "buildNTLMChallengeMessage";

		// The 407 carries the NTLM token in Proxy-Authenticate and no body. With protocolName
		// "HTTP/1.1", the first line is "HTTP/1.1 407 Authorization Required".
		HttpResponse2 challenge = new HttpResponse2();
		challenge.setFirstHeaderLine(protocolName +
				" 407 Authorization Required");
		challenge.addHeader("Via", viaHost + " SAP");
		challenge.addHeader("Proxy-Authenticate", "NTLM " + token);
		challenge.addHeader("Pragma", "no-cache");
		challenge.addHeader("Cache-Control", "no-cache");

		challenge.addHeader("Content-Type", "text/html");
		
		// Keep-alive is set unconditionally here, unlike the setKeepAliveIfNeeded path used by the
		// page builders.
		if(doKeepAlive) {
			challenge.setKeepAliveHeader();
			challenge.setProxyConnectionKeepAlive();
		}
		else {
			challenge.setConnectionClose();
			challenge.setProxyConnectionClose();
		}
		
		// The length is stated explicitly because no content is set on this response.
		challenge.addHeader("Content-Length", "0");
		challenge.seal();

		return challenge;
	}
	
	/**
	 * A null array passes through as null, and elements that are not Strings, such as an Integer
	 * category index, are left unchanged. For example, the String "<b>" becomes "&lt;b&gt;". The
	 * copy is shallow, which is enough because Strings are replaced, not modified.
	 */
	private static Object[] escapeHtmlArgs(Object[] args) {
		if (args == null) {
			return null;
		}
		Object[] escaped = args.clone();
		for (int i = 0; i < escaped.length; i++) {
			if (escaped[i] instanceof String) {
				escaped[i] = HtmlEscapers.htmlEscaper().escape((String) escaped[i]);
			}
		}
		return escaped;
	}
	
	/**
	 * Returns the uid of the same policy block that evaluateBlock looks up for this device and
	 * group.
	 */
	public static String lookupUid(DeviceAddress deviceAddress, String categoryGroupName) {
		String uid = "Unknown";
		uid = ServiceLocator.getBlock(deviceAddress, categoryGroupName).uidGet();
		return uid;
	}
}
