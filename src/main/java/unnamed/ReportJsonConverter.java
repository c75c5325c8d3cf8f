package unnamed;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converter of logfile job targets into JSON reports
 */
public class ReportJsonConverter implements JsonSerializer2<LogfileJobTarget> {
    
    /**
     * Used only for the per-row date text. "isodate" is always written as ISO_LOCAL_DATE_TIME.
     */
    private final DateTimeFormatter dateFormatter;
    
    public ReportJsonConverter(DateTimeFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
    }

    @Override
    public LogfileJobTarget fromJson(JSONObject obj) throws JSONException {
        // Only the toJson direction is implemented.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject toJson(LogfileJobTarget entity) throws JSONException {
        JSONObject result = new JSONObject();
        
        result.put("configname", entity.getConfiguration().configNameGet());
        // The column order must match the order of the values added to each row below, and the
        // columns in toJsonOrEmpty.
        String[] columns = new String[]{
            "Date", "URL","User","IP Address","Bytes","Result Code"
        };
        result.put("cols", new JSONArray(columns));    
        
        JSONArray records = new JSONArray();
        // getNow does not block. If the target has not completed yet, the report has no records. A
        // future completed exceptionally makes getNow throw CompletionException.
        entity.getFuture().getNow(new ArrayList<>()).stream().forEach((t) -> {
            JSONArray row = new JSONArray();
            
            if (t.getDate() != null) {
                // The conversion uses the host's default time zone, so the same record can print
                // differently on another machine.
                LocalDateTime date = LocalDateTime.ofInstant(t.getDate().toInstant(), ZoneId.systemDefault());
                // add date to row values
                row.put(date.format(this.dateFormatter));
                // set isoDate if not yet set
                if (!result.has("isodate")) {
                    // "isodate" holds the date of the first record that has one. It is absent when
                    // no record has a date.
                    result.put("isodate", date.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                }                
            } else {
                // An empty string keeps the remaining values aligned with their columns.
                row.put("");
            }
            // add url value
            row.put(t.getUrl() == null ? "" : t.getUrl());
            // add user value
            row.put(t.getUsername() == null ? "" : t.getUsername());
            // add ip address value
            row.put(t.getIpAddress() == null ? "" : t.getIpAddress());
            // add bytes
            row.put(t.getBytes());
            // add result code
            row.put(t.getResult() == null ? "" : t.getResult().toString().toLowerCase());
            
            records.put(row);
        });
        result.put("records", records);
        
        return result;
    }
    
    /**
     * converts the given optional into a {@link JSONObject}, returning an empty
     * report if the optional is empty
     *
     * @param entity target which will be converted to json if exists
     * @return the new {@code JSONObject} containing key/value pairs for the
     *         report, or an empty report if empty optional given
     * @throws JSONException if unable to put keys/values into {@code JSONObject}
     */
    public JSONObject toJsonOrEmpty(Optional<LogfileJobTarget> entity) throws JSONException {
        // The empty report has "cols" and "records" but no "configname" or "isodate".
        if (entity.isPresent()) {
            return toJson(entity.get());
        }
        JSONObject result = new JSONObject();
        String[] columns = new String[]{
            "Date", "URL","User","IP Address","Bytes","Result Code"
        };
        result.put("cols", new JSONArray(columns));
        result.put("records", new JSONArray());
        
        return result;
    }

    @Override
    public LogfileJobTarget fromJsonAt(JSONObject obj, long offset) throws JSONException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject toJsonAt(LogfileJobTarget entity, long offset) throws JSONException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
