/*
 * Serves one device identity's bandwidth throttle settings as JSON strings: it reads the policy
 * list, sets the maximum and the grouping, and adds, edits, copies and deletes policies and their
 * caps. Each method fetches the registry again through ServiceLocator with getIdent(), so the
 * object keeps no throttle state of its own. Policies are addressed by their threshold, which is
 * also the "uid" handed back to callers. Policy and cap changes call updateSecondaries once they
 * succeed, while setMaxBandwidth, setGroupBy and loadArrayData never do. loadArrayData reads the
 * same three keys ("groupby", "max", "policies") that getPolicies writes.
 */
package wc.jetty.jal.cloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BandwidthMonitor;
import unnamed.CalProxy;
import unnamed.DiagnosticLog;
import unnamed.IntParser;
import unnamed.ServiceLocator;
import unnamed.ThrottlePolicyJson;
import unnamed.XmlScriptSerializer;

import wc.proxy.throttle.throttlePolicy;
import wc.utils.array.array;
import wc.utils.utilBase64;

public class BandwidthThrottle extends AbstractCloudBase {
    /**
     * Source name written into the diagnostic log when loadArrayData meets bad JSON.
     */
    private static final String CURRENT_CLASS_NAME = "BandwidthThrottling";

    public BandwidthThrottle(String serial) {
        super(serial);
    }

    /**
     * With addLabels true, the serializer is given a label lookup built from this identity's
     * throttle state. Only getCaps asks for labels; the list, current-policy and load paths use
     * the plain serializer.
     */
    private ThrottlePolicyJson createSerializer(boolean addLabels) {
        // Optionally resolve labels.
        ThrottlePolicyJson builder = new ThrottlePolicyJson();
        if (addLabels) {
            return builder.withLabelResolver(ServiceLocator
                    .getThrottlePolicyRegistry(getIdent())
                    .getThrottleState()
                    .createLookup(getIdent()));
        }
        return builder;
    }

    /**
     * The "max" value is the registry's policy id, the same field that setMaxBandwidth writes
     * through setPolicyId.
     */
    private int getMaxBandwidth() {
        return ServiceLocator.getThrottlePolicyRegistry(getIdent()).getPolicyId();
    }

    /**
     * The "groupby" value is the throttle state's kind, reported as a number.
     */
    private int getGroupBy() {
        return ServiceLocator.getThrottlePolicyRegistry(getIdent()).getThrottleState().getKind();
    }

    /**
     * Builds {"max", "groupby", "policies": [...]} and marks each policy "active" with 1 or 0. A
     * policy counts as active when its threshold equals the active policy's threshold, so the
     * match is by threshold and not by object identity. Unlike the other endpoints, a
     * JSONException escapes from here to the caller.
     */
    public String getPolicies() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("max", getMaxBandwidth());
        obj.put("groupby", getGroupBy());

        JSONArray policies = new JSONArray();
        throttlePolicy active = ServiceLocator.getThrottlePolicyRegistry(getIdent()).getActivePolicy();

