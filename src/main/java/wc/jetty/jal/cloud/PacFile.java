/*
 * Edits the proxy auto-config data for one ident and reports each outcome as a JSON string. The
 * constructor loads the stored ValueCollection once into pacFileData. Every mutating method passes
 * a PacFileDataOperation to performSimpleOperation, which runs it against that cached copy, writes
 * the whole collection back to the store and asks the pairing service to sync. Replies carry
 * "success":"true" on success and only an "error" message on failure.
 */
package wc.jetty.jal.cloud;

import com.google.common.net.InetAddresses;

import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataRuntimeException;
import com.google.common.net.InternetDomainName;
import unnamed.ProxyPacJsonSerializer;
import unnamed.ServerAddress;
import unnamed.ServiceLocator;
import unnamed.NetworkUtils;
import unnamed.ValueCollection;

import wc.utils.utilBase64;

public class PacFile extends AbstractCloudBase {

    private static final String CURRENT_CLASS_NAME = "PacFile";
    /**
     * Loaded once in the constructor and changed in place by each operation; a change is written
     * to the store only when performSimpleOperation saves it.
     */
    private ValueCollection pacFileData;

    public PacFile(final String ident) {
        super(ident);
        this.pacFileData = ServiceLocator
                .getProxyConfigStore(this.getIdent())
                .getProxyConfig();
        // The title is this server's host and port, the same string that removeProxy refuses to
        // remove.
        this.pacFileData.setTitle(this.getMyProxyHost());
    }

