package unnamed;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads an XML object script (see XmlObjectReader) and keeps every top level object it describes,
 * in document order: logfile configurations, reports, timeframes, list customisations and the
 * like.
 */
public class CustomUrlParser extends XmlObjectReader {
	private final List<Object> results = new ArrayList<>();
	private final List<Object> callResults = new ArrayList<>();

	public CustomUrlParser(String pathOrXml) {
		super(pathOrXml);
	}

	public CustomUrlParser(InputStream stream) {
		super(stream);
	}

	public CustomUrlParser(Reader reader) {
		super(reader);
	}

	@Override
	public void onObjectComplete(Object obj) {
		results.add(obj);
	}

	@Override
	protected void onCallResult(Object result) {
		callResults.add(result);
	}

	public List<Object> getResults() {
		return results;
	}

	public List<Object> getConfigurations() {
		return results;
	}

	public List<Object> getObjects() {
		return results;
	}

	public List<Object> getItems() {
		return results;
	}

	public List<Object> getCommands() {
		return results;
	}

	public List<Object> getEntries() {
		return results;
	}

	public List<Object> getList() {
		return results;
	}

	/**
	 * For a command script, a script that builds the list of its calls' results, in order (what an
	 * array member answers); otherwise the text of the objects the script made, one after the other.
	 */
	public String getText() {
		if (!callResults.isEmpty()) {
			StringBuilder script = new StringBuilder("<top>\n<object class=\"java.util.ArrayList\" />\n");
			for (Object result : callResults) {
				script.append(XmlWriter.writeCall("add", true, null, Collections.singletonList(result), ""));
			}
			return script.append("</top>\n").toString();
		}
		StringBuilder text = new StringBuilder();
		for (Object result : results) {
			text.append(result);
		}
		return text.toString();
	}
}
