/*
 * Builds the customer "report completed" notification and, when the parsed request is interactive,
 * switches it to the interactive type and adds viewer links to the event parameters. The states
 * set holds the result values the event reports on, taken either from all results of a job or from
 * one given config id and key. addReportLinks encodes the result id into a report path, then
 * builds the link from the wc.interface.address property when it is set, or else from the relay
 * port configuration plus the server alias or the first local address.
 */
package unnamed;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ReportJobResults.ResultValue;
import wc.cf.server.cfsCfgMaster;
import wc.utils.event.WCEvent;
import wc.utils.utilBase64;
import wc.utils.utilProperties;

public class InteractiveReportEvent extends ReportEvent implements WCEvent {

    private final Set<ResultValue> states;

    public InteractiveReportEvent(final DeviceAddress account, final Date date, ProductConfigState source, final ReportJobResults results) {
        super(EmailType.REPORT_CUSTOMER_COMPLETED, source, results.getJob());
        // Copying the values into a HashSet keeps one entry for result values that are equal under
        // different result keys.
        states = new HashSet<>(results.getResults().values());

        addReportLinks(results);
    }

    public InteractiveReportEvent(ProductConfigState source,
                                  ProfileRecord request,
                                  ReportJobResults results, String configId, String key) {
        super(EmailType.REPORT_CUSTOMER_COMPLETED, source, request);
        states = new HashSet<>();
        states.add(new ResultValue(configId, key));

        addReportLinks(results);
    }

    private void addReportLinks(ReportJobResults results) {
        // The ReportEvent constructor sets report and interactive before this runs; if the request
        // JSON could not be parsed, report stays null and the event keeps the plain completed
        // type.
        if (!interactive || report == null) {
            return;
        }
        setType(EmailType.REPORT_INTERACTIVE_CUSTOMER_COMPLETED);

        try {
            JSONObject resultInfo = new ReportRequestJsonAdapter(getAccount()).toResultJson(results, report, ServiceLocator.getZoneSettings(getAccount()).getTimeZone());
            
            final JSONObject polling = new JSONObject();
            polling.put("isrunning", false);
            polling.put("resultid", resultInfo.getString("resultId"));
            // The polling JSON (not running, plus the result id) is Base64 URL-encoded into the
            // rvd value, and the whole path is encoded again into the pr parameter below.
            String reportPath = "/reports/results.php?rvd=" + utilBase64.base64EncodeUrl(polling.toString());

            final String interfaceAddress = System.getProperty("wc.interface.address");
            if(null == interfaceAddress) {
                final RelayPortConfig config = cfsCfgMaster.current.getInterfaceConfiguration();
                // The {0} placeholder is left for utilProperties.format to fill with a host; an
                // inbound config gives https with the outbound port, any other gives http with the
                // inbound port.
                String format = String.format("%s://{0}:%d/index.php?rptvwr=1&pr=%s",
                        config.isInbound() ? "https" : "http",
                        config.isInbound() ? config.getOutboundPort() : config.getInboundPort(),
                        utilBase64.base64EncodeUrl(reportPath));

                // A non-empty alternate server name adds a second, external link and a message
                // asking the reader to try either link.
                if (!CfsData.cfsConfig.getAlternateServerName().equals("")) {
                    getParameters().put("contact_admin_msg", "Select the appropriate link to view your report.  " +
                            "Depending on your location,\nit is possible that your report will only be visible from one of the links.\n" +
                            "If neither link works, please contact your administrator.");
                    getParameters().put("external_link", utilProperties.format(format, CfsData.cfsConfig.getAlternateServerName()));
                } else {
                    getParameters().put("contact_admin_msg", "If for any reason the link does not work, please contact your administrator.");
                    getParameters().put("external_link", "");
                }

                String link;
                // The main link uses the server alias when one is set, or else the first address
                // returned by NetworkUtils.getAllLocalAddresses.
                if (!CfsData.cfsConfig.getServerAlias().equals("")) {
                    link = utilProperties.format(format, CfsData.cfsConfig.getServerAlias());
                } else {
                    List<String> addresses = NetworkUtils.getAllLocalAddresses();
                    link = utilProperties.format(format, addresses.get(0));
                }
                getParameters().put("link", link);
            } else {
                getParameters().put("contact_admin_msg", "If for any reason the link does not work, please contact your administrator.");
                getParameters().put("external_link", "");
                // Here the property value is used as given for the scheme, host and port prefix,
                // and no external link is offered.
                getParameters().put("link", String.format("%s/index.php?rptvwr=1&pr=%s", interfaceAddress, utilBase64.base64EncodeUrl(reportPath)));
            }
        } catch (JSONException e) {
            // On a JSON error the event still goes out, with the error text in place of the link
            // and a message asking to contact support.
            getParameters().put("contact_admin_msg", "There was a problem with building the interactive report link. Please contact the administrator or Acme Support.");
            getParameters().put("external_link", "");
            getParameters().put("link", e.toString());
        }
    }

    /**
     * Collects only the value of each state, so distinct states with equal values give one name.
     */
    public Set<String> getStateNames() {
        Set<String> names = new HashSet<>();

        for (ResultValue state : states) {
            names.add(state.getValue());
        }

        return names;
    }

    public Set<ResultValue> getStates() {
        // Callers get a read-only view over the event's own set.
        return Collections.unmodifiableSet(states);
    }
}
