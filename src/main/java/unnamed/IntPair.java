package unnamed;

/**
 * Two ints kept together, such as the schedule and the confirmation setting of an import.
 */
public class IntPair {
	private int first;
	private int second;

	public IntPair() {
	}

	public IntPair(IntPair other) {
		this.first = other.first;
		this.second = other.second;
	}

	public int getFirst() {
		return first;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}
}
