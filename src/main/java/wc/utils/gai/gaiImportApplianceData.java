/*
 * Fetches GAI text data from an appliance over HTTP instead of reading a local file. importFile
 * holds "host" or "host:port", and openReader requests the systemstatus page with the delimiter
 * and returns the body as a Reader. The inherited gaiImportTextfileData logic parses that body
 * with the token indexes set in the constructor. isImportNeeded always returns true and
 * getLastModifiedTime reports the current time, so every check leads to an import. toXml and
 * toJSON write out the settings.
 */
package wc.utils.gai;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.CommMessengerNonArray;
import unnamed.ConfigParser;
import unnamed.PageRequest;
import unnamed.StringUtils;

public final class gaiImportApplianceData extends gaiImportTextfileData {

	// Debug Section.
	private static final String CURRENT_CLASS_NAME = "gaiImportApplianceData";

	private String path;

	public gaiImportApplianceData() {
		super();
		this.path = "/systemstatus/gai.php?delimiter=";
		// Columns 1 to 9 carry user, full name, email and six parent levels; index 0 is not mapped
		// here.
		this.userTokenIndex = 1;
		this.fullnameTokenIndex = 2;
		this.emailTokenIndex = 3;
		this.parent1TokenIndex = 4 ;
		this.parent2TokenIndex = 5;
		this.parent3TokenIndex = 6;
		this.parent4TokenIndex = 7;
		this.parent5TokenIndex = 8;
		this.parent6TokenIndex = 9;
		this.delimiter = "|";
	}

	/**
	 * Open a reader to a url
	 * @return an open Reader
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public Reader openReader() throws IOException {
		String server = null;
		int port = -1;
		// "host:8443" gives host with port 8443, and "host:abc" falls back to 80. A string with no
		// colon, or with more than one colon, is used whole as the server with port 80.
		String[] split = importFile.split(":");
		if(split.length == 2 ) {
			server = split[0];
			port = ConfigParser.parseIntOr(80, split[1]);
		} else {
			server = importFile;
			port = 80;
		}

		PageRequest req;
		CommMessengerNonArray msgr = new CommMessengerNonArray(server, port,
				AppContext.instance.getSettings().getPassword());
		// The delimiter is passed to the page encoded for the query, so the request becomes
		// "/systemstatus/gai.php?delimiter=%7C".
		req = new PageRequest(path + URLEncoder.encode(delimiter, StandardCharsets.UTF_8));
		// The request is marked secure and waits up to 20000 ms, which is 20 seconds, before the
		// timeout check.
		req.setSecure(true);
		// The host value is the full importFile, including any port.
		req.setHost(importFile);
		msgr.send(req, 20000L);
		if(msgr.isTimedOut()) {
			throw new IOException("ERROR: Connection timed out.");
		}
		final String responseString = req.getPageContent();
		if(responseString.isEmpty())
			throw new IOException("ERROR: No data.");

		// A response that lacks the delimiter cannot be split into columns, so it is rejected
		// before any parsing.
		if(!responseString.contains(delimiter)) {
			throw new IOException("ERROR: Bad data.");
		}
		return new StringReader(responseString);
	}

	@Override
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t<new class=\"");
		sb.append(this.getClass().getName());
		sb.append("\">\n");
		sb.append("\t\t<set importFile=\"");
		sb.append(this.importFile);
		sb.append("\"/>\n");
		sb.append("\t\t<set path=\"");
		sb.append(this.path);
		sb.append("\"/>\n");
		sb.append("\t\t<set lastImportedTime=\"");
		sb.append(this.lastImportedTime);
		sb.append("\"/>\n");
		sb.append("\t\t<set lastModifiedTime=\"");
		sb.append(this.lastModifiedTime);
		sb.append("\"/>\n");
		sb.append("\t\t<set delimiterDecode=\"");
		// The delimiter is written hex-encoded under the name delimiterDecode.
		sb.append(StringUtils.encodeHexCharacters(this.delimiter));
		sb.append("\"/>\n");
		sb.append("\t</new>\n");

		return sb.toString();
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
				try {
					json.put("server", this.importFile);
					json.put("path", this.path);
				} catch (Exception e) {
					
				}
		return json;
	}

	@Override
	public long getLastModifiedTime() {
		// Returning the current time makes the source always look newer than the last import.
		return System.currentTimeMillis();
	}

	@Override
	public boolean isImportNeeded() {
		return true;
	}

	public void pathSet(String path) {
		this.path = path;
	}

	/**
	 * @return true when an appliance to import from is set
	 */
	public boolean isEnabled() {
		// A whitespace-only value counts as not set.
		return importFile != null && !importFile.trim().isEmpty();
	}

}