    /**
     * Serializes the cached collection and renames each proxy entry's "default" key to
     * "defaultproxy", so {"default":true} becomes {"defaultproxy":true}. Entries without the key,
     * and output with no "proxies" array, pass through unchanged.
     */
    public String getProxyPacData() throws JSONException {
        ProxyPacJsonSerializer serializer = new ProxyPacJsonSerializer();

        JSONObject jsonObj = serializer.toJson(this.getPacFileData());
        if (jsonObj.has("proxies")) {
            JSONArray array = jsonObj.getJSONArray("proxies");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.has("default")) {
                    boolean defaultValue = object.getBoolean("default");
                    object.remove("default");
                    object.put("defaultproxy", defaultValue);
                }
            }
        }

        return jsonObj.toString();
    }

    public String setProxiesOrder(final List<String> proxies) throws JSONException {
        return this.performSimpleOperation(new PacFileDataOperation() {
            @Override
            public boolean perform() {
                PacFile.this.getPacFileData().setOrderedValues(proxies);
                return true;
            }
        }, "Unable to set proxies order");
    }

    public String removeProxy(final String proxy) throws JSONException {
        return this.performSimpleOperation(new PacFileDataOperation() {
            @Override
            public boolean perform() {
                // The comparison is exact string equality with the host-and-port title. Returning
                // false makes performSimpleOperation reply "Unable to delete proxy" without saving
                // anything.
                if (PacFile.this.getMyProxyHost().equals(proxy)) {
                    return false; // do not allow this local host to be removed!
                }
                return PacFile.this.getPacFileData().removeValue(proxy);
            }
        }, "Unable to delete proxy");
    }

    /**
     * Reads the generated PAC file directly from the store rather than from the cached collection,
     * and returns it Base64-encoded under "contents". On a DataRuntimeException the reply holds
     * only the error text with the exception appended, and has no "success" key.
     */
    public String getPacFileContents() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            json.put("success", "true");
            json.put("contents", utilBase64.encode(ServiceLocator.getProxyConfigStore(this.getIdent()).getPacFile()));
        } catch (DataRuntimeException exc) {
            json.put("error", "Unable to get pac file for ident key: "
                    + this.getIdent()
                    + ". "
                    + exc);
        }
        return json.toString();
    }

    public String addProxy(final String proxy) throws JSONException {
        return this.performSimpleOperation(new PacFileDataOperation() {
            @Override
            public boolean perform() {
                return PacFile.this.getPacFileData().addValue(proxy);
            }
        }, "Unable to add proxy");
    }

    public String removeAllProxies() throws JSONException {
        return this.performSimpleOperation(new PacFileDataOperation() {
            @Override
            public boolean perform() {
                PacFile.this.getPacFileData().clearOrderedValues();
                return true;
            }
        }, "Unable to remove proxies");
    }

    public String setBypassLocal() throws JSONException {
        return this.performSimpleOperation(() -> {
            // Inverts the collection's read-only flag on each call instead of setting a given
            // value, so two calls restore the original state.
            PacFile.this.getPacFileData().setReadOnly(!getPacFileData().isReadOnly());
            return true;
        }, "Unable to toggle bypass setting");
    }

    public String setAddDirect() throws JSONException {
        return this.performSimpleOperation(() -> {
            // Works the same way for the writable flag: each call inverts the stored value and
            // saves it.
            PacFile.this.getPacFileData().setWritable(!getPacFileData().isWritable());
            return true;
        }, "Unable to toggle add direct setting");
    }

    /**
     * Checks run in order before the data is touched. Input must be a literal IP address or a
     * syntactically valid domain name. It must not be one of this machine's addresses. It must not
     * match this machine's host name, ignoring case. Only then is the value added; if
     * addUniqueValue returns false, the reply is "Unable to add exception".
     */
    public String addException(final String exception) throws JSONException {
        if (!InetAddresses.isInetAddress(exception) && !InternetDomainName.isValid(exception)) {
            final JSONObject object = new JSONObject();
            object.put("error", "Invalid entry. Not a valid IP or Hostname.");
            return object.toString();
        }
        if (NetworkUtils.getAllLocalAddresses().contains(exception)) {
            final JSONObject object = new JSONObject();
            object.put("error", "Invalid entry. Cannot exclude local IP.");
            return object.toString();
        }
        if (exception.equalsIgnoreCase(NetworkUtils.getHostName())) {
            final JSONObject object = new JSONObject();
            object.put("error", "Invalid entry. Cannot exclude local Hostname.");
            return object.toString();
        }
        return this.performSimpleOperation(new PacFileDataOperation() {
            @Override
            public boolean perform() {
                return PacFile.this.getPacFileData().addUniqueValue(exception);
            }
        }, "Unable to add exception");
    }

    public String removeException(final String exception) throws JSONException {
        return this.performSimpleOperation(new PacFileDataOperation() {
            @Override
            public boolean perform() {
                return PacFile.this.getPacFileData().removeUniqueValue(exception);
            }
        }, "Unable to remove exception");
    }

    public String removeAllExceptions() throws JSONException {
        return this.performSimpleOperation(new PacFileDataOperation() {
            @Override
            public boolean perform() {
                PacFile.this.getPacFileData().clearUniqueValues();
                return true;
            }
        }, "Unable to remove exceptions");
    }

    private ValueCollection getPacFileData() {
        return this.pacFileData;
    }

    /**
     * Runs the operation on pacFileData and saves and syncs only when it returns true. A false
     * result, or a DataRuntimeException from either store call, produces the same error message.
     * In the exception case the change made by perform stays in pacFileData even though saving or
     * syncing failed. Other runtime exceptions propagate.
     */
    private String performSimpleOperation(
            PacFileDataOperation operation,
            String errorMessage
            ) throws JSONException {

        JSONObject json = new JSONObject();
        if (operation.perform()) {
            try {
                ServiceLocator
                        .getProxyConfigStore(this.getIdent())
                        .setProxyConfig(this.getPacFileData());
                // The pairing sync is requested only after setProxyConfig returned without an
                // exception.
                ServiceLocator
                        .getPairingService(this.getIdent())
                        .sync(Optional.empty());
                json.put("success", "true");
            } catch (DataRuntimeException exc) {
                json.put("error", errorMessage);
            }
        } else {
            json.put("error", errorMessage);
        }
        return json.toString();
    }

    private String getMyProxyHost() {
        return ServerAddress.getHostWithPort(this.getMyPort());
    }

    /**
     * Reads the port as an integer from the ident's customer data under the "PORT_KEYWORD" key;
     * getMyProxyHost joins it with this server's host.
     */
    private int getMyPort() {
        return ServiceLocator
                .getDataInteger(
                        this.getIdent(),
                        ServiceLocator.DataScope.CUSTOMER_DATA,
                        "PORT_KEYWORD"
                );
    }

    /**
     * A single-method interface, so callers may pass either anonymous classes or lambdas. perform
     * returns whether the change applied and should be saved.
     */
    private interface PacFileDataOperation {

        boolean perform();
    }
}
