package unnamed;

/**
 * Handles a request context
 *
 */
public interface RequestHandler {

  /**
   * Handles the requested object
   *
   * @param webLogRecord web log record to handle
   */
  public void handle(final WebLogRecord webLogRecord);
}
