/*
 * Turns VPN login, IP-assignment and logout log entries into session records kept in a session
 * matcher store. Every entry first goes to the optional downstream processor and is then
 * dispatched on its type. A login opens a session, unless one is already active for the same user
 * on another server, and first closes an older session on the same assigned IP. An IP assignment
 * fills in the assigned IP of the matching open session. A logout closes the matching session, or
 * if none matches, builds a whole session from its time online. Updates are written as difference
 * records computed against the stored session.
 */
package unnamed;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import wc.reporter.parsers.records.consumers.vpn.VpnSession;

public class VpnSessionTracker extends AbstractTypeRecordConsumer {
	
	private static final String componentName = "VpnSessionTracker";
	private final VpnSessionMatcher sessionStore;
	
	private final Optional<RecordProcessor> downstream;

	public VpnSessionTracker(VpnSessionMatcher sessionStore) {
		this(sessionStore, Optional.empty());
	}
	
	public VpnSessionTracker(VpnSessionMatcher sessionStore, Optional<RecordProcessor> processor) {
		super(VpnRecord.class);
		this.sessionStore = sessionStore;
		this.downstream = processor;
	}
	
	private String combineKey(String baseKey, String newKey) {
		return newKey + "_" + baseKey;
	}
	
	/**
	 * Starts from the shared fields, then moves the entry's timestamp into the logoff time and
	 * clears the start time. The session then holds when it ended, plus the reported time online
	 * and bytes.
	 */
	private VpnSession buildLogoffSession(VpnLogoutRecord logoutRecord) {
		VpnSession session = buildLoginSession(logoutRecord);
		session.setLogoffDateTime(session.getDateTime());
		session.setTimeonline(logoutRecord.getTimeOnline());
		session.setBytes(logoutRecord.getBytes());
		session.setDateTime(null);
		return session;
	}
	
	/**
	 * Copies the fields every VpnRecord carries, using the config id as the session id; it serves
	 * login, assignment and logout entries alike.
	 */
	private VpnSession buildLoginSession(VpnRecord logoutRecord) {
		VpnSession session = new VpnSession();
		session.setId(logoutRecord.getConfigId());
		session.setSource(logoutRecord.getSource());
		session.setDateTime(logoutRecord.getDatetime());
		session.setIp(logoutRecord.getIpAddress());
		session.setUsername(logoutRecord.getUsername());
		session.setGroup(logoutRecord.getGroup());
		session.setAssignedIp(logoutRecord.getAssignedIp());
		session.setVpnServer(logoutRecord.getVpnServer());
		session.setDeviceName(logoutRecord.getDeviceName());
		session.setDeviceOs(logoutRecord.getDeviceOs());
		return session;
	}
	
	/**
	 * With both ends known, time online becomes their difference in whole seconds but at least 1:
	 * 10:00:00 to 10:45:00 gives 2700, and equal or reversed times give 1. With only the logoff
	 * time and a positive time online, the start is derived: logoff 10:30:00 minus 1800 gives
	 * 10:00:00. Otherwise nothing changes.
	 */
	private void reconcileTimes(VpnSession session) {
		if(session.getDateTime() != null && session.getLogoffDateTime() != null) {
			session.setTimeonline(Math.max(1, Duration.between(session.getDateTime(), session.getLogoffDateTime()).getSeconds()));
		} else if(session.getTimeonline() > 0 && session.getDateTime() == null && session.getLogoffDateTime() != null) {
			session.setDateTime(session.getLogoffDateTime().minus(Duration.ofSeconds(session.getTimeonline())));
		}
	}

