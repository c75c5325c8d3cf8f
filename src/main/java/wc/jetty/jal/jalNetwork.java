/*
 * Serves the network pages as JSON strings: it reports and queues static routes, confirms queued
 * network jobs and switches interface bridging on or off. Whether the network is bridged decides
 * which route groups apply: a bridged network uses only "bridged" routes, and a standard one uses
 * "lan" and "wan". setStaticRoutes parses the request, passes each group to buildRouteJob, which
 * calls a ROUTE_TYPES constant to add routes to one StaticRouteJob, then queues that job.
 * confirmNetworkJob looks the job up again by id to confirm it. toggleBridging rewrites the
 * interface setup, saves the configuration and restarts the network.
 */
package wc.jetty.jal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AbstractJob;
import unnamed.NetworkJobQueueData;
import unnamed.NetworkManager;
import unnamed.StaticRouteJob;

import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class jalNetwork
{
    private static final String CURRENT_CLASS_NAME = "jalNetwork";

    //Nested functional interface for route configuration
    @FunctionalInterface
    private interface RouteAdd
    {
        /**
         * Takes its arguments in address, netmask, gateway order, which is the order
         * ROUTE_TYPES.addRoute and buildRouteJob use.
         */
        public void addRoute(StaticRouteJob target, String address, String netmask, String gateway);
    }

    //Enum type argument for controlling route job, accounts for bridged or standard network types
    protected enum ROUTE_TYPES
    {
        /**
         * Each lambda reorders the arguments into address, gateway, netmask before calling the
         * job's add method for that interface kind.
         */
        BRIDGED ("bridged", (job, address, netmask, gateway) -> job.addBridgeRoute(address, gateway, netmask)),
        LAN     ("lan", (job, address, netmask, gateway) -> job.addLanRoute(address, gateway, netmask)),
        WAN     ("wan", (job, address, netmask, gateway) -> job.addWanRoute(address, gateway, netmask));

        @SuppressWarnings ("unused")
        private final String[] descriptions = {"bridged", "lan", "wan"};

        /**
         * Serves as both the JSON key for this route group in requests and responses and the
         * toString value.
         */
        private final String description;
        private final RouteAdd function;


        private ROUTE_TYPES(String desc, RouteAdd behavior)
        {
            this.description = desc;
            this.function = behavior;
        }

        @Override
        public String toString() { return this.description; }

        /**
         * Skips the route without any log when any of the three strings is empty, so
         * {"address":"","netmask":"x","gateway":"y"} adds nothing while buildRouteJob still logs
         * it as accepted.
         */
        public void addRoute(StaticRouteJob job, String address, String netmask, String gateway)
        {
            if (!address.isEmpty() && !netmask.isEmpty() && !gateway.isEmpty())
            {
                this.function.addRoute(job, address, netmask, gateway);
            }
        }
    }

    /**
     * Builds a response shaped like {"lan":{...},"wan":{...},"success":true} or
     * {"bridged":{...},"success":true}, and "success" is true on every path.
     */
    public static String getStaticRoutes()
    {
        JSONObject returnObj = new JSONObject();

        if (NetworkManager.getInstance().getNetwork().isBridged())
        {   //Only interested in the bridged route since the interfaces are bridged
            returnObj.put(ROUTE_TYPES.BRIDGED.description, NetworkManager.getInstance().getNetwork().bridgeGet().toJSON());
        }
        else
        {   //Append both routes in this case
            returnObj.put(ROUTE_TYPES.LAN.description, NetworkManager.getInstance().getNetwork().lanGet().toJSON());
            returnObj.put(ROUTE_TYPES.WAN.description, NetworkManager.getInstance().getNetwork().wanGet().toJSON());
        }

        returnObj.put("success", true);

        return returnObj.toString();
    }

    /**
     * Adds every complete route in the array to the job. An entry missing any of the three keys is
     * logged and skipped, and the loop goes on to the next entry.
     */
    private static void buildRouteJob(StaticRouteJob job, ROUTE_TYPES routeType, JSONArray routes)
    {
        for (int i = 0; i < routes.length(); i++) //Iterate through routes JSON
        {
            // A non-object element makes org.json throw a JSONException; nothing here catches it,
            // so it propagates out of setStaticRoutes.
            JSONObject route = routes.getJSONObject(i); //Get current route data

            if (route.has("address") && route.has("netmask") && route.has("gateway")) //Ensure current route has the appropriate data
            {
                if(logging.getInstance().pminReady())
                {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, "buildRouteJob", String.format("%s route: %s", routeType.description, route.toString()));
                }

                // Empty values are filtered later, inside ROUTE_TYPES.addRoute.
                routeType.addRoute(job, route.getString("address"), route.getString("netmask"), route.getString("gateway"));
            }
            else
            {
                if(logging.getInstance().perrReady())
                {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, "buildRouteJob", String.format("ERROR: route information does not contain all required data. %s", route.toString()));
                }
            }
        }
    }

    public static String setStaticRoutes(String post)
    {   // inputs:
        // POST data format:
        //  {
        //      "bridged" or "lan": [
        //                              {
        //                                  "address":"<address>",
        //                                  "netmask":"<netmask>",
        //                                  "gateway":"<gateway>"
        //                              }, ...
        //                          ],
        //      "wan":              [
        //                              {
        //                                  "address":"<address>",
        //                                  "netmask": "<netmask>",
        //                                  "gateway": "<gateway>"
        //                              }, ...
        //                          ]
        //  }
        //  
        // outputs:
        // Success:
        // { "jobid": <jobid>, "success": true }
        // Failure:
        // { "error": "Unable to add job to queue." }

        final String methodName = "setStaticRoutes";

        JSONObject returnObj = new JSONObject();

        // Malformed POST text throws a JSONException from the constructor, and setStaticRoutes
        // does not catch it.
        JSONObject data = new JSONObject(post);

        StaticRouteJob job = new StaticRouteJob();

        // Keys that don't fit the current mode are ignored: on a bridged network a "wan" array is
        // dropped, and on a standard one a "bridged" array is dropped.
        if (NetworkManager.getInstance().getNetwork().isBridged()) //Bridged network
        {
            if (data.has(ROUTE_TYPES.BRIDGED.description)) { buildRouteJob(job, ROUTE_TYPES.BRIDGED, data.getJSONArray(ROUTE_TYPES.BRIDGED.description)); }
        }
        else //Non-bridged network
        {   //Append both routes in this case
            if (data.has(ROUTE_TYPES.LAN.description)) { buildRouteJob(job, ROUTE_TYPES.LAN, data.getJSONArray(ROUTE_TYPES.LAN.description)); }
            if (data.has(ROUTE_TYPES.WAN.description)) { buildRouteJob(job, ROUTE_TYPES.WAN, data.getJSONArray(ROUTE_TYPES.WAN.description)); }
        }

        // The job is queued even when no routes were added, for example for a body of {}. -1 is
        // treated as the failure result.
        if (jobQueue.getInstance().enqueue(job, true) != -1)
        {
            if(logging.getInstance().pminReady())
            {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "OK: Network job Queued. (" + job.getId() + ")");
            }

            // The returned id is the one the client later passes to confirmNetworkJob.
            returnObj.put("jobid", job.getId());
            returnObj.put("success", true);
        }
        else
        {
            if(logging.getInstance().perrReady())
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Could not add job to Queue.");
            }

            returnObj.put("error", "Unable to add job to queue.");
        }

        return returnObj.toString();
    }

    /**
     * Returns "jobid" in every JSON response built from returnObj. "success" is set only when the
     * id names a network job, even if that job can't be confirmed yet. "confirmed" is added only
     * when confirmChanges returns true.
     */
    public static String confirmNetworkJob(int inputJobId)
    {
        final String methodName = "confirmNetworkJob";

        JSONObject returnObj = new JSONObject();

        try
        {
            returnObj.put("jobid", inputJobId);

            AbstractJob jobquedata = jobQueue.getInstance().getJobById(inputJobId);

            if (jobquedata == null)
            {   // not in jobQueue
                returnObj.put("error", "Job(" + inputJobId + ") is not in the jobQueue.");
            }
            else
            {
                // A job that exists but is some other AbstractJob subtype is reported as an error
                // together with its string form.
                if (jobquedata instanceof NetworkJobQueueData)
                {
                    NetworkJobQueueData jobdata = (NetworkJobQueueData)jobquedata;
                    if (jobdata.confirmChanges())
                    {
                        returnObj.put("confirmed", true);
                        returnObj.put("status", "Job(" + inputJobId + ") is confirmed.");
                    }
                    else
                    {
                        returnObj.put("status", "Job(" + inputJobId + ") is not ready for confirmation yet.");
                    }
                    returnObj.put("success", true);
                }
                else
                {   // not a network job
                    returnObj.put("error", "Job(" + inputJobId + ") is not a network job. (" + jobquedata + ")");
                }
            }
        }
        catch (JSONException ex)
        {
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: JSONException " + ex);
            }

            // This error text is built by hand because returnObj may have failed part way while
            // being built.
            return "{\"error\":\"JSONException:" + ex + "\"}";
        }

        return returnObj.toString();
    }

    /**
     * Only onOff 0 turns bridging off and only 1 turns it on. Any other value is a no-op in both
     * states. For example, 2 on a bridged network logs "No change" with Toggle OFF and returns 0.
     * The method returns 0 for no change or a successful restart, and -1 when the restart fails.
     */
    public static int toggleBridging(int onOff)
    {
        final String methodName = "toggleBridging";

        if (NetworkManager.getInstance().getNetwork().isBridged())
        {
            if (onOff == 0)
            {
                if (logging.getInstance().pmedReady())
                {
                    logging.getInstance().pmed(CURRENT_CLASS_NAME, "toggleBridging", "Setting up standard network: " + NetworkManager.getInstance().getNetwork().bridgeGet().ipaddrGet() + ", nm: " + NetworkManager.getInstance().getNetwork().bridgeGet().subnetGet());
                }

                // The bridge's address and subnet are passed for both address/subnet pairs of the
                // standard setup.
                NetworkManager.getInstance().getNetwork().setupStandardNetwork(NetworkManager.getInstance().getNetwork().bridgeGet().ipaddrGet(), NetworkManager.getInstance().getNetwork().bridgeGet().subnetGet(), NetworkManager.getInstance().getNetwork().bridgeGet().ipaddrGet(), NetworkManager.getInstance().getNetwork().bridgeGet().subnetGet());
            }
            else
            {
                if (logging.getInstance().pmedReady())
                {
                    logging.getInstance().pmed(CURRENT_CLASS_NAME, "toggleBridging", "No change. Bridging: " + NetworkManager.getInstance().getNetwork().isBridged() + ", Toggle: " + (onOff==1?"ON":"OFF") );
                }

                return 0;
            }
        }
        else //Not currently bridged
        {
            if (onOff==1)
            {
                if (logging.getInstance().pmedReady())
                {
                    logging.getInstance().pmed(CURRENT_CLASS_NAME, "toggleBridging", "Setting up bridged network: " + NetworkManager.getInstance().getNetwork().lanGet().ipaddrGet() + ", nm: " + NetworkManager.getInstance().getNetwork().lanGet().subnetGet());
                }

                // The bridge takes the current LAN interface's address and subnet.
                NetworkManager.getInstance().getNetwork().setupBridgeNetwork(NetworkManager.getInstance().getNetwork().lanGet().ipaddrGet(), NetworkManager.getInstance().getNetwork().lanGet().subnetGet());
            }
            else
            {
                if (logging.getInstance().pmedReady())
                {
                    logging.getInstance().pmed(CURRENT_CLASS_NAME, "toggleBridging", "No change. Bridging: " + NetworkManager.getInstance().getNetwork().isBridged() + ", Toggle: " + (onOff==1?"ON":"OFF"));
                }

                return 0;
            }
        }

        // Reached only after one of the two setup calls. The configuration is saved before the
        // restart, so it stays saved even when the restart fails.
        NetworkManager.getInstance().saveConfiguration();

        if (!NetworkManager.getInstance().restartNetwork())
        {
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "Unable to restart the network system");
            }

            return -1;
        }

        return 0;
    }
}
