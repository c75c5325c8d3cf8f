package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A hit on a host of the named domain list is not a visit.
 */
public class DomainPopulator implements VisitFilter {
	private final String name;
	private final StringPairPredicate domainList;
	private final AtomicInteger domainHits = new AtomicInteger(0);

	public DomainPopulator(String name, StringPairPredicate domainList) {
		this.name = name;
		this.domainList = domainList;
	}

	@Override
	public boolean filter(MetricLogRecord ev) {
		if (Boolean.TRUE.equals(domainList.apply(ev.getRequest().getDomain(), ev.getRequest().getUrl()))) {
			domainHits.incrementAndGet();
			return false;
		}
		return true;
	}

	@Override
	public void start() {
		stop();
	}

	@Override
	public void stop() {
		if (AppLogger.getInstance().isInfoEnabled()) {
			AppLogger.getInstance().info("VisitByDomain-" + name, "flush", String.format("%d hits on the %s domain list", domainHits.get(), name));
		}
		domainHits.set(0);
	}
}
