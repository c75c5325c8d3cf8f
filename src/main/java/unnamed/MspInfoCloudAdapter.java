package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

/**
 * Stores CustomerAccount rows and the company-to-MSP links in companyinfo_to_mspinfo. Every public method
 * runs in its own transaction, so a sequence of calls such as insert then link is not atomic as a
 * whole.
 */
public class MspInfoCloudAdapter implements IdRegistry {

    private static final String adapterName = "MSPInfoCloudAdapter";

    /**
     * Each statement is registered only when its name is still absent, so repeated calls do
     * nothing more. The names live in the shared DbManager, so whichever registration comes
     * first wins. Each setNumParams value must equal the number of '?' in its SQL.
     */
    public void registerStatements() {
        // Select All CustomerAccount records
        if (DbManager.getInstance().getStatement("SelectAllMspInfo") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // AccountCount is the number of link rows pointing at each MSP, for example 3 when
            // three companies are linked. toMspInfo reads ACCOUNTCOUNT, so every select that feeds
            // it must carry this column.
            pq.setSql("SELECT *," +
                    " (SELECT COUNT(*) FROM companyinfo_to_mspinfo" +
                    " WHERE companyinfo_to_mspinfo.mspinfo_fk_id = mspinfo.mspinfo_id) AS AccountCount" +
                    " FROM mspinfo");
            pq.setNumParams(0);
            DbManager.getInstance().addStatement("SelectAllMspInfo", pq);
        }

        // Select one CustomerAccount record by its ID
        if (DbManager.getInstance().getStatement("SelectOneMspInfo") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("SELECT *," +
                    " (SELECT COUNT(*) FROM companyinfo_to_mspinfo" +
                    " WHERE companyinfo_to_mspinfo.mspinfo_fk_id = mspinfo.mspinfo_id) AS AccountCount" +
                    " FROM mspinfo WHERE mspinfo_id = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("SelectOneMspInfo", pq);
        }

        // Select one CustomerAccount record by its Company's SerialNumber
        if (DbManager.getInstance().getStatement("SelectOneMspInfoByRootCompanySerialNumber") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // The join with companyinfo needs mspinfo.* rather than *. Both tables have a Status
            // column, and toMspInfo must read the MSP's own Status, not the company's.
            pq.setSql("SELECT mspinfo.*," +
                    " (SELECT COUNT(*) FROM companyinfo_to_mspinfo" +
                    " WHERE companyinfo_to_mspinfo.mspinfo_fk_id = mspinfo.mspinfo_id) AS AccountCount" +
                    " FROM mspinfo, companyinfo" +
                    " WHERE mspinfo.root_company_fk = companyinfo.company_id" +
                    " AND companyinfo.SerialNumber = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("SelectOneMspInfoByRootCompanySerialNumber", pq);
        }

        // Delete CustomerAccount record by its ID
        if (DbManager.getInstance().getStatement("DeleteMspInfo") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("DELETE FROM mspinfo WHERE mspinfo_id = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("DeleteMspInfo", pq);
        }

        // Insert CustomerAccount record
        if (DbManager.getInstance().getStatement("InsertMspInfo") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // Status is not inserted, so a new row takes the column's database default. The five
            // values must be added in this column order.
            pq.setSql("INSERT INTO mspinfo (CompanyName, ContactName, EmailAddress, DailyEmailTime, root_company_fk)" +
                    " VALUES (?, ?, ?, ?, ?)");
            pq.setNumParams(5);
            DbManager.getInstance().addStatement("InsertMspInfo", pq);
        }

        // Update CustomerAccount record
        if (DbManager.getInstance().getStatement("UpdateMspInfo") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // root_company_fk is not in the SET list, so the root company never changes on update.
            // The sixth parameter is the mspinfo_id in the WHERE clause.
            pq.setSql("UPDATE mspinfo SET CompanyName = ?, ContactName = ?, EmailAddress = ?," +
                    " Status = ?, DailyEmailTime = ? WHERE mspinfo_id = ?");
            pq.setNumParams(6);
            DbManager.getInstance().addStatement("UpdateMspInfo", pq);
        }

        // Select MspInfoId from a CompanyId
        if (DbManager.getInstance().getStatement("SelectMspInfoIdFromCompanyId") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("SELECT mspinfo_fk_id FROM companyinfo_to_mspinfo WHERE companyinfo_fk_id = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("SelectMspInfoIdFromCompanyId", pq);
        }

        // Insert into MspInfoToCompanyLink record
        if (DbManager.getInstance().getStatement("InsertMspInfoToCompanyInfoLink") == null) {
            PreparedQuery pq = (new PreparedQuery());
            // mspinfo_fk_id comes first and companyinfo_fk_id second, matching the order of the
            // spec.add calls in linkCompany.
            pq.setSql("INSERT INTO companyinfo_to_mspinfo (mspinfo_fk_id, companyinfo_fk_id) VALUES (?, ?)");
            pq.setNumParams(2);
            DbManager.getInstance().addStatement("InsertMspInfoToCompanyInfoLink", pq);
        }

        // Update MspInfoToCompanyLink record for a CompanyInfo ID
        if (DbManager.getInstance().getStatement("UpdateMspInfoToCompanyInfoLinkForCompany") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("UPDATE companyinfo_to_mspinfo SET mspinfo_fk_id = ? WHERE companyinfo_fk_id = ?");
            pq.setNumParams(2);
            DbManager.getInstance().addStatement("UpdateMspInfoToCompanyInfoLinkForCompany", pq);
        }

        // Delete MspInfoToCompanyLink record
        if (DbManager.getInstance().getStatement("DeleteMspInfoToCompanyInfoLinkByCompanyId") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("DELETE FROM companyinfo_to_mspinfo WHERE companyinfo_fk_id = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("DeleteMspInfoToCompanyInfoLinkByCompanyId", pq);
        }

        // Select CompanyId's from an MspInfoId
        if (DbManager.getInstance().getStatement("SelectCompaniesForMsp") == null) {
            PreparedQuery pq = (new PreparedQuery());
            pq.setSql("SELECT companyinfo_fk_id FROM companyinfo_to_mspinfo WHERE mspinfo_fk_id = ?");
            pq.setNumParams(1);
            DbManager.getInstance().addStatement("SelectCompaniesForMsp", pq);
        }
    }


    /**
     * Utility function for converting a DB Record into a CustomerAccount object.
     *
     * @param rec the dbRecord to be converted
     * @return the converted CustomerAccount Object
     */
    private CustomerAccount toMspInfo(dbRecord rec) {
        // Column names are read in upper case. String columns fall back to null, and the numeric
        // columns are unboxed with intValue().
        CustomerAccount mspInfo = new CustomerAccount();
        mspInfo.setIdentifier(rec.getNumberValue("MSPINFO_ID").intValue());
        mspInfo.setCompanyName(rec.getValue("COMPANYNAME", (String) null));
        mspInfo.setContactName(rec.getValue("CONTACTNAME", (String) null));
        mspInfo.setEmailAddress(rec.getValue("EMAILADDRESS", (String) null));
        mspInfo.setStatus(rec.getNumberValue("STATUS").intValue());
        mspInfo.setRootCompany(rec.getNumberValue("ROOT_COMPANY_FK").intValue());
        mspInfo.setAccountCount(rec.getNumberValue("ACCOUNTCOUNT").intValue());
        mspInfo.setDailyEmailTime(rec.getNumberValue("DAILYEMAILTIME").intValue());
        return mspInfo;
    }


    /**
     * Lists ALL CustomerAccount rows from the Database.
     *
     * @return list of CustomerAccount objects
     */
    @Override
    public List<CustomerAccount> listAll() {
        List<CustomerAccount> result = new ArrayList<>();
        // Every method in this class opens its transaction with DeviceAddress.zeroSerial.
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<List<CustomerAccount>> w = new TransactionTemplate.SimpleDbWork<List<CustomerAccount>>() {
            @Override
            public List<CustomerAccount> execute(DbConnection dbConnection) throws SQLException {
                List<dbRecord> records;
                dbCall spec = new dbCall("SelectAllMspInfo");
                List<CustomerAccount> mspInfo = new ArrayList<>();
                records = dbConnection.query(spec);
                for (dbRecord r : records) {
                    mspInfo.add(toMspInfo(r));
                }
                return mspInfo;
            }
        };
        try {
            result.addAll(t.executeInTransaction(w));
        } catch (SQLException e) {
            // SQLException is checked, but this method declares no throws. It is rethrown wrapped
            // as an unchecked exception together with the failing dbCall.
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
        return result;
    }

    /**
     * Retrieves a CustomerAccount object from the Database given its ID.
     *
     * @param identifier CustomerAccount identifier
     * @return CustomerAccount object
     */
    @Override
    public CustomerAccount getById(int identifier) {
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<CustomerAccount> w = new TransactionTemplate.SimpleDbWork<CustomerAccount>() {
            @Override
            public CustomerAccount execute(DbConnection dbConnection) throws SQLException {
                dbCall spec = new dbCall("SelectOneMspInfo");
                spec.add(identifier);
                List<dbRecord> records = dbConnection.query(spec);
                // When no row matches, a freshly constructed CustomerAccount is returned rather than null,
                // so callers cannot test for null.
                if (records.size() >= 1) {
                    return toMspInfo(records.get(0));
                } else {
                    // TODO report error
                    return new CustomerAccount();
                }
            }
        };
        try {
            return t.executeInTransaction(w);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
    }

    /**
     * Query the database for an CustomerAccount record by searching for its Companies SerialNumber
     *
     * @param serialNumber the SerialNumber of the Company of the MSP we're searching for
     * @return An CustomerAccount object
     */
    @Override
    public CustomerAccount getByName(String serialNumber) {
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<CustomerAccount> w = new TransactionTemplate.SimpleDbWork<CustomerAccount>() {
            @Override
            public CustomerAccount execute(DbConnection dbConnection) throws SQLException {
                dbCall spec = new dbCall("SelectOneMspInfoByRootCompanySerialNumber");
                spec.add(serialNumber);
                List<dbRecord> records = dbConnection.query(spec);
                // If several MSPs share the root company, only the first row is used, and the
                // query gives no ordering. No match yields a new CustomerAccount.
                if (records.size() >= 1) {
                    return toMspInfo(records.get(0));
                } else return new CustomerAccount();
            }
        };
        try {
            return t.executeInTransaction(w);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
    }

    /**
     * Inserts/Updates an CustomerAccount record in the Database.  The decision of Insert versus Update is made
     * based on the Identifier of the object.  If identifier is -1 then we're in an Insert state since non-inserted
     * rows do not have an Identifier yet.
     *
     * @param mspInfo CustomerAccount object
     * @return Identifier of the inserted CustomerAccount record, or the count of updated rows on update
     */
    @Override
    public int save(CustomerAccount mspInfo) {
        // An identifier of -1 means the row was never inserted. Any other value is routed to
        // update.
        if (mspInfo.getIdentifier() == -1) {
            TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
            TransactionTemplate.SimpleDbWork<Integer> w = new TransactionTemplate.SimpleDbWork<Integer>() {
                @Override
                public Integer execute(DbConnection dbConnection) throws SQLException {
                    dbCall spec = new dbCall("InsertMspInfo");
                    spec.add(mspInfo.getCompanyName());
                    spec.add(mspInfo.getContactName());
                    spec.add(mspInfo.getEmailAddress());
                    spec.add(mspInfo.getDailyEmailTime());
                    spec.add(mspInfo.getRootCompany());
                    // The generated id is returned only. This code does not write it back into the
                    // CustomerAccount passed in.
                    return dbConnection.insert(spec).uniqueIdGet().intValue();
                }
            };
            try {
                return t.executeInTransaction(w);
            } catch (SQLException e) {
                throw SqlQueryException.wrap(e, w.getDbCall());
            }
        } else {
            // On this path the return value is the updated row count, not an identifier.
            return update(mspInfo);
        }
    }

    /**
     * Updates a CustomerAccount's values in the database, but doesn't allow the identifier or root company ID to change.
     * A CustomerAccount without an identifier is inserted instead.
     *
     * @param mspInfo CustomerAccount to update
     * @return count of updated rows
     */
    @Override
    public int update(final CustomerAccount mspInfo) {
        // A -1 identifier goes back to save. save only calls back here for ids other than -1, so
        // the two methods cannot recurse endlessly.
        if (mspInfo.getIdentifier() == -1) {
            return save(mspInfo);
        } else {
            TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
            TransactionTemplate.SimpleDbWork<Integer> w = new TransactionTemplate.SimpleDbWork<Integer>() {
                @Override
                public Integer execute(DbConnection dbConnection) throws SQLException {
                    dbCall spec = new dbCall("UpdateMspInfo");
                    spec.add(mspInfo.getCompanyName());
                    spec.add(mspInfo.getContactName());
                    spec.add(mspInfo.getEmailAddress());
                    spec.add(mspInfo.getStatus());
                    spec.add(mspInfo.getDailyEmailTime());
                    spec.add(mspInfo.getIdentifier());
                    // Returns 0 when no row has this identifier.
                    return dbConnection.update(spec);
                }
            };
            try {
                return t.executeInTransaction(w);
            } catch (SQLException e) {
                throw SqlQueryException.wrap(e, w.getDbCall());
            }
        }
    }

    /**
     * Deletes an CustomerAccount record from the Database if the object has an identifier.
     *
     * @param mspInfo CustomerAccount record to delete
     * @return true if the delete was run, false if the identifier is -1
     */
    @Override
    public boolean delete(final CustomerAccount mspInfo) {
        // A -1 identifier returns false without touching the database. Link rows in
        // companyinfo_to_mspinfo are not removed here.
        if (mspInfo.getIdentifier() == -1) {
            return false;
        } else {
            TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
            TransactionTemplate.SimpleDbWork<Boolean> w = new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection dbConnection) throws SQLException {
                    dbCall spec = new dbCall("DeleteMspInfo");
                    spec.add(mspInfo.getIdentifier());
                    // The affected row count is ignored, so true is returned even when no row
                    // matched.
                    dbConnection.execute(spec);
                    return true;
                }
            };
            try {
                return t.executeInTransaction(w);
            } catch (SQLException e) {
                throw SqlQueryException.wrap(e, w.getDbCall());
            }
        }
    }

    /**
     * Searches the DB for the MspId of a specified companyId
     *
     * @param companyId CompanyInfo Id to get CustomerAccount Id from
     * @return Id from CustomerAccount of the MSP that the CompanyId row is mapped to, or -1 if none
     */
    @Override
    public int getMspIdOfCompany(final int companyId) {
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<Integer> w = new TransactionTemplate.SimpleDbWork<Integer>() {
            @Override
            public Integer execute(DbConnection dbConnection) throws SQLException {
                dbCall spec = new dbCall("SelectMspInfoIdFromCompanyId");
                spec.add(companyId);
                List<dbRecord> records = dbConnection.query(spec);
                // If a company has more than one link row, only the first row's MSP id is
                // returned, with no ordering.
                if (records.size() >= 1) {
                    return records.get(0).getNumberValue("MSPINFO_FK_ID").intValue();
                }
                return -1;
            }
        };
        try {
            return t.executeInTransaction(w);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
    }

    /**
     * Maps a MspInfoId to a CompanyId by inserting a record into the companyinfo_to_mspinfo table.
     *
     * @param mspInfoId MspInfoId to link
     * @param companyId CompanyInfoId to link
     * @return Id of the inserted row
     */
    @Override
    public int linkCompany(final int mspInfoId, final int companyId) {
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<Integer> w = new TransactionTemplate.SimpleDbWork<Integer>() {
            @Override
            public Integer execute(DbConnection dbConnection) throws SQLException {
                // Just insert the new row.
                dbCall spec = new dbCall("InsertMspInfoToCompanyInfoLink");
                // A new row is inserted without checking for an existing link, so the same company
                // can end up with several links. Use updateCompanyLink to repoint an existing link.
                spec.add(mspInfoId);
                spec.add(companyId);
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
     * Deletes the companyinfo_to_mspinfo link of the specified companyId.
     *
     * @param companyId CompanyInfoId whose link is deleted
     * @return true once the delete has run
     */
    @Override
    public boolean unlinkCompany(final int companyId) {
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<Boolean> w = new TransactionTemplate.SimpleDbWork<Boolean>() {
            @Override
            public Boolean execute(DbConnection dbConnection) throws SQLException {
                // Removes every link row for the company. True is returned even if none existed.
                dbCall spec = new dbCall("DeleteMspInfoToCompanyInfoLinkByCompanyId");
                spec.add(companyId);
                dbConnection.execute(spec);
                return true;
            }
        };
        try {
            return t.executeInTransaction(w);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
    }


    /**
     * Updates MspInfoId in companyinfo_to_mspinfo for the specified companyId to mspInfoId
     *
     * @param mspInfoId MspInfoId to set in the DB for companyId
     * @param companyId AccountId (CompanyInfoId) to update
     * @return count of updated rows
     */
    @Override
    public int updateCompanyLink(final int mspInfoId, final int companyId) {
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<Integer> w = new TransactionTemplate.SimpleDbWork<Integer>() {
            @Override
            public Integer execute(DbConnection dbConnection) throws SQLException {
                dbCall spec = new dbCall("UpdateMspInfoToCompanyInfoLinkForCompany");
                spec.add(mspInfoId);
                spec.add(companyId);
                // Returns 0 when the company has no link row; no link is created in that case.
                return dbConnection.update(spec);
            }
        };
        try {
            return t.executeInTransaction(w);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
    }

    /**
     * Searches the Db for all CompanyInfoIds associated with an MspInfoId
     *
     * @param mspId the MspInfoId to match
     * @return List of integer CompanyInfoIds associated with mspId
     */
    @Override
    public List<Integer> getCompanyIdsOfMsp(final int mspId) {
        List<Integer> out = new ArrayList<>();
        TransactionTemplate t = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<List<Integer>> w = new TransactionTemplate.SimpleDbWork<List<Integer>>() {
            @Override
            public List<Integer> execute(DbConnection dbConnection) throws SQLException {
                List<Integer> out = new ArrayList<>();
                List<dbRecord> records;
                dbCall spec = new dbCall("SelectCompaniesForMsp");
                spec.add(mspId);
                // An MSP with no linked companies yields an empty list.
                records = dbConnection.query(spec);
                for (dbRecord r : records) {
                    out.add(r.getNumberValue("COMPANYINFO_FK_ID").intValue());
                }
                return out;
            }
        };
        try {
            out.addAll(t.executeInTransaction(w));
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, w.getDbCall());
        }
        return out;
    }
}
