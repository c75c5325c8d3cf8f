/*
 * Writes one audit entry per web log record, carrying the record's browser and account, and only
 * when the product configuration has auditing turned on.
 */
package unnamed;

import wc.cf.server.cfsCfgMaster;

/**
 * Audit Request Handler
 */
public class AuditRequestHandler implements RequestHandler {

  /**
   * Handles the request
   *
   * @param webLogRecord Weblog Record to process
   */
  @Override
  public void handle(final WebLogRecord webLogRecord) {

    if (cfsCfgMaster.productInfo.isAuditEnabled()) {
      AuditLog.getInstance()
          .record(webLogRecord.getBrowser(), AuditLog.LogLevel.DEFAULT,
              String.valueOf(webLogRecord.getAccount()));
    }
  }
}
