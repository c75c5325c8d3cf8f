package unnamed;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartTransfers {

    private static Map<String, String> jsonToMap(final JSONObject data) {
        Map<String, String> map = new HashMap<>();
        try {
            data.keys().forEachRemaining(key -> {
                map.put(key, data.getString(key));
            });
        } catch (JSONException e) {
            if (AppLogger.getInstance().isLoggingEnabled()) {
                AppLogger.getInstance().logException("ChartTransfer", "JSONObjectToMap", e);
            }
        }

        return map;
    }

    private static String resolveChartFile(final Map<String, String> requestData) {
        final String type = requestData.get("type");
        final String chart = requestData.get("chart");
        final String metric = requestData.get("metric");
        if (type == null) {
            return null;
        }
        switch (type) {
            case "top":
                return chart == null ? null : chart.equalsIgnoreCase("users") ? "topUsers.cfg" : "topCategories.cfg";

            case "trend":
                return metric == null ? null : metric.equalsIgnoreCase("visits") ? "trendVisitsEnterprise.cfg" : "trendBytesEnterprise.cfg";
        }

        return null;
    }

    public static class ChartMessage extends JsonMessages.JsonMessage {

        private static final String TYPE_CODE = "CHART";

        private final Map<String, String> chartParams;

        public ChartMessage(final Map<String, String> chartParams) {
            this.chartParams = chartParams;
        }

        @Override
        public Message clone() {
            return new ChartMessage(chartParams);
        }

        @Override
        public JSONObject toJson() {
            final JSONObject data = new JSONObject();
            chartParams.forEach((key, value) -> {
                data.put(key, value);
            });
            return data;
        }

        @Override
        public String getType() {
            return TYPE_CODE;
        }

        @Override
        public String getDescription() {
            return "Chart-Message";
        }
    };

    public static class ChartHandler extends JsonMessages.JsonRequestHandler {

        private final ReportProvider chartService;

        public ChartHandler(final ReportProvider reportBuilder) {
            this.chartService = reportBuilder;
        }

        @Override
        public Response2 handle(final JSONObject data) {
            if (data.has("chartid")) {
                try {
                    switch (data.getString("chartid")) {
                        case "TopUsers":
                            return new JsonMessages.JsonObjectMessage(chartService.getTopUsers(jsonToMap(data)));
                        case "TopBandiwdth":
                            return new JsonMessages.JsonObjectMessage(chartService.getTopBandwidth(jsonToMap(data)));
                        case "TopGroups":
                            return new JsonMessages.JsonObjectMessage(chartService.getTopGroups(jsonToMap(data)));
                        case "TopCategories":
                            return new JsonMessages.JsonObjectMessage(chartService.getTopCategories(jsonToMap(data)));
                        case "TopClassifications":
                            return new JsonMessages.JsonObjectMessage(chartService.getTopClassifications(jsonToMap(data)));
                        case "TopSites":
                            return new JsonMessages.JsonObjectMessage(chartService.getTopSites(jsonToMap(data)));
                        case "TrendUsers":
                            return new JsonMessages.JsonObjectMessage(chartService.getTrendUsers(jsonToMap(data)));
                        case "TrendGroups":
                            return new JsonMessages.JsonObjectMessage(chartService.getTrendGroups(jsonToMap(data)));
                        case "TrendCategories":
                            return new JsonMessages.JsonObjectMessage(chartService.getTrendCategories(jsonToMap(data)));
                        case "TrendClassifications":
                            return new JsonMessages.JsonObjectMessage(chartService.getTrendClassifications(jsonToMap(data)));
                        case "TrendTraffic":
                            return new JsonMessages.JsonObjectMessage(chartService.getTrendTraffic(jsonToMap(data)));
                        case "ChartData":
                            Map<String, String> map = jsonToMap(data);
                            String name = resolveChartFile(map);
                            if (name == null) {
                                JSONObject object = new JSONObject();
                                object.put("error", "dashboard_002");
                                return new JsonMessages.JsonObjectMessage(object);
                            }

                            ChartConfig def = ChartsManager.getInstance().getChart(name);
                            if (def == null) {
                                JSONObject object = new JSONObject();
                                object.put("error", "dashboard_003");
                                return new JsonMessages.JsonObjectMessage(object);
                            }

                            switch (name) {
                                case "topUsers.cfg":
                                    return new JsonMessages.JsonObjectMessage(chartService.getChartData(def, map, ReportBuilder.AuthContextMode.USER));
                                case "topCategories.cfg":
                                    return new JsonMessages.JsonObjectMessage(chartService.getChartData(def, map, ReportBuilder.AuthContextMode.CATEGORY));
                                default:
                                    return new JsonMessages.JsonObjectMessage(chartService.getChartData(def, map, ReportBuilder.AuthContextMode.NONE));
                            }

                    }
                } catch (SQLException ex) {
                    if (AppLogger.getInstance().isLoggingEnabled()) {
                        AppLogger.getInstance().logException("ChartHandler", "processJsonData", ex);
                    }
                }
            }

            final JSONObject response = new JSONObject();
            response.put("error", "Unable to process chart");
            return new JsonMessages.JsonObjectMessage(response);
        }

        public Class<? extends Response2> getMessageClass() {
            return ChartMessage.class;
        }

    };

    public static class ChartCallback implements ErrorListener {

        private final Lock lock = new ReentrantLock();
        private final Condition condition = lock.newCondition();
        private JSONObject response = null;
        private boolean done = false;

        @Override
        public void responseReceived(Response2 mr) {
            if (mr instanceof JsonMessages.JsonObjectMessage) {
                response = ((JsonMessages.JsonObjectMessage) mr).toJson();
            }
            signalCompletion();
        }

        @Override
        public void communicationError(IOException cause) {
            if (AppLogger.getInstance().isLoggingEnabled()) {
                AppLogger.getInstance().logError("ChartCallback", "communicationError", cause.getMessage());
            }
            signalCompletion();
        }

        private void signalCompletion() {
            lock.lock();
            try {
                done = true;
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }

        public JSONObject awaitResponse() {
            lock.lock();
            try {
                if (!done) {
                    condition.await();
                }
                return response;
            } catch (InterruptedException ex) {
                response = new JSONObject();
                response.put("error", "Interrupted during message processing");
                return response;
            } finally {
                lock.unlock();
            }
        }
    };

}
