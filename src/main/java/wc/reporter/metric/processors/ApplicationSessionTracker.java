/*
 * Groups audit search hits into per-user sessions for one application, then drops sessions that
 * are too short or have too few hits. A caller calls start, passes batches of hits to accept, and
 * then calls stop. In accept, each hit either extends the user's open session (one whose duration
 * is still null) or closes it after an inactivity gap and opens a new one. stop sets the duration
 * of every session that is still open. getSessionsByUser exposes the resulting map, and accept
 * returns false once the parent context reports cancellation.
 */
package wc.reporter.metric.processors;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.elasticsearch.search.SearchHit;

import unnamed.SessionContext;
import unnamed.StringPairPredicate;

public class ApplicationSessionTracker implements IAuditSearchResponseParser {
	/**
	 * A null duration marks a session as still open, and accept and stop both depend on that.
	 * Fields marked JsonIgnore are left out of JSON, and numberOfHits is written under the name
	 * "hits".
	 */
	public static class ApplicationSession {
		@JsonIgnore
		private String docId;
		@JsonIgnore
		private String index;
		@JsonIgnore
		private String app;
		@JsonIgnore
		private String user;
		private ZonedDateTime start;
		private ZonedDateTime stop;
		private Duration duration;
		@JsonProperty("hits")
		private int numberOfHits;

		public void setDocId(String docId) {
			this.docId = docId;
		}

		public void setIndex(String index) {
			this.index = index;
		}

		public void setApp(String app) {
			this.app = app;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public void setStart(ZonedDateTime start) {
			this.start = start;
		}

		public void setStop(ZonedDateTime stop) {
			this.stop = stop;
		}

		public void setDuration(Duration duration) {
			this.duration = duration;
		}

		public void setNumberOfHits(int numberOfHits) {
			this.numberOfHits = numberOfHits;
		}

		public String getDocId() {
			return docId;
		}

		public String getIndex() {
			return index;
		}

		public String getApp() {
			return app;
		}

		public String getUser() {
			return user;
		}

		public ZonedDateTime getStart() {
			return start;
		}

		public ZonedDateTime getStop() {
			return stop;
		}

		public Duration getDuration() {
			return duration;
		}

		public int getNumberOfHits() {
			return numberOfHits;
		}

		@Override
		public String toString() {
			// start and stop are formatted without a null check, so both must be set before this
			// is called. Duration is printed as H:mm:ss, so 3,725,000 ms appears as "1:02:05".
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM d, yyyy, hh:mm:ss a");

			return "Session{"
					+ "app='" + app + '\''
					+ ", user='" + user + '\''
					+ ", start=" + start.format(formatter)
					+ ", stop=" + stop.format(formatter)
					+ ", duration=" + (duration != null ? DurationFormatUtils.formatDuration(duration.toMillis(), "H:mm:ss") : "null")
					+ ", docId='" + docId + '\''
					+ ", index='" + index + '\''
					+ '}';
		}
	}

	/**
	 * TreeMap keeps users in sorted key order, and each user's list holds sessions in the order
	 * they were added.
	 */
	private final Map<String, List<ApplicationSession>> sessionsByUser = new TreeMap<>();
	private final String appName;
	private final int sessionInactivityMinutes;
	private final int minimumDurationMinutes;
	private final int minimumHits;
	private final ZoneId zone;
	private final StringPairPredicate exactDomainMatcher;
	private final StringPairPredicate patternDomainMatcher;
	/**
	 * Polled at the end of each accept call to decide whether the caller should keep sending
	 * batches.
	 */
	private final Supplier<Boolean> cancelled;

	public ApplicationSessionTracker(String appName, SessionContext context) {
		this.appName = appName;
		this.sessionInactivityMinutes = context.getConfig().getSessionInactivityInMinutes();
		this.minimumDurationMinutes = context.getConfig().getMinimumSessionDurationInMinutes();
		this.minimumHits = context.getConfig().getMinimumNumberOfHitsInSession();
		this.exactDomainMatcher = context.getExactDomainMatcher();
		this.patternDomainMatcher = context.getPatternDomainMatcher();
		// Hit timestamps are relabelled into this zone in accept.
		this.zone = context.getStart().getZone();

		if (context.getParent().isPresent()) {
			// The parent's cancel flag is read again on every call, so a later cancellation is
			// still seen.
			cancelled = () -> context.getParent().get().isCancelled();
		} else {
			cancelled = () -> false;
		}
	}

	/**
	 * Clearing the duration reopens the session, so accept may pick it up and extend it. The list
	 * is created on first use. A null user key makes the TreeMap throw NullPointerException.
	 */
	public void addSession(ApplicationSession session) {
		session.duration = null;
		List<ApplicationSession> sessions = sessionsByUser.getOrDefault(session.user, new ArrayList<>());
		sessionsByUser.put(session.user, sessions);
		sessions.add(session);
	}

