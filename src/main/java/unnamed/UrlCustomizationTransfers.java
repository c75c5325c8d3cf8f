/*
 * Moves a device context's URL customizations between sides as JSON. The message collects custom
 * categories (index, name) and custom applications (index, name, categoryIndex) from the plugin
 * view, and every URL entry (entry, index, appindex) from the URL category store. The handler
 * clears that store and rebuilds categories, applications and URLs from the same keys. It then
 * asks the category manager to reload, and answers with per-section counts and the URLs the store
 * rejected.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.list.UrlCustomizationManager;
import wc.utils.list.exp.AppSiteInfo;

public class UrlCustomizationTransfers {
    public static final class UrlCustomizationTransferMessage extends JsonMessages.JsonMessage {
        private static final String LOG_NAME = "UrlCustomizationTransferMessage";
        private static final String TYPE_CODE = "CURL";

        private final DeviceAddress context;

        public UrlCustomizationTransferMessage(DeviceAddress context) {
            this.context = context;
        }

        @Override
        public Message clone() {
            return new UrlCustomizationTransferMessage(this.context);
        }

        @Override
        public JSONObject toJson() {
            final String methodName = "populateJson";

            try {
                JSONObject json = new JSONObject();

                JSONArray customCats = new JSONArray();
                // Only categories marked custom are sent; built-in ones are left out.
                for (CategoryData cat: ServiceLocator.getPluginView(this.context).getCategories()) {
                    if (cat.isCustom()) {
                        JSONObject catEntry = new JSONObject();
                        catEntry.put("index", cat.getUid());
                        catEntry.put("name", cat.getName());

                        customCats.put(catEntry);
                    }
                }
                json.put("customcategories", customCats);

                JSONArray customApps = new JSONArray();
                for (AppSiteInfo app: ServiceLocator.getPluginView(this.context).getApplications()) {
                    if (app.isCustom()) {
                        JSONObject appEntry = new JSONObject();

                        appEntry.put("index", app.getId());
                        appEntry.put("name", app.getName());
                        appEntry.put("categoryIndex", app.getCategoryIndex());

                        customApps.put(appEntry);
                    }
                }
                json.put("customapplications", customApps);

                JSONArray customUrls = new JSONArray();
                // Every URL entry is sent, with no custom filter, and its text is
                // entry.toString().
                for (UrlCustomizationManager.CategoryData entry: ServiceLocator.getUrlCategoryStore(context).getCategoryEntries()) {
                    JSONObject urlEntry = new JSONObject();

                    urlEntry.put("entry", entry.toString());
                    urlEntry.put("index", entry.getCatIndex());
                    urlEntry.put("appindex", entry.getAppIndex());

                    customUrls.put(urlEntry);
                }
                json.put("customurls", customUrls);

                return json;
            }
            catch (JSONException e) {
                // A JSON error drops everything, and the handler rejects the empty object because
                // the required keys are missing.
                return new JSONObject();
            }
        }

        @Override
        public String getType() {
            return TYPE_CODE;
        }

        @Override
        public String getDescription() {
            return "URL CUSTOMIZATION MESSAGE TRANSFER";
        }
    }

    public static final class UrlCustomizationTransferHandler extends JsonMessages.JsonRequestHandler {
        private static final String HANDLER_NAME = "UrlCustomizationTransferHandler";

        private final DeviceAddress context;

        public UrlCustomizationTransferHandler(DeviceAddress context) {
            this.context = context;
        }

        @Override
        public Response2 handle(JSONObject jsonObject) {
            final String methodName = "processJsonData";
            JSONObject resultMessage = new JSONObject();

            try {
                // Both keys are required, while "customapplications" is optional. Without both,
                // nothing is cleared and the response holds only "error".
                if (jsonObject.has("customcategories") && jsonObject.has("customurls")) {
                    // The store is cleared before any entry is read. A malformed entry later
                    // leaves it partly rebuilt, and the response then carries "error" and
                    // "error_trace".
                    ServiceLocator.getUrlCategoryStore(this.context).clearAll();

                    // New custom categories are numbered from 1000 and applications from 100000.
                    ServiceLocator.getUrlCategoryStore(this.context).initCustomCategories(1000);
                    ServiceLocator.getUrlCategoryStore(this.context).initCustomApplications(100000);

                    int categoryCount = 0;
                    int applicationCount = 0;
                    int urlCount = 0;

                    JSONArray catArray =  jsonObject.getJSONArray("customcategories");
                    for (int i = 0; i < catArray.length(); i++) {
                        JSONObject catJson = catArray.getJSONObject(i);

                        // Each category needs "index" and "name"; a missing one throws and aborts
                        // the rest of the rebuild through the outer catch.
                        ServiceLocator.getUrlCategoryStore(this.context).addCategoryAt(catJson.getInt("index"), catJson.getString("name"));
                        categoryCount++;
                    }

                    resultMessage.put("customcategories", categoryCount);

                    // optJSONArray gives null when the key is absent or not an array. In that case
                    // no applications are added and "customapplications" is left out of the
                    // response.
                    JSONArray appArray = jsonObject.optJSONArray("customapplications");
                    if (appArray != null) {
                        for (int i = 0; i < appArray.length(); i++) {
                            JSONObject appJson = appArray.getJSONObject(i);

                            // The next application index is set to the sent one, so the new
                            // application keeps it, as addCategoryAt keeps a category's index.
                            ServiceLocator.getUrlCategoryStore(this.context).initCustomApplications(appJson.getInt("index"));
                            // "categoryIndex" defaults to -1 when it is absent.
                            ServiceLocator.getUrlCategoryStore(this.context).addApplication(appJson.getString("name"), appJson.optInt("categoryIndex", -1));
                            applicationCount++;
                        }

                        resultMessage.put("customapplications", applicationCount);
                    }

                    JSONArray urlArray = jsonObject.getJSONArray("customurls");
                    JSONArray warningUrls = new JSONArray();
                    for (int i = 0; i < urlArray.length(); i++) {
                        JSONObject urlJson = urlArray.getJSONObject(i);

                        try {
                            // "appindex" defaults to -1. A URL the store rejects is recorded as
                            // its JSON plus the exception text, and the loop goes on.
                            ServiceLocator.getUrlCategoryStore(this.context).addCategoryUrl(urlJson.getInt("index"), urlJson.getString("entry"), urlJson.optInt("appindex", -1));
                        }
                        catch(Exception e) {
                            warningUrls.put(urlJson + " - " + e);
                        }

                        // Rejected entries are counted too. For 5 entries with 1 rejected,
                        // "customurls" is 5 and "warningurls" holds one item.
                        urlCount++;
                    }

                    // Force a list reload
                    if (ServiceLocator.getPluginView(this.context).getCategoryManager() != null) {
                        // The reload runs only when a category manager exists. Its result is
                        // logged at debug level and does not affect "success".
                        boolean listReload = ServiceLocator.getPluginView(this.context).getCategoryManager().reloadCustomEntriesAndCategories();
                        if(AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().debug(HANDLER_NAME, methodName, "List Reload Successful? " + listReload);
                        }
                    }

                    resultMessage.put("warningurls", warningUrls);
                    resultMessage.put("customurls", urlCount);
                    resultMessage.put("success", true);
                }
                else {
                    resultMessage.put("error", "Invalid custom category and url transfer message.");
                }
            }
            catch (Exception e) {
                // Besides going into the response, the exception is printed to standard error.
                System.err.println("Uncaught exception. " + e);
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
            return UrlCustomizationTransferMessage.class;
        }
    }
}
