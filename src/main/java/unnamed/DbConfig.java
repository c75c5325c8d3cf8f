/*
 * Holds the settings for one database (type, server, port, schema, credentials and folders) and
 * turns them into a JDBC connection string for MySQL, Derby or SQL Server. getConnection builds
 * the URL on first use and gives it, with a shutdown variant, to a DatabasePool. It then wraps a
 * pooled java.sql.Connection in the connection subclass that matches the type. setBulkinsertFolder
 * copies SQL Server format files only when the type is already set, so set the type before the
 * bulk-insert folder. The settings can also be written as an XML fragment or as a log string with
 * the password masked.
 */
package unnamed;

import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

public class DbConfig
{
	private static final String DB_CONFIG_LOG_SOURCE = "dbConfig";
	
	public String alias;
	public String server;
	/**
	 * -1 means no port was given; the URL builders, toXmlFragment and toString all leave the port
	 * out in that case.
	 */
	public int port = -1;
	public String type;
	public String name;
	public String schema;
	public String databaseLocation;
	public String user;
	public String password;
	public String bulkinsertFolder;
	/**
	 * The directory handed to each DbConnection in getConnection; setBulkinsertFolder falls back
	 * to the product database directory and sets it to null if that setup throws.
	 */
	public File dbDirectory = null;

	/**
	 * Shared by every connection this config hands out; it is null in copies and after
	 * shutdownPool.
	 */
	private DatabasePool connectionPool;
	/**
	 * Set once the pool has been given its URLs; only the constructors clear it, so later setting
	 * changes do not reach an already configured pool.
	 */
	private boolean connected;
	private boolean useJtds;
	private boolean keepAlive;
	/**
	 * getProperties returns this map itself, so entries added through it are seen by every later
	 * caller.
	 */
	private Map<String, String> properties = new HashMap<>(2);

	public DbConfig() {
		this.alias = null;
		this.server = null;
		this.port = -1;
		this.type = null;
		this.name = null;
		this.schema = null;
		this.databaseLocation = null;
		this.user = null;
		this.password = null;
		// The plugin directory is the default bulk-insert folder; type is still null here, so
		// setBulkinsertFolder copies no format files yet.
		this.setBulkinsertFolder(wc.utils.utilProductPaths.getPluginDirectory());
		this.connected = false;
		// SQL Server URLs try the jTDS driver unless setUseJtds turns it off.
		this.useJtds = true;
		this.keepAlive = false;

		connectionPool = new DatabasePool(10);
	}

	/**
	 * Copies the settings but starts disconnected with no pool and an empty properties map. type
	 * is assigned before setBulkinsertFolder runs, so a SQL Server copy copies the format files
	 * again.
	 */
	public DbConfig(DbConfig config) {
		this.alias = config.getAlias();
		this.server = config.getServer();
		this.port = config.getPort();
		this.type = config.getType();
		this.name = config.getName();
		this.schema = config.getSchema();
		this.databaseLocation = config.getDatabaseLocation();
		this.user = config.getUser();
		this.password = config.getPassword();
		this.setBulkinsertFolder(config.getBulkinsertFolder());
		this.keepAlive = config.isKeepAlive();
		this.connected = false;
		this.useJtds = config.isUseJtds();

		// The connection pool is not copied.
		this.connectionPool = null;
	}

	private String getConnectionUrl() {
		return buildConnectionUrl(true);
	}

	/**
	 * type must be set before this call. The match ignores case, so "MySQL" picks the MySQL
	 * builder, while an unlisted type such as "oracle" returns null.
	 */
	public String buildConnectionUrl(boolean create) {
		String url = null;
		if (this.type.equalsIgnoreCase("mysql"))
			url = buildMySqlUrl(create);
		else if (this.type.equalsIgnoreCase("derby"))
			url = buildDerbyUrl(create);
		else if (this.type.equalsIgnoreCase("sqlserver"))
			url = buildSqlServerUrl(create);

		return url;
	}