        for ( throttlePolicy p: ServiceLocator.getThrottlePolicyRegistry(getIdent()).getPolicies()) {
            JSONObject o = createSerializer(false).toJson(p);
            o.put("active", ((active != null) && (active.getThreshold() == p.getThreshold())) ? 1 : 0);
            policies.put(o);
        }
        obj.put("policies", policies);
        return obj.toString();
    }

    /**
     * An IllegalArgumentException whose message starts with "{ " is taken as a ready JSON fragment
     * and nested as the warning value. For example, a message { "limit": 10 } becomes { "warning"
     * : { "limit": 10 } }. Any other failure is turned into an error string.
     */
    public String setMaxBandwidth(int max) {
        try {
            ServiceLocator.getThrottlePolicyRegistry(getIdent()).setPolicyId(max);
            return "{ \"status\" : \"Success\" }";
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().startsWith("{ ")) {
                return "{ \"warning\" : " + e.getMessage() + " }";
            }
            else {
                return "{ \"error\" : \"" + "ERROR: Argument Exception (" + e + ")." + "\" }";
            }
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * The grouping can only change while no policies exist; with 3 configured, the reply is an
     * error that names the count 3. On success, 0 sets the label "Categories" and any other value
     * sets "Groups", so both 1 and 2 give "Groups".
     */
    public String setGroupBy(int groupby) {
        try {
            int count = ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .getPolicies()
                    .size();

            if (count > 0) {
                return "{ \"error\" : \"" + "ERROR: Currently(" + count + ") " +
                        "policies configured. Cannot change group by." + "\" }";
            }
            else {
                ServiceLocator.getThrottlePolicyRegistry(getIdent())
                        .setLabel((groupby == 0) ? "Categories" : "Groups");
                return "{ \"status\" : \"Success\" }";
            }
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * Status and notify count as true only when they equal exactly 1, so 2 means false. The
     * threshold is echoed as "uid", and the later endpoints pass that key to getPolicyById. Only
     * IllegalArgumentException and JSONException become error strings; any other exception reaches
     * the caller.
     */
    public String addPolicy(String name, int threshold, int status,int notify) {
        try {
            JSONObject obj = new JSONObject();
            throttlePolicy policy = new throttlePolicy(name,
                    threshold,
                    (status == 1),
                    (notify == 1));

            ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .addPolicy(policy);
            obj.put("uid", threshold);
            // Propagation runs before "status" is added, so the success reply is built only after
            // the secondaries have been sent the policies.
            updateSecondaries();
            obj.put("status", "success");
            return obj.toString();
        }
        catch (IllegalArgumentException | JSONException e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * Finds the policy by its current threshold, changes it in place and adds it again. When the
     * threshold changes, removePolicy is called while the object still holds the old threshold,
     * and setThreshold comes after. When the threshold stays the same, the same object is simply
     * added to the registry again.
     */
    public String updatePolicy(int threshold, String name, int newthreshold,
                               int status, int notify) {
        try {
            JSONObject obj = new JSONObject();
            throttlePolicy policy = ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .getPolicyById(threshold);

            if (null == policy) {
                throw new IllegalArgumentException("Invalid bandwidth" +
                        " throttle policy :" + threshold);
            }

            if (policy.getThreshold() != newthreshold) {
                ServiceLocator.getThrottlePolicyRegistry(getIdent())
                        .removePolicy(policy);
            }
            policy.setThreshold(newthreshold);
            policy.setName(name);
            policy.setStatus((status == 1));
            policy.setNotification((notify == 1));

            ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .addPolicy(policy);
            obj.put("uid", newthreshold);
            updateSecondaries();
            obj.put("status", "success");
            return obj.toString();
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * The copy constructor makes a new policy, so the source stays registered under its own
     * threshold while the copy takes newthreshold, name and flags.
     */
    public String duplicatePolicy(int threshold, String name, int newthreshold,
                                  int status, int notify) {
        try {
            JSONObject obj = new JSONObject();

            throttlePolicy old = ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .getPolicyById(threshold);

            if (null == old) {
                throw new IllegalArgumentException("Invalid bandwidth" +
                        " throttle policy :" + threshold);
            }
            throttlePolicy policy = new throttlePolicy(old);
            policy.setThreshold(newthreshold);
            policy.setName(name);
            policy.setStatus((status == 1));
            policy.setNotification((notify == 1));

            ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .addPolicy(policy);
            obj.put("uid", newthreshold);
            updateSecondaries();
            obj.put("status", "success");
            return obj.toString();
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * A threshold with no matching policy is reported as an error and does not propagate anything.
     */
    public String deletePolicy(int threshold) {
        try {
            JSONObject obj = new JSONObject();

            throttlePolicy policy = ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .getPolicyById(threshold);

            if (null == policy) {
                throw new IllegalArgumentException("Invalid bandwidth" +
                        " throttle policy :" + threshold);
            }
            ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .removePolicy(policy);
            updateSecondaries();
            obj.put("status", "success");
            return obj.toString();
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * On success the reply is only the "caps" array from the labelled serialization, a JSON array.
     * On failure the reply is an error object, so callers must handle both shapes.
     */
    public String getCaps(int threshold) {
        try {
            throttlePolicy policy = ServiceLocator.getThrottlePolicyRegistry(getIdent()).getPolicyById(threshold);
            if (null == policy) {
                throw new IllegalArgumentException("Invalid bandwidth throttle policy :" + threshold);
            }

            JSONObject obj = createSerializer(true).toJson(policy);
            return obj.getJSONArray("caps")
                    .toString();
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * A uid of -1 asks addCap to create a new cap and returns the uid it assigns. Any other uid
     * goes to the three-argument addCap for that cap. The policy is then added to the registry
     * again and pushed to the secondaries. A null policyIds set fails inside the try and comes
     * back as an error string.
     */
    public String updateCap(int threshold, int uid, int cap, Set<String> policyIds) {
        try {
            JSONObject obj = new JSONObject();
            throttlePolicy policy = ServiceLocator.getThrottlePolicyRegistry(getIdent()).getPolicyById(threshold);
            if (null == policy) {
                throw new IllegalArgumentException("Invalid bandwidth throttle policy :" + threshold);
            }

            // Parse the ids as long; unparsable ones are skipped.
            Collection <Long> ids = new HashSet<>(policyIds.size());
            for (String id : policyIds) {
                // Any id that parses to -1 is dropped, including a literal "-1", because the check
                // cannot tell it apart from the fallback. For example, {"12", "abc", "-1"} leaves
                // only 12.
                long resolved = IntParser.parse(-1L, id);
                if (resolved != -1L) {
                    ids.add(resolved);
                }
            }

            if (uid == -1) {
                obj.put("uid", policy.addCap(cap, ids));
            }
            else {
                obj.put("uid", policy.addCap(uid, cap, ids));
            }

            ServiceLocator.getThrottlePolicyRegistry(getIdent())
                    .addPolicy(policy);

            updateSecondaries();
            obj.put("status", "success");
            return obj.toString();
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * When policy.deleteCap returns false, the registry and the secondaries are left untouched and
     * the reply carries an "error" key built by JSONObject. Both branches and the catch all end at
     * the single return through result.
     */
    public String deleteCap(int threshold, int capid) {
        String result;
        try {
            JSONObject obj = new JSONObject();
            throttlePolicy policy = ServiceLocator.getThrottlePolicyRegistry(getIdent()).getPolicyById(threshold);
            if (null == policy) {
                throw new IllegalArgumentException("Invalid bandwidth throttle policy :" + threshold);
            }

            if (policy.deleteCap(capid)) {
                ServiceLocator.getThrottlePolicyRegistry(getIdent()).addPolicy(policy);
                updateSecondaries();
                obj.put("status", "success");
            }
            else {
                obj.put("error", "Unable to delete cap uid (" + capid + ")");
            }
            result = obj.toString();
        }
        catch (Exception e) {
            result = "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
        return result;
    }

    /**
     * With no active policy the reply is "{}" rather than an error.
     */
    public String getCurrentPolicy() {
        try {
            throttlePolicy policy = ServiceLocator.getThrottlePolicyRegistry(getIdent()).getActivePolicy();
            return ((policy != null) ?
                    createSerializer(false).toJson(policy).toString() : (new JSONObject()).toString());
        }
        catch (Exception e) {
            return "{ \"error\" : \"" + "ERROR: Exception (" + e + ")." + "\" }";
        }
    }

    /**
     * Reads a monitor singleton for the whole process; getIdent() is not used here.
     */
    public boolean isBandwidthTrackingEnabled() {
        return BandwidthMonitor.getInstance().isEnabled();
    }

    /**
     * Resets this identity's registry. Nothing is sent to the secondaries.
     */
    public void clearBandwidthAlert() {
        ServiceLocator.getThrottlePolicyRegistry(getIdent()).reset();
    }

    /**
     * Sends the throttle policies only when the array singleton reports secondaries; otherwise the
     * call does nothing.
     */
    private void updateSecondaries() {
        // Propagate to secondaries.
        if (array.getInstance().hasSecondaries()) {
            new CalProxy().sendThrottlePolicies(array.getInstance().arraysCommGet());
        }
    }

    /**
     * The argument is base64 text that decodes to a JSON object. Only JSONException is caught, and
     * it is logged only when the diagnostic log is enabled; the decoded text goes into the
     * message.
     */
    public void loadArrayData(String json) {
        try {
            JSONObject obj = new JSONObject(utilBase64.decode(json));
            // The results of setGroupBy and setMaxBandwidth are thrown away, so their failures go
            // unreported here. Group-by runs before the policy loop because setGroupBy refuses any
            // change once policies exist.
            if (obj.has("groupby")) {
                setGroupBy(obj.getInt("groupby"));
            }
            if (obj.has("max")) {
                setMaxBandwidth(obj.getInt("max"));
            }
            if (obj.has("policies")) {
                // commit() is called on the registry before the first decoded policy is added.
                ServiceLocator.getThrottlePolicyRegistry(getIdent()).commit();
                JSONArray policies = obj.getJSONArray("policies");
                ThrottlePolicyJson serializer = createSerializer(false);
                for (int pos = 0; pos < policies.length(); pos++) {
                    throttlePolicy policy = serializer.fromJson(policies.getJSONObject(pos));
                    ServiceLocator.getThrottlePolicyRegistry(getIdent()).addPolicy(policy);
                }
            }
        }
        catch (JSONException exc) {
            if (DiagnosticLog.getInstance().isEnabled()) {
                DiagnosticLog.getInstance().logError(CURRENT_CLASS_NAME,
                        "loadArrayData", "ERROR: Invalid JSON data \"" +
                                utilBase64.decode(json) + "\"." + exc
                );
            }
        }
    }

    /**
     * getClass().getName() records the runtime class, so a subclass writes its own name. The only
     * parameter written is the identity's serial number.
     */
    public String toXmlScript(String indent) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(indent).append("<object class=\"").append(getClass().getName()).append("\">\n");
        List<Object> params = new ArrayList <>();
        params.add(getIdent().getSerialNumber());
        buffer.append(XmlScriptSerializer.serialize(params, indent));
        buffer.append(indent).append("</object>");
        return buffer.toString();
    }

}
