/*
 * Holds a list of classification entries, forwarding each Collection method it overrides to an
 * internal ArrayList, and adds lookups by name and by numeric index. Class initialization builds
 * two shared sets. INSTANCE holds the UNACCEPTABLE, ACCEPTABLE and NEUTRAL constants in index
 * order 2, 1, 0. LOCALIZED_DEFAULTS holds three separate entries with the same indices. copy
 * builds new entry objects, so a caller can change the copy without touching the entries of the
 * set it came from.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import wc.reporter.configurables.classification;

public class ClassificationIndexes implements Collection<classification>, Iterable<classification> {
	private List<classification> items = new ArrayList<classification>();
	
	/**
	 * Assigned in a later static block. Static initializers run in text order, so the three
	 * constants below are already built and localized when INSTANCE is filled.
	 */
	public final static ClassificationIndexes INSTANCE;
	public final static classification UNACCEPTABLE = new classification(2, "Unacceptable", "#FF9900", "adUnacceptable");
	public final static classification ACCEPTABLE = new classification(1, "Acceptable", "#669933", "adAcceptable");
	public final static classification NEUTRAL = new classification(0, "Neutral", "#888888", "adNeutral");
	public final static ClassificationIndexes LOCALIZED_DEFAULTS;

	static {
		UNACCEPTABLE.localizedNameSet("");
		ACCEPTABLE.localizedNameSet("");
		NEUTRAL.localizedNameSet("");
	}
	
	static {
		INSTANCE = new ClassificationIndexes();
		INSTANCE.add(UNACCEPTABLE);
		INSTANCE.add(ACCEPTABLE);
		INSTANCE.add(NEUTRAL);
	}
	
	static {
		LOCALIZED_DEFAULTS = new ClassificationIndexes();
		
		classification t;
		t = new classification(2, "", "#888888", "adNeutral");
		t.localizedNameSet("");
		LOCALIZED_DEFAULTS.add(t);
		
		t = new classification(1, "", "#888888", "adNeutral");
		t.localizedNameSet("");
		LOCALIZED_DEFAULTS.add(t);
		
		t = new classification(0, "", "#888888", "adNeutral");
		t.localizedNameSet("");
		LOCALIZED_DEFAULTS.add(t);
	}
	
	@Override
	public String toString() {
		return items.toString();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return items.toArray(a);
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return items.retainAll(c);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return items.containsAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return items.removeAll(c);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Only the backing lists are compared, so two sets are equal when they hold equal entries
		// in the same order.
		return o == this || (o instanceof ClassificationIndexes && items.equals(((ClassificationIndexes) o).items));
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return items.contains(o);
	}

	@Override
	public Iterator<classification> iterator() {
		return items.iterator();
	}

	@Override
	public boolean add(classification e) {
		return items.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return items.remove(o);
	}

	@Override
	public boolean addAll(Collection<? extends classification> c) {
		return items.addAll(c);
	}

	@Override
	public void clear() {
		items.clear();
	}

	/**
	 * Linear search that returns the first entry whose name equals the argument. A name that
	 * matches nothing throws IllegalArgumentException instead of returning null.
	 */
	public classification getByName(String name) {
		for (classification c : items) {
			if(c.nameGet().equals(name)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Invalid classification name " + name);
	}
	
	/**
	 * Same search by numeric index. If two entries share an index, the one added first wins.
	 */
	public classification getByIndex(int index) {
		for(classification c: items) {
			if(c.classificationIndexGet() == index) {
				return c;
			}
		}
		
		throw new IllegalArgumentException("Invalid classification index " + index);
	}
	
	/* returns a deep copy of this instance. */
	public ClassificationIndexes copy() {
		List<classification> copyItems = new ArrayList<classification>(items.size());
		classification t;
		
		for(classification c: items) {
			// Each entry is rebuilt from its index, name, color, label and localized name, so the
			// copy holds new objects rather than references to this set's entries.
			t = new classification(c.classificationIndexGet(), c.nameGet(), c.colorGet(), c.labelGet());
			t.localizedNameSet(c.localizedNameGet());
			copyItems.add(t);
		}
		
		ClassificationIndexes retval = new ClassificationIndexes();
		// The list is assigned directly and replaces the empty list made by the field initializer.
		retval.items = copyItems;
		return retval;
	}
}
