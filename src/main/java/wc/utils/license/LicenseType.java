/*
 * Holds a license's type and data as two plain strings.
 */
package wc.utils.license;

import lombok.Data;

@Data
public class LicenseType {

    private String type;
    private String data;

}
