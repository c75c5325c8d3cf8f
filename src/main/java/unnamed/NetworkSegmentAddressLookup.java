package unnamed;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The network segment rules of one installation, kept in a segment store: lookup by rule id or
 * address, in rank order, and changes written back to the store.
 */
public class NetworkSegmentAddressLookup implements AddressLookup<NetworkSegment> {

	private final SegmentStore<NetworkSegment> store;

	public NetworkSegmentAddressLookup(SegmentStore<NetworkSegment> store) {
		this.store = store;
	}

	@Override
	public synchronized List<NetworkSegment> getAll() {
		final List<NetworkSegment> segments = new ArrayList<>(store.load());
		segments.sort(Comparator.comparingInt(NetworkSegment::getNetwork));
		return segments;
	}

	@Override
	public Optional<NetworkSegment> findById(int id) {
		return getAll().stream().filter(s -> s.getId() == id).findFirst();
	}

	@Override
	public Optional<NetworkSegment> getById(int id) {
		return findById(id);
	}

	/**
	 * Stores a new rule under the next free rule id and returns it.
	 */
	@Override
	public synchronized NetworkSegment add(NetworkSegment segment) {
		final List<NetworkSegment> segments = getAll();
		final int id = segments.stream().mapToInt(NetworkSegment::getId).max().orElse(0) + 1;
		final NetworkSegment added = new NetworkSegment(segment.getLabel(), id, segment.getNetwork(), segment.getPolicy());
		segments.add(added);
		store.store(segments);
		return added;
	}

	/**
	 * Replaces the rule with the same rule id.
	 *
	 * @throws IllegalArgumentException when no rule has that id
	 */
	@Override
	public synchronized NetworkSegment update(NetworkSegment segment) {
		final List<NetworkSegment> segments = getAll();
		for (int i = 0; i < segments.size(); i++) {
			if (segments.get(i).getId() == segment.getId()) {
				segments.set(i, segment);
				store.store(segments);
				return segment;
			}
		}
		throw new IllegalArgumentException("Network Segment ID " + segment.getId() + " not found.");
	}

	/**
	 * Removes the rule with the rule id and returns it; empty when no rule has that id.
	 */
	@Override
	public synchronized Optional<NetworkSegment> remove(int id) {
		final List<NetworkSegment> segments = getAll();
		final Optional<NetworkSegment> removed = segments.stream().filter(s -> s.getId() == id).findFirst();
		if (removed.isPresent()) {
			segments.remove(removed.get());
			store.store(segments);
		}
		return removed;
	}

	/**
	 * Gives the rules named by rule id their new rank; the others keep theirs.
	 */
	@Override
	public synchronized void updateRanks(Map<Integer, Integer> ranks) {
		store.store(getAll().stream()
				.map(s -> ranks.containsKey(s.getId()) ? new NetworkSegment(s.getLabel(), s.getId(), ranks.get(s.getId()), s.getPolicy()) : s)
				.collect(Collectors.toList()));
	}

	@Override
	public List<NetworkSegment> findByAddress(InetAddress address) {
		return getAll().stream().filter(s -> s.getPolicy().matchesAddress(address)).collect(Collectors.toList());
	}

	/**
	 * The rules other than ruleId that cover the same addresses as the definition.
	 */
	@Override
	public List<NetworkSegment> countMatching(IpSpec definition, int ruleId) {
		return getAll().stream().filter(s -> s.getId() != ruleId && s.getPolicy().equals(definition)).collect(Collectors.toList());
	}
}
