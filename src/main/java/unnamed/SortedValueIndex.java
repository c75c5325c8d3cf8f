package unnamed;

import com.google.common.base.Optional;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Orders the stored records by a number field, e.g. results by their creation time, so the first
 * few can be listed.
 */
public class SortedValueIndex implements ForeignKeyIndex<JSONObject> {

	private final String valueField;
	private final ReportLookup naming;
	private final Comparator<Long> order;
	private final Map<String, Long> valuesById = new HashMap<>();

	public SortedValueIndex(String valueField, ReportLookup naming, Comparator<Long> order) {
		this.valueField = valueField;
		this.naming = naming;
		this.order = order;
	}

	/**
	 * The ids of the first records in the order, at most howMany.
	 */
	@Override
	public synchronized List<String> listKeys(int howMany) {
		return valuesById.entrySet().stream()
				.sorted(Map.Entry.comparingByValue(order))
				.limit(Math.max(0, howMany))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}

	@Override
	public synchronized void addEntry(Path inFile, JSONObject record) {
		String id = naming.resolveId(inFile.getFileName().toString());
		if (id != null && record.has(valueField)) {
			valuesById.put(id, record.optLong(valueField));
		}
	}

	@Override
	public synchronized void removeEntry(Path inFile, JSONObject record) {
		valuesById.remove(naming.resolveId(inFile.getFileName().toString()));
	}

	/**
	 * A sorted index has no foreign keys.
	 */
	@Override
	public Optional<String> findByForeignKey(String foreignKey) {
		return Optional.absent();
	}
}
