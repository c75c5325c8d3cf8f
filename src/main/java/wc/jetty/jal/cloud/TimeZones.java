package wc.jetty.jal.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.ServiceLocator;
import unnamed.ZoneIdJson;

import wc.utils.utilProductPaths;

/**
 * JSON API for Time zones info
 */
public class TimeZones extends AbstractCloudBase {

    private static final String CURRENT_CLASS_NAME = "TimeZones"; //NOI18N

    /*
     JSON serializer
     */
    private final ZoneIdJson SERIALIZER = new ZoneIdJson();

    /**
     * Set of most common time zones used for initial population of drop down
     * lists.
     */
    private final static HashSet<String> DEFAULT_TIMEZONES = new HashSet<>();

    static {
        // These zones are always offered, but a zone appears in the output only if ZoneId lists it
        // among its available IDs.
        DEFAULT_TIMEZONES.add("US/Central");    //NOI18N
        DEFAULT_TIMEZONES.add("US/Pacific");    //NOI18N
        DEFAULT_TIMEZONES.add("US/Mountain");   //NOI18N
        DEFAULT_TIMEZONES.add("US/Eastern");    //NOI18N
        DEFAULT_TIMEZONES.add("US/Aleutian");   //NOI18N
    }

    /**
     * Creates a new instance of {@code TimeZones}.
     *
     * @param ident device address
     */
    public TimeZones(String ident) {
        super(ident);
    }

    /**
     * Returns a set of {@code ZoneId} ID strings.
     * <p>
     * The set contains the system zone and the values listed in the
     * timezones.json file of the configuration, if present.</p>
     *
     * @return set of {@code ZoneId} IDs
     */
    private HashSet<String> getAdditionalTimeZones() {
        HashSet<String> tzids = new HashSet<>();
        // The system default zone is always included, even when no timezones.json exists.
        tzids.add(ZoneId.systemDefault().getId());

        Path def_tz_file = Paths.get(utilProductPaths.getMyFilesDirectory(), "db", "timezones.json");   //NOI18N
        // The file is expected to hold a JSON array of zone ID strings, such as ["Europe/Berlin"].
        if (Files.exists(def_tz_file)) {
            try {
                // Only IOException is caught here. Malformed JSON or a non-string entry raises
                // JSONException to the caller.
                JSONArray tzids_extra = new JSONArray(new String(Files.readAllBytes(def_tz_file), StandardCharsets.UTF_8));
                for (int i = 0; i < tzids_extra.length(); i++) {
                    tzids.add(tzids_extra.getString(i));
                }
            } catch (IOException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(CURRENT_CLASS_NAME, "getAdditionalTimeZones", String.format("ERROR: Unable to read %s. %s", def_tz_file, e));   //NOI18N
                }
            }
        }
        return tzids;
    }

    /**
     * Returns a JSON array of available zone ids.
     * <p>
     * Only the common, system and configured zones that are known to
     * {@code ZoneId} are included. The company zone is marked as default and
     * the list is sorted by label.</p>
     *
     * @return labels of zoneIDs in JSON format
     */
    public String getAvailableTimeZones() {
        HashSet<String> listTimeZones = getAdditionalTimeZones();
        listTimeZones.addAll(DEFAULT_TIMEZONES);

        String companyZoneId = getCompanyTimeZoneId().getId();
        JSONArray result = new JSONArray();
        // Starting from ZoneId's own ID set silently drops unknown names from the configuration.
        // As a result, ZoneId.of cannot fail on these entries.
        ArrayList<ZoneId> zoneList = ZoneId.getAvailableZoneIds()
                .stream()
                .filter((zone) -> listTimeZones.contains(zone))
                .map(ZoneId::of)
                .collect(Collectors.toCollection(ArrayList::new));

        zoneList.stream()
                .map((zoneId) -> {
                    JSONObject thisTz = SERIALIZER.toJson(zoneId);
                    // The match is made by ID string, so only that exact ID is marked default. If
                    // the company zone is not in the list, no entry is marked.
                    if (Objects.equals(zoneId.getId(), companyZoneId)) {
                        thisTz.put("default", true);        //NOI18N
                    }
                    return thisTz;
                })
                .sorted((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.optString("label", ""), o2.optString("label", "")))   //NOI18N
                .forEach((zoneId) -> result.put(zoneId));

        return result.toString();
    }

    /**
     * Returns the company's zoneID.
     *
     * @return {@code ZoneId} id
     */
    private ZoneId getCompanyTimeZoneId() {
        return ServiceLocator.getZoneSettings(getIdent()).getZoneId();
    }

    /**
     * Returns the system timezone as JSON label pair.
     *
     * @return label pair in JSON format
     */
    public static String getSystemTimeZone() {
        return (new ZoneIdJson()).toJson(ZoneId.systemDefault()).toString();
    }

    /**
     * Returns the company default zoneId string id.
     *
     * @return JSON response containing zoneId ID
     */
    public String getCompanyTimeZone() {
        return SERIALIZER.toJson(getCompanyTimeZoneId()).toString();
    }

    /**
     * Sets the company default timezone to a well defined time zone ID.
     * <p>
     * After the update the configuration is reset and listeners are notified.

     * @param zoneId time zone ID
     * @return resolved {@code ZoneId}
     */
    public String setCompanyTimeZoneId(String zoneId) {
        JSONObject zoneIdJson;
        try {

            // Unknown or malformed IDs throw DateTimeException here. That happens before any
            // setting is changed, so a failed call leaves the configuration untouched.
            ZoneId newTZ = ZoneId.of(zoneId);
            ServiceLocator.getZoneSettings(getIdent()).setZoneId(newTZ);
            zoneIdJson = SERIALIZER.toJson(newTZ);

            // The new zone is stored before the configuration is reset and listeners are notified.
            ServiceLocator.resetConfig(getIdent());
            ServiceLocator.notifyConfigured(getIdent());
            zoneIdJson.put("success", true);
        } catch (DateTimeException e) {
            zoneIdJson = new JSONObject();
            zoneIdJson.put("error", String.format("Invalid timezone %s. %s", zoneId, e));
        }
        return zoneIdJson.toString();
    }

    /**
     * Returns the timezone offset for the current company default zoneID in
     * minutes for js.
     *
     * @return number of minutes offset from UTC/GMT
     */
    public long getTimeZoneOffsetInMinutes() {
        ZoneId zone = getCompanyTimeZoneId();

        // The offset is taken at the current instant, so it follows daylight saving. US/Eastern
        // gives -300 in winter and -240 in summer. It is positive east of UTC, the opposite sign
        // to JavaScript's getTimezoneOffset.
        ZoneOffset offset = zone.getRules().getOffset(Instant.now());
        return (long) (offset.getTotalSeconds() / 60);
    }
}
