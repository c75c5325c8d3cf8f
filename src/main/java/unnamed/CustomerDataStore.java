/*
 * Stores appliance settings as key/value rows in the customerdata table for one device identity.
 * reset registers the select, insert and update statements in the shared DbManager, get reads a
 * value, and put and putAll upsert through one shared builder. The block web message and EULA
 * acceptance are ordinary keys written and read through get and put, so reset must have run before
 * any of them.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Map;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.utilProperties;

public class CustomerDataStore extends AbstractIdentityAdapter implements ApplianceSettings {
	private static final String DEFAULT_BLOCK_MESSAGE_PATH = "wc/config/adapter/cloud/queries/customer/defaultBlockMessage.sql";	

	public CustomerDataStore(DeviceAddress config) {
		super(config);
	}

	@Override
	public void reset() {
		// Statement names are shared across instances through DbManager, so each is registered
		// only on the first reset.
		final String SelectCustomerDataValueQuery = "SelectCustomerDataValueQuery"; 		
		final String InsertCustomerDataValueQuery = "InsertCustomerDataValueQuery";
		final String UpdateCustomerDataValueQuery = "UpdateCustomerDataValueQuery"; 				

		if (DbManager.getInstance().getStatement(SelectCustomerDataValueQuery) == null) {
			final PreparedQuery stmt = new PreparedQuery();
			final String sql = "SELECT value FROM customerdata WHERE key_id = ?";
			stmt.setSql(sql);
			stmt.setNumParams(1);
			DbManager.getInstance().addStatement(SelectCustomerDataValueQuery, stmt);
		}

		if (DbManager.getInstance().getStatement(InsertCustomerDataValueQuery) == null) {
			final PreparedQuery stmt = new PreparedQuery();
			final String sql = "INSERT INTO customerdata(key_id, value) VALUES(?,?)";
			stmt.setSql(sql);
			stmt.setNumParams(2);
			DbManager.getInstance().addStatement(InsertCustomerDataValueQuery, stmt);
		}

		if (DbManager.getInstance().getStatement(UpdateCustomerDataValueQuery) == null) {
			final PreparedQuery stmt = new PreparedQuery();
			final String sql = "UPDATE customerdata SET value = ? WHERE key_id = ?";
			stmt.setSql(sql);
			stmt.setNumParams(2);
			DbManager.getInstance().addStatement(UpdateCustomerDataValueQuery, stmt);
		}
	}

	@Override
	public String getStringSetting() {
		return get("BLOCKWEBMESSAGE");
	}

	@Override
	public void setStringSetting(String setting) {
		put("BLOCKWEBMESSAGE", setting);
	}

	@Override
	public String get(String key) {
		final dbCall call = new dbCall("SelectCustomerDataValueQuery");
		try {				
			final TransactionTemplate tmpl = new TransactionTemplate(identityKey);
			return tmpl.executeInTransaction(new TransactionTemplate.SimpleDbWork<String>() {

				@Override
				public String execute(DbConnection conn) throws SQLException {
					call.add(key);
					for (dbRecord rec : conn.query(call)) {
						// Only the first row is used: no row gives null, and null is also the
						// default when VALUE is absent.
						return rec.getValue("VALUE", (String) null);
					}
					return null;
				}
			});
		}
		catch (SQLException e) {
			throw SqlQueryException.wrap(e, call);
		}			
	}

	@Override
	public void put(String key, String value) {
		final TransactionTemplate tmpl = new TransactionTemplate(identityKey);

		final TransactionTemplate.SimpleDbWork<Void> dbWork = buildUpsertCustomerDataCall(key, value);
		try {
			tmpl.executeInTransaction(dbWork);
		}
		catch (SQLException e) {
			throw SqlQueryException.wrap(e, dbWork.getDbCall());
		}
	}

	@Override
	public void putAll(Map<String, String> settings) {
		final TransactionTemplate tmpl = new TransactionTemplate(identityKey);
		// Save KV pairs together in a transaction
		final TransactionTemplate.SimpleDbWork<Void> dbWork = new TransactionTemplate.SimpleDbWork<Void>() {

			@Override
			public Void execute(DbConnection conn) throws SQLException {
				for (Map.Entry<String, String> setting : settings.entrySet()) {
					// Each entry gets its own upsert, but all of them run on the one connection
					// passed in; an empty map writes nothing.
					buildUpsertCustomerDataCall(setting.getKey(), setting.getValue()).execute(conn);
				}


				return null;
			}
		};

		try {
			tmpl.executeInTransaction(dbWork);
		}
		catch (SQLException e) {
			throw SqlQueryException.wrap(e, dbWork.getDbCall());
		}		
	}

	/**
	 * Builds both an insert and an update for the same key and lets insertOrUpdate choose between
	 * them. Parameters follow each statement's placeholder order, key then value for the insert
	 * and value then key for the update, and both calls send strings as encoded byte arrays.
	 */
	private TransactionTemplate.SimpleDbWork<Void> buildUpsertCustomerDataCall(final String key, final String value) {
		return new TransactionTemplate.SimpleDbWork<Void>() {

			@Override
			public Void execute(DbConnection conn) throws SQLException {
				final dbCall insert = new dbCall("InsertCustomerDataValueQuery");
				insert.add(key);			
				insert.add(value);
				insert.sendStringAsEncodedByteArraySet(true);
				final dbCall update = new dbCall("UpdateCustomerDataValueQuery");
				update.add(value);
				update.add(key);
				update.sendStringAsEncodedByteArraySet(true);
				conn.insertOrUpdate(insert, update);
				return null;
			}
		};		
	}

	@Override
	public boolean isDefaultSet() {
		final String text = describeSetting(); 
		// An empty text means the template could not be read; nothing is written and false is
		// returned.
		if (text.isEmpty()) {
			return false;
		}
		// Otherwise the rendered template becomes the stored block web message, so this call
		// overwrites any custom message.
		setStringSetting(text);
		return true;
	}

	@Override
	public String describeSetting() {
		// Guava's Resources.getResource throws IllegalArgumentException when the resource is
		// missing, so only a read failure reaches the empty-string return.
		final URL templatePath = Resources.getResource(DEFAULT_BLOCK_MESSAGE_PATH);
		String template;
		try {
			template = Resources.toString(templatePath, Charsets.UTF_8);
		}
		catch (IOException e) {
			return "";
		}
		final String baseUrl;
		if (null == CfsData.cfsConfig) {
			baseUrl = "/";
		}
		else {
			// Without a CFS configuration the base URL is "/"; otherwise it is built from the
			// configuration with port 9090.
			baseUrl = CfsData.cfsConfig.getBaseUrl(9090);
		}

		// The third format argument is the base URL; the first two are passed as empty strings.
		return utilProperties.format(template, new String[] { "", "", baseUrl });		
	}

	@Override
	public boolean setEnabled(boolean value) {
		// Always returns true; the value is stored as the text "true" or "false".
		put("EULA_ACCEPTANCE", Boolean.toString(value));
		return true;
	}

	@Override
	public boolean isRegistered() {
		// A missing key parses as false, so a device counts as registered only after
		// setEnabled(true).
		return Boolean.parseBoolean(get("EULA_ACCEPTANCE"));
	}
}
