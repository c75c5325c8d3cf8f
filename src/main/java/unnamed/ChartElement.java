package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One data series of a chart: a title, a colour (the subtitle) and a group of values per x key,
 * one value for each server (source) that reports the key. The value of a key is the sum of its
 * group.
 */
public class ChartElement {

	private String title = "";
	private String subtitle;
	private Map<String, ReportGroup> groups;

	public ChartElement(int expectedSize) {
		this.groups = new LinkedHashMap<>(Math.max(16, expectedSize * 2));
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

	/**
	 * The series colour, null when it has none of its own.
	 */
	public String getSubtitle() {
		return subtitle;
	}

	public void addValue(String key, long value, String color, String source) {
		groups.computeIfAbsent(key, k -> new ReportGroup()).add(value, color, source);
	}

	public Long getMaxValue() {
		return groups.values().stream().mapToLong(ReportGroup::getSum).max().orElse(0L);
	}

	public Long getMinValue() {
		return groups.values().stream().mapToLong(ReportGroup::getSum).min().orElse(0L);
	}

	/**
	 * Orders the keys: numerically when every key is a number (hours, days), else by text.
	 */
	public void sortKeys() {
		List<String> keys = new ArrayList<>(groups.keySet());
		boolean numeric = keys.stream().allMatch(k -> k.matches("-?\\d+"));
		keys.sort(numeric ? Comparator.comparingLong(Long::parseLong) : Comparator.naturalOrder());
		Map<String, ReportGroup> sorted = new LinkedHashMap<>();
		keys.forEach(k -> sorted.put(k, groups.get(k)));
		groups = sorted;
	}

	/**
	 * Divides every value by the divisor, e.g. KB into MB.
	 */
	public void normalize(long divisor) {
		groups.values().forEach(g -> g.divide(divisor));
	}

	public List<String> getKeys() {
		return new ArrayList<>(groups.keySet());
	}

	/**
	 * The values reported for a key, null when none is.
	 */
	public ReportGroup getGroup(String key) {
		return groups.get(key);
	}

	public Long getValue(String key) {
		ReportGroup group = groups.get(key);
		return group == null ? null : group.getSum();
	}

	/**
	 * The colour a key came with, else the series colour.
	 */
	public String getColor(String key) {
		ReportGroup group = groups.get(key);
		String color = group == null || group.getValues().isEmpty() ? null : group.getColour(group.getValues().get(0));
		return color != null ? color : subtitle == null ? "" : subtitle;
	}

	public String getSource(String key) {
		ReportGroup group = groups.get(key);
		return group == null ? null : group.getSource();
	}

	@Override
	public String toString() {
		return "ChartElement{title=" + title + ", colour=" + subtitle + ", values=" + groups + "}";
	}
}
