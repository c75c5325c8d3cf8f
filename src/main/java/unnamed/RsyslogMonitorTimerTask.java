/*
 * Checks every 15 minutes, starting one minute after scheduling, whether an rsyslogd process is
 * running, and launches a start command when it is not. The check runs a pid lookup command and
 * reads the first line of its output as a pid.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This task monitors the state of rsyslogd daemon to ensure that it is always running.
 */
public class RsyslogMonitorTimerTask extends TimerTask2 {
  
  private static final String TAG = "RSyslogMonitorTask";

  private static final String[] PIDOF_COMMAND = {"pidof", "rsyslogd", "||", "echo", "0"};
  private static final String[] START_COMMAND = {"systemctl", "start", "rsyslogd"};
  private static final String TITLE = "rsyslogd Monitor Task";

  @Override
  public String getName() {
    return TITLE;
  }

  @Override
  public Date getFirstDate() {
    final Calendar now = Calendar.getInstance();
    now.add(Calendar.MINUTE, 1);
    // The first check runs one minute from now.
    return now.getTime();    
  }

  @Override
  public long getRepeatDelay() {
    final long cycle = 15 * 60;
    // 900 seconds, returned as 900,000 milliseconds.
    return cycle * 1000;
  }

  @Override
  public void doTask() {
    final boolean active = isRsyslogActive();
    
    if (!active) {
      startRsyslog();
    }
  }
  
  private boolean isRsyslogActive() {
    try {
      final ProcessBuilder pb = new ProcessBuilder(PIDOF_COMMAND);
      final Process p = pb.start();

      final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
      // No output at all counts as not running.
      final String pid = r.readLine();
      if (pid == null) {
        return false;
      }

      final Pattern pat = Pattern.compile("([0-9]+).*");
      final Matcher m = pat.matcher(pid);

      // The line must begin with digits, and the first number decides the result. "1234 5678"
      // counts as active, while "0", or text without a leading digit, does not.
      return m.matches() && Integer.parseInt(m.group(1)) != 0;
    } catch (IOException ex) {
      if (AppLogger.getInstance().isErrorReady()) {
        AppLogger.getInstance().error(TAG, "isActive", "Error: " + ex.getMessage());
      }
    }
    // This is reached after an IOException, so a failed lookup is treated as not running and leads
    // to a start attempt.
    return false;
  }

  private void startRsyslog() {
    try {
      final ProcessBuilder pb = new ProcessBuilder(START_COMMAND);
      // The process is started but not waited on, so its exit status is never checked.
      pb.start();
    } catch (IOException ex) {
      if (AppLogger.getInstance().isErrorReady()) {
        AppLogger.getInstance().error(TAG, "startRsyslog", "Error: " + ex.getMessage());
      }
    }
  }
}
