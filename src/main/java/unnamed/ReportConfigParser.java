/*
 * Reads and writes scheduled-report files made of KEY=VALUE lines with # comments. loadSchedule
 * reads a file into a map and takes the report id from its sched<N>.cfg name. It then fills a
 * ScheduleItem and its ReportRequest, taking the frequency from SCHEDULE or, failing that, from
 * the WHEN label. saveSchedule renders a ScheduleItem back to commented text through
 * buildScheduleText and replaces the target file with it. isValidTwelveHourTime separately checks
 * an hour and an AM/PM designation and logs each failed check.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.utils.logging.logging;
import wc.utils.timeframes.Timeframe;

public class ReportConfigParser {

	/**
	 * Tag passed to the error logger by isValidTwelveHourTime.
	 */
	private static String logTag = "ReportSchedulerReader";
	public final String noSchedulesMessage = "No Scheduled Reports";
	/**
	 * Separates list items in the ID, GROUPS, CATEGORY and URL values, both when tokenizing on
	 * load and when joining on save.
	 */
	private final String delimiter = "|";
	/**
	 * Used only when writing; readKeyValues splits on its own literal "=".
	 */
	private final String keyValueSeparator = "=";

	/**
	 * parseScheduleId matches file names with its own fixed pattern rather than these two fields.
	 */
	public static String filePrefix = "sched";
	public static String fileExtension = ".cfg";

	private final String versionKey = "VERSION";
	private final String whenKey = "WHEN";
	private final String scheduleKey = "SCHEDULE";
	private final String weeklyDayOfWeekKey = "WEEKLY_DAY_OF_WEEK";
	private final String monthlyDayOfMonthKey = "MONTHLY_DAY_OF_MONTH";
	private final String hourKey = "HOUR";

	private final String timeframeFilterKey = "TIMEFRAME_FILTER";
	private final String jettyInterfaceKey = "JETTY_INTERFACE";
	private final String identityKey = "IDENTITY";
	private final String serverAliasNameKey = "SERVER_ALIAS_NAME";
	private final String reportDeliveryKey = "REPORT_DELIVERY";
	private final String typeOfReportKey = "TYPE_OF_REPORT";
	private final String startTimeKey = "START_TIME";
	private final String stopTimeKey = "STOP_TIME";
	private final String isInteractiveKey = "IS_INTERACTIVE";
	private final String typeOfIdKey = "TYPE_OF_ID";
	private final String typeOfIdPresentationKey = "TYPE_OF_ID_PRESENTATION";
	private final String includeKeystrokeSearchesKey = "INCLUDE_KEYSTROKE_SEARCHES";
	private final String idKey = "ID";
	private final String categoryKey = "CATEGORY";
	private final String urlKey = "URL";
	private final String groupsKey = "GROUPS";
	private final String hitsOrVisitsKey = "HITS_OR_VISITS";
	private final String thresholdingKey = "THRESHOLDING";
	private final String logfileConfigurationKey = "LOGFILE_CONFIGURATION";
	private final String urlDetailsKey = "URL_DETAILS";
	private final String aliasKey = "ALIAS";
	private final String otherDeliveryKey = "OTHER_DELIVERY";
	private final String outputFormatKey = "OUTPUT_FORMAT";
	private final String reportTemplateKey = "REPORT_TEMPLATE";
	/**
	 * This key contains a space. That still matches on load because readKeyValues trims only the
	 * ends of each key.
	 */
	private final String classificationPolicyKey = "CLASSIFICATION POLICY";

	/**
	 * Reads a key/value file using the NIO file system, skipping blank lines and comments.
	 *
	 * @param filename path of the file
	 * @return map of trimmed keys to trimmed values
	 * @throws IOException
	 */
	private HashMap<String, String> readKeyValues(String filename) throws IOException {
		// The capacity of 30 only sizes the map and does not limit it.
		HashMap<String, String> properties = new HashMap<String, String>(30);

		List<String> lines = Files.readAllLines(FileSystems.getDefault().getPath(filename), Charsets.UTF_8);
		lines.forEach((s) -> {
			// A whitespace-only line passes this check and is stored as an empty key with an empty
			// value.
			if (!s.equals("")) {
				// Only a # in the first column marks a comment; an indented # line is parsed as an
				// entry.
				if (!s.startsWith("#")) {
					// The split happens at every "=", so "URL=a=b" keeps only "a". For "KEY=",
					// split drops the trailing empty piece and returns one element, which yields
					// an empty value below.
					String[] keyVals = s.split("=");
					// A key that appears again later overwrites the earlier value.
					properties.put(keyVals[0].trim(), (keyVals.length > 1 ? keyVals[1].trim() : ""));
				}
			}
		});
		return properties;
	}

	/**
	 * The leading .* allows any directory prefix, and the digits must follow "sched" directly. For
	 * example, "/cfg/sched12.cfg" gives 12. A digit run too large for an int throws
	 * NumberFormatException, which is itself an IllegalArgumentException.
	 */
	private int parseScheduleId(String filename) throws IllegalArgumentException {
		Pattern p = Pattern.compile(".*sched([0-9]+).cfg");

		Matcher m = p.matcher(filename);
		if (m.matches()) {
			return Integer.valueOf(m.group(1));
		}
		throw new IllegalArgumentException("ERROR: Invalid filename (" + filename + ").");
	}

	/**
	 * Maps WHEN frequencies to timeframe labels; for example, Weekly becomes "Last 7 Days". Any
	 * other value passes through unchanged. The caller has already checked that WHEN is present,
	 * so s is not null, and a switch on null would throw.
	 */
	private static String toTimeframeLabel(String s) {

		switch (s) {
		case "Daily":
			return "Yesterday";
		case "Weekly":
			return "Last 7 Days";
		case "Monthly":
			return "Last Month";
		default:
			return s;
		}
	}

	/**
	 * The interactive argument caps IS_INTERACTIVE, so the report is interactive only when both
	 * are true. Any missing or malformed numeric key makes the method throw before a ScheduleItem
	 * is returned.
	 */
	public ScheduleItem loadSchedule(String scheduleFile, boolean interactive)
			throws IllegalArgumentException, IOException {
		String funcName = "getSchedule";

		ScheduleItem s = new ScheduleItem();
		HashMap<String, String> properties = readKeyValues(scheduleFile);

		ReportRequest report;

		// WHEN and HOUR are the only keys checked for presence; without both, the else branch
		// rejects the file.
		if (properties.containsKey(whenKey) && properties.containsKey(hourKey)) {
			// Fails with IllegalArgumentException when the file name does not end in
			// sched<digits>.cfg.
			s.setReportId(parseScheduleId(scheduleFile));

			report = new ReportRequest(Integer.toString(s.getReportId()));
			report.setRequestType(ReportRequest.RequestType.SCHEDULED_REPORT);
			report.setFrequency(toTimeframeLabel(properties.get(whenKey)));

			// The title is the file path exactly as passed in.
			s.setTitle(scheduleFile);
			// Recipients are stored under VERSION, which is the same key buildScheduleText writes
			// them to.
			s.setRecipients(properties.get(versionKey));
			s.setAlias(properties.get(aliasKey));
			s.parseHour(properties.get(hourKey));
			// Weekday is lower-cased, and it is null when the key is absent.
			s.setWeekday(
					properties.containsKey(weeklyDayOfWeekKey) ? properties.get(weeklyDayOfWeekKey).toLowerCase()
							: null);
			s.setDayOfMonth(
					IntParser.parse(0, properties.get(monthlyDayOfMonthKey)));

			// An explicit SCHEDULE wins. Enum valueOf throws IllegalArgumentException for a name
			// that is not a Frequency constant.
			if (properties.containsKey(scheduleKey)) {
				s.setFrequency(ScheduleItem.Frequency.valueOf(properties.get(scheduleKey)));
			} else {
				// Without SCHEDULE, the frequency comes from the WHEN label. For example,
				// WHEN=Weekly becomes "Last 7 Days" and then WEEKLY, and WHEN=Monthly becomes
				// "Last Month" and then MONTHLY. A label that SystemTimeframes does not find gives
				// MANUALLY, and any other found name gives DAILY.
				Optional<Timeframe> timeframe = new SystemTimeframes().findByName(report.getFrequency());
				if (!timeframe.isPresent()) {
					s.setFrequency(ScheduleItem.Frequency.MANUALLY);
				} else if (timeframe.get().getName().equalsIgnoreCase("Last Month")) {
					s.setFrequency(ScheduleItem.Frequency.MONTHLY);
				} else if (timeframe.get().getName().equalsIgnoreCase("Last Week")
						|| timeframe.get().getName().equalsIgnoreCase("Last 7 Days")) {
					s.setFrequency(ScheduleItem.Frequency.WEEKLY);
				} else {
					s.setFrequency(ScheduleItem.Frequency.DAILY);
				}
			}


			report.setRequestIdentity(properties.get(identityKey));
			report.setTimeframeFilter(properties.get(timeframeFilterKey));

			// Read but not used.
			String jettyInterface = properties.get(jettyInterfaceKey);

			report.setServerAlias(properties.get(serverAliasNameKey));
			// OUTPUT_FORMAT is optional and is upper-cased first, so lower-case values match the
			// enum constant names.
			if (properties.get(outputFormatKey) != null) {
				report.setFormat(ReportRequest.ReportFormat.valueOf(properties.get(outputFormatKey).toUpperCase()));
			}

			report.setLogConfiguration(properties.get(logfileConfigurationKey));
			// URL_DETAILS, TYPE_OF_REPORT and TYPE_OF_ID are required. A missing or empty value
			// reaches Integer.valueOf and throws NumberFormatException.
			report.setUrlStyle(ReportRequest.UrlStyle.fromCode(Integer.valueOf(properties.get(urlDetailsKey))));
			report.setReportType(Integer.valueOf(properties.get(typeOfReportKey)));
			// Boolean.valueOf is true only for "true" in any case, so a missing or other value
			// gives false.
			report.setInteractive(interactive && Boolean.valueOf(properties.get(isInteractiveKey)));
			// TYPE_OF_ID is an IdType ordinal, as written by buildScheduleText. An out-of-range
			// number throws ArrayIndexOutOfBoundsException.
			report.setIdType(ReportRequest.IdType.values()[Integer.valueOf(properties.get(typeOfIdKey))]);
			// This must run after setInteractive because it reads isInteractive. Anonymous ids are
			// used only when requested and the report is not interactive.
			report.setAnonymousIds(Boolean.valueOf(properties.get(typeOfIdPresentationKey)) && !report.isInteractive());
			report.setIncludeKeystrokeSearches(Boolean.valueOf(properties.get(includeKeystrokeSearchesKey)));
			report.setVisitsOnly(properties.get(hitsOrVisitsKey));
			report.setIds(StringUtils.tokenizeToList(properties.get(groupsKey), delimiter));
			report.setGroups(StringUtils.tokenizeToList(properties.get(idKey), delimiter));
			report.setCategories(StringUtils.tokenizeToSet(properties.get(categoryKey), delimiter));
			report.setUrls(StringUtils.tokenizeToSet(properties.get(urlKey), delimiter));
			report.setReportDelivery(ReportRequest.ReportDelivery.fromLabel(properties.get(reportDeliveryKey)));

			// REPORT_TEMPLATE and CLASSIFICATION POLICY are optional, and their setters run only
			// when the key exists.
			if (properties.containsKey(reportTemplateKey)) {
				report.setTemplateId(Integer.valueOf(properties.get(reportTemplateKey)));
			}

			if (properties.containsKey(classificationPolicyKey)) {
				report.setNotes(properties.get(classificationPolicyKey));
			}

			// OTHER_DELIVERY holds an email address or a directory, depending on the delivery type
			// parsed above. For any other delivery type, the value is ignored.
			String emailAddress = properties.get(otherDeliveryKey);
			if (emailAddress != null && !emailAddress.equals("")) {
				if (report.getReportDelivery().isEmailToOther()) {
					report.setOtherEmail(emailAddress);
				} else if (report.getReportDelivery() == ReportRequest.ReportDelivery.SELECT_OTHER_DIRECTORY) {
					report.setIdentitySaveDirectory(emailAddress);
				}
			}
			s.setReport(report);
		} else {
			throw new IllegalArgumentException(
					scheduleFile + ":THIS FILE IS NOT A VALID AUTO REPORT CONFIGURATION. No Frequency or Time.");
		}
		return s;
	}

	/**
	 * The text is built in full before the file is touched, so an exception while building leaves
	 * the existing file in place. Between the delete and the write no file exists. CREATE_NEW
	 * fails if a file has reappeared in that gap.
	 */
	public void saveSchedule(String fileName, ScheduleItem sitem) throws IOException {
		String results = buildScheduleText(sitem);
		Path path = FileSystems.getDefault().getPath(fileName);
		Files.deleteIfExists(path);
		Files.write(path, results.getBytes(Charsets.UTF_8), StandardOpenOption.CREATE_NEW);
	}
	
	private String buildScheduleText(ScheduleItem sitem) {
		String funcName = "createScheduleBuffer";

		StringBuilder buffer = new StringBuilder();

		ReportRequest hc = sitem.getReport();
		// Looks up the ReportType with the same ordinal as the request's report type. The sections
		// below that are gated on reportType depend on that match.
		ReportType reportType = ReportType.fromIndex(hc.getReportType().ordinal());

		buffer.append("# ------------------------------------------------------------------------");
		buffer.append("\n");
		buffer.append("# This file is for scheduled reporting.");
		buffer.append("\n");
		buffer.append("# filename:");
		buffer.append("\n");
		buffer.append("# ------------------------------------------------------------------------");
		buffer.append("\n\n");

		buffer.append(this.versionKey).append(this.keyValueSeparator).append(sitem.getRecipients()).append("\n\n");
		buffer.append(this.aliasKey).append(this.keyValueSeparator)
				.append(sitem.getAlias() != null ? sitem.getAlias() : "").append("\n\n");
		// WHEN receives the request's timeframe label, such as "Last 7 Days". SCHEDULE receives
		// the enum name, and loadSchedule prefers that name when reading back.
		buffer.append(this.whenKey).append(this.keyValueSeparator).append(hc.getFrequency()).append("\n\n");
		buffer.append(this.scheduleKey).append(this.keyValueSeparator).append(sitem.getFrequency()).append("\n\n");

		buffer.append("# ");
		// Writes every day name but the last with a trailing ", " and then appends the last one
		// alone. DAY_NAMES must not be empty, or the index length - 1 is -1.
		for (int i = 0; i < TimeUtils.DAY_NAMES.length - 1; i++) {
			buffer.append(TimeUtils.DAY_NAMES[i]).append(", ");

		}
		buffer.append(TimeUtils.DAY_NAMES[TimeUtils.DAY_NAMES.length - 1]).append("\n");
		// A null weekday is appended as the text null.
		buffer.append(this.weeklyDayOfWeekKey).append(this.keyValueSeparator).append(sitem.getWeekday()).append("\n\n");

		buffer.append("# Syntax: ").append(this.monthlyDayOfMonthKey).append("=DD").append("\n");
		buffer.append(this.monthlyDayOfMonthKey).append(this.keyValueSeparator).append(sitem.getDayOfMonth()).append("\n\n");

		buffer.append("# Syntax: ").append(this.hourKey).append("=HH {").append(TimeUtils.AM).append(" or ")
				.append(TimeUtils.PM).append("} ex. ").append(this.hourKey).append("=12 ").append(TimeUtils.AM).append("\n");
		buffer.append(this.hourKey).append(this.keyValueSeparator).append(sitem.getHour()).append("\n\n");

		buffer.append("# Syntax:").append(this.startTimeKey).append("=HH {").append(" {")
				.append(TimeUtils.AM).append(" or ").append(TimeUtils.PM).append("} ex. ").append(this.startTimeKey)
				.append("=").append("8").append(" ").append(TimeUtils.AM).append("\n");
		// START_TIME and STOP_TIME are always written with empty values, and loadSchedule does not
		// read them.
		buffer.append(this.startTimeKey).append("=").append("\n");

		buffer.append("# Syntax:").append(this.stopTimeKey).append("=HH {").append(" {")
				.append(TimeUtils.AM).append(" or ").append(TimeUtils.PM).append("} ex. ").append(this.stopTimeKey).append("=")
				.append("5").append(" ").append(TimeUtils.PM).append("\n");
		buffer.append(this.stopTimeKey).append(this.keyValueSeparator).append("\n\n");

		buffer.append("# Timeframe Filter Name").append("\n");
		buffer.append(this.timeframeFilterKey).append(this.keyValueSeparator).append(hc.getTimeframeFilter()).append("\n\n");

		buffer.append("# Your Name").append("\n");
		buffer.append(this.identityKey).append(this.keyValueSeparator).append(hc.getRequestIdentity()).append("\n\n");

		buffer.append("# A friendly name of the server").append("\n");
		buffer.append(this.serverAliasNameKey).append(this.keyValueSeparator)
		.append(hc.getServerAlias()).append("\n\n");



		buffer.append("# The type of report").append("\n");
		buffer.append("# OPTIONS: ").append("\n");
		// Lists every ReportType as ordinal=name. TYPE_OF_REPORT is then written as an ordinal,
		// which loadSchedule parses back with Integer.valueOf.
		for (ReportType r : ReportType.values()) {

			buffer.append("# ").append(r.ordinal()).append("=").append(r.getEnglishName()).append("\n");
		}

		buffer.append(this.typeOfReportKey).append(this.keyValueSeparator).append(hc.getReportType().ordinal())
		.append("\n\n");

		buffer.append("# The check for interactive report. Options:").append("\n");
		buffer.append("# ").append(" true - Report will include links for interaction").append("\n");
		buffer.append("# ").append(" false - Report will not include any links").append("\n");
		buffer.append(this.isInteractiveKey).append(this.keyValueSeparator)
		.append(Boolean.toString(hc.isInteractive())).append("\n\n");

		buffer.append("# ID TYPE...").append("\n");
		// Lists the ID type options by index. TYPE_OF_ID is written as the IdType ordinal that
		// loadSchedule indexes into IdType.values().
		for (int i = 0; i < ReportLabels.DEFAULT_VERSION.length; i++) {
			buffer.append("# OPTION: ").append(i).append("=").append(ReportLabels.DEFAULT_VERSION[i]).append("\n");
		}
		buffer.append(this.typeOfIdKey).append(this.keyValueSeparator).append(hc.getIdType().ordinal()).append("\n\n");

		buffer.append("# How to present the IDs in the report. Options:").append("\n");
		buffer.append("# false - normal login names or ip addresses").append("\n");
		buffer.append("# true - use anonymous ids").append("\n");
		buffer.append(this.typeOfIdPresentationKey).append(this.keyValueSeparator).append(Boolean.toString(hc.isAnonymousIds())).append("\n\n");

		/*
		 * Only search related reports contain this option
		 */
		if (hc.getReportType().getOptions().isEnabled(ReportOptions2.ReportOption.SEARCH_OPTIONS)) {
			// When this key is left out, loadSchedule reads INCLUDE_KEYSTROKE_SEARCHES as false.
			buffer.append("# Include keystroke searches in the report. Options:").append("\n");
			buffer.append("# false - Pre-fetches while typing search terms are removed").append("\n");
			buffer.append("# true - All search requests are listed").append("\n");
			buffer.append(this.includeKeystrokeSearchesKey).append(this.keyValueSeparator).append(Boolean.toString(hc.isIncludeKeystrokeSearches()))
			.append("\n\n");
		}

		buffer.append("# ").append(ReportLabels.idWildcard)
		.append(" or an actual login name or ip address separated by the delimiter character \"").append(this.delimiter).append("\"").append("\n");
		buffer.append(this.idKey).append("=").append(StringUtils.joinList(hc.getIds(), this.delimiter)).append("\n\n");

		if (reportType.getOptions().isCategories() || reportType.equals(ReportType.TOP_NONCAT_SITES)) {
			buffer.append("# ").append("Actual Category Names, such as Pornography, Drugs, etc.").append("\n");
			buffer.append("# ").append(
					"All category names must be separated by the delimiter character \"")
			.append(this.delimiter).append("\"").append("\n");
			buffer.append(this.categoryKey).append(this.keyValueSeparator).append(StringUtils.joinSet(hc.getSelectedCategories(), this.delimiter)).append("\n");
		}

		if (reportType.equals(ReportType.SITE_AUDIT_DETAIL) || reportType.equals(ReportType.SITE_AUDIT_SUMMARY)) {
			buffer.append("# ").append("Actual URLs, such as www.sample.example, etc.").append("\n");
			buffer.append("# ")
			.append("All URLs must be separated by the delimiter character \"")
			.append(this.delimiter).append("\"").append("\n");
			buffer.append(this.urlKey).append(this.keyValueSeparator);

			// The selected URLs are copied into a HashSet before joining, so the written order is
			// not guaranteed to match the selection order.
			Set<String> urls = new HashSet<String>();
			Set<String> selectedUrls = hc.getSelectedUrls();

			for (String h : selectedUrls) {
				urls.add(h);
			}
			buffer.append(StringUtils.joinSet(urls, this.delimiter)).append("\n");
		}
		buffer.append("\n");

		buffer.append("# ex. Enterprise").append(this.delimiter).append("Engineering").append(this.delimiter)
		.append("Accounting").append(this.delimiter).append("etc.").append("\n");
		buffer.append(this.groupsKey).append(this.keyValueSeparator).append(StringUtils.joinList(hc.getGroups(), this.delimiter)).append("\n\n");


		// HITS_OR_VISITS is written as true or false from isVisitsOnly, and only for report types
		// with that option.
		if (reportType.getOptions().isDetailHitsVisits()) {
			buffer.append("# NOTE: For Audit Reports ONLY!").append("\n");
			buffer.append("# Choices are:").append("\n");
			for (int i = 0; i < ReportLabels.getHitsOrVisitsChoices().length; i++) {
				buffer.append("# ").append(i).append("=").append(ReportLabels.getHitsOrVisitsChoice(i)).append("\n");
			}
			buffer.append(this.hitsOrVisitsKey).append(this.keyValueSeparator).append(Boolean.valueOf(hc.isVisitsOnly()))
			.append("\n\n");
		}

		// Only comment lines are written here; no THRESHOLDING value is emitted.
		if (reportType.getOptions().isThresholding()) {
			buffer.append("# Thresholding").append("\n");
			buffer.append("# Choices are:").append("\n");
			buffer.append("# ").append(ReportLabels.getThresholdingChoice()).append("\n");
			buffer.append("# ").append(ReportLabels.getAlternateThresholdingChoice()).append("\n");
		}

		buffer.append(this.logfileConfigurationKey).append(this.keyValueSeparator).append(hc.getLogConfiguration()).append("\n\n");
		buffer.append(this.urlDetailsKey).append(this.keyValueSeparator).append(hc.getUrlStyle().ordinal()).append("\n\n");
		buffer.append("# Report Delivery Type").append("\n");
		buffer.append("# OPTION: ").append(ReportRequest.ReportDelivery.EMAIL_REPORT_TO_GROUP_RECIPIENTS.getLabel())
		.append("\n");
		buffer.append("# OPTION: ").append(ReportRequest.ReportDelivery.ENTER_OTHER_EMAIL.getLabel()).append("\n");
		buffer.append("# OPTION: ").append(ReportRequest.ReportDelivery.SAVE_REPORT_TO_GROUP_DIRECTORIES.getLabel())
		.append("\n");
		buffer.append("# OPTION: ").append(ReportRequest.ReportDelivery.SELECT_OTHER_DIRECTORY.getLabel()).append("\n");
		// Delivery is written by label, and loadSchedule reads it back through fromLabel.
		buffer.append(this.reportDeliveryKey).append(this.keyValueSeparator).append(hc.getReportDelivery().getLabel())
		.append("\n");

		// Mirrors loadSchedule: OTHER_DELIVERY holds the email for email-to-other delivery and the
		// save directory for SELECT_OTHER_DIRECTORY.
		if (hc.getReportDelivery().isEmailToOther()
				|| hc.getReportDelivery() == ReportRequest.ReportDelivery.SELECT_OTHER_DIRECTORY) {
			buffer.append(this.otherDeliveryKey).append(this.keyValueSeparator);
			if (hc.getReportDelivery().isEmailToOther()) {
				buffer.append(hc.getOtherEmail());
			} else {
				buffer.append(hc.getIdentitySaveDirectory());
			}
			buffer.append("\n");
		}

		// Written as the enum name, which loadSchedule upper-cases before looking it up.
		buffer.append("\n").append(this.outputFormatKey).append(this.keyValueSeparator).append(hc.getFormat().name()).append("\n\n");

		// REPORT_TEMPLATE appears only when a template id is present, which matches its optional
		// read.
		if (hc.getTemplateId().isPresent()) {
			buffer.append(this.reportTemplateKey).append(this.keyValueSeparator).append(hc.getTemplateId().get()).append("\n\n");
		}

		buffer.append(this.classificationPolicyKey).append(this.keyValueSeparator)
		.append(hc.getNotes()).append("\n");
		buffer.append("\n");
		return buffer.toString();
	}

	/**
	 * Returns true only when the hour parses to 1 through 12 and the designation equals AM or PM
	 * exactly. For example, "12" with PM passes, while "0" fails and is logged. If either argument
	 * is null, the result is false with nothing logged.
	 */
	public boolean isValidTwelveHourTime(String hour, String ampmDesignation) {
		String funcName = "check12HourTime";
		boolean valid = false;
		int hourOk = 0;
		int designationOk = 0;

		if (hour != null && ampmDesignation != null) {
			try {
				int h = IntParser.parse(0, hour);
				// hourOk and designationOk act as 0/1 flags, one per check.
				hourOk += ((h >= 1) & (h <= 12)) ? 1 : 0;
				// A bad hour is logged, but the designation is still checked, so both errors can
				// be logged in one call.
				if ((hourOk & 1) == 0) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag, funcName,
								"ERROR: hour (" + hour + ") is not a valid number. Use 12,1-11 only.");
					}
				}

				if (ampmDesignation.equals(TimeUtils.AM) || ampmDesignation.equals(TimeUtils.PM)) {
					designationOk++;
				} else {
					// Logging happens only when the logger reports it is ready; otherwise failures
					// are silent.
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(logTag, funcName,
								"ERROR: ampmDesignation (" + ampmDesignation + ") is not valid. Try either \""
										+ TimeUtils.AM + "\" or \"" + TimeUtils.PM + "\"");
					}
				}

				valid = (hourOk == 1) & (designationOk == 1);
			} catch (NumberFormatException nfe) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag, funcName,
							"ERROR: hour (" + hour + ") is not a valid number. Use 12,1-11 only.");
				}
			}
		}
		return valid;
	}
}
