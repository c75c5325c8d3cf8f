/*
 * Builds the realtime customer listing as JSON. It takes one RealtimeCustomerEntry snapshot per
 * customer, combining license fields with the current bandwidth, event-stream size and peak users,
 * then sorts the snapshots and serializes them. The request's "sort" and "sortdir" choose the
 * comparator and are echoed back in the result.
 */
package wc.jetty.jal.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.LicenseInfo2;
import unnamed.DeviceAddress;
import unnamed.NamedCounter;
import unnamed.BandwidthMonitor;
import unnamed.ThroughputMeter;

public class WavecrestAdministrationRealtimeStats {

    private final static String CURRENT_CLASS_NAME = "WavecrestAdministrationStats";

    /**
     * Holds the values read once for each customer, so the sort compares fixed fields instead of
     * reading live counters during comparison.
     */
    private static class RealtimeCustomerEntry {
        private final String companySerial;
        private final int companyId;
        private final String customername;
        private final String licenseType;
        private final int accountType;
        private final long expirationDate;
        private final int mspid;
        private final int port;
        private final int connections;
        private final int bandwidth;
        private final int peakusers;

        public RealtimeCustomerEntry(String companySerial, int companyId, String customername, String licenseType,
                                     int accountType, long expirationDate, int mspid, int port, int connections, int bandwidth, int peakusers) {
            this.companySerial = companySerial;
            this.companyId = companyId;
            this.customername = customername;
            this.licenseType = licenseType;
            this.accountType = accountType;
            this.expirationDate = expirationDate;
            this.mspid = mspid;
            this.port = port;
            this.connections = connections;
            this.bandwidth = bandwidth;
            this.peakusers = peakusers;
        }
    }

    /**
     * The numeric comparators use Integer.compare, which returns the sign without the overflow
     * that subtracting two ints could cause.
     */
    private static int bandwidthCompare(RealtimeCustomerEntry a, RealtimeCustomerEntry b) {
        return Integer.compare(a.bandwidth, b.bandwidth);
    }

    private static int peakusersCompare(RealtimeCustomerEntry a, RealtimeCustomerEntry b) {
        return Integer.compare(a.peakusers, b.peakusers);
    }

    private static int connectionsCompare(RealtimeCustomerEntry a, RealtimeCustomerEntry b) {
        return Integer.compare(a.connections, b.connections);
    }

    private static int portCompare(RealtimeCustomerEntry a, RealtimeCustomerEntry b) {
        return Integer.compare(a.port, b.port);
    }

    /**
     * Names compare case-insensitively, so "acme" and "Acme" tie.
     */
    private static int nameCompare(RealtimeCustomerEntry a, RealtimeCustomerEntry b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a.customername, b.customername);
    }

    /**
     * Maps a sort key to a comparator. "port", "bandwidth", "connection" and "peakuser" must match
     * exactly, including case; "customer" and any other key sort by name. Any direction other than
     * "asc", in any case, reverses the order. Keys other than "customer" then break ties by name,
     * and this tiebreak is added after the reversal, so names stay ascending even in a descending
     * sort. Example: "bandwidth" and "desc" on A=100, B=200, C=100 give B, A, C.
     */
    private Comparator<RealtimeCustomerEntry> getComparator(String sort, String dir) {
        Comparator<RealtimeCustomerEntry> comparator;

        switch (sort) {
            case "port":
                comparator = WavecrestAdministrationRealtimeStats::portCompare; break;
            case "bandwidth":
                comparator = WavecrestAdministrationRealtimeStats::bandwidthCompare; break;
            case "connection":
                comparator = WavecrestAdministrationRealtimeStats::connectionsCompare; break;
            case "peakuser":
                comparator = WavecrestAdministrationRealtimeStats::peakusersCompare; break;

            default:
                comparator = WavecrestAdministrationRealtimeStats::nameCompare;
        }

        if (!dir.equalsIgnoreCase("asc")) {
            comparator = comparator.reversed();
        }

        if (!sort.equalsIgnoreCase("customer")) {
            comparator = comparator.thenComparing(WavecrestAdministrationRealtimeStats::nameCompare);
        }

        return comparator;
    }

    public String getRealtimeListing(String jsonstring) throws JSONException {
        JSONObject jsonHash = new JSONObject(jsonstring);

        // With no keys in the request, the listing is sorted by customer name, ascending.
        String sort = jsonHash.optString("sort", "customer");
        String sortdir = jsonHash.optString("sortdir", "asc");

        JSONObject resultJson = new JSONObject();
        resultJson.put("sort", sort);
        resultJson.put("sortdir", sortdir);

        List<LicenseInfo2> customers = ServiceLocator.getDefaultAccess().getCustomers();
        List<RealtimeCustomerEntry> collection = new ArrayList<>();

        customers.stream()
                .map(it -> {
                    ThroughputMeter meter = BandwidthMonitor.getInstance().getLatest(it.getSerial());
                    // A customer with no meter reading gets 0; otherwise the rate is truncated
                    // toward zero, so 12.9 becomes 12.
                    int bandwidth = (null == meter) ? 0 : Double.valueOf(meter.getRate()).intValue();
                    NamedCounter peakUserCount = ServiceLocator.getDefaultAccess().getPeakUsers(it.getSerial());

                    // licenseType is filled from getNotes(), which is the text the "evaluation"
                    // test below reads.
                    return new RealtimeCustomerEntry(it.getSerial(), it.getCompanyId(), it.getName(),
                            it.getNotes(),
                            it.getAccountType(), it.getExpirationDate(),
                            ServiceLocator.getIdRegistry().getMspIdOfCompany(it.getCompanyId()),
                            it.getPort(),
                            ServiceLocator.getEventStream(DeviceAddress.ofSerial(it.getSerial())).size(),
                            bandwidth,
                            peakUserCount.getCount());
                }).forEach(it -> collection.add(it));

        Collections.sort(collection, getComparator(sort, sortdir));

        JSONArray rawlist = new JSONArray();

        for(RealtimeCustomerEntry entry : collection) {
            JSONObject customer = new JSONObject();
            // expirationDate is taken as milliseconds and formatted as MM/dd/yyyy in the JVM's
            // default time zone.
            customer.put("exp", new SimpleDateFormat("MM/dd/yyyy").format(new Date(entry.expirationDate)));
            customer.put("name", entry.customername);

            // Evaluation licenses are tagged as demo, all others as full
            if (entry.licenseType.equalsIgnoreCase("evaluation")) {
                customer.put("lictype", "demo");
            } else {
                customer.put("lictype", "full");
            }

            // An mspid of -1 is sent as boolean false; any other value is sent as the number.
            customer.put("mspid", (entry.mspid != -1 ? entry.mspid : false));
            customer.put("accounttype", WavecrestAdministration.getAccountType(entry.accountType));
            // "key" carries the company id, while "serial" below carries the company serial.
            customer.put("key", entry.companyId);
            customer.put("port", entry.port);
            customer.put("connections", entry.connections);
            customer.put("bandwidth", entry.bandwidth);
            customer.put("peakusers", entry.peakusers);
            customer.put("serial", entry.companySerial);

            rawlist.put(customer);
        }

        resultJson.put("customers", rawlist);
        resultJson.put("success", "1");

        return resultJson.toString();
    }
}
