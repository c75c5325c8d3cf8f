package unnamed;

/**
 * Report configuration.
 */
public class ReportConfig
{
	/** The report parameters. */
	private ReportParams report;

	/** The report settings. */
	private ReportSettings settings;

	/** The report options. */
	private ReportOptions options;

	/** Instances are created through the builder. */
	private ReportConfig()
	{
	}

	/**
	 * Get the report parameters
	 *
	 * @return report parameters
	 */
	public ReportParams getReport()
	{
		return report;
	}

	/**
	 * @return	The report settings
	 */
	public ReportSettings getSettings()
	{
		return settings;
	}

	/**
	 * @return	The report options
	 */
	public ReportOptions getOptions()
	{
		return options;
	}

	/**
	 * Construct a new ReportConfig builder.
	 *
	 * @return ReportConfig builder
	 */
	public static ReportConfigBuilder builder()
	{
		return new ReportConfigBuilder();
	}

	/** Encapsulates ReportConfig construction. */
	public static class ReportConfigBuilder
	{
		/** The instance being built. */
		private final ReportConfig config;

		/**
		 * Construct a new ReportConfigBuilder.
		 */
		private ReportConfigBuilder()
		{
			// Each builder owns a single config instance.
			this.config = new ReportConfig();
		}

		/**
		 * Set the report options.
		 *
		 * @param options the report options
		 * @return the builder
		 */
		public ReportConfigBuilder setOptions(final ReportOptions options)
		{
			// Stores the reference only, so the options, params and settings objects are shared,
			// not copied.
			config.options = options;
			return this;
		}

		/**
		 * Set the report parameters.
		 *
		 * @param report the report parameters
		 * @return the builder
		 */
		public ReportConfigBuilder setReport(final ReportParams report)
		{
			config.report = report;
			return this;
		}

		/**
		 * Set the report settings.
		 *
		 * @param settings the report settings
		 * @return the builder
		 */
		public ReportConfigBuilder setSettings(final ReportSettings settings)
		{
			config.settings = settings;
			return this;
		}

		/**
		 * Build a new ReportConfig instance.
		 *
		 * @return the report config
		 */
		public ReportConfig build()
		{
			// Returns the held instance, so setter calls after build change the config already
			// returned.
			return config;
		}
	}

}
