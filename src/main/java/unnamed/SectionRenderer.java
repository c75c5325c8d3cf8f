package unnamed;

import org.json.JSONObject;

/**
 * An interface for rendering a portion of the report.
 *
 */
public interface SectionRenderer {

	/**
	 * Render this sections contents to a String based on provided Json data.
	 * 
	 * @param data The data to be used to generate this section.
	 * @return A section of Html.
	 */
	public String render(JSONObject data);
}
