package unnamed;

import java.util.Objects;

/**
 * A network segment rule: its rule id (-1 until stored), its rank among the rules and the
 * addresses it covers.
 */
public abstract class NetworkSegmentBase {

	private final int id;
	private final int network;
	private final IpSpec policy;

	protected NetworkSegmentBase(int id, int network, IpSpec policy) {
		this.id = id;
		this.network = network;
		this.policy = policy;
	}

	public int getId() {
		return id;
	}

	/**
	 * The rank of the rule; lower ranks come first.
	 */
	public int getNetwork() {
		return network;
	}

	public IpSpec getPolicy() {
		return policy;
	}

	@Override
	public String toString() {
		return "id=" + id + ", rank=" + network + ", ipspec=" + policy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, network, policy);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final NetworkSegmentBase other = (NetworkSegmentBase) obj;
		return id == other.id && network == other.network && Objects.equals(policy, other.policy);
	}
}
