package unnamed;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import wc.utils.logging.logging;
import wc.utils.network.StaticRoute;
import wc.utils.network.ethernetDeviceConfiguration;

/**
 * Replaces the static routes of the bridge device, or of the LAN and WAN devices, with the routes
 * queued here. The previous routes are kept per device name for undo.
 */
public class StaticRouteJob extends NetworkJobQueueData {

    public final String routeJobName = "NetworkStaticRouteJob";

    //Routes to be added to the bridge configration
    private final List<StaticRoute> bridgeRoutes = new ArrayList<>();
    //Routes to be added to the LAN configuration
    private final List<StaticRoute> lanRoutes = new ArrayList<>();
    //Routes to be added to the WAN configuration
    private final List<StaticRoute> wanRoutes = new ArrayList<>();
    //Backup of overwritten routes
    private final HashMap<String, List<StaticRoute>> backupRoutes = new HashMap<>();

    public StaticRouteJob() {
        setDescription("Updating Static Routes");
    }

    /**
     * Routes are set on the configuration objects and take effect with the network restart. If the
     * restart fails, revertChanges puts the old routes back and restarts again, and false is returned.
     * Nothing is saved permanently here; verifyChanges does that.
     */
    @Override
    public boolean applyChanges() {
        String methodName = "performTask";

        //Adding routes and creating backup of original
        //Check if the network is bridged
        if (NetworkManager.getInstance().getNetwork().isBridged()) {
            //Update the ongoing bridge configuration
            backupAndSetRoutes(NetworkManager.getInstance().getNetwork().bridgeGet(), bridgeRoutes);
        } else {
            //update the lan and wan configurations
            backupAndSetRoutes(NetworkManager.getInstance().getNetwork().lanGet(), lanRoutes);
            backupAndSetRoutes(NetworkManager.getInstance().getNetwork().wanGet(), wanRoutes);
        }

        //Enable the new network configuration
        if (!NetworkManager.getInstance().restartNetwork()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(routeJobName, methodName, "Unable to restart the network system. Undo route changes.");
            }
            //Restore old configuration
            revertChanges();
            return false;
        } else {
            //Changes applied
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(routeJobName, methodName, "Network restarted!");
            }
            return true;
        }
    }

    @Override
    public boolean verifyChanges() {
        String methodName = "applyTask";

        //Store the configuration permanently
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(routeJobName, methodName, "Applying changes permanently...");
        }
        if (NetworkManager.getInstance().saveConfiguration()) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(routeJobName, methodName, "OK: Changes store permanently.");
            }
            return true;
        } else {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(routeJobName, methodName, "ERROR: Unable to store network configuration!");
            }
            return false;
        }
    }

    @Override
    public boolean revertChanges() {
        String methodName = "undoTask";

        //Removing the updated routes and putting in the backup
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(routeJobName, methodName, "Undoing changes to network...");
        }
        if (NetworkManager.getInstance().getNetwork().isBridged()) {
            //Restore routes for the bridge configuration
            restoreRoutes(NetworkManager.getInstance().getNetwork().bridgeGet());
        } else {
            //Restore routes for the lan and wan deviced
            restoreRoutes(NetworkManager.getInstance().getNetwork().lanGet());
            restoreRoutes(NetworkManager.getInstance().getNetwork().wanGet());
        }

        //Enable old configuration
        if (!NetworkManager.getInstance().restartNetwork()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(routeJobName, methodName, "Unable to restart the network system. Network may be unstable.");
            }
            return false;
        } else {
            //Changes undone
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(routeJobName, methodName, "Network restarted!");
            }
            return true;
        }
    }

    /**
     * The backup is a copy, so staticRouteReset cannot empty it. Calling this again for the same
     * device replaces its backup with the routes set at that time.
     */
    private void backupAndSetRoutes(ethernetDeviceConfiguration conf, List<StaticRoute> routes) {
        //Creating backup
        ArrayList<StaticRoute> backup = new ArrayList<>();
        backup.addAll(conf.staticRouteGet());
        backupRoutes.put(conf.deviceGet(), backup);

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(routeJobName, "setNewRoutes", "Created backup Device(" + conf.deviceGet() + ") -> (" + backupRoutes.get(conf.deviceGet()) + ")");
        }

        //Resetting routes and setting new ones
        conf.staticRouteReset();
        // Routes are set in the order they were added.
        routes.stream().forEach(act -> conf.staticRouteSet(act));
    }

    /**
     * Resets before checking for a backup, so a device without one is left with no routes.
     */
    private void restoreRoutes(ethernetDeviceConfiguration conf) {
        //Resetting routes
        conf.staticRouteReset();

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(routeJobName, "setNewRoutes", "Restoring backup Device(" + conf.deviceGet() + ") -> (" + backupRoutes.get(conf.deviceGet()) + ")");
        }

        //Restoring backed up routes for the device
        if (backupRoutes.containsKey(conf.deviceGet())) {
            backupRoutes.get(conf.deviceGet()).stream().forEach(act -> conf.staticRouteSet(act));
        }
    }

    //Adds a route which will applied to the bridge configuration on task completion
    public final void addBridgeRoute(String network, String netmask, String gateway) throws InvalidParameterException {
        // If the StaticRoute constructor throws InvalidParameterException, nothing is added and
        // the list stays unchanged.
        bridgeRoutes.add(new StaticRoute(network, netmask, gateway));

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(routeJobName, "addBridgeRoute", "Added Bridged Route(" + bridgeRoutes.get(bridgeRoutes.size() - 1) + ")");
        }
    }

    //Adds a route which will applied to the LAN configuration on task completion
    public final void addLanRoute(String network, String netmask, String gateway) throws InvalidParameterException {
        lanRoutes.add(new StaticRoute(network, netmask, gateway));

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(routeJobName, "addLanRoute", "Added Lan Route(" + lanRoutes.get(lanRoutes.size() - 1) + ")");
        }
    }

    //Adds a route which will applied to the WAN configuration on task completion
    public final void addWanRoute(String network, String netmask, String gateway) throws InvalidParameterException {
        wanRoutes.add(new StaticRoute(network, netmask, gateway));

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(routeJobName, "addWanRoute", "Added Wan Route(" + wanRoutes.get(wanRoutes.size() - 1) + ")");
        }
    }
}
