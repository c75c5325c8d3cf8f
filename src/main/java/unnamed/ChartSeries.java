package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of a chart definition: the statement that gives its data, the values bound to that
 * statement, and the series name and colour.
 */
public class ChartSeries {

	private String sqlFile;
	private List<Object> parameters = new ArrayList<>();
	private String key;
	private String colour;

	public String getSqlFile() {
		return sqlFile;
	}

	public void setSqlFile(String sqlFile) {
		this.sqlFile = sqlFile;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getColour() {
		return colour;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}
}
