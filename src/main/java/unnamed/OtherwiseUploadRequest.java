/*
 * Describes a POST of collected top domains and audit entries to /api/list/otherwise/upload, with
 * the data serialized by Jackson as the body; subclasses supply onResult to handle the parsed
 * OtherwiseUploadResult.
 */
package unnamed;

import com.wc.utils.serialization.JacksonJSONSerialization;

import wc.list.otherwise.OtherwiseEntryData;

public abstract class OtherwiseUploadRequest extends SecureCall<OtherwiseUploadResult> {
    /** Entries and domains to upload to the service */
    private final OtherwiseEntryData entryData;

    public OtherwiseUploadRequest(OtherwiseEntryData entryData) {
        super(OtherwiseUploadResult.class);
        this.entryData = entryData;
    }

    @Override
    public SecureRequest.HttpMethod getMethod() {
        return SecureRequest.HttpMethod.POST;
    }

    @Override
    public String getBody() {
        return (new JacksonJSONSerialization<>(OtherwiseEntryData.class)).toJSON(entryData).toString();
    }

    @Override
    public String getUrl() {
        return "/api/list/otherwise/upload";
    }
}
