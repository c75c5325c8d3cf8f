/*
 * In-memory index from a long field of JSON records to the resolved ids of the files holding them.
 * addEntry and removeEntry read the field named indexKey and resolve the file name through the
 * mapper. listKeys walks keys in keyComparator order and returns distinct ids. findByForeignKey
 * always returns absent.
 */
package unnamed;

import com.google.common.base.Optional;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;

/**
 * Non-synchronized
 */
public class LongColumnIndexer implements ForeignKeyIndex<JSONObject> {
	private static final String TAG = "ColumnLongMemoryIndexer";
	private final String indexKey;
	private final Multimap<Long, String> index;
	private final ReportLookup nameMapper;
	
	public LongColumnIndexer(String indexKey, ReportLookup nameMapper, Comparator<Long> keyComparator) {
		this.indexKey = indexKey;
		this.nameMapper = nameMapper;
		// TreeMultimap keeps keys sorted by keyComparator and, under each key, a sorted set of ids
		// in natural string order, so a repeated id under one key is stored once.
		this.index = TreeMultimap.create(keyComparator, new Comparator<String>() {
			@Override
			public int compare(String left, String right) {
				return left.compareTo(right);
			}
		});
	}

	@Override
	public List<String> listKeys(int recordLimit) {
		List<String> set = new ArrayList<String>();
		int i = 0;
		
		for(Map.Entry<Long, Collection<String>> longEntry: index.asMap().entrySet()) {
			// The limit is checked only between keys, so every new id of the current key is added
			// and the result can exceed recordLimit. Example: limit 2 with a first key holding 3
			// ids returns all 3.
			if(i >= recordLimit) {
				break;
			}
			
			for(String v: longEntry.getValue()) {
				// An id under several keys is listed once, at its first key; contains on the list
				// is a linear scan.
				if(!set.contains(v)){
					set.add(v);
					i++;
				}
			}
		}
		
		return set;
	}

	@Override
	public void addEntry(Path file, JSONObject json) {
		if(json.has(indexKey)) {
			try {
				// getLong throws JSONException when the value cannot be read as a long; the record
				// is then left out of the index and only logged.
				index.put(json.getLong(indexKey), nameMapper.resolveId(file.toFile().getName()));
			} catch (JSONException e) {
				if(logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(TAG, "addObjectToIndex", e);
				}
			}
		}
	}

	@Override
	public Optional<String> findByForeignKey(String fkRef) {
		return Optional.absent();
	}

	@Override
	public void removeEntry(Path file, JSONObject json) {
		if(json.has(indexKey)) {
			try {
				// Removal must produce the same key and id that addEntry stored; if the record's
				// value has changed since, the old pair stays in the index.
				index.remove(json.getLong(indexKey), nameMapper.resolveId(file.toFile().getName()));
			} catch (JSONException e) {
				if(logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(TAG, "removeObjectFromIndex", e);
				}
			}
		}
	}
}