	/**
	 * A login is redundant only when the store has a match for the same user and assigned IP at
	 * that time whose VPN server differs. Objects.equals treats two null servers as the same.
	 * Without a user or an assigned IP, no lookup is made and the login is kept.
	 */
	private boolean isRedundantConnection(VpnSession connection) {
		VpnSession query = new VpnSession();
		if(connection.getUsername() == null ||
				connection.getAssignedIp() == null) {
			return false;
		}
		query.setAssignedIp(connection.getAssignedIp());
		query.setUsername(connection.getUsername());
		query.setDateTime(connection.getDateTime());
		Optional<VpnSessionMatcher.SessionMatch> match = sessionStore.findMatch(query);
		
		if (match.isPresent()) {
			VpnSession session = match.get().getSession();
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, "checkForRedundantConnection", String.format("Existing active session found: %s", session));
			}
			if(!Objects.equals(connection.getVpnServer(), session.getVpnServer())) {
				if(AppLogger.instance().isWarnEnabled()) {
					AppLogger.instance().warn(componentName, "checkForRedundantConnection", String.format("Existing active session found on server: %s for private ip: %s and user: %s", session.getVpnServer(), connection.getAssignedIp(), connection.getUsername()));
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds a session on the same assigned IP and server at the new login's time and closes it, so
	 * the older session ends where the new one begins. Logins with no assigned IP, or an empty
	 * one, skip this check.
	 */
	private void checkForUnclosedSession(VpnSession connection) {
		if(connection.getAssignedIp() == null || connection.getAssignedIp().isEmpty()) {
			return;
		}
		
		VpnSession query = new VpnSession();
		query.setAssignedIp(connection.getAssignedIp());
		query.setVpnServer(connection.getVpnServer());
		query.setDateTime(connection.getDateTime());
		Optional<VpnSessionMatcher.SessionMatch> match = sessionStore.findMatch(query);
		
		if (match.isPresent()) {
			VpnSession session = match.get().getSession();
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, "checkForUnclosedActiveSession", String.format("Existing active session found: %s", session));
			}
			// Close the previous session at the start time of the new one
			VpnSession updateRecord = new VpnSession();
			// Only the start and logoff times go into the update, so reconcileTimes sets its time
			// online: a start of 09:00:00 and a new login at 09:20:00 give 1200 seconds.
			updateRecord.setDateTime(session.getDateTime());
			updateRecord.setLogoffDateTime(connection.getDateTime());
			reconcileTimes(updateRecord);
			VpnSession differenceRecord = VpnSession.createDifferenceSession(session, updateRecord);
			boolean status = sessionStore.updateSession(match.get().getKey(), differenceRecord);
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, "checkForUnclosedActiveSession", String.format("Closed active session found: %s. %s", differenceRecord, status));
			}
		}
	}

	@Override
	public void accept(LogEntry t) {
		String method = "accept";
		// Downstream sees every entry, including ones this tracker later skips or rejects.
		this.downstream.ifPresent(d -> d.process(t));
		if (t instanceof VpnLoginRecord) {
			VpnLoginRecord loginRecord = (VpnLoginRecord) t;
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, method, String.format("New login record found: %s", loginRecord));
			}
			VpnSession session = buildLoginSession(loginRecord);
			if(isRedundantConnection(session)) {
				if (AppLogger.instance().isDebugEnabled()) {
					AppLogger.instance().debug(componentName, method, String.format("Redundant VpnSession: %s", session));
				}
				return;
			}
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, method, String.format("New VpnSession: %s", session));
			}
			
			// Runs before the insert, so the lookup cannot return the session that is being added.
			checkForUnclosedSession(session);
			sessionStore.insertSession(session);
		} else if (t instanceof VpnIpAssignmentRecord) {
			VpnIpAssignmentRecord ipAssignmentRecord = (VpnIpAssignmentRecord) t;
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, method, String.format("New ip assignment record found: %s", ipAssignmentRecord));
			}
			
			VpnSession query = buildLoginSession(ipAssignmentRecord);
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, method, String.format("Vpn Session to check: %s", query));
			}
			
			// Leaves the assigned IP out of the lookup query, so the match rests on the remaining
			// copied fields and the timestamp.
			query.setAssignedIp(null);
			Optional<VpnSessionMatcher.SessionMatch> match = sessionStore.findMatch(query);
			
			if (match.isPresent()) {
				VpnSession session = match.get().getSession();
				if (AppLogger.instance().isDebugEnabled()) {
					AppLogger.instance().debug(componentName, method, String.format("Existing active session found: %s", session));
				}

				VpnSession updateRecord = buildLoginSession(ipAssignmentRecord);
				// Clears the timestamp, so the update carries the assignment's other fields,
				// including the assigned IP, but not its time.
				updateRecord.setDateTime(null);
				VpnSession differenceRecord = VpnSession.createDifferenceSession(session, updateRecord);
				
				boolean status = sessionStore.updateSession(match.get().getKey(), differenceRecord);
				if (AppLogger.instance().isDebugEnabled()) {
					AppLogger.instance().debug(componentName, method, String.format("Updated active session with assigned ip: %s. %s", differenceRecord, status));
				}
			} else {
				if (AppLogger.instance().isErrorEnabled()) {
					AppLogger.instance().error(componentName, method, String.format("ERROR: Skip entry because No login record for ip assignment %s.", ipAssignmentRecord));
				}
			}
		} else if (t instanceof VpnLogoutRecord) {
			VpnLogoutRecord logoutRecord = (VpnLogoutRecord) t;
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, method, String.format("Logout record found: %s", logoutRecord));
			}
			
			VpnSession logoutSession = buildLogoffSession(logoutRecord);
			if (AppLogger.instance().isDebugEnabled()) {
				AppLogger.instance().debug(componentName, method, String.format("Vpn Session to check: %s", logoutSession));
			}
			VpnSession query = new VpnSession();
			query.setIp(logoutSession.getIp());
			query.setUsername(logoutSession.getUsername());
			query.setAssignedIp(logoutSession.getAssignedIp());
			query.setVpnServer(logoutSession.getVpnServer());
			// The session is looked up at its logoff time, because the logoff session has no start
			// time.
			query.setDateTime(logoutSession.getLogoffDateTime());
			
			Optional<VpnSessionMatcher.SessionMatch> match = sessionStore.findMatch(query);
			if(!match.isPresent()) {
				// With no matching login and no time online, the session's start cannot be placed,
				// so the entry is dropped. Otherwise the start is derived as logoff minus time
				// online, and a new session is inserted.
				if(logoutSession.getTimeonline() == 0) {
					if (AppLogger.instance().isErrorEnabled()) {
						AppLogger.instance().error(componentName, method, String.format("ERROR: Skip entry because No login record and no time online field for %s.", logoutRecord));
					}
					return;
				}
				//create a new record from the logout
				reconcileTimes(logoutSession);
				if (AppLogger.instance().isDebugEnabled()) {
					AppLogger.instance().debug(componentName, method, String.format("Inserting VPN Session record created from logout %s -> %s", logoutRecord, logoutSession));
				}
				boolean status = sessionStore.insertSession(logoutSession);
				if (AppLogger.instance().isDebugEnabled()) {
					AppLogger.instance().debug(componentName, method, String.format("Inserting VPN Session record created from logout result %s. %s", status, logoutSession));
				}
			} else {
				VpnSession existingSession = match.get().getSession();
				// When the stored start is present, reconcileTimes recomputes time online from the
				// two timestamps and replaces the value the logout reported.
				logoutSession.setDateTime(existingSession.getDateTime());
				reconcileTimes(logoutSession);
				VpnSession updateSession = VpnSession.createDifferenceSession(existingSession, logoutSession);
				if (AppLogger.instance().isDebugEnabled()) {
					AppLogger.instance().debug(componentName, method, String.format("Updating VPN Session record with logout data %s -> %s", logoutRecord, updateSession));
				}
				boolean status = sessionStore.updateSession(match.get().getKey(), updateSession);
				if (AppLogger.instance().isDebugEnabled()) {
					AppLogger.instance().debug(componentName, method, String.format("Updating VPN Session record with logout data result %s. %s", status, updateSession));
				}
			}
		} else {
			// Entries of any other type are logged and otherwise ignored; downstream has already
			// seen them.
			if (AppLogger.instance().isErrorEnabled()) {
				AppLogger.instance().error(componentName, method, String.format("ERROR: Invalid Record Type %s", t));
			}
		}
	}
}
