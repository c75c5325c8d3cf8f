/*
 * Base for report notification emails: the constructor stamps the customer account and the current
 * time, then initialize parses the profile record's JSON into a ReportRequest and fills the email
 * parameters from it. Group ids are turned into names through the source's license state, and long
 * lists are wrapped for the plain-text body. Subclasses read the public report and interactive
 * fields after construction to decide on extra content.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wc.jetty.jal.cloud.Configs;
import wc.utils.event.WCEvent;
import wc.utils.logging.logging;

public class ReportEvent extends NotificationEvent implements WCEvent{

    private final String eventName = "CloudReportEvent";
    private ProductConfigState source;
    private ProfileRecord request;

    public ReportRequest report;
    public boolean interactive;

    public ReportEvent(EmailType type, ProductConfigState source, ProfileRecord request) {
        super(type);
        setAccount(source.getCustomerKey());
        setDate(new Date());
        this.source = source;
        this.request = request;
        this.report = null;
        // Runs before any subclass constructor body, so report and interactive are ready for it;
        // with a null request they keep null and false.
        initialize();
    }

    public final void initialize(){
        if(null != request) {
            try {
                this.report = new ReportRequestJsonAdapter(getAccount()).fromJson(new JSONObject(request.getJson()));
                final Map<String, String> parameters = new HashMap<>();
                parameters.put("report_id", request.getLabel());

                final String alias;
                if(source.getReportTemplate().isPresent()) {
                    alias = source.getReportTemplate().get().getName();
                } else {
                    alias = report.getReportType().getDisplayName();
                }

                parameters.put("report_type", report.getReportType().getDisplayName());
                // The record owner's alias wins when there is an owner; otherwise the template
                // name if the source has a template, else the report type's display name.
                parameters.put("alias", request.getOwner() != null ? request.getOwner().getAlias() : alias);
                parameters.put("submit_type", report.getRequestType().toString());
                parameters.put("logon", report.getRequestIdentity());
                parameters.put("company_name", ServiceLocator.getCustomerSettings(getAccount()).getSetting("COMPANYNAME"));
                parameters.put("current_datetime", Configs.formatReportDateTime(getDate().getTime(), ServiceLocator.getZoneSettings(getAccount()).getTimeZone()));
                parameters.put("visits_hits", report.isVisitsOnly() ? "Visits Only (does not include jpg, gif, etc.)" :
                        "All Hits (includes all URLs)");
                // Each group id is mapped to its group name, and the names are listed five to a
                // line.
                parameters.put("groups", formatList(mapIds(report.getRecipients().getGroupIds(), source.getLicenseState()), 5, "\t                          "));
                parameters.put("ids", formatList(report.getIds(), 5, "\t                          "));
                parameters.put("category_name", formatList(report.getSelectedCategories(), 5, "\t                          "));
                parameters.put("timeframe", report.getFrequency());
                parameters.put("start_time", Configs.formatReportDateTime(report.getStartTime()));
                parameters.put("stop_time",  Configs.formatReportDateTime(report.getEndTime()));
                // All parameters go in together here, so a JSON error thrown earlier leaves none
                // of them added.
                addParameters(parameters);

                setSubject(report.getOtherEmail());
                this.interactive = report.isInteractive();
            } catch (JSONException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(eventName, "initialize", "ERROR: Unable to convert report request json to object. " + request.getJson());
                }
            }
        }
    }

    public ProfileRecord getRequest() {
        return request;
    }

    public ProductConfigState getSource() {
        return source;
    }

    /**
     * Joins items with ", " and after every elementsPerLine-th item adds a newline and the
     * separator; six items at five per line give "a, b, c, d, e\n<separator>, f", and a zero or
     * negative count means no wrapping.
     */
    private String formatList(Collection<String> list, int elementsPerLine, String separator) {
        StringBuilder builder = new StringBuilder();
        int lineCount = 0;
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());

            if(elementsPerLine > 0 && ++lineCount%elementsPerLine == 0) {
                builder.append("\n").append(separator);
            }

            if(iter.hasNext()) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * Looks up each uid in the group tree, giving one name per id in the iteration order of ids.
     */
    private Collection<String> mapIds(Collection<Long> ids, GaiDirectInterfaceWrapper groupTree) {
        Collection<String> result = new ArrayList<>();

        for(Long id : ids) {
            result.add(groupTree.getNameByUid(id));
        }

        return result;
    }

}
