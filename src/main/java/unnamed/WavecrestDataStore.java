/*
 * Key-value access to the wavecrestdata table in the zero-serial schema. reset registers named
 * select, insert and update statements with DbManager; get, put and putAll refer to those names
 * through dbCall, and the facade's constructor calls reset. get returns the VALUE column of the
 * first row for a key, or null when there is none. put and putAll write through insertOrUpdate,
 * and putAll writes all entries inside one transaction.
 */
package unnamed;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

public class WavecrestDataStore implements KeyValueStore, Resettable {
    /**
     * Never reassigned, so every read and write targets the zero-serial schema.
     */
    private DeviceAddress schema = DeviceAddress.zeroSerial;

    public WavecrestDataStore() { }

    /**
     * Registers the statements used for the wavecrestdata table.
     */
    @Override
    public void reset() {
        // Each statement is added only when its name is not yet registered, so calling reset again
        // changes nothing.
        if(DbManager.getInstance().getStatement("SelectwavecrestdataValueQuery") == null) {
            PreparedQuery sqltmp = new PreparedQuery();
            sqltmp.setSql("SELECT value FROM wavecrestdata WHERE key_id = ?");
            sqltmp.setNumParams(Integer.valueOf(1));
            DbManager.getInstance().addStatement("SelectwavecrestdataValueQuery", sqltmp);
        }
        if(DbManager.getInstance().getStatement("InsertwavecrestdataValueQuery") == null) {
            PreparedQuery sqltmp = new PreparedQuery();
            sqltmp.setSql("INSERT INTO wavecrestdata(key_id, value) VALUES(?,?)");
            sqltmp.setNumParams(Integer.valueOf(2));
            DbManager.getInstance().addStatement("InsertwavecrestdataValueQuery", sqltmp);
        }
        if(DbManager.getInstance().getStatement("UpdatewavecrestdataValueQuery") == null) {
            PreparedQuery sqltmp = new PreparedQuery();
            // The value parameter comes before the key, and upsertValueTask adds them in that
            // order.
            sqltmp.setSql("UPDATE wavecrestdata SET value = ? WHERE key_id = ?");
            sqltmp.setNumParams(Integer.valueOf(2));
            DbManager.getInstance().addStatement("UpdatewavecrestdataValueQuery", sqltmp);
        }
    }

    /**
     * Reads an entry from the wavecrestdata table.
     *
     * @param key A requested key-value
     *
     * @return  A string mapping associated with the requested key
     */
    @Override
    public String get(final String key) {
        final dbCall call = new dbCall("SelectwavecrestdataValueQuery");

        try {
            // A new TransactionTemplate is created for each read; the SELECT binds the key once.
            return new TransactionTemplate(schema).executeInTransaction(new TransactionTemplate.SimpleDbWork<String>() {
                @Override
                public String execute(DbConnection db) throws SQLException {
                    call.add(key);
                    Iterator iter = db.query(call).iterator();
                    dbRecord rec;
                    if(iter.hasNext()) {
                        rec = (dbRecord) iter.next();
                        // The column is read as "VALUE" with a null default, so a row whose value
                        // is absent also yields null.
                        String value = rec.getValue("VALUE", (String) null);
                        return value;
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
        TransactionTemplate transaction = new TransactionTemplate(schema);
        TransactionTemplate.SimpleDbWork<Void> work = upsertValueTask(key, value);

        try {
            transaction.executeInTransaction(work);
        } catch (java.sql.SQLException ex) {
            throw SqlQueryException.wrap(ex, work.getDbCall());
        }
    }

    @Override
    public void putAll(Map<String, String> values) {
        TransactionTemplate transaction = new TransactionTemplate(schema);
        TransactionTemplate.SimpleDbWork<Void> work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection c) throws java.sql.SQLException {
                // Every entry is upserted on the connection handed to this single unit of work,
                // rather than one transaction per key.
                for(Map.Entry<String,String> value : values.entrySet()) {
                    TransactionTemplate.SimpleDbWork<Void> userWork = upsertValueTask(value.getKey(), value.getValue());
                    userWork.execute(c);
                }

                return null;
            }
        };

        try {
            transaction.executeInTransaction(work);
        } catch (java.sql.SQLException ex) {
            throw SqlQueryException.wrap(ex, work.getDbCall());
        }
    }

    /**
     * Builds a unit of work that prepares both the insert and the update with their own parameter
     * orders, insert as key then value and update as value then key, and lets insertOrUpdate
     * choose between them.
     */
    private TransactionTemplate.SimpleDbWork<Void> upsertValueTask(final String key, final String value) {
        return new TransactionTemplate.SimpleDbWork<Void>() {

            @Override
            public Void execute(DbConnection con) throws java.sql.SQLException {
                final dbCall saveCall = new dbCall("InsertwavecrestdataValueQuery");
                saveCall.add(key);
                saveCall.add(value);
                saveCall.sendStringAsEncodedByteArraySet(true);

                final dbCall updateCall = new dbCall("UpdatewavecrestdataValueQuery");
                updateCall.add(value);
                updateCall.add(key);
                updateCall.sendStringAsEncodedByteArraySet(true);

                con.insertOrUpdate(saveCall, updateCall);

                return null;
            }
        };

    }

}
