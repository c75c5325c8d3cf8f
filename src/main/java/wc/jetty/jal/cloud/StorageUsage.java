/*
 * Builds the JSON shown as disk-usage tiles on a dashboard, one group of tiles per node reported
 * by a metric server. getDashboardDiskUsage first checks the current user's account type, unless
 * the ident is the default serial. It then either returns an empty data array or calls
 * getNodeUsage. getNodeUsage lists nodes through a NodeClient, turns each node's filesystem totals
 * into a state with checkStorageState, and shapes each tile with createTile. Every response
 * carries a "data" array, and rejected requests add an "error" message.
 */
package wc.jetty.jal.cloud;

import com.google.common.math.LongMath;
import com.wc.reporter.metric.client.NodeClient;
import com.wc.reporter.metric.client.models.MetricNode;
import com.wc.reporter.metric.client.queries.SizeUtils;

import java.math.RoundingMode;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LoginAccount;
import unnamed.MetricServerConfiguration;
import unnamed.ServiceLocator;
import unnamed.AppLogger;

import wc.cf.server.cfsCfgMaster;

public class StorageUsage extends AbstractCloudBase {
    private static final String CURRENT_CLASS_NAME = "SystemInfo";

    private static final int MAX_MEM_STATE_ALERT_PERCENTAGE = 90;
    private static final int MAX_MEM_STATE_WARNING_PERCENTAGE = 75;
    private static final int MAX_STORAGE_STATE_ALERT_PERCENTAGE = 80;
    private static final int MAX_STORAGE_STATE_WARNING_PERCENTAGE = 70;
    private static final int MAX_STORAGE_REMAINING_ALERT_DAYS = 10;
    private static final int MAX_STORAGE_REMAINING_WARNING_DAYS = 21;

    private final String currentUsername;

    public StorageUsage(String ident, String currentUsername) {
        super(ident);
        this.currentUsername = currentUsername;
    }

    /**
     * Three access checks run in order. A missing account is rejected. An account type that does
     * not contain "admin" in any case is denied. In cloud mode the type must equal "admin"
     * exactly, so a type such as "SuperAdmin" passes the second check but fails the third.
     */
    public String getDashboardDiskUsage() {
        JSONObject data = new JSONObject();
        if (!getIdent().isDefaultSerial()) {
            LoginAccount currentAccount = ServiceLocator.getAccountStore().findByUsername(currentUsername);
            if (currentAccount == null) {
                data.put("error", "Authentication required (" + currentUsername + ")");
                data.put("data", new JSONArray());
                return data.toString();
            } else if (!currentAccount.getAccountType().toLowerCase().contains("admin")) {
                data.put("error", "Authentication denied (" + currentUsername + ")");
                data.put("data", new JSONArray());
                return data.toString();
            } else if (cfsCfgMaster.instance.isCloud() && !currentAccount.getAccountType().toLowerCase().equals("admin")) {
                data.put("error", "Cloud authentication denied (" + currentUsername + ")");
                data.put("data", new JSONArray());
                return data.toString();
            }
        }

        if (System.getProperty("wc.reporter.metric.index", "wc-%s*/").startsWith("wc-cc-")) {
            data.put("data", new JSONArray());
        } else {
            data.put("data", getNodeUsage());
        }

        return data.toString();
    }

    private TILE_STATE checkMemoryState(MetricNode.NodeMem nodeMem) {
        if (nodeMem.getUsedPercent() >= (double) MAX_MEM_STATE_ALERT_PERCENTAGE) {
            return TILE_STATE.ERROR;
        } else if (nodeMem.getUsedPercent() >= MAX_MEM_STATE_WARNING_PERCENTAGE) {
            return TILE_STATE.WARNING;
        }
        return TILE_STATE.OK;
    }

    /**
     * The used percentage is (total - available) * 100 / total, rounded up. For total 1000 and
     * available 245, that is 75.5, which rounds to 76 and gives WARNING (at least 70, below 80). A
     * total of zero makes LongMath.divide throw ArithmeticException, which lands in getNodeUsage's
     * catch.
     */
    private TILE_STATE checkStorageState(MetricNode.NodeFs nodeFs) {
        double usedPercent = (double) LongMath.divide((nodeFs.getTotalBytes() - nodeFs.getAvailableBytes())
                * 100, nodeFs.getTotalBytes(), RoundingMode.UP);
        if (usedPercent >= (double) MAX_STORAGE_STATE_ALERT_PERCENTAGE) {
            return TILE_STATE.ERROR;
        } else if (usedPercent >= MAX_STORAGE_STATE_WARNING_PERCENTAGE) {
            return TILE_STATE.WARNING;
        }

        return TILE_STATE.OK;
    }

