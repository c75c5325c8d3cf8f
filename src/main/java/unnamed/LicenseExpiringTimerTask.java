/*
 * Sends a one-time pending-expiration email for each licensed company whose license enters a
 * warning window, running once a day at a fixed hour. The constructor sets the window size and the
 * hour. The scheduler methods place the first run and a 24-hour repeat. doTask walks the license
 * store, works out whole days left, logs them and queues a bulk email. A static set of company
 * ids, shared by every instance, records who has already been notified so that later runs skip
 * them.
 */
package unnamed;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class LicenseExpiringTimerTask extends TimerTask2 {

    private static final String TAG = "LicenseExpiringTask";

    /**
     * Entries are only ever added here, so an id stays in the set for the life of the class.
     * Instances with different window sizes read and write this same set.
     */
    private static final Collection<Integer> expiryNotifiedCompanies = new HashSet<>();

    private final int days;
    private final int hour;

    public LicenseExpiringTimerTask(final int daysBeforeExpiration, final int atHour) {
        this.days = daysBeforeExpiration;
        // Hours outside 0 to 23 fall back to 1, so atHour 24 or -1 schedules the task at 1
        // o'clock.
        this.hour = atHour >= 0 && atHour <= 23 ? atHour : 1;
    }

    @Override
    public String getName() {
        return "License Expiring Timer Task (" + this.days + " days)";
    }

    @Override
    public Date getFirstDate() {
        return nextOccurrenceAtHour(hour);
    }

    @Override
    public long getRepeatDelay() {
        return hoursToMillis(24);
    }

    @Override
    public void doTask() {
        final String TAG = LicenseExpiringTimerTask.TAG;
        final String methodName = "doTask";

        final ConfigurationInterface ca = ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial);
        final FileIndex lcm = ca.getLicenseStore();

        for (LicenseInfo2 li : lcm.getLicenses()) {
            // Licenses are skipped when the company id is -1, the status is 1, or the notes equal
            // "evaluation" in any case.
            if ((li.getCompanyId() == -1) 
                    || (li.getStatus() == 1)
                    || li.getNotes().equalsIgnoreCase("evaluation")) {
                continue;
            }

            final long remainingMs = li.getExpirationDate() - System.currentTimeMillis();

            // Integer division truncates toward zero, and an expired license gives zero or a
            // negative count, which still passes the window test. With days 30, 29.9 days left
            // gives 29 and notifies, while 30.5 days gives 30 and does not.
            final long remainingDays = remainingMs / (1000 * 60 * 60 * 24);

            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(TAG, methodName, "Company(" + li.getCompanyName()
                        + ") expiring (" + new Date(li.getExpirationDate()) + "). "
                        + "Days remaining: " + remainingDays);
            }
            
            /* Has company expiration entered warning zone?  (and has company not yet been notified of pending expiration?) */
            if (remainingDays < days && !expiryNotifiedCompanies.contains(li.getCompanyId())) {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(TAG, methodName, "Notify of pending expiration for "
                            + "company(" + li.getCompanyName() + ").");
                }
                loggingEvent.system(getName() + ":Notify of pending expiration for "
                        + "company(" + li.getCompanyName() + ").");

                final BulkEmailEvent expiringEvent =
                        new BulkEmailEvent(new Date(li.getExpirationDate()), li.getNumberOfUsers());
                expiringEvent.setCompanyName(li.getCompanyName());
                expiringEvent.setFromAddress("sales@vendor.example");

                ServiceLocator.getAccessPolicy().queueEmailEvent(expiringEvent);

                // The id is recorded only after the email is queued, so an exception earlier in
                // this block leaves the company eligible on the next run.
                expiryNotifiedCompanies.add(li.getCompanyId());
            }
        }
    }
}
