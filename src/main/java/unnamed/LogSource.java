/*
 * Source of log files and key-value settings. It has a readiness check, reset and start, lookups
 * by name, and a range given as a pair of Long values.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import wc.utils.xml.xmlLogfiles;

public interface LogSource {

	boolean isReady();

	void reset();

	void start();

	String getName();

	Collection<String> getNames();

	Set<xmlLogfiles> getLogfiles();

	xmlLogfiles getLogfile(String value);

	Map.Entry<Long, Long> getRange();

	String getValue(String key);

	boolean hasKey(String key);

}
