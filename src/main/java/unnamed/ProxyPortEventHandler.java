/*
 * Reacts to service status events by re-adding a proxy port that closed because of an error,
 * passing the RECOVERY event kind along with the account and priority.
 */
package unnamed;

import java.io.IOException;

import wc.proxy.proxyThreads;
import wc.utils.event.WCEvent;
import wc.utils.event.WCEventHandler;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class ProxyPortEventHandler implements WCEventHandler<ServiceStatusEvent> {

    private static String LOG_TAG = "ProxyPortEventHandler";


    /**
     * Handles the event; tries to recover a proxy port closed by an error.
     * @param event the event.
     */
    @Override
    public void handleEvent(ServiceStatusEvent event) {
        String methodName = "handleEvent";
        // Both conditions are required: the state name "closed" in any letter case and an ERROR
        // event. All other events are ignored.
        if (event.getStateName().equalsIgnoreCase("closed")
            && event.getEventType() == ServiceStatusEvent.EventKind.ERROR) {

            try {
                proxyThreads.getInstance().addProxyPort(event.getAccount(), event.getPriority(), ServiceLocator.getReporterOverride(),
                    ServiceStatusEvent.EventKind.RECOVERY);
            } catch (IOException ex) {
                // An IOException from re-adding the port always goes to the system error log, and
                // also to the proxy error log with its stack trace when that log is ready.
                loggingEvent.systemError("ERROR: Unable to recover proxy port: " + event.getPriority() + "." + ex);
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_TAG, methodName, "ERROR: Unable to recover proxy port: " + event.getPriority() + "." + ex);
                    logging.getInstance().perrStackTrace(LOG_TAG, methodName, ex);
                }
            }
        }
    }


    public Class<? extends WCEvent> getEventClass() {
        return ServiceStatusEvent.class;
    }


    public Class<? extends WCEvent> getInterestedEventClass() {
        return ServiceStatusEvent.class;
    }


    @Override
    public int hashCode() {
        // With a constant hash and an equals that only compares classes, any two instances are
        // equal, so a hash-based collection holds at most one of them.
        return 1;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }
        
        return true;
    }
}
