/*
 * Holds one module's health-notification settings as a Jackson-mapped bean: a level and a
 * frequency. The frequency is kept as a java.time.Duration but travels in JSON under the key
 * "freq" as an ISO-8601 duration string. The string getter and setter do the conversion. Equality
 * and hashing use only level and frequency, so configurations for different modules with the same
 * settings compare equal.
 */
package wc.config.adapter.common.health;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.time.Duration;
import java.util.Objects;

/**
 * HealthEventNotificationConfiguration Holds the configuration for
 * notification level and notification frequency for health record of any module
 *
 */
public class HealthEventNotificationConfiguration {

    public static enum NotificationLevel { NONE, ERROR, ALL }

    private String module;

    /**
     * Defaults to ALL, and neither constructor changes it.
     */
    private NotificationLevel level = NotificationLevel.ALL;

    /**
     * Defaults to one day, which serializes as "PT24H" because Duration.toString writes hours and
     * never day units.
     */
    @JsonProperty(value = "freq")
    private Duration frequency = Duration.ofDays(1);  // default frequency is daily

    public HealthEventNotificationConfiguration() {
    }

    /**
     * Leaves level at its default of ALL.
     */
    public HealthEventNotificationConfiguration(String module, Duration frequency) {
        this.module = module;
        this.frequency = frequency;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public NotificationLevel getLevel() {
        return level;
    }

    public void setLevel(NotificationLevel level) {
        this.level = level;
    }

    @JsonSetter("freq")
    public void setNotificationFrequencyString(String notificationFrequencyString) {
        // Accepts any ISO-8601 duration form, so "P1D" and "PT24H" both give the same one-day
        // Duration. Malformed text throws DateTimeParseException before the assignment, leaving
        // the old value in place.
        frequency = Duration.parse(notificationFrequencyString);
    }

    @JsonGetter("freq")
    public String getNotificationFrequencyString() {
        // Throws NullPointerException if frequency was set to null through setFrequency or the
        // constructor.
        return frequency.toString();
    }
    public Duration getFrequency() {
        return frequency;
    }

    public void setFrequency(Duration frequency) {
        this.frequency = frequency;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: module is left out of both, so the hash stays consistent with equality.
        int hash = 5;
        hash = 29 * hash + Objects.hashCode(this.level);
        hash = 29 * hash + Objects.hashCode(this.frequency);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HealthEventNotificationConfiguration other = (HealthEventNotificationConfiguration) obj;
        if (this.level != other.level) {
            return false;
        }
        if (!Objects.equals(this.frequency, other.frequency)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "HealthEventNotificationConfiguration{" + "level=" + level + ", notificationFrequency=" + frequency + '}';
    }


}
