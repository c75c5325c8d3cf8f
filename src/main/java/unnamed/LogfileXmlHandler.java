package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a logfiles listing written with XmlFragments into one LogfileImportData per logfile element,
 * keyed by the file's full path.
 */
public class LogfileXmlHandler extends DefaultHandler {
	private final String uid;
	private final UserAccountStore format;
	private final Map<String, LogfileImportData> entries = new HashMap<>();
	private String prefix;
	private LogfileImportData current;

	/**
	 * @param uid the uid of the logfile configuration the files belong to
	 * @param format the database format of the configuration, or null for files
	 */
	public LogfileXmlHandler(String uid, UserAccountStore format) {
		this.uid = uid;
		this.format = format;
	}

	private static long number(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "path":
			prefix = attributes.getValue("prefix");
			break;
		case "logfile":
			current = new LogfileImportData();
			current.setName(attributes.getValue("name"));
			current.setPath(attributes.getValue("path"));
			current.setPrefix(prefix);
			current.setSuffix(uid);
			current.setBytes(number(attributes, "bytes"));
			current.setUncompressedBytes(number(attributes, "uncompressedbytes"));
			current.setListBornOnDate(number(attributes, "modified"));
			current.format = format;
			String status = attributes.getValue("status");
			for (int i = 6; i >= 0; i--) {
				current.setStatusIndex(i);
				if (current.getStatusName().equals(status)) {
					break;
				}
			}
			break;
		case "logtime":
			if (current != null) {
				current.setRecordedTimes(number(attributes, "start"), number(attributes, "stop"));
			}
			break;
		case "importtime":
			if (current != null) {
				current.setTimes(current.getListBornOnDate(), number(attributes, "start"), number(attributes, "stop"),
						number(attributes, "date"));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("logfile".equals(qName) && current != null) {
			entries.put(current.getFullPath(), current);
			current = null;
		}
	}

	public Map<String, LogfileImportData> getEntries() {
		return entries;
	}
}