	/**
	 * Returns false when either domain matcher accepts the pair (domain, URL), or when
	 * supplementalcategory equals "multimedia" ignoring case. A hit with no domain skips both
	 * domain checks.
	 */
	private boolean isReportable(Map<String, Object> source) {
		// domain exclusions
		Object domain = source.get("domain");
		if (domain != null) {
			// When the source has no "url" key, the domain itself is passed as the URL.
			String fullUrl = source.getOrDefault("url", domain).toString();
			if (exactDomainMatcher.apply(domain.toString(), fullUrl)) {
				return false;
			}

			if (patternDomainMatcher.apply(domain.toString(), fullUrl)) {
				return false;
			}
		}

		// category exclusions
		Object supplementalCategory = source.get("supplementalcategory");
		if (supplementalCategory != null) {
			if ("multimedia".equalsIgnoreCase(supplementalCategory.toString())) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void start() {
		// nothing to do
	}

	@Override
	public boolean accept(SearchHit[] hits) {
		for (int i = 0; i < hits.length; i++) {
			Map<String, Object> source = hits[i].getSourceAsMap();
			// Every hit's source must carry "user" and "datetime", because both are dereferenced
			// with toString.
			String user = source.get("user").toString();
			List<ApplicationSession> applicationSessions = sessionsByUser.getOrDefault(user, new ArrayList<>());
			sessionsByUser.put(user, applicationSessions);

			// Picks a session whose duration is still null. If several are open, for example after
			// addSession, findAny may return any of them.
			Optional<ApplicationSession> existingSession = applicationSessions.stream().filter(s -> s.duration == null).findAny();
			// The timestamp is read as UTC, and withZoneSameLocal then keeps the wall-clock time
			// while changing the zone. So 10:00Z with a +02:00 zone becomes 10:00+02:00, which is
			// a different instant.
			ZonedDateTime date = ZonedDateTime.ofInstant(Instant.parse(source.get("datetime").toString()), ZoneId.of("UTC"))
					.withZoneSameLocal(zone);

			// A non-reportable hit never opens a session. It still adds to the hit count of an
			// open session, but it does not move that session's stop time.
			boolean reportable = isReportable(source);
			if (!existingSession.isPresent()) {
				if (reportable) {
					ApplicationSession session = new ApplicationSession();
					session.docId = hits[i].getId();
					session.index = hits[i].getIndex();
					session.app = appName;
					session.user = user;
					session.start = date;
					session.stop = date;
					session.numberOfHits = 1;
					applicationSessions.add(session);
				}
			} else {
				ApplicationSession session = existingSession.get();
				// toMinutes truncates. With the default 20-minute limit, a gap of 20m59s counts as
				// 20 and extends the session, while a 21-minute gap closes it.
				if (Duration.between(session.stop, date).toMinutes() > sessionInactivityMinutes) {
					session.duration = Duration.between(session.start, session.stop);
					// With the defaults (1 minute, 250 hits), a 5-minute session with 249 hits is
					// removed. The removal goes through the map, which holds the same list as
					// applicationSessions.
					if (session.duration.toMinutes() < minimumDurationMinutes || session.numberOfHits < minimumHits) {
						sessionsByUser.get(user).remove(session);
					}

					// If the hit that closed the session is not reportable, the user is left with
					// no open session until the next reportable hit.
					if (reportable) {
						ApplicationSession newSession = new ApplicationSession();
						newSession.docId = hits[i].getId();
						newSession.index = hits[i].getIndex();
						newSession.app = appName;
						newSession.user = user;
						newSession.start = date;
						newSession.stop = date;
						newSession.numberOfHits = 1;
						applicationSessions.add(newSession);
					}
				} else {
					if (reportable) {
						session.stop = date;
					}
					session.numberOfHits++;
				}
			}
		}

		// The whole batch is processed before cancellation is checked.
		return !cancelled.get();
	}

	/**
	 * Returns the live internal map, so changes made by the caller change the tracker's state.
	 */
	public Map<String, List<ApplicationSession>> getSessionsByUser() {
		return sessionsByUser;
	}

	@Override
	public void stop() {
		// calculate the duration at the end for the partially complete sessions
		sessionsByUser.values().stream().flatMap(List::stream).filter(s -> s.duration == null).forEach(s -> {
			// Sessions still open here skip the minimum-duration and minimum-hit checks that
			// accept applies on close, so a short trailing session stays in the map.
			s.duration = Duration.between(s.start, s.stop);
		});
	}
}
