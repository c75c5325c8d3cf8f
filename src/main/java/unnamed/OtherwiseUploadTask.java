package unnamed;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import wc.list.otherwise.OtherwiseEntryData;

/**
 * Uploads the collected data and turns the service's reply into an OtherwiseUploadResponse for the
 * caller.
 */
public class OtherwiseUploadTask implements Callable<OtherwiseUploadResponse> {
    private final OtherwiseEntryData entryData;

    public OtherwiseUploadTask(OtherwiseEntryData entryData) {
        this.entryData = entryData;
    }

    /**
     * The response is filled in only from onResult. If that has not run by the time run() returns,
     * the caller gets success false with a null message and result.
     */
    @Override
    public OtherwiseUploadResponse call() {
        //Prepare a response object holding the upload result
        OtherwiseUploadResponse response = new OtherwiseUploadResponse();
        //Prepare the request to upload the Otherwise entry data to the service
        OtherwiseUploadRequest request = new OtherwiseUploadRequest(entryData) {
            // An "error" key in the JSON wins even when a result object was also parsed.
            @Override
            public void onResult(JSONObject json, OtherwiseUploadResult responseObject) {
                //If the JSON payload contains an "error", then set the response to use that error message otherwise success
                if(null != json && json.has("error")) {
                    response.setSuccess(false);
                    response.setMessage(json.getString("error"));
                }
                //If we have a null responseObject then we have a problem reading the payload
                else if(Optional.ofNullable(responseObject).isEmpty()) {
                    response.setSuccess(false);
                    response.setMessage("ERROR: reading otherwise upload result payload.");
                }
                //If we have a responseObject set the response data
                else {
                    try {
                        response.setSuccess(responseObject.isSuccess());
                        response.setResult(responseObject);
                    } catch (Throwable t) {
                        response.setSuccess(false);
                        response.setMessage(String.format("ERROR: Unable to process otherwise upload result.", t));
                    }
                }
            }
        };
        //Synchronously execute the prepared request
        (new SecureRequestRunner(request)).run();
        //return the formatted response
        return response;
    }
}
