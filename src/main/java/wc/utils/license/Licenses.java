/*
 * Wraps a list of License records as one object with Lombok accessors.
 */
package wc.utils.license;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Licenses {
    private List<License> licenses;
}
