package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one x key of a chart series, one for each server (source) that reports it, in the
 * order they came, each with its colour.
 */
public class ReportGroup {

	private final List<Number> values = new ArrayList<>(1);
	private final List<String> colours = new ArrayList<>(1);
	private String source;

	void add(long value, String colour, String source) {
		values.add(value);
		colours.add(colour);
		if (this.source == null) {
			this.source = source;
		}
	}

	public List<Number> getValues() {
		return values;
	}

	/**
	 * The colour that came with the value, null when it came without one.
	 */
	public String getColour(Number value) {
		int index = values.indexOf(value);
		String colour = index < 0 ? null : colours.get(index);
		return colour == null || colour.isEmpty() ? null : colour;
	}

	String getSource() {
		return source;
	}

	long getSum() {
		return values.stream().mapToLong(Number::longValue).sum();
	}

	void divide(long divisor) {
		values.replaceAll(v -> v.longValue() / divisor);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
