/*
 * Builds JSON chart data from the BandwidthMonitor history. The instance method charts one
 * history, either the serial number's own or the KEY_TOTAL history for one special address, and
 * passes the device's active throttle policy to the chart. The static method charts several
 * customers at once, maps "all" to the KEY_TOTAL history, and appends a "customers" list with each
 * known customer's latest usage plus an "All Customers" total. Both ask for interval*15 history
 * points.
 */
package wc.jetty.jal.cloud;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BandwidthTrendBuilder;
import unnamed.LicenseInfo2;
import unnamed.BandwidthMonitor;
import unnamed.ThroughputMeter;
import unnamed.ServiceLocator;
import unnamed.DeviceAddress;

public class BandwidthMonitoring extends AbstractCloudBase {
	private static final String ALL_TOTALS = "all";
	
    public BandwidthMonitoring(final String ident) {
        super(ident);
    }

    public String getBandwidthChart(final int interval) throws JSONException {
        final String ownerId;
        // Compared by reference; for DeviceAddress.fourSerial the KEY_TOTAL history is charted
        // instead of a serial number's own.
        if ( getIdent() == DeviceAddress.fourSerial ) {
            ownerId = "KEY_TOTAL";
        } else {
            ownerId = getIdent().getSerialNumber();
        }
        // interval is treated as minutes (see the static method's interval*60*1000), so this asks
        // for 15 points per minute; interval 60 gives 900 points.
        final int points = interval * 15;
        final BandwidthTrendBuilder cb = new BandwidthTrendBuilder(interval, points,
                ServiceLocator.getThrottlePolicyRegistry(getIdent()).getActivePolicy(), 
                ServiceLocator.getThrottlePolicyRegistry(getIdent()).getWindowCount());
        cb.addSeries("Enterprise", BandwidthMonitor.getInstance().getHistory(ownerId, points));
        cb.setTitle("Bandwidth Monitor");
        cb.setMetric("Usage");
        return cb.toJSON().toString();
    }

    /**
     * Unlike the instance method, this one has no throttle policy, so the builder gets null and a
     * window count of -1. Each id in customers is either "all" or a customer serial number.
     */
    public static String getBandwidthChart(final List<String> customers, final int interval) throws JSONException {
        final int points = interval * 15;

        final JSONObject chartOut = new JSONObject();
        chartOut.put("series", new JSONArray());
        chartOut.put("yLegend", "KBps");
        final Date now = new Date();
        // Tracks the earliest first-sample end time over all requested histories; an empty history
        // counts as now. For example, first samples ending at 10:00 and 10:05 give 10:00.
        long min = java.lang.Long.MAX_VALUE;
        for ( final String custId : customers ) {
        	String li = custId;
        	if ( li.equals(ALL_TOTALS) ) {
        		li = "KEY_TOTAL";
        	}
	        final Collection<ThroughputMeter> samples = BandwidthMonitor.getInstance().getHistory(li, points);
	       	min = Math.min((samples.isEmpty() ? now : samples.iterator().next().getEndTime()).getTime(), min);
        }
        // Still at MAX_VALUE only when the customers list is empty.
        if ( min == java.lang.Long.MAX_VALUE ) {
        	min = now.getTime();
        }
        final Map<String, Integer> latestSamples = new HashMap<>();
        final Date max = new Date(min + interval * 60 * 1000);
        final Date tempMin = new Date(min);
        final Date tempNow = now;
        final Date[] tempTimes = {tempNow, tempMin, max};
        final BandwidthTrendBuilder cb = new BandwidthTrendBuilder(interval, points, null, -1);
        cb.setTitle("Bandwidth Monitor");
        cb.setMetric("Usage");
        for ( final String custId : customers ) {
        	String li = custId;
    	    String customerName = "All Customers";
        	// The "all" series is labelled "All Customers"; any other series is named after the
        	// company found by its serial number.
        	if ( li.equals(ALL_TOTALS) ) {
        		li = "KEY_TOTAL";
        	} else {
    	    	final LicenseInfo2 c = ServiceLocator.getDefaultAccess().getCustomer(li);
    	    	customerName = c.getCompanyName();
        	}
            final List<ThroughputMeter> samples = BandwidthMonitor.getInstance().getHistory(li, points);
            // Stores the last sample's total kilobytes, truncated to an int (0 for no samples),
            // under the id as requested, so "all" stays the key, not KEY_TOTAL.
            latestSamples.put(custId, samples.isEmpty() ? 0 : new Double(samples.get(samples.size()-1).getTotalKilobytes()).intValue());
            cb.addSeries(customerName, samples);
        }
        // Sums every requested series' latest value, including "all" when it was requested:
        // ["all","A"] with 100 and 40 gives 140.
        Integer totalTotal = 0;
        for ( final Map.Entry<String, Integer> e : latestSamples.entrySet() ) {
        	totalTotal += e.getValue();
        }
        final JSONObject outdata = cb.toJSON();
        final JSONArray customerArray = new JSONArray();
        outdata.put("customers", customerArray);
        final List<LicenseInfo2> customersDetails = ServiceLocator.getDefaultAccess().getCustomers();
        int idx = 0;
        {
            // All customers total
            final JSONObject customer = new JSONObject();
            customer.put("customer_name", "All Customers");
            customer.put("customer_id", "all");
            customer.put("customer_status", "active");
            customer.put("data_value", totalTotal);
            customerArray.put(idx++, customer);
        }
        // Every known customer is listed, not just the requested ones; status 0 means active.
        for ( final LicenseInfo2 cust : customersDetails ) {
        	final JSONObject customer = new JSONObject();
        	customer.put("customer_name", cust.getCompanyName());
        	customer.put("customer_id", cust.getSerialNumber());
        	customer.put("customer_status", (cust.getStatus() == 0) ? "active" : "inactive");
            // Requested customers reuse their chart's latest total kilobytes, while others fall
            // back to the latest sample's rate, truncated, or 0 when there is none.
            Integer value = latestSamples.get(cust.getSerialNumber());
            if ( null == value ) {
            	// latest sample for Customer who was added to this chart but not in 'All' chart
        		final ThroughputMeter latest = BandwidthMonitor.getInstance().getLatest(cust.getSerialNumber());
        		if ( null == latest ) {
        			value = 0;
        		} else {
        			value = Double.valueOf(latest.getRate()).intValue();
        		}
            }
        	customer.put("data_value",value);
        	customerArray.put(idx++, customer);
        }
        return outdata.toString();
    }
}
