/*
 * SYSLOG_INACTIVITY_ALERT notification bound to DeviceAddress.fourSerial. It gathers broker stats
 * per server and session stats, and hasEntries reports whether either collection holds anything.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wc.utils.event.WCEvent;

public class SyslogInactivityEvent extends NotificationEvent implements WCEvent {

	public SyslogInactivityEvent() {
		super(EmailType.SYSLOG_INACTIVITY_ALERT);
		setAccount(DeviceAddress.fourSerial);
	}

	/**
	 * Copies the given map and list into this event's own collections, so later changes to the
	 * arguments do not show here. Both arguments must be non-null.
	 */
	public SyslogInactivityEvent(Map<ServerGroup.ServerStat, SyslogMessageBroker.BrokerStats> targets,
	                             List<FilteringSyslogEventConsumer.SessionStats> list) {
		super(EmailType.SYSLOG_INACTIVITY_ALERT);
		setAccount(DeviceAddress.fourSerial);
		sourceTargets.putAll(targets);
		activities.addAll(list);
	}

	public boolean hasEntries() {
		return !sourceTargets.isEmpty() || !activities.isEmpty();
	}

	public Map<ServerGroup.ServerStat, SyslogMessageBroker.BrokerStats> getSourceTargets() {
		return sourceTargets;
	}

	public List<FilteringSyslogEventConsumer.SessionStats> getActivities() {
		return activities;
	}

	/**
	 * Declared after the constructors but initialized before their bodies run, so putAll above
	 * fills an empty map. LinkedHashMap keeps insertion order, and the getters return these
	 * collections themselves.
	 */
	private final Map<ServerGroup.ServerStat, SyslogMessageBroker.BrokerStats> sourceTargets = new LinkedHashMap<>();
	private final List<FilteringSyslogEventConsumer.SessionStats> activities = new ArrayList<>();
}
