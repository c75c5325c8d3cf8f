/*
 * Mutable tally of success, failure, retry and total counts, all starting at zero.
 */
package unnamed;

public class Counters {

	private int successCount = 0;
	private int failureCount = 0;
	private int retryCount = 0;
	/**
	 * Setters store whatever value they are given; nothing here keeps totalCount equal to the sum
	 * of the other counts.
	 */
	private int totalCount = 0;

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
