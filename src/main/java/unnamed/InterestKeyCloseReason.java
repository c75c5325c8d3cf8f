/*
 * Close reason holding a key's interest and ready operation sets; describe prints both as decimal
 * integers, e.g. ready 4 and interest 1 give "Invalid ReadyOps(4) with InterestOps(1)".
 */
package unnamed;

/**
 * Close reason for ready ops that do not fit the interest ops
 */
public class InterestKeyCloseReason implements CloseReason {
  private static final String REASON_KEY =
      "ConnectionCloseReasonInterestKey";
  private final int interestOps;
  private final int readyOps;

  public InterestKeyCloseReason(final int interestOps, final int readyOps) {
    this.interestOps = interestOps;
    this.readyOps = readyOps;
  }

  @Override
  public String describe() {
    return String.format("Invalid ReadyOps(%d) with InterestOps(%d)", readyOps, interestOps);
  }
}
