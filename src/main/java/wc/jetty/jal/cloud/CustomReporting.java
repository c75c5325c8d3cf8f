/*
 * Reports endpoints for one identity acting for a given user. isReportDeletable decodes every
 * stored policy record as a report request and blocks deletion while any record uses the given
 * template. getReportTemplates lists the user's templates sorted by name, ignoring case.
 */
package wc.jetty.jal.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DiagnosticLog;
import unnamed.ProfileRecord;
import unnamed.ReportRequest;
import unnamed.ReportRequestJsonAdapter;
import unnamed.ServiceLocator;

public class CustomReporting extends AbstractCloudBase {
    private static final String CURRENT_CLASS_NAME = "CustomReporting";
    private final String currentUser;

    public CustomReporting(String serial, String currentUser) {
        super(serial);
        this.currentUser = currentUser;
    }

    /**
     * Returns {"success": true} when no record uses the template. Otherwise the reply has an
     * "error" message and a "reports" array with each owner key, or null for records without an
     * owner. A record without an owner is logged as a warning but is still checked. Any exception
     * becomes an "error" holding its message.
     */
    public String isReportDeletable(long templateId) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray owners=new JSONArray();
            ReportRequestJsonAdapter serializer=new ReportRequestJsonAdapter(getIdent());
            for(ProfileRecord rd: ServiceLocator.getPolicyRegistry(getIdent()).listPolicies()){
                if(!rd.hasOwner()&& DiagnosticLog.getInstance().isEnabled()){
                    DiagnosticLog.getInstance().logWarning(CURRENT_CLASS_NAME,"isReportDeletable",String.format
                            ("ERROR: report ident(%d) with"
                                            + " id" + " (%s) does not contain scheduled " + "information.",
                            rd.getId(),
                            rd.getLabel()));
                }

                ReportRequest bean = serializer.fromJson(new JSONObject(rd.getJson()));
                if (bean.getTemplateId().isPresent() && bean.getTemplateId().get() == templateId) {
                    obj.put("error", "There are scheduled reports based on this template." );
                    owners.put(rd.hasOwner() ? rd.getOwner().getReport().getOwnerKey() : JSONObject.NULL);
                }
            }

            if(owners.length()==0){
                obj.put("success", true);
            }
            else {
                obj.put("reports", owners);
            }
        }
        catch (Exception e) {
            obj.put("error", e.getMessage());
        }
        return obj.toString();
    }

    /**
     * currentUser picks the template account. Names are sorted with CASE_INSENSITIVE_ORDER, so
     * "alpha" comes before "Beta", and forEachOrdered keeps that order in the array.
     */
    public String getReportTemplates() {

        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();

        ServiceLocator
                .getReportTemplatesByAccount(currentUser)
                .findAll()
                .stream()
                .sorted((f, s) -> String.CASE_INSENSITIVE_ORDER.compare(f.getName(), s.getName()))
                .map(t -> {
                    JSONObject o = new JSONObject();
                    o.put("name", t.getName());
                    o.put("id", t.getId());
                    o.put("locked", t.isLocked());
                    return o;
                })
                .forEachOrdered(array::put);

        obj.put("templates", array);
        obj.put("success", true);
        return obj.toString();
    }

}
