/*
 * Queues a daily status email for one MSP account, identified by id, at the hour given by the
 * account's daily email setting. Each run looks the account up again and skips it when it is
 * disabled or has no sub-accounts. Otherwise it sets the sender to the account's own email address
 * and queues the event. If queueing is refused, it logs an error and records a system error event.
 */
package unnamed;

import java.util.Date;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class MspNotificationTimerTask extends TimerTask2 {

    private static final String TAG = "MspStatusNotificationTask";

    private final int mspId;

    public MspNotificationTimerTask(final int mspId) {
        this.mspId = mspId;
    }

    @Override
    public String getName() {
        return "MSP Notification Task (" + mspId + ")";
    }

    @Override
    public Date getFirstDate() {
        IdRegistry cam = ServiceLocator.getIdRegistry();
        CustomerAccount msp = cam.getById(mspId);
        // The account is looked up here for scheduling. doTask looks it up again on every run, so
        // status changes take effect in doTask without rescheduling.
        return nextOccurrenceAtHour(msp.getDailyEmailTime());
    }

    @Override
    public long getRepeatDelay() {
        return hoursToMillis(24);
    }

    @Override
    public void doTask() {
        MspStatusEmail dailyEvent = new MspStatusEmail(mspId);
        CustomerAccount msp = ServiceLocator.getIdRegistry().getById(mspId);

        /* status 2: disabled */
        if (msp.getStatus() == 2) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(TAG, "doTask", "Skipping msp because they " 
                        + "are disabled: " + mspId);
            }
            return;
        } else if (msp.getAccountCount() <= 0) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(TAG, "doTask", "Skipping msp because they " 
                        + "have no sub-accounts: " + mspId);
            }
            return;
        }

        dailyEvent.setFromAddress(msp.getEmailAddress());

        // queueEmailEvent returns false when the event was not queued, and only in that case are
        // the error log and system error event written.
        if (!ServiceLocator.getAccessPolicy().queueEmailEvent(dailyEvent)) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(TAG, "doTask", "Unable to queue MSP daily status "
                        + "email for " + mspId);
            }
            loggingEvent.systemError("Error: Unable to queue MSP daily status email for " 
                    + mspId);
        } else {
            loggingEvent.system(getName() + ":Notify of daily status for msp.");
        }
    }
}
