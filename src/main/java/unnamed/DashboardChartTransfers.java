package unnamed;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class DashboardChartTransfers {

    public static class DashboardChartMessage extends JsonMessages.JsonMessage {

        public static final String TYPE_CODE = "DCHART";

        private final RestRequest request;

        public DashboardChartMessage(final RestRequest request) {
            this.request = request;
        }

        @Override
        public Message clone() {
            return new DashboardChartMessage(request);
        }

        @Override
        public JSONObject toJson() {
            final JSONObject data = new JSONObject();
            data.put("path", request.getPath());
            data.put("method", request.getMethod());
            try {
                data.put("query", request.getBody());
            } catch (QueryException e) {
                data.put("exception", e);
            }
            return data;
        }

        @Override
        public String getType() {
            return TYPE_CODE;
        }

        @Override
        public String getDescription() {
            return "DashboardChart-Message";
        }
    };

    public static class DashboardChartHandler extends JsonMessages.JsonRequestHandler {

        private final DeviceAddress account;

        public DashboardChartHandler(final DeviceAddress account) {
            this.account = account;
        }

        private boolean hasRequiredFields(final JSONObject data) {
            return data.has("path") && data.has("method") && data.has("query");
        }

        @Override
        public Response2 handle(final JSONObject data) {
            final JSONObject response = new JSONObject();

            if (data.has("exception")) {
                response.put("exception", data.getString("exception"));
            } else if (!hasRequiredFields(data)) {
                response.put("exception", "Invalid request. " + data);
            } else {
                final Optional reporter = ServiceLocator.createMetricReporter(account.getSerialNumber());
                QueryExecutor executor = new HttpQueryClient(reporter);
                try {
                    response.put("response", executor.execute(new ServerSearchQuery(data.getString("method"), data.getString("path"), data.getString("query"))));
                } catch (QueryException e) {
                    response.put("exception", e);
                }
            }
            return new JsonMessages.JsonObjectMessage(response);
        }

        public Class<? extends Response2> getMessageClass() {
            return DashboardChartMessage.class;
        }
    };

    public static class DashboardChartCallback implements ErrorListener {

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
