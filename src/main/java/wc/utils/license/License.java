/*
 * Holds one license record read from JSON; Lombok generates its accessors, equality and toString,
 * and Jackson skips any properties this class does not declare.
 */
package wc.utils.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class License {
    private Long id;
    private String company;
    private String supportPlan;
    private String instanceId;
    private String product;
    private List<String> components;
    private boolean eval;
    private String serial;
    /**
     * Read and written as a year-month-day string with no time or zone.
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private LocalDate expirationDate;
    private boolean disabled;
    private LicenseType licenseType;
}
