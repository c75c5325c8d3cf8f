package unnamed;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wc.utils.logging.loggingEvent;

/**
 * Daily cloud task: queues one storage usage e-mail (StorageUsageEvent) for each active,
 * reporting account whose used storage has reached its storage size. An account is told once,
 * until clearState(serial) is called (when the customer is edited).
 */
public class StorageUsageNotifyTask extends TimerTask2 {

	private static final Set<String> notified = ConcurrentHashMap.newKeySet();

	public static void clearState(final String serial) {
		notified.remove(serial);
	}

	@Override
	public String getName() {
		return "Storage Usage Notify Task";
	}

	@Override
	public Date getFirstDate() {
		return nextOccurrenceAtHour(Integer.parseInt(System.getProperty("wc.storage.notify.hour", "4")));
	}

	@Override
	public long getRepeatDelay() {
		return hoursToMillis(24);
	}

	@Override
	public void doTask() {
		for (final LicenseInfo2 license : ServiceLocator.getDefaultAccess().getLicenses()) {
			if (license.getStatus() != 0 || !license.isReportingEnabled()
					|| notified.contains(license.getSerialNumber())) {
				continue;
			}
			final DeviceAddress account = DeviceAddress.ofSerial(license.getSerialNumber());
			final ReportTableWriter storage = ServiceLocator.getStorage(account);
			final long size = storage.getStorageBytes();
			final long used = storage.getUsedBytes();
			if (size <= 0 || used < size) {
				continue;
			}
			final StorageUsageEvent event = new StorageUsageEvent();
			event.setAccount(account);
			event.setUsage(Long.toString(used / (1024L * 1024L * 1024L)));
			event.setUnit("GB of " + size / (1024L * 1024L * 1024L) + " GB");
			if (ServiceLocator.getAccessPolicy().queueEmailEvent(event)) {
				notified.add(license.getSerialNumber());
			} else {
				loggingEvent.systemError("Error: Unable to queue storage usage email for " + license.getSerialNumber());
			}
		}
	}
}
