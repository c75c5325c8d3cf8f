/*
 * Reports java.util.logging handler failures through the shared logging instance as three error
 * entries: the message, a readable name for the failure code, and the exception's stack trace.
 */
package unnamed;

import java.util.logging.ErrorManager;

import wc.utils.logging.logging;

public class LoggingErrorManager extends ErrorManager {
  private static final String managerName = "loggingErrorManager";

  public static String errorCodeName(final int code) {
    // Codes other than the six ErrorManager constants come back as "Unknown".
    String name = "Unknown";
    if ( code==ErrorManager.CLOSE_FAILURE ) {
      name="close failure";
    } else if ( code==ErrorManager.FLUSH_FAILURE ) {
      name="flush failure";
    } else if ( code==ErrorManager.FORMAT_FAILURE ) {
      name="format failure";
    } else if ( code==ErrorManager.GENERIC_FAILURE ) {
      name="generic failure";
    } else if ( code==ErrorManager.OPEN_FAILURE ) {
      name="open failure";
    } else if ( code==ErrorManager.WRITE_FAILURE ) {
      name="write failure";
    }
    return name;
  }

  public LoggingErrorManager() {
    super();
  }

  public void error(final String msg, final Exception ex, final int code) {
    final String methodName = "error";
  // Each of the three entries checks perrReady on its own, so nothing is printed while error
  // output is not ready.
  if ( logging.getInstance().perrReady() ) logging.getInstance().perr( LoggingErrorManager.managerName, methodName, "ERROR:msg("+msg+")" );
    if ( logging.getInstance().perrReady() ) logging.getInstance().perr( LoggingErrorManager.managerName, methodName, "ERROR:code("+errorCodeName(code)+")" );
    if ( logging.getInstance().perrReady() ) logging.getInstance().perrStackTrace( LoggingErrorManager.managerName, methodName, ex );
  }
}