    //map the number of days of storage left to a tile state.
    private TILE_STATE checkStorageDaysRemaining(long numberOfDays) {
        if (numberOfDays <= MAX_STORAGE_REMAINING_ALERT_DAYS) {
            return TILE_STATE.ERROR;
        } else if (numberOfDays <= MAX_STORAGE_REMAINING_WARNING_DAYS) {
            return TILE_STATE.WARNING;
        }
        return TILE_STATE.OK;
    }

    private JSONArray getNodeUsage() {
        final String methodName = "getNodeUsage";
        JSONArray data = new JSONArray();

        // Without a metric server configuration there is nothing to query, so the result is an
        // empty array.
        Optional<MetricServerConfiguration> optConfig = ServiceLocator.createMetricReporter("");
        if (!optConfig.isPresent()) {
            if (AppLogger.getInstance().isErrorReady()) {
                AppLogger.getInstance().logError(CURRENT_CLASS_NAME, methodName, String.format("No metric server configuration to check node usage"));
            }
            return data;
        }
        // try-with-resources closes the client once listing ends, whether or not it succeeds.
        try (NodeClient nClient = NodeClient.newBuilder()
                .addMasterMetric(optConfig.get().getServer(), optConfig.get().getPort(), "http")
                .setTimeout(600000)
                .build()) {
            nClient.listNodes().stream().forEach(node -> {
                JSONObject nodeData = new JSONObject();
                nodeData.put("title", "Metric Server: " + node.getHost());
                JSONArray tiles = new JSONArray();
                nodeData.put("tiles", tiles);

                // The displayed figure is the available space and its percentage, while the tile
                // colour comes from the used percentage in checkStorageState.
                tiles.put(createTile(checkStorageState(node.getTotal()), "Storage Remaining", getPercentage(node.getTotal().getAvailableBytes(), node.getTotal().getTotalBytes()), Optional.empty()));
                tiles.put(createTile(TILE_STATE.OK, "Total Storage", SizeUtils.toString(node.getTotal().getTotalBytes()), Optional.of("/systemstatus/serverinformation.php")));

                data.put(nodeData);
            });
        } catch (Throwable ex) {
            if (AppLogger.getInstance().isErrorReady()) {
                AppLogger.getInstance().logError(CURRENT_CLASS_NAME, methodName, String.format("ERROR: While looking up node disk usage. %s", ex));
            }
        }

        return data;
    }

    private static String getTimeRemaining(long numberOfDays) {
        if (numberOfDays > 365) {
            return "> 1 year";
        }

        return Long.toString(numberOfDays);
    }

    /**
     * Formats value with its share of total, rounded up. For example, 245 of 1000 is 24.5, which
     * rounds to 25 and is printed as "25.0%". A total of zero or less gives "-" and avoids a
     * division by zero.
     */
    private static String getPercentage(long value, long total) {
        if (total > 0) {
            return SizeUtils.toString(value) + " (" + Double.toString((double) LongMath.divide(value * 100, total, RoundingMode.UP)) + "%)";
        }

        return "-";
    }

    /**
     * Produces {"link"?, "state", "content": [title, content]}. The link key is only present when
     * a link is given.
     */
    private static JSONObject createTile(TILE_STATE state, String title, String content, Optional<String> link) {
        JSONObject tile = new JSONObject();
        //link to open on tile click
        if (link.isPresent()) {
            tile.put("link", link.get());
        }
        //error, ok, etc. determine color
        tile.put("state", state.name());

        //be sure to set content.
        JSONArray contentValues = new JSONArray();
        // The array is attached before it is filled; because JSONObject stores that same instance,
        // the two later puts still show up in the tile.
        tile.put("content", contentValues);
        contentValues.put(title);//title
        contentValues.put(content); //content

        return tile;
    }

    /**
     * The constant names are written verbatim into each tile's "state" field, so renaming one
     * changes the JSON the dashboard receives.
     */
    private enum TILE_STATE {
        OK,
        WARNING,
        ERROR,
    }
}
