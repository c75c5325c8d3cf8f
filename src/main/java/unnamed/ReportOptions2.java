package unnamed;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all of the data neccissary for enabling and otherwise modifing
 * the behaviour of various controls. And
 * can export the status of the options as json.
 */
public class ReportOptions2 {
	private static String NAME = "ReportOptions";
	public enum ReportOption {
		INTERACTIVE,
		ENTERPRISE_ALLOWED,
		THRESHOLDING,
		GROUPS_AND_IDS,
		CATEGORIES,
		TYPE_OF_ID,
		DETAIL_REPORT_HITSVISITS,
		DETAIL_REPORT_VISITS_ONLY,
		DETAIL_REPORT_URLTYPE,
		SEARCH_OPTIONS,
		URLS,
		GROUP_INDIVIDUAl_IDS,
		ANONYMOUS_IDS,
		REPORT_DELIVERY,
		REPORT_FORMAT,
		TIMEFRAME_FILTER,
	}

	/**
	 * The set holds only the enabled options; an option absent from the set counts as disabled.
	 */
	private HashSet<ReportOption> enabledOptions = new HashSet<ReportOption>();

	/**
	 * Constructor for ReportOptions that sets up default state.
	 */
	public ReportOptions2() {
		// default options
		enabledOptions.add(ReportOption.INTERACTIVE);
		enabledOptions.add(ReportOption.ENTERPRISE_ALLOWED);
		enabledOptions.add(ReportOption.THRESHOLDING);
		enabledOptions.add(ReportOption.GROUPS_AND_IDS);
		enabledOptions.add(ReportOption.TYPE_OF_ID);
		enabledOptions.add(ReportOption.ANONYMOUS_IDS);
		enabledOptions.add(ReportOption.REPORT_DELIVERY);
		enabledOptions.add(ReportOption.REPORT_FORMAT);
		enabledOptions.add(ReportOption.TIMEFRAME_FILTER);
	}

	/**
	 * Copy constructor for ReportOptions.
	 * @param realOptions Instance of ReportOptions used as a template for the new instance.
	 */
	public ReportOptions2(final ReportOptions2 realOptions) {
		// No defaults are added here: the copy has exactly the template's options, and later
		// changes to either object do not affect the other.
		enabledOptions.addAll(realOptions.enabledOptions);
	}

	/**
	 * Turns on the supplied option.
	 * @param option Reference to the option being enabled.
	 */
	public void enable(final ReportOption option) {
		// Enabling an option that is already on, or disabling one that is off, changes nothing.
		enabledOptions.add(option);
	}

	/**
	 * Disables the supplied option.
	 * @param option Reference to the option being disabled.
	 */
	public void disable(final ReportOption option) {
		enabledOptions.remove(option);
	}

	/**
	 * Status of the requested report option.
	 * @param option Reference to the option being queried.
	 * @return True if the option is enabled, otherwise false.
	 */
	public boolean isEnabled(final ReportOption option) {
		return enabledOptions.contains(option);
	}

	public boolean isInteractive() {
		return isEnabled(ReportOption.INTERACTIVE);
	}

	public boolean isEnterpriseAllowed() {
		return isEnabled(ReportOption.ENTERPRISE_ALLOWED);
	}

	public boolean isThresholding() {
		return isEnabled(ReportOption.THRESHOLDING);
	}

	public boolean isGroupsAndIds() {
		return isEnabled(ReportOption.GROUPS_AND_IDS);
	}

	public boolean isCategories() {
		return isEnabled(ReportOption.CATEGORIES);
	}

	public boolean isTypeOfId() {
		return isEnabled(ReportOption.TYPE_OF_ID);
	}

	public boolean isDetailHitsVisits() {
		return isEnabled(ReportOption.DETAIL_REPORT_HITSVISITS);
	}

	public boolean isDetailVisitsOnly() {
		return isEnabled(ReportOption.DETAIL_REPORT_VISITS_ONLY);
	}

	public boolean isDetailUrlType() {
		return isEnabled(ReportOption.DETAIL_REPORT_URLTYPE);
	}

	public boolean isUrls() {
		return isEnabled(ReportOption.URLS);
	}

	public boolean isGroupIndividualIds() {
		return isEnabled(ReportOption.GROUP_INDIVIDUAl_IDS);
	}

	public boolean isTimeframeFilter() {
		return isEnabled(ReportOption.TIMEFRAME_FILTER);
	}

	public boolean isAnonymousIds() {
		return isEnabled(ReportOption.ANONYMOUS_IDS);
	}

	@Override
	public String toString()
	{
		return "ReportOptions{options=" + enabledOptions + "}";
	}

	public JSONObject toJson() throws JSONException {
		JSONObject self = new JSONObject();
		// Every option is written with an explicit true or false, so disabled options appear in
		// the JSON too. Keys are the enum constant names.
		for(ReportOption option : ReportOption.values()){
			self.put(option.name(), isEnabled(option));
		}
		return self;
	}

}
