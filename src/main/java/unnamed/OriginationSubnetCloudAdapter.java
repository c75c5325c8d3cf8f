/*
 * Maps rows of the originationsubnets table to OriginationSubnet objects and back, using SQL
 * statements that registerStatements stores under fixed names in the shared DbManager and that
 * each method later names in a dbCall. Every query method wraps its work in an anonymous
 * SimpleDbWork, runs it through a fresh TransactionTemplate and rethrows any SQLException wrapped
 * with the failing call. The exception is resolveName, which catches it and returns null. Rows
 * with all columns go through toOriginationSubnet, while the join with companyinfo builds objects
 * that carry a port instead of an id and serial number.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;

/**
 * Reads and writes the originationsubnets table. Every method runs its own transaction under
 * DeviceAddress.zeroSerial.
 */
public class OriginationSubnetCloudAdapter implements PolicyIndex {

    /**
     * Used as the source name in the trace messages written by resolveName.
     */
    private static final String adapterName = "OriginationSubnetCloudAdapter";

    /**
     * A statement is added only if its name is not yet registered in the shared DbManager.
     * Parameter counts must match the '?' in each SQL string.
     */
    public void registerStatements() {
        // Select Network addresses by Serial Number
        if (DbManager.getInstance().getStatement("SelectOriginationSubnetsBySerialNumber") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // Matches on SerialNumber, so one serial number can return several subnet rows;
            // findAllByName binds the serial as the single parameter.
            pq.setSql("SELECT * FROM originationsubnets WHERE SerialNumber = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("SelectOriginationSubnetsBySerialNumber", pq);
        }
        // Select ALL Origin Subnets
        if (DbManager.getInstance().getStatement("SelectAllOriginationSubnets") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("SELECT * FROM originationsubnets");
            pq.setNumParams(0);
            DbManager.getInstance().addStatement("SelectAllOriginationSubnets", pq);
        }
        // Select Origin Subnet by Id
        if (DbManager.getInstance().getStatement("SelectOriginationSubnetsById") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("SELECT * FROM originationsubnets WHERE originationsubnet_id = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("SelectOriginationSubnetsById", pq);
        }

        // Delete Origin Subnet by Id
        if (DbManager.getInstance().getStatement("RemoveOriginationSubnet") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("DELETE FROM originationsubnets WHERE originationsubnet_id = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("RemoveOriginationSubnet", pq);
        }

        // Select ALL Origin Subnets with Port numbers
        if (DbManager.getInstance().getStatement("SelectAllOriginationSubnetsWithPort") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // The join pairs each subnet with the companyinfo row sharing its SerialNumber and
            // keeps only companies whose Status is 0, so a subnet whose serial has no such company
            // is left out. Only three columns are selected, which is why listAllEntries builds its
            // objects by hand rather than through toOriginationSubnet.
            pq.setSql("SELECT originationsubnets.OriginationSubnet, originationsubnets.OriginationNetmask," +
                    " companyinfo.Port FROM originationsubnets, companyinfo" +
                    " WHERE originationsubnets.SerialNumber = companyinfo.SerialNumber" +
                    " AND companyinfo.Status = 0");
            pq.setNumParams(0);
            DbManager.getInstance().addStatement("SelectAllOriginationSubnetsWithPort", pq);
        }
        // Insert Origin Subnet
        if (DbManager.getInstance().getStatement("InsertOriginationSubnet") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("INSERT INTO originationsubnets (OriginationSubnet, OriginationNetmask, SerialNumber)" +
                    " VALUES (?, ?, ?)");
            pq.setNumParams(3);
            DbManager.getInstance().addStatement("InsertOriginationSubnet", pq);
        }
        // Query Origination Subnets by the OriginationSubnet
        if (DbManager.getInstance().getStatement("OStoSNQuery") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // Compares the stored OriginationSubnet text exactly with the parameter, as used by
            // resolveName.
            pq.setSql("SELECT * FROM originationsubnets WHERE OriginationSubnet = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("OStoSNQuery", pq);
        }
    }


    /**
     * Selects all OriginationSubnets with the given serial number.
     * @param identifier Serial number to search the db for
     * @return list of all OriginationSubnets matching `identifier`
     */
    @Override
    public List<OriginationSubnet> findAllByName(final String identifier) {
        List<OriginationSubnet> result = new ArrayList<>();
        // A new TransactionTemplate is built per call with DeviceAddress.zeroSerial, as in every
        // other method here, so the adapter keeps no state between calls apart from the constant
        // adapterName.
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<List<OriginationSubnet>> w = new TransactionTemplate.SimpleDbWork<List<OriginationSubnet>>() {
            @Override
            public List<OriginationSubnet> execute(DbConnection dbConnection) throws SQLException {
                List<OriginationSubnet> out = new ArrayList<>();
                List<dbRecord> records;
                dbCall spec = new dbCall("SelectOriginationSubnetsBySerialNumber");
                // The serial number fills the one '?' of the statement; an unmatched serial yields
                // an empty list rather than null.
                spec.add(identifier);
                records = dbConnection.query(spec);
                for (dbRecord r : records) {
                    out.add(toOriginationSubnet(r));
                }
                return out;
            }
        };
        try {
            // The list built inside the transaction is copied into result, which is empty only
            // when the query matched no rows, since a failure throws instead.
            result.addAll(t.executeInTransaction(w));
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
        return result;
    }

    /**
     * Converts a dbRecord object into a OriginationSubnet object.
     *
     * @param rec dbRecord to be converted
     * @return An OriginationSubnet object once `rec` has been converted
     */
    private OriginationSubnet toOriginationSubnet(dbRecord rec) {
        OriginationSubnet originationSubnet = new OriginationSubnet();
        // Column names are read in upper case; the (String) null argument selects the String
        // overload of getValue and serves as its default.
        originationSubnet.setOriginationSubnetId(rec.getNumberValue("ORIGINATIONSUBNET_ID").intValue());
        originationSubnet.setNetworkAddress(rec.getValue("ORIGINATIONSUBNET", (String) null));
        originationSubnet.setSubnetMask(rec.getValue("ORIGINATIONNETMASK", (String) null));
        originationSubnet.setSerialNumber(rec.getValue("SERIALNUMBER", (String) null));
        return originationSubnet;
    }




    /**
     * Selects ALL Origination Subnets from the Database
     * @return List of OriginationSubnet objects
     */
    @Override
    public List<OriginationSubnet> listActive() {
        List<OriginationSubnet> result = new ArrayList<OriginationSubnet>();
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<List<OriginationSubnet>> w = new TransactionTemplate.SimpleDbWork<List<OriginationSubnet>>() {
            @Override
            public List<OriginationSubnet> execute(DbConnection dbConnection) throws SQLException {
                List<OriginationSubnet> out = new ArrayList<>();
                List<dbRecord> records;
                dbCall spec = new dbCall("SelectAllOriginationSubnets");
                // No parameter is bound, as the statement has zero placeholders; every row of the
                // table is returned, whatever the status of the owning company.
                records = dbConnection.query(spec);
                for (dbRecord r : records) {
                    out.add(toOriginationSubnet(r));
                }
                return out;
            }
        };
        try {
            result.addAll(t.executeInTransaction(w));
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
        return result;
    }


    /**
     * Selects the subnets, netmasks and ports of companies with status 0.
     * @return List of OriginationSubnet objects
     */
    @Override
    public List<OriginationSubnet> listAllEntries() {
        List<OriginationSubnet> result = new ArrayList<>();
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<List<OriginationSubnet>> w = new TransactionTemplate.SimpleDbWork<List<OriginationSubnet>>() {
            @Override
            public List<OriginationSubnet> execute(DbConnection dbConnection) throws SQLException {
                List<OriginationSubnet> out = new ArrayList<>();
                List<dbRecord> records;
                dbCall spec = new dbCall("SelectAllOriginationSubnetsWithPort");
                records = dbConnection.query(spec);
                // One variable is reused, but a new object is created for each row, so the list
                // never holds the same instance twice.
                OriginationSubnet originationSubnet;
                for (dbRecord r : records) {
                    originationSubnet = new OriginationSubnet();
                    originationSubnet.setNetworkAddress(r.getValue("ORIGINATIONSUBNET", (String) null));
                    originationSubnet.setSubnetMask(r.getValue("ORIGINATIONNETMASK", (String) null));
                    // Port comes from companyinfo; originationSubnetId and serialNumber are left
                    // at whatever a new OriginationSubnet holds.
                    originationSubnet.setPort(r.getNumberValue("PORT").intValue());
                    out.add(originationSubnet);
                }
                return out;
            }
        };
        try {
            result.addAll(t.executeInTransaction(w));
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
        return result;
    }


    /**
     * Inserts a new OriginationSubnet object and then returns its ID.
     * @param originationSubnet OriginationSubnet entry to be inserted
     * @return Id of inserted row
     */
    @Override
    public int indexOf(final OriginationSubnet originationSubnet) {
        // Insert record and return generated ID
        int result = -1;
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<Integer> w = new TransactionTemplate.SimpleDbWork<Integer>() {
            @Override
            public Integer execute(DbConnection dbConnection) throws SQLException {
                // The three values are bound in the column order of InsertOriginationSubnet:
                // network address, mask, serial number.
                dbCall spec = new dbCall("InsertOriginationSubnet");
                spec.add(originationSubnet.getNetworkAddress());
                spec.add(originationSubnet.getSubnetMask());
                spec.add(originationSubnet.getSerialNumber());
                // The generated key from the insert becomes the return value; this code does not
                // write it into the id field of the passed object.
                return dbConnection.insert(spec).uniqueIdGet().intValue();
            }
        };
        try {
            return t.executeInTransaction(w);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
    }


    /**
     * Binds name to the statement that filters on originationsubnet_id and converts only the first
     * row returned, since the loop returns on its first pass. When no row matches, a new
     * OriginationSubnet is returned instead of null.
     */
    @Override
    public OriginationSubnet findByName(final String name) {
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<OriginationSubnet> w = new TransactionTemplate.SimpleDbWork<OriginationSubnet>() {
            @Override
            public OriginationSubnet execute(DbConnection dbConnection) throws SQLException {
                dbCall spec = new dbCall("SelectOriginationSubnetsById");
                spec.add(name);
                for(dbRecord r : dbConnection.query(spec)) {
                    return toOriginationSubnet(r);
                }
                return new OriginationSubnet();
            }
        };
        try {
            return t.executeInTransaction(w);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
    }


    /**
     * Deletes the OriginationSubnet record with the ID of the specified object.  Nothing is
     * deleted if the ID is -1.
     * @param originationSubnet OriginationSubnet object that's looked up by it's ID value
     * @return true if the delete was run, false if the ID is -1
     */
    @Override
    public boolean exists(final OriginationSubnet originationSubnet) {
        boolean ret = false;
        // An id of -1 skips the database call, so the method returns the initial false.
        if (originationSubnet.getOriginationSubnetId() == -1) {
            // TODO report error
        } else {
            TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
            TransactionTemplate.SimpleDbWork<Boolean> w = new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection dbConnection) throws SQLException {
                    dbCall spec = new dbCall("RemoveOriginationSubnet");
                    spec.add(originationSubnet.getOriginationSubnetId());
                    // Runs the delete without reading a row count, so true only means the
                    // statement ran, not that a row matched.
                    dbConnection.execute(spec);
                    return true;
                }
            };
            try {
                // ret becomes the true returned by execute; on failure the wrapped exception
                // propagates and nothing is returned.
                ret = t.executeInTransaction(w);
            } catch (SQLException e) {
                throw SqlQueryException.wrap(e, w.getDbCall());
            }

        }
        return ret;
    }

    /**
     * Looks up the serial number stored for an exact OriginationSubnet match and returns the
     * SERIALNUMBER of the first row, or null when no row matches or the query throws.
     */
    @Override
    public String resolveName(final String networkAddress) {
        String method_name = "getSerialNumberFromIP";
        String out = null;
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);

        try {
            out = t.executeInTransaction(new TransactionTemplate.SimpleDbWork<String>() {
                @Override
                public String execute(DbConnection dbConnection) throws SQLException {
                    // Checking pminReady before each pmin call means no trace message, including
                    // r.toString(), is built when that logging is off.
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(adapterName, method_name, "Pre SQL call");
                    }
                    dbCall spec = new dbCall("OStoSNQuery");
                    spec.add(networkAddress);
                    // Only the first matching row is logged and used, because the loop returns on
                    // its first pass; the query gives no ordering when several rows share the
                    // subnet.
                    for (dbRecord r : dbConnection.query(spec)) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(adapterName, method_name, r.toString());
                        }
                        return r.getValue("SERIALNUMBER", (String) null);
                    }
                    return null;
                }
            });
        } catch (SQLException | ClassCastException e) {
            // TODO error logging
        }
        // out stays null when the catch block runs, so callers see the same null for a failed
        // query as for a missing subnet.
        return out;
    }
}
