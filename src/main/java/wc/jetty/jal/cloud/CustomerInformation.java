/*
 * Builds a usage summary for one customer serial: storage in gigabytes and as a percentage of the
 * licence's reporting limit, bandwidth sent, and peak user count with its date. Numbers are
 * formatted with at most two decimals.
 */
package wc.jetty.jal.cloud;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LicenseInfo2;
import unnamed.NamedCounter;
import unnamed.ReportRenderer;
import unnamed.ServiceLocator;
import unnamed.StatsHolder;

public class CustomerInformation  extends AbstractCloudBase {

    public CustomerInformation(String serial) {
        super(serial);
    }

    public String getUsageStatistics() throws JSONException {
        JSONObject obj = new JSONObject();
        LicenseInfo2 company = ServiceLocator
                .getDefaultAccess()
                .findBySerial(getIdent().getSerialNumber());

        // Storage.
        double gb = ServiceLocator.getStorage(getIdent()).getStorageBytes() / (1024 * 1024 * 1024d);
        obj.put("storage", new DecimalFormat("##0.##").format(gb));
        // The percentage divides gigabytes by the size that sizeTable gives for the licence's low
        // limit, so 5 GB against a size of 50 gives "10".
        obj.put("usage", new DecimalFormat("##0.##").format(100 * (gb / ReportRenderer.sizeTable.lookupSize(company.getReportingLowLimit()))));

        // Bandwidth.
        StatsHolder allBw = ServiceLocator.getProxyTargetHolder(getIdent()).getBandwidthUsage();
        // Bandwidth is the sum of the holder's secondary and quaternary values, converted to
        // gigabytes like storage, so 1610612736 bytes shows as "1.5".
        double allSent = allBw.getSecondaryValue() + allBw.getQuaternaryValue();
        obj.put("bandwidth", new DecimalFormat("##0.##").format(allSent / (1024 * 1024 * 1024d)));

        // Users.
        NamedCounter counter = ServiceLocator
                .getDefaultAccess()
                .getPeakUsers(getIdent().getSerialNumber());
        obj.put("peakusers", counter.getCount());
        // The peak date is formatted by Configs in the JVM default time zone.
        obj.put("peakdate", Configs.formateDate(counter.getTimestamp()));

        obj.put("success", true);
        return obj.toString();
    }
}
