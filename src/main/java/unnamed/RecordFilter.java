/*
 * Decides which MetricLogRecord entries a viewer receives and buffers the accepted ones in a
 * capacity-bounded queue that drain empties. offer runs accepts, a chain of checks on RTM origin,
 * interface URLs, user and group membership, category, 407 result, blocked state and tag; the
 * first failing check rejects the record. Subclasses override the start, stop, isPollable,
 * isActive and getStatus hooks, which here do nothing or return fixed values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RecordFilter {
	private final String name;
	private final DeviceAddress connection;
	private final Set<String> categories = new HashSet<>();
	/**
	 * Initial queue capacity; setLimit updates the queue and this field together.
	 */
	private int limit = 50;
	private int batchSize = 5;
	private boolean show407 = false;
	private boolean detailed = false;
	private boolean enabled = true;
	private boolean rtmOnly = false;
	private boolean onlyBlocked = false;
	private boolean wrapUrls = false;
	private String userFilter;
	
	private final BoundedBlockingQueue<MetricLogRecord> queue;
	private final PrincipalSet matcher;
	
	/**
	 * forceBlock is fixed false, so the interface URL check rejects every interface URL whenever
	 * passThrough is off, regardless of show407.
	 */
	private final boolean forceBlock = false;
	private boolean passThrough = false;
	
	public RecordFilter(String name, DeviceAddress connection) {
		this.name = name;
		this.connection = connection;
		this.matcher = PrincipalSetBuilder.create().withWrapper().withCache().withConfigProvider(connection).build();
		this.queue = new BoundedBlockingQueue<>(this.limit);
	}
	
	public boolean accepts(MetricLogRecord tx) {
		// passThrough skips every other check.
		if (passThrough) return true;
		if (rtmOnly && !tx.getMetrics().isRtm())
			return false;
		if (tx.getRequest().isInterfaceUrl() && !(forceBlock && !show407))
			return false;
		if (!matcher.isMember(tx.getUserInfo().getUsername(), tx.getUserInfo().getGroupname()))
			return false;
		// An empty category set means no category restriction.
		if (categories.isEmpty() == false && !categories.contains(tx.getMetrics().getCategory()))
			return false;
		if (!show407 && "407".equals(tx.getRequest().getResultCode()))
			return false;
		// Either the blocked flag or the blocked-content flag lets a record through.
		if (onlyBlocked && !tx.getMetrics().isBlocked() && !tx.getMetrics().isBlockedContent())
			return false;
		// A null userFilter disables this check; otherwise the record's tag must equal it, so a
		// record with no tag is rejected.
		if (userFilter != null && !Objects.equals(userFilter, tx.getInfo().getTag()))
			return false;
		
		return true;
	}
	
	public void offer(MetricLogRecord tx) {
		if (accepts(tx)) queue.offer(tx);
	}
	
	public List<MetricLogRecord> drain() {
		// Takes whatever is queued without waiting for more
		final List<MetricLogRecord> buffer = new ArrayList<>();
		// drainTo moves everything present at this moment into the new list; an empty queue gives
		// an empty list.
		queue.drainTo(buffer);
		return buffer;
	}

	public String getStatus() {
		return "";
	}

	public void addCategory(String category) {
		this.categories.add(category);
	}

	public void clearCategories() {
		this.categories.clear();
	}

	/**
	 * Replaces the whole set rather than merging.
	 */
	public void setCategories(Collection<String> categories) {
		clearCategories();
		this.categories.addAll(categories);
	}

	/**
	 * Returns the live set, so changes made by the caller affect accepts.
	 */
	public Collection<String> getCategories() {
		return this.categories;
	}

	public PrincipalSet getMatcher() {
		return this.matcher;
	}

	public void setLimit(int limit) {
		this.queue.setCapacity(limit);
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getBatchSize() {
		return this.batchSize;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setUserFilter(String userFilter) {
		this.userFilter = userFilter;
	}

	public String getUserFilter() {
		return userFilter;
	}

	public boolean isRtmOnly() {
		return rtmOnly;
	}

	public void setRtmOnly(boolean rtmOnly) {
		this.rtmOnly = rtmOnly;
	}

	public void setWrapUrls(boolean wrapUrls) {
		this.wrapUrls = wrapUrls;
	}

	public void setShowOnlyBlocked(boolean onlyBlocked) {
		this.onlyBlocked = onlyBlocked;
	}

	public void setShow407(boolean show407) {
		this.show407 = show407;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
	
	public boolean isShow407() {
		return this.show407;
	}

	public boolean isDetailed() {
		return this.detailed;
	}

	public void setPassThrough(boolean passthrough) {
		this.passThrough = passthrough;
	}
	
	public void start() {
	}
	
	public void stop() {
	}

	public boolean isPollable() {
		return false;
	}
	
	public boolean isActive() {
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Groups->").append(matcher.getGroupIds()).append(",");
		sb.append("Users->").append(matcher.getUsers()).append(",");
		sb.append("Cats->").append(categories).append(",");
		sb.append("Limit->").append(limit).append(",");
		sb.append("Show407->").append(show407);
			
		
		return sb.toString();
	}

}
