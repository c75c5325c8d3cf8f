/*
 * Renders a report appendix by substituting report parameters into the section's localized
 * appendix text, then placing the text with the localized title into a localized section template.
 * When the appendix is absent or ends up empty, the result is an empty string.
 */
package unnamed;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import wc.reporter.reports.components.ReportAppendixSection;
import wc.reporter.reports.components.ReportLabel;

/**
 * Builds an appendix section based on a set of definitions and the configurations
 * labels.
 *
 */
public class AppendixSectionRenderer implements SectionRenderer {

	private final ReportAppendixSection section;
	private final Map<String, String> labels;
	private final Locale locale;
	private final ReportLabel sectionLabel;

	public AppendixSectionRenderer(ReportAppendixSection section, ReportConfig settings, ReportRenderContext context) {
		this.sectionLabel = new ReportLabel("ERROR_rb:appendix.section", "appendix.section", "rb");
		this.section = section;
		this.labels = context.getReportParams();
		this.locale = settings.getSettings().getLocale();
	}

	@Override
	public String render(JSONObject data) {
		ReportLabel title = section.titleGet();
		String appendix = ReportUtilities.resolveLocalizedLabel(section.appendixGet(), this.locale);
		if (appendix != null && !appendix.isEmpty()) {
			appendix = QueryTemplates.format(appendix, labels);
		} else {
			return "";
		}
		// Checked again after substitution, since formatting can produce an empty string; an empty
		// appendix renders no section.
		if (appendix.isEmpty()) {
			return "";
		}
		String template = ReportUtilities.resolveLocalizedLabel(sectionLabel, this.locale);
		// A missing title becomes an empty string, so the template always gets the title first and
		// the appendix second.
		return QueryTemplates.format(template, Arrays.asList((title != null) ? ReportUtilities.resolveLocalizedLabel(title, this.locale) : "", appendix));
	}

}
