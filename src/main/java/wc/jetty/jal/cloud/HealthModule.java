/*
 * Serves the health pages of a web API as JSON strings: each public method reads or writes one
 * piece of health data through ServiceLocator and wraps the outcome in a JSONObject holding either
 * "success" true or an "error" text. Chart series come from the health data engine. Status,
 * history, recipients and per-module settings come from the health manager. The three alert
 * durations are customer key-value data stored under the fourSerial device address. Jackson output
 * from the shared mapper is reparsed into org.json objects so it can nest inside each response,
 * and no call order is required.
 */
package wc.jetty.jal.cloud;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.ServiceLocator;
import unnamed.DeviceAddress;
import unnamed.HealthTrendBuilder;
import unnamed.HealthDataEngine;
import unnamed.JsonMapperFactory;

import wc.cf.server.cfsCfgMaster;
import wc.config.adapter.common.health.HealthEventNotificationConfiguration;

public class HealthModule extends AbstractCloudBase {
    
    private final static String CURRENT_CLASS_NAME = "HealthModule";
    
    /**
     * Built by the factory with the system default zone and reused by every method here that
     * serializes health records or reads a module configuration.
     */
    private final ObjectMapper mapper = JsonMapperFactory.create(ZoneId.systemDefault());
    
    public HealthModule(String key) {
        super(key);
    }

    /**
     * The engine receives hours * 15 as its second argument, so 24 hours requests 360 and 0 hours
     * requests 0, while HealthTrendBuilder still receives the raw hours value when shaping the
     * chart.
     */
    public String getHealthChart(String series, int hours) throws JSONException {
        JSONObject data = ServiceLocator.getHealthDataEngine().toSeriesJson(series, hours * 15);
        HealthTrendBuilder builder = new HealthTrendBuilder(data, hours);

        return builder.toJSON().toString();
    }

    /**
     * Emits every Metric constant in declaration order as a key/value pair, taking the key from
     * getKey and the value from getLabel.
     */
    public String getHealthSeriesNames() throws JSONException {
        JSONObject output = new JSONObject();
        JSONArray seriesArray = new JSONArray();
        
        for(HealthDataEngine.Metric m : HealthDataEngine.Metric.values()) {
            JSONObject metric = new JSONObject();
            metric.put("key", m.getKey());
            metric.put("value", m.getLabel());
            
            seriesArray.put(metric);
        }
        output.put("series", seriesArray);
        output.put("success", true);
        
        return output.toString();
    }
        
    /**
     * Formats with at most two decimals and at least one integer digit, so 3.14159 becomes "3.14",
     * 0.5 becomes "0.5" and 7.0 becomes "7". The result is bare text, not a JSON object.
     */
    public String getCurrentResponseTimeMetric() throws JSONException {
        double response = ServiceLocator.getHealthDataEngine().averageCompleteRequest();
        return new DecimalFormat("##0.##").format(response);
    }
    
