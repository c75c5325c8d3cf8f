package unnamed;

import java.time.ZonedDateTime;

/**
 * Java pojo to represent the license data.
 */
public class License2
{
	/** The licensed user limit. */
	private int userLimit;

	/** The serial number in the license data. */
	private String serialNumber;

	/** The company for which the license was registered. */
	private String registeredCompany;

	/** The date the license expires. */
	private ZonedDateTime expirationDate;

	/** The product name in the license data. */
	private String productName;

	/** Whether or not the license is an evaluation. */
	private boolean evaluation = false;

	/** Office365 flag. */
	private boolean office365Enabled = false;

	/**
	 * Instances are created only through the builder.
	 */
	private License2()
	{
	}

	/**
	 * @return the userLimit
	 */
	public int getUserLimit()
	{
		return userLimit;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * @return the registeredCompany
	 */
	public String getRegisteredCompany()
	{
		return registeredCompany;
	}

	/**
	 * @return the expirationDate
	 */
	public ZonedDateTime getExpirationDate()
	{
		return expirationDate;
	}

	/**
	 * @return the productName
	 */
	public String getProductName()
	{
		return productName;
	}

	/**
	 * @return the evaluation
	 */
	public boolean isEvaluation()
	{
		return evaluation;
	}

	/**
	 * @return the office365Enabled
	 */
	public boolean isOffice365Enabled()
	{
		return office365Enabled;
	}

	/**
	 * Each call returns a fresh builder holding a new, empty license. Its user limit is 0, its
	 * text fields and expiration date are null, and both flags are false.
	 */
	public static final LicenseBuilder builder()
	{
		return new LicenseBuilder();
	}

	/**
	 * Builder for the license data.
	 */
	public static final class LicenseBuilder
	{
		/** The instance of the result currently being built. */
		private final License2 license;

		private LicenseBuilder()
		{
			// The builder holds this one license instance for its whole life.
			this.license = new License2();
		}

		/**
		 * @param userLimit the userLimit to set
		 */
		public LicenseBuilder setUserLimit(final int userLimit)
		{
			license.userLimit = userLimit;
			return this;
		}

		/**
		 * @param serialNumber the serialNumber to set
		 */
		public LicenseBuilder setSerialNumber(final String serialNumber)
		{
			license.serialNumber = serialNumber;
			return this;
		}

		/**
		 * @param registeredCompany the registeredCompany to set
		 */
		public LicenseBuilder setRegisteredCompany(final String registeredCompany)
		{
			license.registeredCompany = registeredCompany;
			return this;
		}

		/**
		 * @param expirationDate the expirationDate to set
		 */
		public LicenseBuilder setExpirationDate(final ZonedDateTime expirationDate)
		{
			license.expirationDate = expirationDate;
			return this;
		}

		/**
		 * @param productName the productName to set
		 */
		public LicenseBuilder setProductName(final String productName)
		{
			license.productName = productName;
			return this;
		}

		/**
		 * @param evaluation the evaluation to set
		 */
		public LicenseBuilder setEvaluation(final boolean evaluation)
		{
			license.evaluation = evaluation;
			return this;
		}

		/**
		 * @param office365Enabled the office365 enabled flag to set
		 */
		public LicenseBuilder setOffice365Enabled(final boolean office365Enabled)
		{
			license.office365Enabled = office365Enabled;
			return this;
		}

		/**
		 * Build a new License instance.
		 *
		 * @return the instance
		 */
		public License2 build()
		{
			// Returns the held instance itself, not a copy. A setter called after build changes
			// the license already returned, and a second build returns the same object, so use one
			// builder per license.
			return license;
		}

	}

	@Override
	public String toString()
	{
		// Every field is printed, including the serial number and the registered company.
		return "License{"
				+ "userLimit=" + userLimit
				+ ", serialNumber=" + serialNumber
				+ ", registeredCompany=" + registeredCompany
				+ ", expirationDate=" + expirationDate
				+ ", productName=" + productName
				+ ", evaluation=" + evaluation
				+ ", office365Enabled=" + office365Enabled
				+ "}";
	}

}
