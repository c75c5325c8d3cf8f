/*
 * Outcome of a license request; Lombok generates its getters and setters.
 */
package unnamed;

import lombok.Data;

import wc.utils.license.License;

@Data
public class LicenseRequestResponse {
    private String message;
    private boolean success;
    private License license;
}