    /**
     * Converts the manager's records to Jackson text and then reparses it with new JSONArray, so
     * the records must serialize to a JSON array. A Jackson failure is logged and reported under
     * "error", and "success" is then absent.
     */
    public String getCurrentHealthStatus() {
        JSONObject output = new JSONObject();
        try {
            Object status = ServiceLocator.getHealthManager().getRecords();
            String value = mapper.writeValueAsString(status);
            
            output.put("status", new JSONArray(value));
            output.put("success", true);
        } catch (JsonProcessingException ex) {
            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, "getCurrentHealthStatus", String.format("ERROR: Unable to convert status to string. %s", ex));
            }
            output.put("error", String.format("ERROR: Unable to serialize status. %s", ex));
        }
        
        return output.toString();
    }
    
    /**
     * Follows the same serialize-and-reparse path as getCurrentHealthStatus, but over the stored
     * state's records. Besides Jackson failures, any other Throwable from reaching or converting
     * the state is caught, so such failures still produce a JSON reply carrying "error".
     */
    public String getHealthStatusHistory() {
        JSONObject output = new JSONObject();
        try {
            Object history = ServiceLocator.getHealthManager().getState().getRecords();
            String value = mapper.writeValueAsString(history);
            
            output.put("status", new JSONArray(value));
            output.put("success", true);
        } catch (JsonProcessingException ex) {
            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, "getCurrentHealthStatus", String.format("ERROR: Unable to convert status to string. %s", ex));
            }
            output.put("error", String.format("ERROR: Unable to serialize status. %s", ex));
        } catch (Throwable ex) {
            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, "getCurrentHealthStatus", String.format("ERROR: Unable to get status history. %s", ex));
            }
            output.put("error", String.format("ERROR: Unable to get history. %s", ex));
        }
        
        return output.toString();
    }
    
    /**
     * Returns the manager's notification recipients under "emails", using the same
     * Jackson-to-JSONArray conversion and error handling as getCurrentHealthStatus.
     */
    public String getHealthEventNotificationList() {
        JSONObject output = new JSONObject();
        try {
            Object emails = ServiceLocator.getHealthManager().getEmailRecipients();
            String value = mapper.writeValueAsString(emails);
            
            output.put("emails", new JSONArray(value));
            output.put("success", true);
        } catch (JsonProcessingException ex) {
            if(AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, "getCurrentHealthStatus", String.format("ERROR: Unable to convert status to string. %s", ex));
            }
            output.put("error", String.format("ERROR: Unable to serialize status. %s", ex));
        }        
        return output.toString();
    }
    
    /**
     * Expects a body such as {"emails":["first","second"]}, whose strings are copied in order and
     * handed to the manager. A missing or non-array "emails" yields an empty list, so {} passes no
     * recipients. A body that is not a JSON object throws JSONException to the caller.
     */
    public String setHealthEventNotificationList(String jsonBody) {
        JSONObject output = new JSONObject();
        JSONObject body = new JSONObject(jsonBody);
        JSONArray jArray = body.optJSONArray("emails");
        List<String> emails = new ArrayList<>();
        
        if(jArray != null) {
            for(int i = 0; i < jArray.length(); i++) {
                emails.add(jArray.getString(i));
            }
        }
        ServiceLocator.getHealthManager().setEmailRecipients(emails);
        output.put("success", true);
        
        return output.toString();
    }
    
    public String getHealthModules() {
        JSONObject output = new JSONObject();
        JSONArray modules = new JSONArray();
        
        // Produces the list of all modules as a sorted (by module name) JSONArray;
        // modules that fail to serialize are left out
        ServiceLocator.getHealthManager().getConfigurations().stream()
                .sorted((m1, m2) -> 
                        String.CASE_INSENSITIVE_ORDER.compare(m1.getModule(), m2.getModule()))
                .map(m -> {
                    // Each configuration is round-tripped through Jackson text into a JSONObject.
                    // Catching IOException also covers Jackson's JsonProcessingException, and a
                    // failure becomes null so the filter can drop that module.
                    JSONObject jModule;
                    try {
                        jModule = new JSONObject(mapper.writeValueAsString(m));
                    } catch (IOException ex) {
                        jModule = null;
                    }
                    return jModule;
                })
                .filter(m -> m != null)
                .forEachOrdered(modules::put);

        output.put("modules",  modules);
        output.put("success",  true);
        
        return output.toString();
    }
    
    /**
     * Parses the body as a HealthEventNotificationConfiguration and stores it under the module
     * name the body itself carries, so the body alone decides which module's setting changes. On
     * bad JSON the reply holds a short "error" plus a "trace" that echoes the body and the
     * exception.
     */
    public String updateHealthModuleConfig(String body) {
        JSONObject output = new JSONObject();
        
        try {
            HealthEventNotificationConfiguration config = 
                    mapper.readValue(body, HealthEventNotificationConfiguration.class);
            
            ServiceLocator.getHealthManager().setModuleConfiguration(config.getModule(), config);
            
            output.put("success", true);
        } catch (JsonProcessingException ex) {
            output.put("error", "ERROR: Invalid config object.");
            output.put("trace", "ERROR: Invalid config object " + body + ". " + ex);
        }
        
        return output.toString();
    }
    
    /**
     * Parses data as a JSON array of string ids, e.g. ["a","b"], before handing the list to the
     * manager's state. Data that is not a JSON array throws JSONException out of this method.
     */
    public String markHealthEventsAsRead(String data) {
        List<String> ids = new ArrayList<>();
        JSONArray jIds   = new JSONArray(data);
        
        for(int i = 0; i < jIds.length(); i++ ) {
            ids.add(jIds.getString(i));
        }
        
        ServiceLocator.getHealthManager().getState().setEmailRecipients(ids);
        JSONObject result = new JSONObject();
        result.put("success",true);
        
        return result.toString();
    }
    
    /**
     * In cloud mode the count is fixed at 0 without touching the manager; otherwise it is the
     * state's total count. Any Throwable on the way becomes an "error" reply without "success".
     */
    public String getNumberOfUnreadHealthEvents() {
        JSONObject result = new JSONObject();
        try {
            long count;
            if(cfsCfgMaster.productInfo.isCloudMode()) {
                count=0;
            } else {
                count = ServiceLocator.getHealthManager().getState().getTotalCount();
            }
            result.put("count", count);
            result.put("success",true);
        } catch (Throwable t) {
            result.put("error", "ERROR: Unable to get error count. " + t);
        }
        
        return result.toString();
    }
    
    /**
     * Parses data as a JSON array of id strings, like markHealthEventsAsRead, and passes the list
     * to the state's countForModules. A non-array body throws JSONException.
     */
    public String deleteHealthEvents(String data) {
        List<String> ids = new ArrayList<>();
        JSONArray jIds   = new JSONArray(data);
        
        for(int i = 0; i < jIds.length(); i++ ) {
            ids.add(jIds.getString(i));
        }
        
        ServiceLocator.getHealthManager().getState().countForModules(ids);
        JSONObject result = new JSONObject();
        result.put("success",true);
        
        return result.toString();        
    }
    
    /**
     * Reads the syslog inactivity alert duration from customer data and falls back to "PT15M", 15
     * minutes in ISO-8601, when none is stored. The stored text is returned without being
     * reparsed.
     */
    public String getSyslogInactivityDuration() {
        JSONObject result = new JSONObject();
        String value = ServiceLocator.getDataValueOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_SYSLOG_INACTIVITY_DURATION_ALERT", "PT15M");
        result.put("duration", value);
        result.put("success", true);
            
        return result.toString();
    }
    
    /**
     * Accepts only ISO-8601 durations that Duration.parse understands and stores the normalized
     * toString form, so "P1D" is saved as "PT24H" and "PT90M" as "PT1H30M". Bad text throws
     * DateTimeParseException and null throws NullPointerException. Both are caught and reported
     * with the rejected value before anything is written.
     */
    public String setSyslogInactivityDuration(String value) {
        JSONObject result = new JSONObject();
        try {
            Duration duration = Duration.parse(value);
            ServiceLocator.setDataValue(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_SYSLOG_INACTIVITY_DURATION_ALERT", duration.toString());
            result.put("success", true);
        } catch(Throwable t) {
            result.put("error", "ERROR: Invalid duration format \"" + value + "\". " + t);
        }
        
        return result.toString();
    }
    
    /**
     * Same lookup for the metric inactivity alert, defaulting to "PT24H" and returned under
     * "metricinactivity".
     */
    public String getMetricInactivityDuration() {
        JSONObject result = new JSONObject();
        String value = ServiceLocator.getDataValueOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_METRIC_INACTIVITY_DURATION_ALERT", "PT24H");
        result.put("metricinactivity", value);
        result.put("success", true);
            
        return result.toString();      
    }
    
    /**
     * Validates and normalizes exactly as setSyslogInactivityDuration does, but writes to the
     * metric inactivity key.
     */
    public String setMetricInactivityDuration(String value) {
        JSONObject result = new JSONObject();
        try {
            Duration duration = Duration.parse(value);
            ServiceLocator.setDataValue(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_METRIC_INACTIVITY_DURATION_ALERT", duration.toString());
            result.put("success", true);
        } catch(Throwable t) {
            result.put("error", "ERROR: Invalid duration format \"" + value + "\". " + t);
        }
        
        return result.toString();             
    }
    
    /**
     * Reads the metric retention period, defaulting to "PT0S", a zero duration, and returns it
     * under "metricretention".
     */
    public String getMetricRetentionPeriod() {
        JSONObject result = new JSONObject();
        String value = ServiceLocator.getDataValueOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_METRIC_RETENTION_PERIOD_ALERT", "PT0S");
        result.put("metricretention", value);
        result.put("success", true);
            
        return result.toString();            
    }
    
    /**
     * Validates and normalizes like the other setters; "PT0S" itself parses and is stored
     * unchanged.
     */
    public String setMetricRetentionPeriod(String value) {
        JSONObject result = new JSONObject();
        try {
            Duration duration = Duration.parse(value);
            ServiceLocator.setDataValue(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_HEALTH_METRIC_RETENTION_PERIOD_ALERT", duration.toString());
            result.put("success", true);
        } catch(Throwable t) {
            result.put("error", "ERROR: Invalid duration format \"" + value + "\". " + t);
        }
        
        return result.toString();             
    }
    
}
