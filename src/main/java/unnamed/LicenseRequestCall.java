/*
 * Defines the license request call: a POST to a fixed relative URL whose body is the
 * LicenseRequest serialized to JSON with Jackson. Subclasses supply onResult to receive the
 * License parsed from the reply.
 */
package unnamed;

import com.wc.utils.serialization.JacksonJSONSerialization;

import wc.utils.license.License;
import wc.utils.license.LicenseRequest;

public abstract class LicenseRequestCall extends SecureCall<License> {

    private static final String REQUEST_TYPE = "LicenseRequest";

    private final LicenseRequest request;

    public LicenseRequestCall(final LicenseRequest request) {
        // Tells SecureCall which type to parse the reply into.
        super(License.class);
        this.request = request;
    }

    @Override
    public SecureRequest.HttpMethod getMethod() {
        return SecureRequest.HttpMethod.POST;
    }

    @Override
    public String getBody() {
        return new JacksonJSONSerialization<>(LicenseRequest.class)
                .toJSON(request).toString();
    }

    @Override
    public String getUrl() {
        return "/api/license/request/v2";
    }
}
