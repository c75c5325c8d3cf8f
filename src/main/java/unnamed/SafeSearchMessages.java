/*
 * Carries a device context's search-filter settings as JSON in both directions. The message reads
 * the SAFESEARCHENABLED and BLOCKTERMSENABLED customer-data booleans and the domain term store
 * into "safesearch", "blockterms" and "terms". The handler writes back whichever of those keys the
 * request holds. It answers with which keys it found, how many term groups it imported, and any
 * conflicting sets the store reported.
 */
package unnamed;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeSearchMessages {
    public static final class SafeSearchMessage extends JsonMessages.JsonMessage {
        private final DeviceAddress context;

        public SafeSearchMessage(DeviceAddress context) {
            this.context = context;
        }

        private static final String TYPE_CODE = "SASE";

        @Override
        public Message clone() {
            return new SafeSearchMessage(this.context);
        }

        @Override
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                // These keys are the ones the handler reads, so this message's JSON is a valid
                // request for it.
                json.put("safesearch", ServiceLocator.getDataBoolean(this.context, ServiceLocator.DataScope.CUSTOMER_DATA, "SAFESEARCHENABLED"));
                json.put("blockterms", ServiceLocator.getDataBoolean(this.context, ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKTERMSENABLED"));
                json.put("terms", ServiceLocator.getDomains(this.context).toJson());
                return json;
            }
            catch (JSONException e) {
                // On a JSON error the result is an empty object, which the handler answers without
                // changing anything.
                return new JSONObject();
            }
        }

        @Override
        public String getType() { return TYPE_CODE; }

        @Override
        public String getDescription() {
            return "SAFE SEARCH MESSAGE TRANSFER";
        }
    }

    public static final class SafeSearchTransferHandler extends JsonMessages.JsonRequestHandler {
        private final DeviceAddress context;

        public SafeSearchTransferHandler(DeviceAddress context) {
            this.context = context;
        }

        private static final String HANDLER_NAME = "SafeSearchTransferHandler";

        @Override
        public Response2 handle(JSONObject jsonObject) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(HANDLER_NAME, "processJsonData", String.format("JSON Message: %s", jsonObject.toString()));
            }

            JSONObject resultMessage = new JSONObject();

            try {
                // The response flags tell whether each key was present, not its value:
                // {"safesearch": false} is stored as false but answered with "safesearch": true.
                boolean safeSearchAvail = false;

                if (jsonObject.has("safesearch")) {
                    safeSearchAvail = true;
                    ServiceLocator.setDataBoolean(this.context, ServiceLocator.DataScope.CUSTOMER_DATA, "SAFESEARCHENABLED", jsonObject.getBoolean("safesearch"));
                }
                resultMessage.put("safesearch", safeSearchAvail);

                boolean blockTermsAvail = false;
                if (jsonObject.has("blockterms")) {
                    blockTermsAvail= true;
                    ServiceLocator.setDataBoolean(this.context, ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKTERMSENABLED", jsonObject.getBoolean("blockterms"));
                }
                resultMessage.put("blockterms", blockTermsAvail);

                boolean termsAvail = false;
                if (jsonObject.has("terms")) {
                    // "terms" must be an array of string arrays. Any other shape makes
                    // getJSONArray or getString throw, and the outer catch reports it.
                    JSONArray termsArray = jsonObject.getJSONArray("terms");
                    SetStore safeSearchTermStore = ServiceLocator.getDomains(this.context);

                    // Existing groups are removed before the import, so a request replaces the
                    // whole store. If a later step throws, the store stays empty or partly filled.
                    safeSearchTermStore.clear();

                    int groupCount = 0;
                    JSONArray conflicts = new JSONArray();
                    for (int i = 0; i < termsArray.length(); i++) {
                        JSONArray groupArray = termsArray.getJSONArray(i);
                        // Duplicates within a group collapse, so ["a","a","b"] becomes {a, b}.
                        HashSet<String> terms = new HashSet<>(groupArray.length());

                        for (int j = 0; j < groupArray.length(); j++) {
                            terms.add(groupArray.getString(j));
                        }

                        if (!terms.isEmpty()) {
                            try {
                                safeSearchTermStore.export(terms);
                            }
                            catch (SortedSetsException conflictException) {
                                // Conflicting sets are returned to the client
                                conflicts.put(TermConflictFormatter.toJsonArrays(conflictException.getSets()));
                            }
                            // A group is counted even when export reported a conflict, so
                            // terms_count counts every non-empty group: [["a"],[],["b"]] gives 2.
                            groupCount++;
                        }
                    }

                    if (conflicts.length() > 0) {
                        resultMessage.put("existing", conflicts);
                    }

                    resultMessage.put("terms_count", groupCount);
                    termsAvail = true;
                }
                resultMessage.put("terms", termsAvail);

                // Reached only when every step succeeded. After an exception the response has
                // "error" and "error_trace" but no "success".
                resultMessage.put("success", true);
            } catch (Exception e) {
                try {
                    resultMessage.put("error", e.getMessage());
                    resultMessage.put("error_trace", String.format("%s::processJsonData::%s", HANDLER_NAME, AppLogger.getStackTrace(e)));
                } catch (JSONException e2) {
                    // Ignore
                }
            }

            return new JsonMessages.JsonObjectMessage(resultMessage);
        }

        public Class<? extends Response2> getMessageClass() {
            return SafeSearchMessage.class;
        }
    }
}
