/*
 * Upload result payload read by Jackson, with unknown JSON properties ignored.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtherwiseUploadResult {
    private boolean success;
}