	/**
	 * The first call builds the normal URL and the shutdown URL and hands both to the pool. Each
	 * call then picks the subclass for the type, gives it the directory and a pooled connection,
	 * and sets the catalog to the schema.
	 */
	public DbConnection getConnection() throws SQLException {
		if (!connected) {
			String url = getConnectionUrl();
			// An unknown type is rejected here, before the pool is touched.
			if (url == null)
				throw new SQLException("ERROR: Cannot connect. Unknown type (" + this.type + ")");

			connectionPool.reconfigure(url, buildConnectionUrl(false));

			// Prevents the pool from being reconfigured on every call.
			connected = true;
		}

		DbConnection dbConnection;
		// The type is checked again because it can change after the first call; a type that became
		// unknown reaches the exception below.
		if (this.type.equalsIgnoreCase("mysql")) {
			dbConnection = new MySqlConnection(this.alias);
		} else if (this.type.equalsIgnoreCase("derby")) {
			dbConnection = new DerbyConnection(this.alias);
		} else if (this.type.equalsIgnoreCase("sqlserver")) {
			dbConnection = new DbConnectionSqlServer(this.alias);
		} else {
			throw new SQLException("ERROR: Cannot connect. Unknown type (" + this.type + ")");
		}

		if (dbDirectory != null)
			dbConnection.setDirectory(dbDirectory);
		// The directory is set before the connection is attached.
		dbConnection.setConnection(connectionPool.getConnection());

		if (this.schema != null)
			dbConnection.getConnection().setCatalog(this.schema);

		return dbConnection;
	}

	public void releaseConnection(java.sql.Connection connection) {
		releaseConnection(connection, false);
	}

	/**
	 * With a pool, the connection goes back to it and force is passed through. Without one, as in
	 * a copy or after shutdownPool, the connection is closed directly and close errors are only
	 * logged.
	 */
	public void releaseConnection(java.sql.Connection connection, boolean force) {
		if (connectionPool != null)
			connectionPool.releaseConnection(connection, force);
		else
			try {
				connection.close();
			} catch (Exception e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(DB_CONFIG_LOG_SOURCE, "disconnect", "ERROR:(" + e + ")");
				if (logging.getInstance().perrReady())
					logging.getInstance().perrStackTrace(DB_CONFIG_LOG_SOURCE, "disconnect", e);
			}
	}

	/**
	 * Asks the pool to renew the given connection; returns null when there is no pool.
	 */
	public Connection getCachedConnection(Connection connection) throws SQLException {
		Connection newConnection = null;

		if (connectionPool != null)
			newConnection = connectionPool.renewConnection(connection);

		return newConnection;
	}

	/**
	 * Afterwards releaseConnection closes connections directly and getCachedConnection returns
	 * null.
	 */
	public void shutdownPool() {
		connectionPool.shutdown();
		connectionPool = null;
	}

	private String buildMySqlUrl(boolean create) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:").append(this.type).append(":");
		if (this.server != null) {
			sb.append("//").append(this.server);
			if (this.port != -1)
				sb.append(":").append(this.port);
			sb.append("/");
		}
		// The schema appears both in the path and as databaseName.
		sb.append(this.schema).append("?");
		sb.append("databaseName=").append(this.schema).append("&");
		if (this.user != null)
			sb.append("user=").append(this.user).append("&");
		if (this.password != null)
			sb.append("password=").append(this.password).append("&");
		// create=false gives the shutdown variant that getConnection passes to the pool as its
		// second URL.
		if (create)
			sb.append("allowMultiQueries=true&createDatabaseIfNotExist=true");
		else
			sb.append("shutdown=true");

		sb.append("&useOldAliasMetadataBehavior=true&CharSet=utf8&characterEncoding=utf-8");

