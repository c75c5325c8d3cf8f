/*
 * Report details nested inside a report metric log event. Lombok generates accessors, equals,
 * hashCode and toString, and the @Builder on the constructor generates ReportEventBuilder, whose
 * fluent setters feed this constructor.
 */
package wc.config.adapter.common.event;

import java.time.ZonedDateTime;
import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
@Setter
public class ReportEvent {
    //Report type, data configuration, report date range, groups, users, categories, report status and request configuration
    private String type;
    private String dataConfiguration;
    private ZonedDateTime start;
    private ZonedDateTime stop;
    private ArrayList<String> groups;
    private ArrayList<String> users;
    private ArrayList<String> categories;
    private String  status;
    private String  request;

    @lombok.Builder
    public ReportEvent(String type, String dataConfiguration, ZonedDateTime start, ZonedDateTime stop, ArrayList<String> groups, ArrayList<String> users, ArrayList<String> categories, String status, String request) {
        this.type = type;
        this.dataConfiguration = dataConfiguration;
        this.start = start;
        this.stop = stop;
        this.groups = groups;
        this.users = users;
        this.categories = categories;
        this.status = status;
        this.request = request;
    }

    /**
     * Each call returns a new, empty builder; fields left unset are passed to the constructor as
     * null.
     */
    public static ReportEventBuilder builder() {
        return new ReportEventBuilder();
    }
}
