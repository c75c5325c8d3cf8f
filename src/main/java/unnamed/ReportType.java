package unnamed;

/**
 * The kinds of report a request can ask for. Requests, charts and stored schedules carry a type
 * as its ordinal, so constants are only ever added at the end.
 */
public enum ReportType {
	SITE_ANALYSIS("Site Analysis", ReportOptions2.ReportOption.URLS),
	SITE_AUDIT_SUMMARY("Site Audit Summary", ReportOptions2.ReportOption.URLS),
	SITE_AUDIT_DETAIL("Site Audit Detail", ReportOptions2.ReportOption.URLS, ReportOptions2.ReportOption.DETAIL_REPORT_HITSVISITS,
			ReportOptions2.ReportOption.DETAIL_REPORT_URLTYPE),
	USER_AUDIT_DETAIL("User Audit Detail", ReportOptions2.ReportOption.DETAIL_REPORT_HITSVISITS,
			ReportOptions2.ReportOption.DETAIL_REPORT_URLTYPE, ReportOptions2.ReportOption.GROUP_INDIVIDUAl_IDS),
	CATEGORY_AUDIT_DETAIL("Category Audit Detail", ReportOptions2.ReportOption.CATEGORIES,
			ReportOptions2.ReportOption.DETAIL_REPORT_HITSVISITS, ReportOptions2.ReportOption.DETAIL_REPORT_URLTYPE),
	ALL_USER_SUMMARY("All User Summary", ReportOptions2.ReportOption.CATEGORIES),
	ACCEPTABLE("Acceptable Usage", ReportOptions2.ReportOption.CATEGORIES),
	NEUTRAL("Neutral Usage", ReportOptions2.ReportOption.CATEGORIES),
	UNACCEPTABLE("Unacceptable Usage", ReportOptions2.ReportOption.CATEGORIES),
	CUSTOM("Custom Categories", ReportOptions2.ReportOption.CATEGORIES),
	LEGAL("Legal Liability", ReportOptions2.ReportOption.CATEGORIES),
	LEGAL_DETAIL("Legal Liability Detail", ReportOptions2.ReportOption.CATEGORIES,
			ReportOptions2.ReportOption.DETAIL_REPORT_HITSVISITS, ReportOptions2.ReportOption.DETAIL_REPORT_URLTYPE),
	TOP_NONCAT_SITES("Top Non-Categorized Sites", ReportOptions2.ReportOption.URLS),
	TIME_ONLINE_ANALYSIS("Time Online Analysis"),
	CLOUD_SERVICES_SUMMARY("Cloud Services Summary", ReportOptions2.ReportOption.CATEGORIES),
	CLOUD_SERVICES_DETAIL("Cloud Services Detail", ReportOptions2.ReportOption.CATEGORIES,
			ReportOptions2.ReportOption.DETAIL_REPORT_HITSVISITS),
	DATAMANAGER_EXPORT("Data Manager Export", ReportOptions2.ReportOption.SEARCH_OPTIONS),
	REPORT_TEMPLATE("Report Template");

	private final String englishName;
	private final ReportOptions2 options = new ReportOptions2();

	ReportType(String englishName, ReportOptions2.ReportOption... extraOptions) {
		this.englishName = englishName;
		for (ReportOptions2.ReportOption option : extraOptions) {
			options.enable(option);
		}
	}

	public String getEnglishName() {
		return englishName;
	}

	public String getName() {
		return englishName;
	}

	public String getDisplayName() {
		return englishName;
	}

	public String getTitle() {
		return englishName + " Report";
	}

	/**
	 * The writer that builds a report of this type for the job from the metric store.
	 */
	public ReportWriter generate(ReportJob job) {
		return new ReportWriterFactory().create(job);
	}

	/**
	 * The controls that the console offers for this type; a copy, so callers may change it.
	 */
	public ReportOptions2 getOptions() {
		return new ReportOptions2(options);
	}

	/**
	 * @throws IllegalArgumentException for an index that names no type
	 */
	public static ReportType fromIndex(int index) {
		if (index < 0 || index >= values().length) {
			throw new IllegalArgumentException("Unknown report type " + index);
		}
		return values()[index];
	}

	public static boolean isCategoryAudit(ReportType type) {
		return type == CATEGORY_AUDIT_DETAIL;
	}

	/**
	 * One line a type: its index and name.
	 */
	public static String describeAll() {
		StringBuilder sb = new StringBuilder("Report types:\n");
		for (ReportType type : values()) {
			sb.append('\t').append(type.ordinal()).append(": ").append(type.getName()).append('\n');
		}
		return sb.toString();
	}
}
