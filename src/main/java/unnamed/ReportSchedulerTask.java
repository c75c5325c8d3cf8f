/*
 * On each timer run, walks every customer's policies and queues a report job for each one whose
 * owning schedule item is ready in that customer's time zone. Policies without an owner are
 * skipped, and the enqueue result is only logged.
 */
package unnamed;

import java.util.TimerTask;

import wc.cf.server.cfsJobRequestData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class ReportSchedulerTask extends TimerTask {
    private static String logSource = "ScheduleReportsTimerTaskImpl";

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        String functName = "run";
        for (String customerSerial : ServiceLocator.getDefaultAccess().getCustomerSerialNumbers()) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(logSource, functName, "Checking customer serial number: " + customerSerial);
            }
            DeviceAddress ckey = DeviceAddress.ofSerial(customerSerial);
            for (ProfileRecord config : ServiceLocator.getPolicyRegistry(ckey).listPolicies()) {
                if (config.hasOwner()) {
                    ScheduleItem report = config.getOwner();
                    // Readiness is judged in the customer's own time zone, so the same schedule
                    // can fire at different instants for customers in different zones.
                    if (report.isReady(ServiceLocator.getZoneSettings(ckey).getTimeZone())) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(logSource, functName, "READY: " + report.getAlias() + ":" + report.getFrequencyDisplay());
                        }
                        cfsJobRequestData jobRequestData = ServiceLocator.getPolicyRegistry(ckey).buildJobRequest(config, true);
                        // Every job queued here carries the owner name Scheduler.
                        jobRequestData.setOwner("Scheduler");
                        // The return code is only logged, so the loop goes on to the next policy
                        // whatever the code is.
                        int response = jobQueue.getInstance().enqueue(jobRequestData, false);
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(logSource, functName, "QUEUED: " + report.getAlias() + " w/ return " + response);
                        }
                    }
                }
            }
        }
    }
}
