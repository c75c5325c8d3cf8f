package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Lists the log files whose records the metric server holds, with the number of records and the
 * first and last record time of each. The body comes from the template of the network path: a
 * file of the configured folder when one is given, else the one on the class path.
 */
public class MetricDataQuery implements Query {
	private static final String TEMPLATE_FOLDER = "wc/reporter/metric/query/queries/";

	public enum NetworkPath {
		WEB("metricdata_web.tjson"), VPN("metricdata_vpn.tjson"), O365("metricdata_o365.tjson");

		private final String template;

		NetworkPath(String template) {
			this.template = template;
		}
	}

	private final Optional<Path> configPath;
	private NetworkPath file = NetworkPath.WEB;

	public MetricDataQuery() {
		this.configPath = Optional.empty();
	}

	public MetricDataQuery(Path configPath) {
		this.configPath = Optional.of(configPath);
	}

	public void setFile(NetworkPath file) {
		this.file = file;
	}

	@Override
	public String getBody() throws EsException {
		try {
			if (configPath.isPresent()) {
				return Files.readString(configPath.get().resolve(file.template));
			}
			return Resources.toString(Resources.getResource(TEMPLATE_FOLDER + file.template), Charsets.UTF_8);
		} catch (IOException | IllegalArgumentException e) {
			throw new EsException(String.format("Unable to load query template %s. %s", file.template, e), e);
		}
	}

	@Override
	public String getPath() {
		return "_search";
	}

	@Override
	public String getMethod() {
		return "POST";
	}
}
