package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Normalizes the user name of each record and sets its group path from the directory. The group
 * of a user is cached for the cache duration (for good when none is given).
 */
public class UserPopulator implements EventFilter {

	private static final class CachedGroup {
		private final String group;
		private final Instant expiry;

		private CachedGroup(String group, Instant expiry) {
			this.group = group;
			this.expiry = expiry;
		}
	}

	private final GaiIdNormalizer normalizer;
	private final GaiDirectInterfaceWrapper directory;
	private volatile Optional<Duration> cacheDuration;
	private final Map<String, CachedGroup> groups = new ConcurrentHashMap<>();

	public UserPopulator(GaiIdNormalizer normalizer, GaiDirectInterfaceWrapper directory, Optional<Duration> cacheDuration) {
		this.normalizer = normalizer;
		this.directory = directory;
		this.cacheDuration = cacheDuration;
	}

	/**
	 * Changes how long a group is cached; groups already cached expire by the new duration.
	 */
	public void setCacheDuration(Duration duration) {
		this.cacheDuration = Optional.ofNullable(duration);
		groups.clear();
	}

	@Override
	public boolean filter(MetricLogRecord event) {
		final User user = event.getUserInfo();
		if (user.getUsername() == null || user.getUsername().isEmpty()) {
			return true;
		}
		final String name = normalizer.normalize(user.getUsername());
		user.setUsername(name);
		if (user.getGroupname() == null) {
			final Instant now = Instant.now();
			CachedGroup cached = groups.get(name);
			if (cached == null || (cached.expiry != null && now.isAfter(cached.expiry))) {
				cached = new CachedGroup(lookupGroup(name), cacheDuration.map(now::plus).orElse(null));
				groups.put(name, cached);
			}
			user.setGroupname(cached.group);
		}
		return true;
	}

	private String lookupGroup(String name) {
		final GaiUser node = directory.findNode(name);
		// Users outside the directory, or at its root, belong to the administrator's group.
		return node != null && node.getParentUid() != 0 ? directory.getUidPath(node.getParentUid()) : GaiDirectory.getAdminName();
	}

	@Override
	public void start() {
		groups.clear();
	}
}
