package unnamed;

import java.util.LinkedHashMap;

/**
 * The series of a chart by name, kept in the order they were added, so the chart shows them in
 * that order.
 */
public class SeriesMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
