package unnamed;

import java.util.Map;

/**
 * Interface to represent the results from a report job. Primary a list of ResultValue's by label
 * and a simple status that reports if the job completed successfully.
 */
public interface ReportJobResults {

	/**
	 * Saves a Result Value with the specified label. Currently was do not support
	 * multiple values being pushed into the same lable.
	 *
	 * @param label       String used to lable the value.
	 * @param resultValue ResultValue being saved.
	 */
	void putResult(String label, ResultValue resultValue);

	/**
	 * @return Map of ResultValue's by label.
	 */
	Map<String, ResultValue> getResults();

	/**
	 * @return All of the result values without the labels.
	 */
	Map<String, String> getResultValues();

	/**
	 * @return The number of available records behind this group's data.
	 */
	long getRecordCount();

	/**
	 * @param recordCount Number of available records behind this group's data.
	 */
	void setRecordCount(long recordCount);

	/**
	 * @return status information about how the job completed such as "Success" or "Failure"
	 */
	JobStatus getStatus();

	/**
	 * @param status information about how the job completed such as "Success" or "Failure"
	 */
	void setStatus(JobStatus status);

	/**
	 * @return Reference to the profile that generated this report.
	 */
	ProfileRecord getJob();

	/**
	 * Sets the reference to the profile that generated this report.
	 *
	 * @param job Profile that generated this report.
	 */
	void setJob(ProfileRecord job);

	/**
	 * @return A Map of Metadata about the results.
	 */
	public Map<String, String> getMetadata();

	/**
	 * @param status Boolean that also indicates if this job has been saved.
	 */
	public void setSaved(boolean status);

	/**
	 * @return true when the job has been saved.
	 */
	public boolean isSaved();

	/**
	 * A result value from a report job. It always has a String value and if a label
	 * is not directly provided return the value as the label to reduce code duplication.
	 */
	static class ResultValue {
		/**
		 * Value and label are final; with the one-argument constructor they are the same string.
		 */
		private final String value;
		private final String label;


		/**
		 * Generate a result value without and lable. The value is used in place when the label is needed.
		 *
		 * @param value String being stored.
		 */
		public ResultValue(String value) {
			this.value = value;
			this.label = value;
		}

		/**
		 * Generate a result with a label.
		 *
		 * @param value String being stored.
		 * @param label String used to identify the value.
		 */
		public ResultValue(String value, String label) {
			this.value = value;
			this.label = label;

		}

		/**
		 * @return The stored value.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @return the label for the value.
		 */
		public String getLabel() {
			return label;
		}
	}

	/**
	 * An enum that reports the status of a job.
	 */
	enum JobStatus {
		/**
		 * QUEUED, RUNNING and CANCELLED count as neither success nor failure.
		 */
		SUCCESS,
		QUEUED,
		RUNNING,
		CANCELLED,
		OUT_OF_MEMORY,
		NO_DATA,
		EXCEPTION;

		/**
		 * The message lives on the shared enum constant. Setting it on, say, EXCEPTION changes it
		 * for every result that holds EXCEPTION, and the last write wins.
		 */
		private String message = null;

		/**
		 * @return true if the status is success.
		 */
		public boolean isSuccess() {
			return this == SUCCESS;
		}

		/**
		 * A status counts as failed only for OUT_OF_MEMORY, NO_DATA and EXCEPTION. A cancelled job
		 * is not a failure.
		 */
		public boolean isFailure() {
			return this == OUT_OF_MEMORY || this == NO_DATA || this == EXCEPTION;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

}
