/*
 * Stores and reads company license records in a SQL database: one companyinfo row per company,
 * with optional reporting and activedirectory rows joined on company id, plus a
 * company_licensedids table of daily licensed-id counts keyed by serial number.
 * registerSqlStatements puts each named SQL statement into the shared DbManager registry. Every
 * other method builds a dbCall under one of those names, binds the parameters in placeholder
 * order, and runs it in its own transaction from a TransactionTemplate created for
 * DeviceAddress.zeroSerial. Query rows pass through mapCompanyInfo to become LicenseInfo2 objects.
 * Any SQLException, except in nameOf, is rethrown as SqlQueryException together with the call that
 * failed, and day and month boundaries come from the local-time helpers at the end.
 */
package unnamed;

import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;

/**
 * Holds no instance state beyond the constant below, so every public method is independent and
 * builds its own TransactionTemplate per call.
 */
public class CompanyInfoCloudAdapter implements FileIndex {
   private static final String logComponent = "CompanyInfoCloudAdapter";

   /**
    * Each block registers a statement only when DbManager has none under that name, so calling
    * this again leaves existing entries untouched and costs only lookups. The name strings here
    * are the same ones passed to new dbCall(...) further down, and setNumParams must equal the
    * number of ? placeholders in the SQL; changing either side alone breaks the matching call.
    */
   public void registerSqlStatements() {
      if (DbManager.getInstance().getStatement("SelectAllCompanyInfo") == null) {
         PreparedQuery query = new PreparedQuery();
         // The three company selects share one column list. Both reporting.* and activedirectory.*
         // contain an enabled column, so each is also aliased as reportingenabled or
         // activedirectoryenabled, and mapCompanyInfo reads the aliases. This query keeps only
         // companies that no mspinfo row names as root_company_fk, and sorts them by CompanyName.
         query.setSql("SELECT companyinfo.*, reporting.*, reporting.enabled as reportingenabled, activedirectory.*, activedirectory.enabled as activedirectoryenabled FROM companyinfo LEFT JOIN activedirectory ON companyinfo.company_id = activedirectory.company_id_fk LEFT JOIN reporting ON companyinfo.company_id = reporting.company_id_fk WHERE (SELECT COUNT(*) FROM mspinfo WHERE mspinfo.root_company_fk = company_id) = 0 ORDER BY CompanyName");
         query.setNumParams(0);
         DbManager.getInstance().addStatement("SelectAllCompanyInfo", query);
      }

      if (DbManager.getInstance().getStatement("SelectAllActiveReportingSerials") == null) {
         PreparedQuery query = new PreparedQuery();
         // COALESCE turns the NULL from a missing reporting row into 0, so only companies with
         // reporting.enabled equal to 1 and status 0 are returned.
         query.setSql("SELECT companyinfo.SerialNumber FROM companyinfo LEFT JOIN reporting ON companyinfo.company_id = reporting.company_id_fk WHERE CAST((COALESCE(reporting.enabled, 0)) AS SIGNED) = 1 AND status = 0");
         query.setNumParams(0);
         DbManager.getInstance().addStatement("SelectAllActiveReportingSerials", query);
      }

      if (DbManager.getInstance().getStatement("SelectAllActiveCompanyInfo") == null) {
         PreparedQuery query = new PreparedQuery();
         // Same columns as SelectAllCompanyInfo, filtered to status 0, with no mspinfo exclusion
         // and no ordering.
         query.setSql("SELECT companyinfo.*, reporting.*, reporting.enabled as reportingenabled, activedirectory.*, activedirectory.enabled as activedirectoryenabled FROM companyinfo LEFT JOIN activedirectory ON companyinfo.company_id = activedirectory.company_id_fk LEFT JOIN reporting ON companyinfo.company_id = reporting.company_id_fk WHERE status = 0");
         query.setNumParams(0);
         DbManager.getInstance().addStatement("SelectAllActiveCompanyInfo", query);
      }

      if (DbManager.getInstance().getStatement("SelectCompanyInfoFromSerial") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("SELECT companyinfo.*, reporting.*, reporting.enabled as reportingenabled, activedirectory.*, activedirectory.enabled as activedirectoryenabled FROM companyinfo LEFT JOIN activedirectory ON companyinfo.company_id = activedirectory.company_id_fk LEFT JOIN reporting ON companyinfo.company_id = reporting.company_id_fk WHERE SerialNumber = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("SelectCompanyInfoFromSerial", query);
      }

      if (DbManager.getInstance().getStatement("SelectCompanyInfoFromId") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("SELECT companyinfo.*, reporting.*, reporting.enabled as reportingenabled, activedirectory.*, activedirectory.enabled as activedirectoryenabled FROM companyinfo LEFT JOIN activedirectory ON companyinfo.company_id = activedirectory.company_id_fk LEFT JOIN reporting ON companyinfo.company_id = reporting.company_id_fk WHERE company_id = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("SelectCompanyInfoFromId", query);
      }

      if (DbManager.getInstance().getStatement("InsertCompanyInfo") == null) {
         PreparedQuery query = new PreparedQuery();
         // countOf and addItem bind getNotes() to the LicenseType column and getLicenseType() to
         // AccountType, and mapCompanyInfo reads them back the same way, so these three places
         // must change together.
         query.setSql("INSERT INTO companyinfo (CompanyName, NumberOfUsers, SerialNumber, Status, Port, LicenseType, ExpirationDate, AccountType, AdditionalLogonsAllowed, TimeZone) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
         query.setNumParams(10);
         DbManager.getInstance().addStatement("InsertCompanyInfo", query);
      }

      if (DbManager.getInstance().getStatement("InsertReporting") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("INSERT INTO reporting (company_id_fk, enabled, summary_limit, low_limit, logfiledownload_enabled) VALUES (?, ?, ?, ?, ?)");
         query.setNumParams(5);
         DbManager.getInstance().addStatement("InsertReporting", query);
      }

      if (DbManager.getInstance().getStatement("InsertActiveDirectory") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("INSERT INTO activedirectory (company_id_fk, enabled) VALUES (?, ?)");
         query.setNumParams(2);
         DbManager.getInstance().addStatement("InsertActiveDirectory", query);
      }

      if (DbManager.getInstance().getStatement("UpdateCompanyInfoLastActiveDirectorySync") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("UPDATE activedirectory SET lastsync = ? WHERE company_id_fk = ?");
         query.setNumParams(2);
         DbManager.getInstance().addStatement("UpdateCompanyInfoLastActiveDirectorySync", query);
      }

      if (DbManager.getInstance().getStatement("UpdateActiveDirectory") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("UPDATE activedirectory SET enabled = ? WHERE company_id_fk = ?");
         query.setNumParams(2);
         DbManager.getInstance().addStatement("UpdateActiveDirectory", query);
      }

      if (DbManager.getInstance().getStatement("DeleteActiveDirectory") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("DELETE FROM activedirectory WHERE company_id_fk = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("DeleteActiveDirectory", query);
      }

      if (DbManager.getInstance().getStatement("UpdateCompanyInfo") == null) {
         PreparedQuery query = new PreparedQuery();
         // Eleven parameters: the same ten as InsertCompanyInfo in the same order, then company_id
         // for the WHERE clause, which is how addItem binds them.
         query.setSql("UPDATE companyinfo SET CompanyName = ?, NumberOfUsers = ?, SerialNumber = ?, Status = ?, Port = ?, LicenseType = ?, ExpirationDate = ?, AccountType = ?, AdditionalLogonsAllowed = ?, TimeZone = ? WHERE company_id = ?");
         query.setNumParams(11);
         DbManager.getInstance().addStatement("UpdateCompanyInfo", query);
      }

      if (DbManager.getInstance().getStatement("UpdateCompanyInfoLastProxyActivity") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("UPDATE companyinfo SET LastProxyActivity = ? WHERE SerialNumber = ?");
         query.setNumParams(2);
         DbManager.getInstance().addStatement("UpdateCompanyInfoLastProxyActivity", query);
      }

      if (DbManager.getInstance().getStatement("UpdateReporting") == null) {
         PreparedQuery query = new PreparedQuery();
         // The enabled flags are bound as 1 or 0 by removeItem, and company_id_fk comes last for
         // the WHERE clause.
         query.setSql("UPDATE reporting SET enabled = ?, summary_limit = ?, low_limit = ?, logfiledownload_enabled = ? WHERE company_id_fk = ?");
         query.setNumParams(5);
         DbManager.getInstance().addStatement("UpdateReporting", query);
      }

      if (DbManager.getInstance().getStatement("DeleteCompanyInfo") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("DELETE FROM companyinfo WHERE company_id = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("DeleteCompanyInfo", query);
      }

      if (DbManager.getInstance().getStatement("DeleteReporting") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("DELETE FROM reporting WHERE company_id_fk = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("DeleteReporting", query);
      }

      if (DbManager.getInstance().getStatement("CheckAccountStatusBySerial") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("SELECT status FROM companyinfo WHERE SerialNumber = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("CheckAccountStatusBySerial", query);
      }

      if (DbManager.getInstance().getStatement("PtoSNQuery") == null) {
         PreparedQuery query = new PreparedQuery();
         // Can match more than one company; nameOf uses only the first row returned.
         query.setSql("SELECT * FROM companyinfo WHERE port = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("PtoSNQuery", query);
      }

      if (DbManager.getInstance().getStatement("SerialCount") == null) {
         PreparedQuery query = new PreparedQuery();
         // COUNT(*) returns exactly one row even when nothing matches, with CompanyCount 0 in that
         // case.
         query.setSql("SELECT COUNT(*) AS CompanyCount FROM companyinfo WHERE SerialNumber = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("SerialCount", query);
      }

      if (DbManager.getInstance().getStatement("PortCount") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("SELECT COUNT(*) AS CompanyCount FROM companyinfo WHERE port = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("PortCount", query);
      }

      if (DbManager.getInstance().getStatement("UpdateLicensedIds") == null) {
         PreparedQuery query = new PreparedQuery();
         // Seven parameters: four for the insert and three for the ON DUPLICATE KEY UPDATE branch,
         // which storeIds binds in the order date, date_modified, licensed_ids.
         query.setSql("INSERT INTO company_licensedids(SerialNumber,date,licensed_ids,date_modified) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE date = ?, date_modified = ?, licensed_ids = ?");
         query.setNumParams(7);
         DbManager.getInstance().addStatement("UpdateLicensedIds", query);
      }

      if (DbManager.getInstance().getStatement("GetLicensedIds") == null) {
         PreparedQuery query = new PreparedQuery();
         // Newest rows first, capped by the second parameter; parseIds passes its count as that
         // cap.
         query.setSql("SELECT * FROM company_licensedids WHERE SerialNumber = ? ORDER BY date DESC LIMIT ?");
         query.setNumParams(2);
         DbManager.getInstance().addStatement("GetLicensedIds", query);
      }

      if (DbManager.getInstance().getStatement("ClearLicensedIds") == null) {
         PreparedQuery query = new PreparedQuery();
         query.setSql("DELETE FROM company_licensedids WHERE SerialNumber = ?");
         query.setNumParams(1);
         DbManager.getInstance().addStatement("ClearLicensedIds", query);
      }

      if (DbManager.getInstance().getStatement("GetPeakLicensedIds") == null) {
         PreparedQuery query = new PreparedQuery();
         // Picks the single row with the highest licensed_ids whose date, stored as epoch
         // milliseconds, is on or after the given bound.
         query.setSql("SELECT * FROM company_licensedids WHERE SerialNumber = ? AND date >= ? ORDER BY licensed_ids DESC LIMIT 1");
         query.setNumParams(2);
         DbManager.getInstance().addStatement("GetPeakLicensedIds", query);
      }

   }

   /**
    * Inserts a companyinfo row from the license's fields and returns the generated key, which is
    * the new company_id. The license object is not given that id here, so callers that need it
    * must use the return value.
    */
   @Override
   public int countOf(final LicenseInfo2 license) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
         @Override
         public Integer execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("InsertCompanyInfo");
            call.add(license.getCompanyName());
            call.add(license.getNumberOfUsers());
            call.add(license.getSerialNumber());
            call.add(license.getStatus());
            call.add(license.getPort());
            call.add(license.getNotes());
            call.add(license.getExpirationDate());
            call.add(license.getLicenseType());
            call.add(license.getAdditionalLogons());
            call.add(license.getTimezone());
            // uniqueIdGet() gives the key generated by this insert; intValue narrows it to int.
            int companyId = conn.insert(call).uniqueIdGet().intValue();
            return companyId;
         }
      };

      try {
         // The cast unwraps the work's Integer result. SqlQueryException must be unchecked, since
         // this method declares no throws; it carries the dbCall that failed.
         return (Integer)template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Inserts a reporting row for license.getCompanyId(), with both flags stored as 1 or 0, and
    * returns the generated key of that reporting row. The company id is used as it is with no
    * check, so the caller must set it to a stored company first.
    */
   @Override
   public int lengthOf(final LicenseInfo2 license) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
         @Override
         public Integer execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("InsertReporting");
            call.add(license.getCompanyId());
            call.add(license.isReportingEnabled() ? 1 : 0);
            call.add(license.getReportingSummaryLimit());
            call.add(license.getReportingLowLimit());
            call.add(license.isLogfileDownloadEnabled() ? 1 : 0);
            int companyId = conn.insert(call).uniqueIdGet().intValue();
            return companyId;
         }
      };

      try {
         return (Integer)template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Same pattern for the activedirectory row: binds the company id and the directory-agent flag
    * as 1 or 0, and returns the generated key of the new row.
    */
   @Override
   public int priorityOf(final LicenseInfo2 license) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Integer>() {
         @Override
         public Integer execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("InsertActiveDirectory");
            call.add(license.getCompanyId());
            call.add(license.isDirectoryAgentEnabled() ? 1 : 0);
            int companyId = conn.insert(call).uniqueIdGet().intValue();
            return companyId;
         }
      };

      try {
         return (Integer)template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Looks a company up by serial number through SelectCompanyInfoFromSerial.
    */
   @Override
   public LicenseInfo2 findByName(final String serialNumber) {
      String methodName = "getCompanyInfoBySerialNumber";
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<LicenseInfo2>() {
         @Override
         public LicenseInfo2 execute(DbConnection conn) throws SQLException {
            // When no row matches the serial, the result is a default-constructed LicenseInfo2
            // rather than null.
            LicenseInfo2 result = new LicenseInfo2();
            dbCall call = new dbCall("SelectCompanyInfoFromSerial");
            call.add(serialNumber);
            List<dbRecord> records = conn.query(call);
            // The size check guards get(0); if several rows share the serial, only the first is
            // mapped.
            if (records.size() > 0) {
               dbRecord record1 = (dbRecord)records.get(0);
               result = CompanyInfoCloudAdapter.mapCompanyInfo(record1);
            }

            return result;
         }
      };

      try {
         return (LicenseInfo2)template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Same lookup by company_id; the id arrives as a String and is bound as a String.
    */
   @Override
   public LicenseInfo2 findByPath(final String id) {
      String methodName = "getCompanyInfoById";
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<LicenseInfo2>() {
         @Override
         public LicenseInfo2 execute(DbConnection conn) throws SQLException {
            // When no row matches the id, the result is a default-constructed LicenseInfo2
            // rather than null.
            LicenseInfo2 result = new LicenseInfo2();
            dbCall call = new dbCall("SelectCompanyInfoFromId");
            call.add(id);
            List<dbRecord> records = conn.query(call);
            if (records.size() > 0) {
               dbRecord record1 = (dbRecord)records.get(0);
               result = CompanyInfoCloudAdapter.mapCompanyInfo(record1);
            }

            return result;
         }
      };

      try {
         return (LicenseInfo2)template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * A company id of -1 marks a license not yet stored, so that license is inserted through
    * countOf. Any other id rewrites all ten columns of the existing companyinfo row.
    */
   @Override
   public void addItem(final LicenseInfo2 license) {
      if (license.getCompanyId() == -1) {
         countOf(license);
      } else {
         TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
         TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection conn) throws SQLException {
               dbCall call = new dbCall("UpdateCompanyInfo");
               call.add(license.getCompanyName());
               call.add(license.getNumberOfUsers());
               call.add(license.getSerialNumber());
               call.add(license.getStatus());
               call.add(license.getPort());
               call.add(license.getNotes());
               call.add(license.getExpirationDate());
               call.add(license.getLicenseType());
               call.add(license.getAdditionalLogons());
               call.add(license.getTimezone());
               // The company id is bound last because it fills the WHERE placeholder.
               call.add(license.getCompanyId());
               conn.update(call);
               return null;
            }
         };

         try {
            template.executeInTransaction(work);
         } catch (SQLException e) {
            throw SqlQueryException.wrap(e, work.getDbCall());
         }
      }

   }

   /**
    * Writes the license's reporting settings. With company id -1 it only inserts the companyinfo
    * row through countOf and writes no reporting row. Otherwise insertOrUpdate receives an
    * InsertReporting call and an UpdateReporting call built from the same values.
    */
   @Override
   public void removeItem(final LicenseInfo2 license) {
      if (license.getCompanyId() == -1) {
         countOf(license);
      } else {
         TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
         TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection conn) throws SQLException {
               dbCall call = new dbCall("InsertReporting");
               call.add(license.getCompanyId());
               call.add(license.isReportingEnabled() ? 1 : 0);
               call.add(license.getReportingSummaryLimit());
               call.add(license.getReportingLowLimit());
               call.add(license.isLogfileDownloadEnabled() ? 1 : 0);
               // The update call binds the four values in the UPDATE's column order and then the
               // company id for its WHERE clause, whereas the insert call starts with the id.
               dbCall updateCall = new dbCall("UpdateReporting");
               updateCall.add(license.isReportingEnabled() ? 1 : 0);
               updateCall.add(license.getReportingSummaryLimit());
               updateCall.add(license.getReportingLowLimit());
               updateCall.add(license.isLogfileDownloadEnabled() ? 1 : 0);
               updateCall.add(license.getCompanyId());
               // insert the reporting row, or update it when it already exists
               conn.insertOrUpdate(call, updateCall);
               return null;
            }
         };

         try {
            template.executeInTransaction(work);
         } catch (SQLException e) {
            throw SqlQueryException.wrap(e, work.getDbCall());
         }
      }

   }

   /**
    * Same structure as removeItem, applied to the activedirectory row: -1 leads only to countOf,
    * and any other id passes matching insert and update calls to insertOrUpdate.
    */
   @Override
   public void updateItem(final LicenseInfo2 license) {
      if (license.getCompanyId() == -1) {
         countOf(license);
      } else {
         TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
         TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection conn) throws SQLException {
               dbCall call = new dbCall("InsertActiveDirectory");
               call.add(license.getCompanyId());
               call.add(license.isDirectoryAgentEnabled() ? 1 : 0);
               dbCall updateCall = new dbCall("UpdateActiveDirectory");
               updateCall.add(license.isDirectoryAgentEnabled() ? 1 : 0);
               updateCall.add(license.getCompanyId());
               conn.insertOrUpdate(call, updateCall);
               return null;
            }
         };

         try {
            template.executeInTransaction(work);
         } catch (SQLException e) {
            throw SqlQueryException.wrap(e, work.getDbCall());
         }
      }

   }

   /**
    * Deletes the companyinfo row for the license's id and returns true once the transaction
    * returns; with id -1 it touches nothing and returns false. Only companyinfo is deleted by this
    * statement, because the reporting and activedirectory rows have their own deletes in isHidden
    * and isReadOnly.
    */
   @Override
   public boolean isLocked(final LicenseInfo2 license) {
      boolean result = false;
      if (license.getCompanyId() != -1) {
         TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
         TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection conn) throws SQLException {
               dbCall call = new dbCall("DeleteCompanyInfo");
               call.add(license.getCompanyId());
               conn.execute(call);
               return null;
            }
         };

         try {
            template.executeInTransaction(work);
            // result becomes true only after executeInTransaction returns normally; a failure
            // throws instead of returning false.
            result = true;
         } catch (SQLException e) {
            throw SqlQueryException.wrap(e, work.getDbCall());
         }
      }

      return result;
   }

   /**
    * Deletes the reporting row by company id, using the same -1 and result rules as isLocked.
    */
   @Override
   public boolean isHidden(final LicenseInfo2 license) {
      boolean result = false;
      if (license.getCompanyId() != -1) {
         TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
         TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection conn) throws SQLException {
               dbCall call = new dbCall("DeleteReporting");
               call.add(license.getCompanyId());
               conn.execute(call);
               return null;
            }
         };

         try {
            template.executeInTransaction(work);
            result = true;
         } catch (SQLException e) {
            throw SqlQueryException.wrap(e, work.getDbCall());
         }
      }

      return result;
   }

   /**
    * Deletes the activedirectory row by company id, using the same -1 and result rules as
    * isLocked.
    */
   @Override
   public boolean isReadOnly(final LicenseInfo2 license) {
      boolean result = false;
      if (license.getCompanyId() != -1) {
         TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
         TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection conn) throws SQLException {
               dbCall call = new dbCall("DeleteActiveDirectory");
               call.add(license.getCompanyId());
               conn.execute(call);
               return null;
            }
         };

         try {
            template.executeInTransaction(work);
            result = true;
         } catch (SQLException e) {
            throw SqlQueryException.wrap(e, work.getDbCall());
         }
      }

      return result;
   }

