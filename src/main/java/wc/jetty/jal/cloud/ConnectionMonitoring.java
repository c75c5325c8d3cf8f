/*
 * Gives connection figures across all companies, but only for the default-serial identity; every
 * other identity gets an empty string. getTrend gathers each requested serial's events within a
 * time range into trend series. getTop ranks companies by event-stream size. getNagiosState sums
 * the stream sizes into one status line that names the companies at their limit.
 */
package wc.jetty.jal.cloud;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DeviceAddress;
import unnamed.ConnectionTrendBuilder;
import unnamed.ServiceLocator;
import unnamed.SystemTimeframes;
import unnamed.TopConnections;

import wc.utils.timeframes.Timeframe;

public class ConnectionMonitoring extends AbstractCloudBase {
    public ConnectionMonitoring(String serial) {
        super(serial);
    }

    /**
     * Reads "timeoption" (default "Previous 24 Hours"), an "ids" array, and "timestart"/"timestop"
     * for custom frames. Custom times are parsed in the JVM default zone, while named frames use
     * this identity's configured zone. An unknown frame name gives the range 0..0 instead of an
     * error.
     */
    public String getTrend(String json) throws ParseException {
        if (!getIdent().isDefaultSerial()) {
            return "";
        }

        JSONObject parms = new JSONObject(json);
        long tstart;
        long tstop;

        String type = parms.optString("timeoption", "Previous 24 Hours");
        if (type.equalsIgnoreCase("customtimeframe")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            tstart = sdf.parse(parms.getString("timestart")).
                    getTime();

            tstop = sdf.parse(parms.getString("timestop")).
                    getTime();
        }
        else {
            Optional<Timeframe> byName = new SystemTimeframes().findByName(type);
            if (!byName.isPresent()) {
                tstart = 0;
                tstop = 0;
            }
            else {
                ZoneId id = ServiceLocator.getZoneSettings(getIdent()).getZoneId();
                Timeframe.Bounds range = byName.get().getBounds(id);
                tstart = Timeframe.toMillis(range.getStart());
                tstop = Timeframe.toMillis(range.getStop());
            }
        }

        ConnectionTrendBuilder collector = new ConnectionTrendBuilder(tstart, tstop);
        JSONArray ids = parms.getJSONArray("ids");
        for (int idx = 0; idx < ids.length(); idx++) {
            String ident = ids.getString(idx);

            // Each series is labelled with the company name looked up by that serial, and its
            // events are the stream's slice between tstart and tstop.
            List section = ServiceLocator.getEventStream(DeviceAddress.ofSerial(ident))
                    .range(tstart, tstop);

            collector.addSeries(ServiceLocator
                            .getDefaultAccess()
                            .getCompany(ident)
                            .getName(),
                    section);
        }
        return collector.toJsonString();
    }

    /**
     * Counts each company's current event-stream size and keeps the top entries in TopConnections,
     * which is built with 7.
     */
    public String getTop() {
        if (!getIdent().isDefaultSerial()) {
            return "";
        }

        TopConnections top = new TopConnections(7);
        ServiceLocator
                .getDefaultAccess()
                .getCompanies()
                .forEach(c -> top.add(new TopConnections.ConnectionEntry(c.getName(),
                        ServiceLocator.getEventStream(DeviceAddress.ofSerial(c.getSerial())).size(),
                        c.getSerial())
        ));
        return top.toJson();
    }

    /**
     * Returns "total,STATUS" followed by ",count,name" pairs. For example, a hard-limited company
     * A with 5 events in a total of 12 gives "12,ERROR,5,A". Any hard-limited company makes the
     * status ERROR and leaves out the warned ones. The pairs follow HashMap order, so their order
     * is not fixed.
     */
    public String getNagiosState() {
        if (!getIdent().isDefaultSerial()) {
            return "";
        }

        Map <String, Long> err = new HashMap <>();
        Map <String, Long> warn = new HashMap <>();
        // AtomicLong stands in for a local counter, since the lambda cannot change a local long.
        AtomicLong total = new AtomicLong();

        ServiceLocator.getDefaultAccess().getCompanies().forEach(cmp-> {
            DeviceAddress ref = DeviceAddress.ofSerial(cmp.getSerial());
            long cur = ServiceLocator.getEventStream(ref).size();
                // The hard limit is tested first, so a company at both levels is listed only as an
                // error. Companies with the same name overwrite each other in the maps, but every
                // count still goes into the total.
                if(ServiceLocator.getEventStream(ref).snapshot().isHardLimited()){
                    err.put(cmp.getName(),cur);
                }
                else if(ServiceLocator.getEventStream(ref).snapshot().isLimited()){
                    warn.put(cmp.getName(),cur);
                }
                total.addAndGet(cur);
        });

        StringBuilder rst = new StringBuilder();
        rst
                .append(total.longValue()).append(",");

        if(!err.isEmpty()){
            rst.append("ERROR");
            err.entrySet().forEach(x->rst.append(",").append(x.getValue()).append(",").append(x.getKey()));
        }
        else if(!warn.isEmpty()){
            rst.append("WARNING");
            warn.entrySet().forEach(x->rst.append(",").append(x.getValue()).append(",").append(x.getKey()));
        }
        else{
            rst.append("OK");
        }
        return rst.toString();
    }
}
