package unnamed;

import eu.bitwalker.useragentutils.Browser;

/**
 * Sets the browser of each record from its user agent. A missing, empty or "none" agent leaves
 * the browser unset.
 */
public class BrowserPopulator implements EventFilter {

	@Override
	public boolean filter(MetricLogRecord event) {
		final String agent = event.getRequest().getUseragent();
		if (agent != null && !agent.isEmpty() && !"none".equalsIgnoreCase(agent)) {
			event.getBrowserInfo().setBrowser(Browser.parseUserAgentString(agent));
		}
		return true;
	}
}
