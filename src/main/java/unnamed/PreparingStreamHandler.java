/*
 * Runs the subclass's checkRotation before every record reaches StreamHandler.publish; publish is
 * final so subclasses cannot skip the hook.
 */
package unnamed;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public abstract class PreparingStreamHandler extends StreamHandler {

  public abstract void checkRotation(final LogRecord record);
  
  @Override
  public final void publish(final LogRecord record) {
    checkRotation(record);
    super.publish(record);
  }
}
