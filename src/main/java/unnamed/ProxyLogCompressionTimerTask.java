/*
 * Compresses finished proxy log files in an account's log directory by queueing a compression job
 * on a configurable schedule. The hour and repeat cycle come from the constructor or, by default,
 * from system properties. createCompression picks a key and a logger suffix for the account.
 * createFilter builds a file filter that accepts proxy text logs except the one still being
 * written. That file is found through the proxy logger's handlers or, when none is found, from
 * today's formatted date.
 */
package unnamed;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Logger;

import wc.utils.jobqueue.jobQueue;

public abstract class ProxyLogCompressionTimerTask extends TimerTask2 {

    private static final String TAG = "ProxyLogCompressionTask";
  
    /* Schedule */
    private int hour;
    private int cycle;
  
    public ProxyLogCompressionTimerTask(final int hour, final int cycle) {
       this.hour = hour;
       this.cycle = cycle;
    }
  
    public ProxyLogCompressionTimerTask() {
      // The defaults are hour 2 and a 24-hour cycle, and a non-numeric property value makes
      // parseInt throw.
      this(Integer.parseInt(System.getProperty("wc.proxy.logs.compression.hour", "2")),
           Integer.parseInt(System.getProperty("wc.proxy.logs.compression.cycle", "24")));
    }
  
    @Override
    public String getName() {
      return "Proxy Logfiles Compression Timer Task";
    }
  
    @Override
    public Date getFirstDate() {
      return nextOccurrenceAtHour(hour);
    }
  
    @Override
    public long getRepeatDelay() {
      // The cycle is in hours, so the default of 24 repeats the task daily.
      return hoursToMillis(cycle);
    }
  
    private Optional<String> findActiveLogFileName(final String loggerSuffix) {
      final Logger proxy = Logger.getLogger("wc.proxy" + loggerSuffix);
      // Only handlers of type ProxyLogHandler with a non-null current path count. If several
      // qualify, findAny may return any one of them.
      if ((proxy != null) && (proxy.getHandlers().length > 0)) {
        /* File name of the current file of any proxy file handler */
        return Arrays
            .asList(proxy.getHandlers())
            .stream()
            .filter(handler -> handler instanceof ProxyLogHandler)
            .map(handler -> (ProxyLogHandler) handler)
            .map(ProxyLogHandler::getCurrentPath)
            .filter(filename -> null != filename)
            .map(filename -> Paths.get(filename))
            .map(path -> path.getFileName())
            .map(fileName -> fileName.toString())
            .findAny();
      } else {
        return Optional.empty();
      }
    }
  
    private DirectoryStream.Filter<Path> createFilter(final String loggerSuffix) {
      // The active name is computed once, when the filter is built, so a file rollover after this
      // point is not reflected in the filter.
      final String todayFileName = findActiveLogFileName(loggerSuffix).orElse(LogDateFormat.formatDate(System.currentTimeMillis()));
      
      final String methodName = "createFilter";
      if (AppLogger.getInstance().isDebugReady()) {
        AppLogger.getInstance().debug(TAG, methodName,
            String.format("Creating proxy log filename filter based on current file containing %s", todayFileName));            
      }

      return path -> {
        final String fileName = path.getFileName().toString();    
        
        // A name must start with "proxy", end with ".txt" and not contain the active name. With
        // active file "proxy_a.txt", "proxy_b.txt" passes and "proxy_a.txt" does not.
        return  fileName.startsWith("proxy") &&
                fileName.endsWith(".txt") && 
                (!fileName.contains(todayFileName));
      };
    }
  
    public AbstractJob createCompression(final DeviceAddress account) {
      final String methodName = "doTask(" + account.getSerialNumber() + ")";
      
      // This is an identity comparison, so only the fourSerial instance itself takes this branch,
      // which uses an empty logger suffix.
      if (DeviceAddress.fourSerial == account) {
        final String dir = ServiceLocator.getStorage(account).getLogDirectory();
        // The config id is the uid of a log source whose path matches the directory ignoring case,
        // or an empty string when none matches.
        final Optional<String> configId = ServiceLocator.getLogSource(account).getLogfiles()
            .stream()
            .filter(logfiles -> dir.equalsIgnoreCase(logfiles.pathGet()))
            .map(logfile -> logfile.uidGet())
            .findAny();
  
        if (AppLogger.getInstance().isDebugReady()) {
          AppLogger.getInstance().debug(TAG, methodName,
              String.format("Creating proxy log compression for %s with config id %s", dir, configId.orElse("N/A")));            
        }

        final LogCompressionJob job = new LogCompressionJob(configId.orElse(""), dir, createFilter(""));
        jobQueue.getInstance().enqueue(job, false); 
        return job;
      } else {
        final String dir = ServiceLocator.getStorage(account).getLogDirectory();

        if (AppLogger.getInstance().isDebugReady()) {
          AppLogger.getInstance().debug(TAG, methodName,
              String.format("Creating cloud proxy log compression for %s with key %s", dir, account.getSerialNumber()));            
        }

        // Other accounts use their serial number both as the job key and as the proxy logger
        // suffix.
        final LogCompressionJob job = new LogCompressionJob(account.getSerialNumber(), dir, createFilter(account.getSerialNumber()));
        jobQueue.getInstance().enqueue(job, false); 
        return job;
      }
    }
}
