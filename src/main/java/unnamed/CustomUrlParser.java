package unnamed;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an XML object script (see XmlObjectReader) and keeps every top level object it describes,
 * in document order: logfile configurations, reports, timeframes, list customisations and the
 * like.
 */
public class CustomUrlParser extends XmlObjectReader {
	private final List<Object> results = new ArrayList<>();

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

	/** The text of the objects the script made, one after the other. */
	public String getText() {
		StringBuilder text = new StringBuilder();
		for (Object result : results) {
			text.append(result);
		}
		return text.toString();
	}
}