   /**
    * Passes an always-true predicate, so the result is every row SelectAllCompanyInfo returns, in
    * its CompanyName order.
    */
   @Override
   public List<LicenseInfo2> listAll() {
      return this.filter2((info) -> {
         return true;
      });
   }

   /**
    * Every row of SelectAllCompanyInfo is read and mapped before the predicate runs, so the
    * filtering happens in memory, not in SQL. The stream keeps the query's ordering.
    */
   @Override
   public List<LicenseInfo2> filter2(Predicate<LicenseInfo2> filter) {
      List<LicenseInfo2> rv = new ArrayList();
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<List<LicenseInfo2>>() {
         @Override
         public List<LicenseInfo2> execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("SelectAllCompanyInfo");
            List<dbRecord> records = conn.query(call);
            return records.stream().map((record) -> {
               return CompanyInfoCloudAdapter.mapCompanyInfo(record);
            }).filter(filter).collect(Collectors.toList());
         }
      };

      try {
         // The list from the transaction is copied into rv, so callers always get an ArrayList.
         rv.addAll((Collection)template.executeInTransaction(work));
         return rv;
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Returns the serial numbers of status-0 companies whose reporting is enabled, one entry per
    * returned row in query order.
    */
   @Override
   public List<String> listNames() {
      List<String> rv = new ArrayList();
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<List<String>>() {
         @Override
         public List<String> execute(DbConnection conn) throws SQLException {
            List<String> serialNumbers = new ArrayList();
            dbCall call = new dbCall("SelectAllActiveReportingSerials");
            List<dbRecord> records = conn.query(call);
            Iterator iterator = records.iterator();

            while(iterator.hasNext()) {
               dbRecord rec = (dbRecord)iterator.next();
               serialNumbers.add(rec.getValue("SERIALNUMBER", (String)null));
            }

            return serialNumbers;
         }
      };

      try {
         rv.addAll((Collection)template.executeInTransaction(work));
         return rv;
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Returns the port of each status-0 company, one array slot per row, in the order the query
    * yields them; no rows gives a zero-length array.
    */
   @Override
   public int[] getCodes() {
      int[] result = new int[0];
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<List<LicenseInfo2>>() {
         @Override
         public List<LicenseInfo2> execute(DbConnection conn) throws SQLException {
            List<LicenseInfo2> result = new ArrayList();
            dbCall call = new dbCall("SelectAllActiveCompanyInfo");
            List<dbRecord> records = conn.query(call);
            Iterator iterator = records.iterator();

            while(iterator.hasNext()) {
               dbRecord record = (dbRecord)iterator.next();
               LicenseInfo2 company = CompanyInfoCloudAdapter.mapCompanyInfo(record);
               result.add(company);
            }

            return result;
         }
      };

      try {
         List<LicenseInfo2> companies = (List)template.executeInTransaction(work);
         // The array is sized from the list, so every slot gets filled by the loop below.
         result = new int[companies.size()];
         int index = 0;

         LicenseInfo2 company;
         // The for-update clause does the storing: after the body reads the next company,
         // result[index++] = company.getPort() runs, so the body itself only advances the
         // iterator.
         for(Iterator iterator = companies.iterator(); iterator.hasNext(); result[index++] = company.getPort()) {
            company = (LicenseInfo2)iterator.next();
         }

         return result;
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Returns true when the company's status is 1. status starts at 1, so a serial with no
    * companyinfo row also yields true, and only a found row with another status gives false.
    */
   @Override
   public boolean exists(final String serialNumber) {
      boolean rv = false;
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Boolean>() {
         @Override
         public Boolean execute(DbConnection conn) throws SQLException {
            int status = 1;
            dbCall call = new dbCall("CheckAccountStatusBySerial");
            call.add(serialNumber);
            List<dbRecord> records = conn.query(call);
            if (records.size() > 0) {
               dbRecord record = (dbRecord)records.get(0);
               status = record.getNumberValue("STATUS").intValue();
            }

            return status == 1;
         }
      };

      try {
         rv = (Boolean)template.executeInTransaction(work);
         return rv;
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * The zero serial gets only "reporting". For any other serial, entries follow the company's
    * flags in a fixed order, with "dashboardcharts" always last; for example, reporting and
    * directory agent on with log-file download off gives ["reporting", "activedirectory",
    * "dashboardcharts"]. findByName returns a default LicenseInfo2 for an unknown serial, so that
    * object's flags decide the result.
    */
   @Override
   public String[] splitPath(String path) {
      if (path.equals(DeviceAddress.zeroSerial.getSerialNumber())) {
         return new String[]{"reporting"};
      } else {
         LicenseInfo2 c = this.findByName(path);
         if (null == c) {
            String[] result = new String[0];
            return result;
         } else {
            List<String> pathElements = new ArrayList();
            if (c.isReportingEnabled()) {
               pathElements.add("reporting");
            }

            if (c.isLogfileDownloadEnabled()) {
               pathElements.add("logfiledownload");
            }

            if (c.isDirectoryAgentEnabled()) {
               pathElements.add("activedirectory");
            }

            pathElements.add("dashboardcharts");
            // List.toArray fills and returns the array passed in when it is large enough, as it is
            // here.
            String[] result = new String[pathElements.size()];
            result = (String[])pathElements.toArray(result);
            return result;
         }
      }
   }

   /**
    * Returns the serial number of the first company row using the given port, or null when none
    * matches. Unlike the other methods, it catches SQLException and ClassCastException and also
    * returns null, so callers cannot tell a failure from a port with no company.
    */
   @Override
   public String nameOf(final int port) {
      String methodName = "getSerialNumberFromPort";
      String serialNumber = null;

      try {
         serialNumber = (String)(new TransactionTemplate(DeviceAddress.zeroSerial)).executeInTransaction(new TransactionTemplate.SimpleDbWork<String>() {
            @Override
            public String execute(DbConnection conn) throws SQLException {
               // pmin is called only when the logger reports it ready, so the message string is
               // not built otherwise.
               if (logging.getInstance().pminReady()) {
                  logging.getInstance().pmin("CompanyInfoCloudAdapter", "getSerialNumberFromPort", "Pre SQL call");
               }

               String serialNumber = null;
               dbCall dbCall = new dbCall("PtoSNQuery");
               dbCall.add(port);
               List<dbRecord> dbRecords = conn.query(dbCall);
               Iterator iterator = dbRecords.iterator();
               if (iterator.hasNext()) {
                  dbRecord dbRecord = (dbRecord)iterator.next();
                  if (logging.getInstance().pminReady()) {
                     logging.getInstance().pmin("CompanyInfoCloudAdapter", "getSerialNumberFromPort", dbRecord.toString());
                  }

                  serialNumber = dbRecord.getValue("SERIALNUMBER", (String)null);
               }

               return serialNumber;
            }
         });
      } catch (SQLException | ClassCastException e) {
         serialNumber = null;
      }

      return serialNumber;
   }

   /**
    * Returns true when at least one companyinfo row has this serial number; the int is bound
    * directly as the SerialNumber parameter. COUNT(*) always yields a row, so the starting count
    * of 1 matters only if no row comes back, and then the answer is true.
    */
   @Override
   public boolean hasFlag(final int serialNumber) {
      boolean result = false;
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Boolean>() {
         @Override
         public Boolean execute(DbConnection conn) throws SQLException {
            int count = 1;
            dbCall call = new dbCall("SerialCount");
            call.add(serialNumber);
            List<dbRecord> records = conn.query(call);
            if (records.size() > 0) {
               dbRecord record = (dbRecord)records.get(0);
               count = record.getNumberValue("COMPANYCOUNT").intValue();
            }

            return count > 0;
         }
      };

      try {
         result = (Boolean)template.executeInTransaction(work);
         return result;
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Same counting as hasFlag, by port: true when any companyinfo row already uses the port.
    */
   @Override
   public boolean isSet(final int port) {
      boolean result = false;
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Boolean>() {
         @Override
         public Boolean execute(DbConnection conn) throws SQLException {
            int count = 1;
            dbCall call = new dbCall("PortCount");
            call.add(port);
            List<dbRecord> records = conn.query(call);
            if (records.size() > 0) {
               dbRecord record = (dbRecord)records.get(0);
               count = record.getNumberValue("COMPANYCOUNT").intValue();
            }

            return count > 0;
         }
      };

      try {
         result = (Boolean)template.executeInTransaction(work);
         return result;
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Builds a count-long array of daily licensed-id totals for the serial in fqn, ending with
    * today. storeIds writes dates as the epoch milliseconds of local midnight, so a lookup hits
    * only when the computed day start equals a stored value exactly.
    */
   @Override
   public Integer[] parseIds(final String fqn, final int count) {
      Integer[] result = new Integer[count];
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
         @Override
         public Void execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("GetLicensedIds");
            call.add(fqn);
            call.add(count);
            // Keyed by Date, whose equals compares milliseconds; this is what lets the computed
            // midnights below find stored rows.
            Map<Date, Integer> foundData = new HashMap();
            List<dbRecord> records = conn.query(call);
            Iterator iterator = records.iterator();

            while(iterator.hasNext()) {
               dbRecord record = (dbRecord)iterator.next();
               foundData.put(new Date(record.getNumberValue("DATE").longValue()), record.getNumberValue("LICENSED_IDS").intValue());
            }

            // one entry per day, oldest first up to today; days without data count as 0
            int index = 0;
            Date target = CompanyInfoCloudAdapter.this.getDateDaysAgo(count - 1);

            // Trace for count 3: target starts two days ago and fills slot 0, then one day ago
            // fills slot 1, then today fills slot 2. The next target is tomorrow, which is after
            // todayStart, so the loop stops with every slot filled. With count 0 the first target
            // is already tomorrow and the loop never runs.
            for(Date todayStart = CompanyInfoCloudAdapter.this.getTodayStart(); todayStart.after(target) || todayStart.equals(target); target = CompanyInfoCloudAdapter.this.getDateDaysAgo(count - 1 - index)) {
               Integer targetInt = (Integer)foundData.get(target);
               result[index++] = targetInt == null ? 0 : targetInt;
            }

            return null;
         }
      };

      try {
         template.executeInTransaction(work);
         return result;
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Peak licensed-id record for the serial since local midnight on the first day of the current
    * month.
    */
   @Override
   public NamedCounter openStream(String fqn) {
      return this.getPeakLicensedIds(fqn, this.getMonthStart());
   }

   /**
    * Peak licensed-id record for the serial since local midnight today.
    */
   @Override
   public NamedCounter openWriter(String fqn) {
      return this.getPeakLicensedIds(fqn, this.getTodayStart());
   }

   /**
    * Returns a NamedCounter always named fqn. Its timestamp and count come from the highest-count
    * row on or after target, and they keep the NamedCounter defaults when no row qualifies.
    */
   private NamedCounter getPeakLicensedIds(final String fqn, final Date target) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<NamedCounter>() {
         @Override
         public NamedCounter execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("GetPeakLicensedIds");
            long targetTimestamp = target.getTime();
            call.add(fqn);
            call.add(targetTimestamp);
            List<dbRecord> records = conn.query(call);
            NamedCounter result = new NamedCounter();
            result.setName(fqn);
            // Only the first row is read; the query's ORDER BY and LIMIT 1 make it the peak.
            if (records.size() >= 1) {
               result.setTimestamp(((dbRecord)records.get(0)).getNumberValue("DATE").longValue());
               result.setCount(((dbRecord)records.get(0)).getNumberValue("LICENSED_IDS").intValue());
            }

            return result;
         }
      };

      try {
         return (NamedCounter)template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Records ids as today's licensed-id count for fqn, with date and date_modified both set to
    * local midnight today in epoch milliseconds. When the insert hits an existing key, the
    * duplicate-key branch overwrites date, date_modified and licensed_ids, so repeated calls for
    * the same key keep the last count.
    */
   @Override
   public void storeIds(final String fqn, final int ids) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
         @Override
         public Void execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("UpdateLicensedIds");
            long today = CompanyInfoCloudAdapter.this.getTodayStart().getTime();
            // The seven values follow the placeholders: serial, date, count and date_modified for
            // the insert, then date, date_modified and count for the update branch.
            call.add(fqn);
            call.add(today);
            call.add(ids);
            call.add(today);
            call.add(today);
            call.add(today);
            call.add(ids);
            conn.insert(call);
            return null;
         }
      };

      try {
         template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Removes every company_licensedids row for the serial; it runs through update because the
    * statement changes rows and returns none.
    */
   @Override
   public void deleteNamed(final String fqn) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
         @Override
         public Void execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("ClearLicensedIds");
            call.add(fqn);
            conn.update(call);
            return null;
         }
      };

      try {
         template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Writes the timestamp into LastProxyActivity for each companyinfo row with this serial.
    */
   @Override
   public void setTimestamp(final long timestamp, final String serial) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
         @Override
         public Void execute(DbConnection conn) throws SQLException {
            dbCall call = new dbCall("UpdateCompanyInfoLastProxyActivity");
            call.add(timestamp);
            call.add(serial);
            conn.update(call);
            return null;
         }
      };

      try {
         template.executeInTransaction(work);
      } catch (SQLException e) {
         throw SqlQueryException.wrap(e, work.getDbCall());
      }
   }

   /**
    * Looks the company up by serial and writes the timestamp into the lastsync column of its
    * activedirectory row. The UPDATE matches on company_id_fk, so a company with no
    * activedirectory row is left unchanged. The null branch only logs, and only when AppLogger
    * error logging is ready.
    */
   @Override
   public void setOwner(final long timestamp, final String serialNumber) {
      final LicenseInfo2 license = this.findByName(serialNumber);
      if (license == null) {
         if (AppLogger.getInstance().errorReady()) {
            AppLogger.getInstance().error("CompanyInfoCloudAdapter", "setLastActiveDirectorySyncDate", "ERROR: Invalid company serial number: " + serialNumber);
         }

      } else {
         TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
         TransactionTemplate.SimpleDbWork work = new TransactionTemplate.SimpleDbWork<Void>() {
            @Override
            public Void execute(DbConnection conn) throws SQLException {
               dbCall call = new dbCall("UpdateCompanyInfoLastActiveDirectorySync");
               call.add(timestamp);
               // The id comes from the company found by findByName above.
               call.add(license.getCompanyId());
               conn.update(call);
               return null;
            }
         };

         try {
            template.executeInTransaction(work);
         } catch (SQLException e) {
            throw SqlQueryException.wrap(e, work.getDbCall());
         }
      }
   }

   /**
    * Column names are read in upper case. LASTPROXYACTIVITY feeds lastCheck, and LASTSYNC from the
    * activedirectory join feeds featureFlags. The LicenseType column feeds notes and AccountType
    * feeds licenseType, matching how countOf and addItem bind them. The two enabled flags come
    * from the aliased columns and count as on only when exactly 1.
    */
   private static LicenseInfo2 mapCompanyInfo(dbRecord record) {
      LicenseInfo2 company = new LicenseInfo2();
      company.setCompanyId(record.getNumberValue("COMPANY_ID").intValue());
      company.setCompanyName(record.getValue("COMPANYNAME", (String)null));
      company.setSerialNumber(record.getValue("SERIALNUMBER", (String)null));
      company.setNumberOfUsers(record.getNumberValue("NUMBEROFUSERS").intValue());
      company.setStatus(record.getNumberValue("STATUS").intValue());
      company.setPort(record.getNumberValue("PORT").intValue());
      company.setExpirationDate(record.getNumberValue("EXPIRATIONDATE").longValue());
      company.setLastCheck(record.getNumberValue("LASTPROXYACTIVITY").longValue());
      company.setReportingEnabled(record.getNumberValue("REPORTINGENABLED").intValue() == 1);
      company.setLogfileDownloadEnabled(record.getNumberValue("LOGFILEDOWNLOAD_ENABLED").intValue() == 1);
      company.setReportingSummaryLimit(record.getNumberValue("SUMMARY_LIMIT").intValue());
      company.setReportingLowLimit(record.getNumberValue("LOW_LIMIT").intValue());
      company.setDirectoryAgentEnabled(record.getNumberValue("ACTIVEDIRECTORYENABLED").intValue() == 1);
      company.setFeatureFlags(record.getNumberValue("LASTSYNC").longValue());
      company.setLicenseType(record.getNumberValue("ACCOUNTTYPE").intValue());
      company.setNotes(record.getValue("LICENSETYPE", (String)null));
      company.setAdditionalLogons(record.getNumberValue("ADDITIONALLOGONSALLOWED").intValue());
      // TIMEZONE is read with the JVM's default zone id passed as the fallback value.
      company.setTimezone(record.getValue("TIMEZONE", ZoneId.systemDefault().getId()));
      return company;
   }

   /**
    * Local midnight a given number of days before today. Calendar fields 11 to 14 are HOUR_OF_DAY,
    * MINUTE, SECOND and MILLISECOND, which are cleared to get midnight, and field 5 is
    * DAY_OF_MONTH, whose add rolls over month and year ends. A negative argument moves forward: -1
    * gives tomorrow's midnight, which ends the parseIds loop.
    */
   private Date getDateDaysAgo(int numberOfDaysAgo) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      cal.set(11, 0);
      cal.set(12, 0);
      cal.set(13, 0);
      cal.set(14, 0);
      cal.add(5, -numberOfDaysAgo);
      return cal.getTime();
   }

   /**
    * Same truncation to local midnight without the day shift, so it equals getDateDaysAgo(0) when
    * both run on the same day.
    */
   private Date getTodayStart() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      cal.set(11, 0);
      cal.set(12, 0);
      cal.set(13, 0);
      cal.set(14, 0);
      return cal.getTime();
   }

   private Date getMonthStart() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      // Setting DAY_OF_MONTH to 1 before the time is cleared gives local midnight on the first day
      // of the current month.
      cal.set(5, 1);
      cal.set(11, 0);
      cal.set(12, 0);
      cal.set(13, 0);
      cal.set(14, 0);
      return cal.getTime();
   }
}
