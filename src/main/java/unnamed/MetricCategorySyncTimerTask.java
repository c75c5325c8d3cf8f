/*
 * Imports category names found in an account's list data that the account's plugin view does not
 * yet know, adding each one to the URL category store. It runs every 15 minutes after a first run
 * at the next full hour. doTask collects and sorts the unknown names, adds them one by one,
 * reloads the engine only when something was added, and reports the count to the optional
 * listener. Any exception is logged and passed to the listener as an error instead.
 */
package unnamed;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import wc.jetty.jal.cloud.ListModifications;

public class MetricCategorySyncTimerTask extends TimerTask2 {
  
  private static final String TAG = "MetricCategorySyncTask";
  public static final String TITLE = "Metric Category Sync Timer Task";
  
  private final DeviceAddress account;
  /**
   * This is empty when the account-only constructor is used, and then results and errors are only
   * logged.
   */
  private final Optional<StatusListener> listener;
  
  /* Indicate to listeners what the results are from the import */
  public interface StatusListener {
    /**
     * Receives the number of categories added in one run, including zero.
     */
    void setNumberOfEntries(final int numEntries);
    /**
     * Receives a summary message and, as its second argument, the stack trace text of the
     * exception's cause, or of the exception itself when it has no cause.
     */
    void setError(final String message, final String userMessage);
  }
  
  public MetricCategorySyncTimerTask(final DeviceAddress account) {
    this.account = account;
    listener = Optional.empty();
  }

  public MetricCategorySyncTimerTask(final DeviceAddress account,
      final StatusListener listener) {
    this.account = account;
    this.listener = Optional.of(listener);
  }

  @Override
  public String getName() {
    return TITLE;
  }

  @Override
  public Date getFirstDate() {
    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY);
  
    /* sync remote data on next hour */
    hour = (hour == 23) ? 0 : hour + 1;
    // Hour 23 wraps to 0, so a task built at 23:40 passes hour 0.
    return nextOccurrenceAtHour(hour);
  }

  @Override
  public long getRepeatDelay() {
    // 15 minutes is 900 seconds, returned as 900,000 milliseconds.
    return Duration.ofMinutes(15).getSeconds() * 1000;
  }

  @Override
  public void doTask() {
    final String methodName = "doTask";
    
    // If addCategory throws partway through, the names already added stay in the store. The engine
    // reload and the count report are then skipped, and the listener gets an error instead.
    try {
      /* Distinct categories that the filters do not know yet */
      final Collection<String> cats = ListModifications
          .getDistinctCategories(account)
          .stream()
          .map(cat -> cat.value())
          .filter(c -> ServiceLocator.getPluginView(account).findCategory(c) == null)
          .sorted()
          .collect(Collectors.toList());
      
      if (AppLogger.getInstance().isDebugReady()) {
        AppLogger.getInstance().debug(TAG, methodName, String.format("Found (%d) categories to import. %s", cats.size(), cats));
      }
      
      // An AtomicInteger lets the forEach lambda count additions, because a lambda cannot assign
      // to a local int.
      final AtomicInteger added = new AtomicInteger();
      cats.stream().forEach(category -> {
        // Categories are added in sorted order, with one store call per name.
        final int catId = ServiceLocator.getUrlCategoryStore(account).addCategory(category);
        if (AppLogger.getInstance().isDebugReady()) {
          AppLogger.getInstance().debug(TAG, methodName, String.format("Added 3rd party category (%s) with index %d", category, catId));
        }
        
        added.incrementAndGet();
      });
      
      /* Categories were added, notify engine of data change */
      if(added.get() > 0) {
        // The reload is skipped when nothing was added, so runs that find no new names leave the
        // engine alone.
        ServiceLocator.getPluginView(account).getEngine().reloadCustomEntriesAndCategories();
      }
      
      /* Report the number of imported entries */
      listener.ifPresent(entryListener -> entryListener.setNumberOfEntries(added.get()));
    } catch (Exception err) {
      if (AppLogger.getInstance().isErrorReady()) {
        AppLogger.getInstance().error(TAG, methodName, String.format("ERROR: Unable to get distinct categories. %s", err));
        AppLogger.getInstance().exception(TAG, methodName, err.getCause() != null ? err.getCause() : err);
      }
      listener.ifPresent(entryListener -> entryListener.setError(
          String.format("ERROR: Unable to get distinct categories. %s", err), 
          AppLogger.stackTraceOf(err.getCause() != null ? err.getCause() : err)));
    }
  }
}
