/*
 * Mutable settings for session tracking, with a default value for each setting. The constructor
 * seeds two excluded users and two excluded categories. List getters return the live lists, and
 * list setters replace them outright. toString prints every field.
 */
package wc.reporter.metric.processors;

import java.util.ArrayList;
import java.util.List;

public class SessionTrackerConfiguration {
	/**
	 * Defaults: a session closes after 20 idle minutes, and is kept only if it lasts at least 1
	 * minute and has at least 250 hits.
	 */
	private int sessionInactivityInMinutes = 20;
	private int minimumSessionDurationInMinutes = 1;
	private int minimumNumberOfHitsInSession = 250;
	private int maximumSessionDurationInHours = 8;
	/**
	 * Default of 20 threads and an 8-hour maximum session duration, stored here for readers of
	 * this configuration.
	 */
	private int numberOfThreads = 20;
    private boolean knownBrowserRequired = true;

	/**
	 * hitDomains and excludedDomains start empty, while the user and category lists are filled by
	 * the constructor.
	 */
	private List<String> hitDomains = new ArrayList<>();
	private List<String> excludedDomains = new ArrayList<>();
	private List<String> excludedCategories = new ArrayList<>();
    private List<String> excludedUsers = new ArrayList<>();

    public SessionTrackerConfiguration() {
        // Entries are stored verbatim; how they are matched is up to the code that reads the list.
        excludedUsers.add("*.$");
        excludedUsers.add("bypassed");

        excludedCategories.add("Advertisements/Tracking Sites");
        excludedCategories.add("System/Application Updates");
    }

    public int getSessionInactivityInMinutes() {
		return sessionInactivityInMinutes;
	}

	public void setSessionInactivityInMinutes(int sessionInactivityInMinutes) {
		this.sessionInactivityInMinutes = sessionInactivityInMinutes;
	}

	public int getMinimumSessionDurationInMinutes() {
		return minimumSessionDurationInMinutes;
	}

	public void setMinimumSessionDurationInMinutes(int minimumSessionDurationInMinutes) {
		this.minimumSessionDurationInMinutes = minimumSessionDurationInMinutes;
	}

	public int getMinimumNumberOfHitsInSession() {
		return minimumNumberOfHitsInSession;
	}

	public void setMinimumNumberOfHitsInSession(int minimumNumberOfHitsInSession) {
		this.minimumNumberOfHitsInSession = minimumNumberOfHitsInSession;
	}

	public int getMaximumSessionDurationInHours() {
		return maximumSessionDurationInHours;
	}

	public void setMaximumSessionDurationInHours(int maximumSessionDurationInHours) {
		this.maximumSessionDurationInHours = maximumSessionDurationInHours;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	public boolean isKnownBrowserRequired() {
		return knownBrowserRequired;
	}

	public void setKnownBrowserRequired(boolean knownBrowserRequired) {
		this.knownBrowserRequired = knownBrowserRequired;
	}

	/**
	 * Returns the live list, so adding to it changes this configuration directly.
	 */
	public List<String> getExcludedCategories() {
		return excludedCategories;
	}

	/**
	 * Replaces the whole list, including the seeded defaults; a list that omits them drops them.
	 * Null is stored as given.
	 */
	public void setExcludedCategories(List<String> excludedCategories) {
		this.excludedCategories = excludedCategories;
	}

    public List<String> getExcludedUsers() {
        return excludedUsers;
    }

    /**
     * Same replacement rule as the category setter: the seeded user entries are lost unless the
     * new list contains them.
     */
    public void setExcludedUsers(List<String> excludedUsers) {
        this.excludedUsers = excludedUsers;
    }

    public List<String> getHitDomains() {
		return hitDomains;
	}

	/**
	 * The list passed in is stored as is, so later changes the caller makes to it show up here.
	 */
	public void setHitDomains(List<String> hitDomains) {
		this.hitDomains = hitDomains;
	}

	public List<String> getExcludedDomains() {
		return excludedDomains;
	}

	public void setExcludedDomains(List<String> excludedDomains) {
		this.excludedDomains = excludedDomains;
	}

	@Override
	public String toString() {
		return "SessionTrackerConfiguration{" +
				"sessionInactivityInMinutes=" + sessionInactivityInMinutes +
				", minimumSessionDurationInMinutes=" + minimumSessionDurationInMinutes +
				", minimumNumberOfHitsInSession=" + minimumNumberOfHitsInSession +
				", maximumSessionDurationInHours=" + maximumSessionDurationInHours +
				", numberOfThreads=" + numberOfThreads +
				", knownBrowserRequired=" + knownBrowserRequired +
				", hitDomains=" + hitDomains +
				", excludedDomains=" + excludedDomains +
				", excludedCategories=" + excludedCategories +
				", excludedUsers=" + excludedUsers +
				'}';
	}
}
