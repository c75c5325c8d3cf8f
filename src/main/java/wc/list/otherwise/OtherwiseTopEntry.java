/*
 * Plain data holder; Lombok generates its getters, setters, equals, hashCode, toString and both
 * constructors.
 */
package wc.list.otherwise;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-arguments constructor takes the fields in declared order.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class OtherwiseTopEntry {
    private ZonedDateTime datetime;
    private String domain;
    /**
     * Boxed, so it stays null after the no-argument constructor.
     */
    private Long count;
    private String company;
    private String serial;
}
