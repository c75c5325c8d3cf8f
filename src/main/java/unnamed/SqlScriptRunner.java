package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs a SQL script on a connection, one statement after another. Statements end with the
 * delimiter (";" until setDelimiter), or with a line that holds only the delimiter when it is a
 * full-line delimiter. Lines starting with "--" are comments. Statements matching an ignore
 * pattern are skipped.
 */
public class SqlScriptRunner {

	private final Connection connection;
	private final boolean autoCommit;
	private final boolean stopOnError;
	private final List<Pattern> ignorePatterns = new ArrayList<>();
	private String delimiter = ";";
	private boolean fullLineDelimiter = false;

	public SqlScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
	}

	public void setDelimiter(String delimiter, boolean fullLineDelimiter) {
		this.delimiter = delimiter;
		this.fullLineDelimiter = fullLineDelimiter;
	}

	public void addIgnorePattern(String regex) {
		ignorePatterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
	}

	/**
	 * Runs every statement of the script. Without auto-commit the whole script is committed at
	 * the end, and rolled back when a statement fails and stopOnError is set.
	 */
	public void run(Reader script) throws IOException, SQLException {
		boolean previous = connection.getAutoCommit();
		connection.setAutoCommit(autoCommit);
		try {
			StringBuilder command = new StringBuilder();
			BufferedReader reader = new BufferedReader(script);
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.startsWith("--")) {
					continue;
				}
				if (fullLineDelimiter ? trimmed.equals(delimiter) : trimmed.endsWith(delimiter)) {
					if (!fullLineDelimiter) {
						command.append(trimmed, 0, trimmed.length() - delimiter.length());
					}
					execute(command.toString());
					command.setLength(0);
				} else {
					command.append(line).append('\n');
				}
			}
			execute(command.toString());
			if (!autoCommit) {
				connection.commit();
			}
		} catch (SQLException e) {
			if (!autoCommit) {
				connection.rollback();
			}
			throw e;
		} finally {
			connection.setAutoCommit(previous);
		}
	}

	private void execute(String sql) throws SQLException {
		String statement = sql.trim();
		if (statement.isEmpty()) {
			return;
		}
		for (Pattern ignore : ignorePatterns) {
			if (ignore.matcher(statement).matches()) {
				return;
			}
		}
		try (Statement st = connection.createStatement()) {
			st.execute(statement);
		} catch (SQLException e) {
			if (stopOnError) {
				throw e;
			}
		}
	}
}
