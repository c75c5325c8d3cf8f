/*
 * Fluent builder for logon metric log events: chained setters fill key, source IP, logon and a
 * subtype with its message, and build copies them into a new MetricLogEvent of type "logon". The
 * type setters and setData all write the message, so whichever is called last wins. Fields never
 * set stay null, and this builder never sets an id.
 */
package wc.config.adapter.common.event;

import java.time.ZonedDateTime;

public class LogonMetricLogEvents {
    private String logon;
    private String subtype;
    private String srcip;
    private String key;
    private String data;

    private LogonMetricLogEvents() {
    }

    public static LogonMetricLogEvents newEvent() {
        return new LogonMetricLogEvents();
    }

    public LogonMetricLogEvents setKey(String key) {
        this.key = key;
        return this;
    }

    public LogonMetricLogEvents setSrcip(String srcip) {
        this.srcip = srcip;
        return this;
    }

    public LogonMetricLogEvents setLogon(String logon) {
        this.logon = logon;
        return this;
    }


    /**
     * Both outcomes use subtype "login"; passing false selects the message with the "ERROR:"
     * prefix.
     */
    public LogonMetricLogEvents setTypeLogin(boolean success) {
        subtype = "login";
        data = success ? "User logged in." : "ERROR: user failed to login.";
        return this;
    }

    /**
     * Same subtype as a failed setTypeLogin, but its message has no "ERROR:" prefix.
     */
    public LogonMetricLogEvents setTypeLoginFail() {
        subtype = "login";
        data = "User failed to login.";
        return this;
    }

    public LogonMetricLogEvents setTypeLogout() {
        subtype = "logout";
        data = "User logged out.";
        return this;
    }

    public LogonMetricLogEvents setData(String data) {
        this.data = data;
        return this;
    }

    public MetricLogEvent build() {
        MetricLogEvent metricLogEvent = new MetricLogEvent();
        // The timestamp is taken when build runs, not when the builder was created, so each build
        // call gets its own time.
        metricLogEvent.setTimestamp(ZonedDateTime.now());
        metricLogEvent.setKey(key);
        metricLogEvent.setSrcip(srcip);
        metricLogEvent.setLogon(logon);
        metricLogEvent.setType("logon");
        metricLogEvent.setSubtype(subtype);
        metricLogEvent.setData(data);
        return metricLogEvent;
    }
}
