package unnamed;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * A thread-safe queue that holds at most a given number of elements: when it is full, offering a
 * new element drops the oldest, so a real-time view always shows the latest entries.
 */
public class BoundedBlockingQueue<T> {
	private final Deque<T> elements = new ArrayDeque<>();
	private int capacity;

	public BoundedBlockingQueue(int capacity) {
		this.capacity = Math.max(1, capacity);
	}

	public synchronized boolean offer(T element) {
		elements.addLast(element);
		trim();
		return true;
	}

	/**
	 * Moves every element, oldest first, into the collection.
	 *
	 * @return how many elements were moved
	 */
	public synchronized int drainTo(Collection<? super T> target) {
		int count = elements.size();
		target.addAll(elements);
		elements.clear();
		return count;
	}

	/**
	 * A smaller capacity drops the oldest elements beyond it.
	 */
	public synchronized void setCapacity(int capacity) {
		this.capacity = Math.max(1, capacity);
		trim();
	}

	private void trim() {
		while (elements.size() > capacity) {
			elements.removeFirst();
		}
	}
}
