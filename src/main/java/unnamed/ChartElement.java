package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One data series of a chart: a title, a colour (the subtitle) and a value per x key. Values for a
 * key that several servers report are added up; each key keeps the colour and source it first
 * came with.
 */
public class ChartElement {

	private String title = "";
	private String subtitle = "";
	private Map<String, Long> values;
	private final Map<String, String> colors;
	private final Map<String, String> sources;

	public ChartElement(int expectedSize) {
		this.values = new LinkedHashMap<>(Math.max(16, expectedSize * 2));
		this.colors = new HashMap<>();
		this.sources = new HashMap<>();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void addValue(String key, long value, String color, String source) {
		values.merge(key, value, Long::sum);
		colors.putIfAbsent(key, color);
		sources.putIfAbsent(key, source);
	}

	public long getMaxValue() {
		return values.values().stream().mapToLong(Long::longValue).max().orElse(0L);
	}

	/**
	 * Orders the keys: numerically when every key is a number (hours, days), else by text.
	 */
	public void sortKeys() {
		List<String> keys = new ArrayList<>(values.keySet());
		boolean numeric = keys.stream().allMatch(k -> k.matches("-?\\d+"));
		keys.sort(numeric ? Comparator.comparingLong(Long::parseLong) : Comparator.naturalOrder());
		Map<String, Long> sorted = new LinkedHashMap<>();
		keys.forEach(k -> sorted.put(k, values.get(k)));
		values = sorted;
	}

	/**
	 * Divides every value by the divisor, e.g. KB into MB.
	 */
	public void normalize(long divisor) {
		values.replaceAll((k, v) -> v / divisor);
	}

	public List<String> getKeys() {
		return new ArrayList<>(values.keySet());
	}

	public Long getValue(String key) {
		return values.get(key);
	}

	/**
	 * The colour a key came with, else the series colour.
	 */
	public String getColor(String key) {
		String color = colors.get(key);
		return color == null || color.isEmpty() ? subtitle : color;
	}

	public String getSource(String key) {
		return sources.get(key);
	}

	@Override
	public String toString() {
		return "ChartElement{title=" + title + ", colour=" + subtitle + ", values=" + values + "}";
	}
}