		return sb.toString();
	}

	/**
	 * Example: location "C:/data", schema "app", no user or password, create true gives
	 * "jdbc:derby:C:/data/app;allowMultiQueries=true;create=true". A missing driver class is
	 * logged and reported, but the URL is still returned.
	 */
	private String buildDerbyUrl(boolean create) {
		String method = "buildDerbyConnectString";
		StringBuilder sb = new StringBuilder();

		String driver = "org.apache.derby.jdbc.EmbeddedDriver";
		try {
			// Loading the class lets the driver register itself with DriverManager.
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(DB_CONFIG_LOG_SOURCE, "buildSqlServerConnectString", "ERROR: Missing class(" + driver + ")");

			loggingEvent.systemError("Missing class(" + driver + ")");
		}

		sb.append("jdbc:").append(this.type).append(":");
		sb.append(this.databaseLocation).append("/");
		sb.append(this.schema).append(";");
		if (this.user != null)
			sb.append("user=").append(this.user).append(";");
		if (this.password != null)
			sb.append("password=").append(this.password).append(";");
		if (create)
			sb.append("allowMultiQueries=true;create=true");
		else
			sb.append("shutdown=true");

		return sb.toString();
	}

	/**
	 * Creates the connection string for SQL Server using the information from the database configuration.
	 * @param create If true, the connection string is built for normal use. If false, it
	 * 				is built with the shutdown option. 
	 * @return The created connection string.
	 */
	private String buildSqlServerUrl(boolean create) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:");
		String className = "net.sourceforge.jtds.jdbc.Driver";
		// Check if the JTDS driver has been specified.
		if (isUseJtds()) {
			// Verify JTDS driver exists.
			try {
				Class.forName(className);
				// Update the connection string.
				sb.append("jtds:");
			} catch (ClassNotFoundException e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(DB_CONFIG_LOG_SOURCE, "buildSqlServerConnectString", "ERROR: Missing class(" + className + ")");

				loggingEvent.systemError("Missing class(" + className + ")");
			}
		} // Leave as default
		sb.append(this.type).append(":");
		if (this.server != null) {
			sb.append("//").append(this.server);
			if (this.port != -1)
				sb.append(":").append(this.port);
			sb.append(";");
		}
		// Add the user and password.
		if (this.user != null)
			sb.append("user=").append(this.user).append(";");
		if (this.password != null)
			sb.append("password=").append(this.password).append(";");
		// Add database name.
		sb.append("databaseName=").append(this.schema).append(";");

		sb.append("sendStringParametersAsUnicode=false;");

		// Unlike the MySQL and Derby builders, create=true adds nothing here.
		if (!create)
			sb.append("shutdown=true");

		return sb.toString();
	}

	/**
	 * Both checks need a live pool, so call this before shutdownPool.
	 */
	public final boolean isCacheActive() {
		return connectionPool.getErrorFlag() || connectionPool.checkUrl();
	}

	public final String getCacheStatus() {
		return connectionPool.getErrorMessage();
	}

	/**
	 * For Derby only the location and schema are written. Other types get server and port when
	 * set, schema, username, the password and, for SQL Server, useJtds. The bulk-insert line has
	 * no trailing newline.
	 */
	public final String toXmlFragment(boolean plainPassword) {
		StringBuffer fragment = new StringBuffer();
		fragment.append("\t\t<set alias=\"").append(this.alias).append("\" />\n");
		fragment.append("\t\t<set type=\"").append(this.type).append("\" />\n");

		if (isDerby()) {
			fragment.append("\t\t<set databaseLocation=\"").append(this.databaseLocation).append("\" />\n");
			fragment.append("\t\t<set schema=\"").append(this.schema).append("\" />\n");
		} else {
			if (this.server != null)
				fragment.append("\t\t<set server=\"").append(this.server).append("\" />\n");
			if (this.port != -1)
				fragment.append("\t\t<set port=\"").append(this.port).append("\" />\n");
			fragment.append("\t\t<set schema=\"").append(this.schema).append("\" />\n");
			fragment.append("\t\t<set username=\"").append(this.user).append("\" />\n");
			// passwordDecrypt holds the hex of the encrypted bytes, which setEncryptedPassword
			// turns back into the plain password.
			if (plainPassword)
				fragment.append("\t\t<set password=\"").append(this.getPassword()).append("\" />\n");
			else
				fragment.append("\t\t<set passwordDecrypt=\"").append(this.getEncryptedPassword()).append("\" />\n");
			if (isSqlServer())
				fragment.append("\t\t<set useJtds=\"").append(this.useJtds).append("\" />\n");
		}

		if (this.bulkinsertFolder != null)
			fragment.append("\t\t<set bulkinsertFolder=\"").append(this.bulkinsertFolder).append("\" />");

		return fragment.toString();
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DB Config:").append("\n");
		sb.append("\t").append("type(").append(this.type).append(")").append("\n");
		sb.append("\t").append("name(").append(this.name).append(")").append("\n");
		sb.append("\t").append("alias(").append(this.alias).append(")").append("\n");
		if (this.server != null)
			sb.append("\t").append("server(").append(this.server).append(")").append("\n");
		if (this.port != -1)
			sb.append("\t").append("port(").append(this.port).append(")").append("\n");
		sb.append("\t").append("databaseLocation(").append(this.databaseLocation).append(")").append("\n");
		sb.append("\t").append("schema(").append(this.schema).append(")").append("\n");
		sb.append("\t").append("username(").append(this.user).append(")").append("\n");
		sb.append("\t").append("password(").append("HIDDEN").append(")").append("\n");
		sb.append("\t").append("bulkinsertFolder(").append(this.bulkinsertFolder).append(")").append("\n");
		// Keep the password out of the printed connection string.
		String connectionUrl = getConnectionUrl();
		// An empty password is skipped, because replacing "password=" alone would put HIDDEN where
		// there was no password.
		if (connectionUrl != null && this.password != null && !this.password.isEmpty())
			connectionUrl = connectionUrl.replace("password=" + this.password, "password=HIDDEN");
		sb.append("\t").append("connection string(").append(connectionUrl).append(")").append("\n");

		return sb.toString();
	}

	/**
	 * The types are compared case-sensitively. Derby matches on schema and bulk folder; other
	 * types match on server (ignoring case), port, user, password and bulk folder, but not on
	 * schema. This object's compared fields must be non-null.
	 */
	public final boolean isSameDatabase(DbConfig dbConfig) {
		boolean isSame = false;
		if (getType().equals(dbConfig.getType())) {
			if (isDerby())
				isSame = this.schema.equals(dbConfig.getSchema())
						&& this.bulkinsertFolder.equals(dbConfig.getBulkinsertFolder());
			else
				isSame = this.server.equalsIgnoreCase(dbConfig.getServer()) && this.port == dbConfig.getPort()
						&& this.user.equals(dbConfig.getUser()) && this.password.equals(dbConfig.getPassword())
						&& this.bulkinsertFolder.equals(dbConfig.getBulkinsertFolder());
		}

		return isSame;
	}

	/**
	 * Copies each OutputFile format file from the classpath into dbDirectory and does nothing for
	 * an empty folder string. An IOException is logged and the loop moves on. Guava's getResource
	 * throws IllegalArgumentException for a missing resource; setBulkinsertFolder catches it and
	 * sets dbDirectory to null.
	 */
	private void copyFormatFiles() {
		final String method = "setupFormatFiles";

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(DB_CONFIG_LOG_SOURCE, method, "SQL Server: copy format files to shared folder for bulk inserts");

		if (!bulkinsertFolder.equals(""))
			for (DbConnection.OutputFile file : DbConnection.OutputFile.values()) {
				// Load the format file from the classpath
				URL url = Resources.getResource(String.format("wc/shared/queries/SQLServer/%s", file.getFileName()));
				try {
					byte[] bytes = Resources.toByteArray(url);
					Files.write(bytes, new File(file.getPath(dbDirectory.getCanonicalPath())));
				} catch (IOException e) {
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(DB_CONFIG_LOG_SOURCE, method, "ERROR: Could not copy format file (" + file.name() + "). " + e + ")");

					if (logging.getInstance().perrReady())
						logging.getInstance().perrStackTrace(DB_CONFIG_LOG_SOURCE, method, e);
				}
			}
	}

	public final void setAlias(String alias) {
		this.alias = alias;
	}

	public final void setServer(String server) {
		this.server = server;
	}

	public final void setPort(String port) {
		// -1 is passed as the first argument, the same value this class uses for no port.
		this.port = IntParser.parseInt(-1, port);
	}

	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * type must not be null, since a switch on a null string throws NullPointerException. The
	 * switch is case-sensitive, so "Derby" gets the name "Unknown type: Derby" even though isDerby
	 * is true.
	 */
	public final void setType(String type) {
		this.type = type;

		switch(this.type) {
			case "derby":
				setName("Derby");
				break;
			case "sqlserver":
				setName("SQL Server");
				break;
			case "mysql":
				setName("MySql");
				break;
			default:
				setName("Unknown type: " + this.type);
				break;
		}
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * folder must not be null. A leading double backslash is kept as a UNC marker, and the rest
	 * goes through the backslash-to-slash replacement. bulkinsertFolder keeps this path even when
	 * dbDirectory falls back.
	 */
	public final void setBulkinsertFolder(String folder) {
		boolean isUnc = false;

		String strippedFolder = folder;
		if (strippedFolder.startsWith("\\\\")) {
			strippedFolder = strippedFolder.substring(2);
			isUnc = true;
		}

		if (strippedFolder.indexOf("\\") != -1)
			strippedFolder = StringUtils.replaceString(strippedFolder, "\\", "/");

		String thePath = strippedFolder;
		if (isUnc)
			thePath = "\\\\" + strippedFolder;

		this.bulkinsertFolder = thePath;

		try {
			// A path that does not exist falls back to the product database directory. Any
			// exception here, including one from copyFormatFiles, leaves dbDirectory null, and
			// getConnection then skips setDirectory.
			dbDirectory = new File(thePath);
			if (!dbDirectory.exists())
				dbDirectory = new File(utilProductPaths.getDbDirectory());

			if (isSqlServer())
				copyFormatFiles();
		} catch (Exception e) {
			dbDirectory = null;
		}
	}

	public final void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * Uses the same UNC and slash handling as setBulkinsertFolder, but accepts null and checks no
	 * directory.
	 */
	public final void setDatabaseLocation(String databaseLocation) {
		boolean isUnc = false;

		String strippedFolder = databaseLocation;
		if (strippedFolder != null) {

			if (strippedFolder.startsWith("\\\\")) {
				strippedFolder = strippedFolder.substring(2);
				isUnc = true;
			}

			if (strippedFolder.indexOf("\\") != -1) {
				strippedFolder = StringUtils.replaceString(strippedFolder, "\\", "/");
			}

			String thePath = strippedFolder;
			if (isUnc)
				thePath = "\\\\" + strippedFolder;

			this.databaseLocation = thePath;
		} else
			this.databaseLocation = null;
	}

	public final void setUser(String user)
	{
		this.user = user;
	}

	public final void setEncryptedPassword(String password)
	{
		String thePassword = null;
		// An empty string, null or the literal "null" in any case gives a null password; otherwise
		// the hex is decoded and decrypted, reversing getEncryptedPassword.
		if (password != null && !password.equals("") && !password.equalsIgnoreCase("null")) {
			byte[] encoded = NtlmUtils.hexStringToBytes(password);
			// new String uses the platform default charset, as getBytes does in
			// getEncryptedPassword.
			thePassword = new String(CipherKey.getInstance().decrypt(encoded));
		}

		this.setPassword(thePassword);
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setUseJtds(String onOff) {
		// Only "true", in any case, gives true; null or any other text turns jTDS off.
		this.useJtds = Boolean.valueOf(onOff);
	}

	public final void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public final String getAlias() {
		return this.alias;
	}

	public final String getServer() {
		return this.server;
	}

	public final int getPort() {
		return this.port;
	}

	public final String getType() {
		return this.type;
	}

	public final String getName() {
		return name;
	}

	public final String getSchema() {
		return this.schema;
	}

	public final String getDatabaseLocation() {
		return this.databaseLocation;
	}

	public final String getUser() {
		return this.user;
	}

	public final String getPassword() {
		return this.password;
	}

	public final String getEncryptedPassword() {
		// A null password gives "", which setEncryptedPassword maps back to null.
		return (this.password != null) ? NtlmUtils.toHexString(CipherKey.getInstance().encrypt(this.password.getBytes())) : "";
	}

	public final String getBulkinsertFolder() {
		return this.bulkinsertFolder;
	}

	public final boolean isKeepAlive() {
		return keepAlive;
	}

	public final boolean isDerby() {
		// Null-safe and case-insensitive, unlike the switch in setType and the type check in
		// isSameDatabase.
		return (this.type != null && this.type.equalsIgnoreCase("derby"));
	}

	public final boolean isMySql() {
		return (this.type != null && this.type.equalsIgnoreCase("mysql"));
	}

	public final boolean isSqlServer() {
		return (this.type != null && this.type.equalsIgnoreCase("sqlserver"));
	}

	public final boolean isUseJtds() {
		return useJtds;
	}

	/**
	 *
	 * @return The map of properties for the database configuration.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}
}
