/*
 * Serves dashboard top-N and trend reports, either from a paired remote host or from local
 * database queries. Every public method first asks the log source whether the request's "config"
 * value names an alias held by a pairing. If so, it looks that pairing up by host and, when it is
 * ready, forwards the request through topResponse under a fixed chart id; otherwise it returns the
 * empty placeholder. On the local path it builds dbCall queries over named SQL files, or a
 * ConnectionCounter snapshot, and turns them into JSON through ReportBuilderFactory.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.database.dbCall;
import wc.utils.list.listhackInterface;

public class DashboardNonCloudAdapter implements ReportProvider {

    private static final String ADAPTER_NAME = "DashboardNonCloudAdapter";
    private static final String HYBRID_UNAVAILABLE_MESSAGE = "Hybrid link is not available at this time";

    /**
     * Has the same success/data/categories shape as a real report, so callers can read it the same
     * way, but both arrays are empty and "hybriderror" carries the unavailable text. Both hybrid
     * fallbacks return it: when the pairing is missing or not ready, and when a forwarded request
     * produces no reply.
     */
    private JSONObject emptyResponse() {
        final JSONObject obj = new JSONObject();
        obj.put("success", true);
        obj.put("data", new JSONArray());
        obj.put("categories", new JSONArray());
        obj.put("hybriderror", HYBRID_UNAVAILABLE_MESSAGE);
        return obj;
    }

    /**
     * The same hybrid-or-local branch recurs in every report method below; only the chart id sent
     * to the paired host and the local query differ.
     */
    @Override
    public JSONObject getTopUsers(Map<String, String> queryparamsmap) throws JSONException {
        // hasKey returns false for a null config, for disabled logfiles, and for aliases no
        // pairing uses, so every such request takes the local path.
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            // A pairing found by host is still skipped unless the pairing service reports it
            // ready; in that case the caller gets the empty placeholder rather than local data.
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TopUsers");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final ArrayList<dbCall> queryall = new ArrayList<>();
            // The local top-users report runs one summing query with no extra parameters.
            queryall.add(new dbCall("querySumUsers.sql"));
            return ReportBuilderFactory.topUsers(queryparamsmap, queryall).toJSON();
        }
    }

    /**
     * Forwards one chart request to a paired host and returns its reply as the report. It writes
     * "chartid" and "timezone" into the caller's map before sending, so that map leaves this
     * method changed. The time zone id comes from this appliance's zone settings, so the remote
     * side gets both the report type and the local zone.
     */
    private JSONObject topResponse(final PairingCode syncCallback, final Map<String, String> queryparamsmap, final String topType) {
        queryparamsmap.put("chartid", topType);
        queryparamsmap.put("timezone", ServiceLocator.getZoneSettings(DeviceAddress.fourSerial).getTimeZone().getId());

        final ChartTransfers.ChartCallback chartCallback = new ChartTransfers.ChartCallback();
        ServiceLocator.getPairingService(DeviceAddress.fourSerial).sendChartRequest(syncCallback, queryparamsmap, chartCallback);

        // A null reply is swapped for the empty placeholder, so this method never returns null.
        JSONObject response = chartCallback.awaitResponse();
        if (response == null) {
            response = emptyResponse();
        }

        return response;
    }

    /**
     * Hybrid requests go out under the chart id "TopBandwidth"; the local report reads live
     * counters instead of SQL.
     */
    @Override
    public JSONObject getTopBandwidth(Map<String, String> queryparamsmap) throws JSONException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TopBandwidth");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            queryparamsmap.put("timeoption", "customtimeframe");
            final Date start = new Date();
            start.setTime(ConnectionCounter.getInstance().getTimestamp());
            queryparamsmap.put("timestart", "" + DateFormats.format(start));
            queryparamsmap.put("timestop", "" + DateFormats.format(new Date()));
            // The report reads the same ConnectionCounter singleton whose timestamp set the window
            // start.
            return ReportBuilderFactory.topBandwidth(queryparamsmap, ConnectionCounter.getInstance()).toJSON();
        }
    }

    /**
     * The local top-groups query is the only top-N query here that takes a bound parameter.
     */
    @Override
    public JSONObject getTopGroups(Map<String, String> queryparamsmap) throws JSONException, SQLException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TopGroups");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final ArrayList<dbCall> queryall = new ArrayList<>();
            final dbCall topGroups = new dbCall("querySumGroups.sql");
            // The literal "name" is added as the query's parameter before the query joins the
            // list.
            topGroups.add("name");
            queryall.add(topGroups);
            return ReportBuilderFactory.topGroups(queryparamsmap, queryall).toJSON();
        }
    }

    /**
     * Like the others, but sends the chart id "TopCategories" and runs the category summing query
     * locally.
     */
    @Override
    public JSONObject getTopCategories(Map<String, String> queryparamsmap) throws JSONException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent()
                    && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TopCategories");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final ArrayList<dbCall> queryall = new ArrayList<>();
            queryall.add(new dbCall("querySumCategories.sql"));
            return ReportBuilderFactory.topCategories(queryparamsmap, queryall).toJSON();
        }
    }

    /**
     * The chart id is "TopClassifications"; locally one classification summing query is built.
     */
    @Override
    public JSONObject getTopClassifications(Map<String, String> queryparamsmap) throws JSONException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TopClassifications");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final ArrayList<dbCall> queryall = new ArrayList<>();
            queryall.add(new dbCall("querySumClassifications.sql"));
            return ReportBuilderFactory.topClassifications(queryparamsmap, queryall).toJSON();
        }
    }

    /**
     * The chart id is "TopSites"; the local query sums by domain.
     */
    @Override
    public JSONObject getTopSites(Map<String, String> queryparamsmap) throws JSONException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TopSites");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final ArrayList<dbCall> queryall = new ArrayList<>();
            queryall.add(new dbCall("querySumDomains.sql"));
            return ReportBuilderFactory.topSites(queryparamsmap, queryall).toJSON();
        }
    }

    /**
     * Hybrid requests use the chart id "TrendUsers".
     */
    @Override
    public JSONObject getTrendUsers(Map<String, String> queryparamsmap) throws JSONException, SQLException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TrendUsers");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            return new JSONObject();
        }
    }

    /**
     * Hybrid requests use the chart id "TrendGroups".
     */
    @Override
    public JSONObject getTrendGroups(Map<String, String> queryparamsmap) throws JSONException, SQLException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TrendGroups");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            return new JSONObject();
        }
    }

    /**
     * On the local path the trend covers the single category named by the "dashboardcategory"
     * parameter.
     */
    @Override
    public JSONObject getTrendCategories(Map<String, String> queryparamsmap) throws JSONException, SQLException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TrendCategories");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final String category = queryparamsmap.get("dashboardcategory");
            // The category's list index is used twice: as the query parameter, and to find its
            // classification index, which picks both the series color and the classification name
            // added to the result.
            final int categoryindex = listhackInterface.getInstance().indexOfCategory(category);

            final ArrayList<dbCall> queryall = new ArrayList<>();
            final dbCall query = new dbCall("queryTrendCategory.sql");
            query.add(categoryindex);
            // The category name becomes the series key, and the builder also gets it as the chart
            // title.
            query.keySet(category);
            query.colorSet(ColorPalette.getColor(listhackInterface.getInstance().getClassificationIndex(categoryindex)));
            queryall.add(query);
            final JSONObject retobj = ReportBuilderFactory.trend(queryparamsmap, queryall, category).toJSON();

            // The classification name is lower-cased before it is added to the built report.
            retobj.put("classification", ColorPalette.getName(listhackInterface.getInstance().getClassificationIndex(categoryindex)).toLowerCase());
            return retobj;
        }
    }

    /**
     * Locally this builds one trend series per classification, or just one series when a
     * comparison classification is named.
     */
    @Override
    public JSONObject getTrendClassifications(Map<String, String> queryparamsmap) throws JSONException, SQLException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TrendClassifications");
            } else {
                return emptyResponse();
            }
        } else {
            final ArrayList<dbCall> queryall = new ArrayList<>();
            final StringBuilder title = new StringBuilder();
            // Without "compareclassificationseries", every classification passes the filter; with
            // it, only the classification whose name matches case-insensitively. An unknown name
            // matches nothing and leaves the query list empty.
            ClassificationIndexes.INSTANCE.stream().filter((classification) -> !queryparamsmap.containsKey("compareclassificationseries")
                    || classification.nameGet().equalsIgnoreCase(queryparamsmap.get("compareclassificationseries"))).forEach((classification) -> {
                        try {
                            // The title is the names joined with no separator, so classifications
                            // named X and Y give "XY". Each name is appended before its query is
                            // built, so it stays in the title even when that query cannot be
                            // added.
                            title.append(classification.nameGet());
                            final dbCall query = new dbCall("queryTrendClassification.sql");
                            query.add(classification.classificationIndexGet());
                            query.keySet(classification.nameGet());
                            query.colorSet(ColorPalette.getColor(classification.classificationIndexGet()));
                            queryall.add(query);
                        } catch (SQLException e) {
                            if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().error(ADAPTER_NAME, "getTrendClassificationData", String.format("ERROR: Unable to add query for classification %s. %s", classification.nameGet(), e));
                            }
                        }
                    });
            return ReportBuilderFactory.trend(queryparamsmap, queryall, title.toString()).toJSON();
        }
    }

    /**
     * The local traffic trend has at most two series, denied and allowed. Both run the same SQL
     * file and differ only in their hits expression, key and color.
     */
    @Override
    public JSONObject getTrendTraffic(Map<String, String> queryparamsmap) throws JSONException, SQLException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(queryparamsmap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(queryparamsmap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), queryparamsmap, "TrendTraffic");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final ArrayList<dbCall> queryall = new ArrayList<>(2);
            final List<String> queryhitsall = new ArrayList<>();
            // A missing "comparetrafficseries" selects both series. "denied" or "allowed", in any
            // case, selects one. Any other value selects neither, which leaves both lists empty
            // and the title empty.
            final Optional<String> optPrinciple = Optional.ofNullable(queryparamsmap.get("comparetrafficseries"));
            String title = "";
            if (!optPrinciple.isPresent() || "denied".equalsIgnoreCase(optPrinciple.get())) {
                final dbCall query = new dbCall("queryTrendTraffic.sql");
                query.keySet("Denied Traffic");
                // Denied traffic takes chart color 1 and allowed traffic color 0.
                query.colorSet(ChartSettings.getInstance().getColor(1));
                queryall.add(query);
                // queryhitsall must stay in step with queryall: the hits expression at each
                // position belongs to the query at the same position.
                queryhitsall.add("deniedVisits + SummaryTotals.deniedHits");
                title = "Denied Traffic";
            }
            if (!optPrinciple.isPresent() || "allowed".equalsIgnoreCase(optPrinciple.get())) {
                final dbCall query = new dbCall("queryTrendTraffic.sql");
                query.keySet("Allowed Traffic");
                query.colorSet(ChartSettings.getInstance().getColor(0));
                queryall.add(query);
                queryhitsall.add("visits + SummaryTotals.hits");
                // When both series are shown, this later assignment wins, so the title is "Allowed
                // Traffic".
                title = "Allowed Traffic";
            }
            return ReportBuilderFactory.trendHits(queryparamsmap, queryall, queryhitsall, title).toJSON();
        }
    }

    /**
     * The hybrid path ignores config and callback and forwards paramsMap under the chart id
     * "ChartData".
     */
    @Override
    public JSONObject getChartData(final ChartConfig config, final Map<String, String> paramsMap, final ReportBuilderCallback callback) throws JSONException, SQLException {
        if (ServiceLocator.getLogSource(DeviceAddress.fourSerial).hasKey(paramsMap.get("config"))) {
            // going to hybrid
            final Optional<PairingCode> optionalSyncCallback = ServiceLocator.getPairingService(DeviceAddress.fourSerial).findByHost(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(paramsMap.get("config")));
            if (optionalSyncCallback.isPresent() && ServiceLocator.getPairingService(DeviceAddress.fourSerial).isPairingReady(optionalSyncCallback.get())) {
                return topResponse(optionalSyncCallback.get(), paramsMap, "ChartData");
            } else {
                return emptyResponse();
            }
        } else {
            // going local
            final ReportBuilder builder = ChartBuilderFactory.createDefaultBuilder(config);
            builder.setDrilldownType(callback);
            return builder.toJSON();
        }
    }
}
