/*
 * Carries the details of a license request; Lombok supplies accessors, a no-arguments and an
 * all-fields constructor, a builder and toString.
 */
package wc.utils.license;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class LicenseRequest {

    private String uniqueId;

    private String internalIp;

    // product instance information
    private String product;
    private String serial;
    private String company;
    /**
     * Unlike License, which keeps only a date, this expiry also carries a time and zone.
     */
    private ZonedDateTime expirationDate;
    private List<String> components;
    private boolean eval;
    private int userCount;
    private String logon;
    private boolean active;
    private String apiKey;
}
