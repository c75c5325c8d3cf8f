/*
 * Deletes stored log files whose last recorded time falls before a cutoff, for one device's log
 * configuration or for all of them. The cutoff is fixed at construction as local midnight of today
 * minus the period, so a job run later still uses that date. performJob resolves the device's site
 * alias to a log file uid and filters the configured log files. It deletes each qualifying file,
 * marks it removed and reports the counts through ErrorReporter, as a warning when any deletion
 * failed.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

public class LogFilesDeleteJob extends AbstractJob{
    
    
	private static final String COMPONENT_NAME = "LogFilesDeleteJob";
	private final DeviceAddress source;
	private final long cutoffMillis;

	public LogFilesDeleteJob(DeviceAddress source, Period period){
		super(JobDefaults.getLogfilesType(), 2);
		this.source = source;

		// Example: a period of P7D builds the instant at the start of the day seven days before
		// construction, in the system time zone.
		this.cutoffMillis = LocalDate.now()
			.minus(period)
			.atStartOfDay(ZoneId.systemDefault())
			.toInstant()
			.toEpochMilli();
		
		if(source.equals(DeviceAddress.fourSerial)) {
			// Period.toString begins with "P", so "P30D" is shown as "30D"; the fourSerial address
			// gets no site name.
			setDescription(String.format("Deleting logs older than %s", period.toString().substring(1)));
		} else {
			setDescription(String.format("Deleting logs older than %s for %s", period.toString().substring(1), ServiceLocator.getDefaultAccess().getSiteByName(source.getSerialNumber()).getName()));
		}
	}

	@Override
	public boolean performJob() {
		final String mName = "performJob(" + source.getSerialNumber() + ")";
		
		// site alias of the device
		String siteUID = ServiceLocator.getLogSource(source).getName();
		// A null uid for the alias becomes an empty Optional and makes the job return false.
		Optional<String> logfileUID = Optional.ofNullable(cfsCfgMaster.xmgr.getUidFromAlias(siteUID));
		
		if(!logfileUID.isPresent()){
			if(AppLogger.getInstance().isErrorEnabled()){
				AppLogger.getInstance().error(COMPONENT_NAME, mName, String.format("No log file configuration found for %s with key %s", siteUID, source));
			}
			return false;
		}

		if(AppLogger.getInstance().isDebugEnabled()){
			AppLogger.getInstance().debug(COMPONENT_NAME, mName, String.format("Removing any log files that end before %s. %d", LocalDateTime.ofInstant( Instant.ofEpochMilli(cutoffMillis), ZoneId.systemDefault()), cutoffMillis));
		}
		ErrorReporter.getInstance().log(this.getOwner(), ErrorReporter.LogLevel.LOG_FILES, String.format("Removing any log files that end before %s.", LocalDateTime.ofInstant( Instant.ofEpochMilli(cutoffMillis), ZoneId.systemDefault())));

		
		AtomicInteger success = new AtomicInteger();
		AtomicInteger fail = new AtomicInteger();
		
		// Configurations match when the uid is "all" or equal to theirs, hold logs, are not
		// database-backed, and have syslog enabled unless the product is not syslog-only. Files
		// qualify only with a nonzero last recorded time strictly before the cutoff and not in
		// use.
		cfsCfgMaster.xmgr.getXmlLogfiles()
			.stream()
			.filter(l -> logfileUID.get().equals("all") || logfileUID.get().equals(l.uidGet()))
			.filter(xmlLogfiles::anyLogs)
			.filter(l -> !l.isDb())
			.filter(l -> 		 l.isSyslogEnabled()
							|| 	!cfsCfgMaster.productInfo.isSyslogOnly())
			.flatMap(l -> l.getSortedUtilLogfileDataIterator().stream() )
			.filter(f -> f.getLastRecordedTime() != 0)
			.filter(f -> f.getLastRecordedTime() < cutoffMillis)
			.filter(f -> !f.isInUse())
			.forEach(f ->{
				// deleteIfExists does not throw for a file that is already gone, so such a file
				// still counts as deleted and is marked removed.
				try{
					// do deletion(s)
					Files.deleteIfExists(Paths.get(f.getFullPath()));
					
					// debug or normal trace info
					ErrorReporter.getInstance().log(this.getOwner(), ErrorReporter.LogLevel.LOG_FILES, String.format("%s::%s:Deleted %s", COMPONENT_NAME, mName, f.getFullPath()));
					f.setStatusRemoved();
					// Atomic counters let the lambda update totals it could not change as plain
					// local ints.
					success.incrementAndGet();
				} catch(IOException e){
					if(AppLogger.getInstance().isErrorEnabled()){
						AppLogger.getInstance().error(COMPONENT_NAME, mName, String.format("ERROR: Unable to delete %s. %s", f.getFullPath(), e));
					}
					
					fail.incrementAndGet();
				}
			});
		
		String message = String.format("%s::%s:Successfully deleted %d logs and failed to delete %d logs prior to %s",
				COMPONENT_NAME, mName, success.get(), fail.get(), LocalDateTime.ofInstant( Instant.ofEpochMilli(cutoffMillis), ZoneId.systemDefault()));
		
		if(fail.get() > 0){
			ErrorReporter.getInstance().warn(this.getOwner(), ErrorReporter.LogLevel.LOG_FILES, message);
		} else{
			ErrorReporter.getInstance().log(this.getOwner(), ErrorReporter.LogLevel.LOG_FILES, message);
		}

		// Returns true even when deletions failed; false only when no log file configuration
		// matched.
		return true;
	}

}
