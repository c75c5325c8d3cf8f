/*
 * Outcome of one upload: success flag, error message and parsed result, with Lombok accessors.
 */
package unnamed;

import lombok.Data;

@Data
public class OtherwiseUploadResponse {
    private String message;
    private boolean success;
    private OtherwiseUploadResult result;
}
