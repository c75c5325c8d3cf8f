package unnamed;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The network segments of a customer: kept by id and rank, and looked up by the address that
 * falls in them.
 */
public interface AddressLookup<T> {

	List<T> getAll();

	Optional<T> findById(int id);

	Optional<T> getById(int id);

	/** Stores a new segment and returns it with its id. */
	T add(T segment);

	T update(T segment);

	/** Removes the segment with the id and returns it; empty when there is none. */
	Optional<T> remove(int id);

	/** New ranks by segment id. */
	void updateRanks(Map<Integer, Integer> ranks);

	/** The segments that the address falls in. */
	List<T> findByAddress(InetAddress address);

	/** The segments other than ruleId whose definition matches the given one. */
	List<T> countMatching(IpSpec definition, int ruleId);
}
