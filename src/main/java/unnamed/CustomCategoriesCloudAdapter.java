/*
 * Stores custom URL categories, custom applications and the URL entries that link to them in three
 * tables (customcategories, customapplications and customurls) for one device identity, and keeps
 * a separate in-memory set of policy URL lists. reset registers every SQL statement with DbManager
 * under a name, and each database method then builds a dbCall with one of those names, so reset
 * must run before any of them. Each database method does its work inside a fresh
 * TransactionTemplate and turns a SQLException into an SqlQueryException. A URL row links to at
 * most one category and one application by index, with -1 meaning "none". The set*Urls, remove and
 * delete methods move and clear those links, and the write* methods pass grouped or indexed maps
 * to UrlCustomizationWriter.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.list.UrlCustomizationManager;
import wc.utils.list.UrlCustomizationManager.ApplicationInfo;
import wc.utils.list.UrlCustomizationManager.CategoryData;
import wc.utils.list.UrlCustomizationManager.CategoryInfo;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;

/**
 * identityKey, used to open the transactions and to name the schema, comes from
 * AbstractIdentityAdapter, and the constructor hands it the serial number. Only the methods that
 * end in an AUTO_INCREMENT change open their transaction for DeviceAddress.zeroSerial instead.
 */
public class CustomCategoriesCloudAdapter extends AbstractIdentityAdapter implements UrlCategoryStore, Resettable {
    /**
     * Used only as the logging source name in writeData.
     */
    private static final String ADAPTER_NAME = "CustomCategoriesCloudAdapter";

    public CustomCategoriesCloudAdapter(DeviceAddress serialNumber) {
        super(serialNumber);
    }

    /**
     * Registers SQL statements
     */
    @Override
    public void reset() {
        // Each block pairs SQL with its parameter count and a statement name. The names are the
        // strings that dbCall is built with in the methods below, so renaming one here means
        // changing every dbCall that uses it. A parameter count that differs from the number of
        // placeholders in the SQL would break the matching call.
        final PreparedQuery insertQuery = new PreparedQuery();
        // -1 in categoryIndex or applicationIndex means "not linked". The index pair appears
        // twice, once for the insert and once for the duplicate-key update, hence five parameters.
        // addCategoryUrl adds them in exactly this order: url, cat, app, cat, app.
        insertQuery.setSql("INSERT INTO customurls(url, categoryIndex, applicationIndex) " +
                "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE categoryIndex = ?, applicationIndex = ?");
        insertQuery.setNumParams(5);
        DbManager.getInstance().addStatement("InsertOrUpdateCustomUrls", insertQuery);

        final PreparedQuery cleanupQuery = new PreparedQuery();
        // Matches rows linked to neither a category nor an application. cleanupEntries runs it.
        cleanupQuery.setSql("DELETE FROM customurls WHERE categoryIndex = -1 AND applicationIndex = -1");
        cleanupQuery.setNumParams(0);
        DbManager.getInstance().addStatement("cleanupCustomEntries", cleanupQuery);

        final PreparedQuery deleteCategoryQuery = new PreparedQuery();
        // Only rows with no application link match. A row (url, 1200, 7) survives this delete and
        // is handled by the unlinkCategory statement, which removeCategory runs right after.
        deleteCategoryQuery.setSql("DELETE FROM customurls WHERE categoryIndex = ? AND applicationIndex = -1");
        deleteCategoryQuery.setNumParams(1);
        DbManager.getInstance().addStatement("deleteCustomUrlByCategory", deleteCategoryQuery);

        final PreparedQuery deleteApplicationQuery = new PreparedQuery();
        // Mirror of deleteCustomUrlByCategory: a row (url, 1200, 7) is not matched when 7 is
        // deleted. deleteApplication runs unlinkApplication for such rows.
        deleteApplicationQuery.setSql("DELETE FROM customurls WHERE applicationIndex = ? AND categoryIndex = -1");
        deleteApplicationQuery.setNumParams(1);
        DbManager.getInstance().addStatement("deleteCustomUrlByApplication", deleteApplicationQuery);

        // Removes every custom url
        final PreparedQuery deleteCategoriesQuery = new PreparedQuery();
        deleteCategoriesQuery.setSql("DELETE FROM customurls");
        deleteCategoriesQuery.setNumParams(0);
        DbManager.getInstance().addStatement("DeleteAllCustomUrls", deleteCategoriesQuery);

        final PreparedQuery insertCustomCategoryQuery = new PreparedQuery();
        // The id column is left out, so the table's AUTO_INCREMENT supplies it. addCategory then
        // rejects any generated id below 1000.
        insertCustomCategoryQuery.setSql("INSERT INTO customcategories(categoryName, classification) VALUES(?, ?)");
        insertCustomCategoryQuery.setNumParams(2);
        DbManager.getInstance().addStatement("InsertCustomCategory", insertCustomCategoryQuery);

        final PreparedQuery insertCustomApplicationQuery = new PreparedQuery();
        // category_id holds the parent category given to addApplication or setApplication. The
        // application id comes from AUTO_INCREMENT.
        insertCustomApplicationQuery.setSql("INSERT INTO customapplications(applicationName, category_id) VALUES(?, ?)");
        insertCustomApplicationQuery.setNumParams(2);
        DbManager.getInstance().addStatement("InsertCustomApplication", insertCustomApplicationQuery);

        final PreparedQuery insertStandardQuery = new PreparedQuery();
        // Writes an explicit id. setCategoryClassification uses it as the insert half of its
        // insert-or-update, with an empty name.
        insertStandardQuery.setSql("INSERT INTO customcategories(customcategories_id, categoryName, classification) " +
                "VALUES(?, ?, ?)");
        insertStandardQuery.setNumParams(3);
        DbManager.getInstance().addStatement("InsertStandardCategory", insertStandardQuery);

        final PreparedQuery insertIndexedQuery = new PreparedQuery();
        // Same SQL as InsertStandardCategory under its own name. addCategoryAt uses it, passing
        // the caller's index as the id.
        insertIndexedQuery.setSql("INSERT INTO customcategories(customcategories_id, categoryName, classification) " +
                "VALUES(?, ?, ?)");
        insertIndexedQuery.setNumParams(3);
        DbManager.getInstance().addStatement("InsertIndexedCustomCategory", insertIndexedQuery);

        // Adjusts custom category index that was set aside for index 0.
        final PreparedQuery adjustIndexZeroQuery = new PreparedQuery();
        // 2147483647 is Integer.MAX_VALUE, the placeholder setCategoryClassification writes for index 0. This
        // literal and the one in setCategoryClassification must stay equal.
        adjustIndexZeroQuery.setSql("UPDATE customcategories SET customcategories_id = 0 where customcategories_id = 2147483647");
        adjustIndexZeroQuery.setNumParams(0);
        DbManager.getInstance().addStatement("AdjustCustomCategoryIndexZero", adjustIndexZeroQuery);

        // Sets the next auto-increment index of the custom category table.
        final PreparedQuery resetCustomCategoryQuery = new PreparedQuery();
        // The schema and the value are filled into {0} and {1} rather than bound as ? parameters,
        // because JDBC cannot bind a table name or a DDL value. The two values are still counted
        // by setNumParams.
        resetCustomCategoryQuery.setSql("ALTER TABLE {0}.customcategories AUTO_INCREMENT={1}");
        resetCustomCategoryQuery.setNumParams(2);
        DbManager.getInstance().addStatement("ResetCustomCategoryIndex", resetCustomCategoryQuery);

        final PreparedQuery deleteCustomCategoryQuery = new PreparedQuery();
        // Touches only the category table. removeCategory clears and unlinks the category's URL
        // rows before running it.
        deleteCustomCategoryQuery.setSql("DELETE FROM customcategories WHERE customcategories_id = ?");
        deleteCustomCategoryQuery.setNumParams(1);
        DbManager.getInstance().addStatement("DeleteCustomCategory", deleteCustomCategoryQuery);

        final PreparedQuery deleteAllCustomCategoryQuery = new PreparedQuery();
        deleteAllCustomCategoryQuery.setSql("DELETE FROM customcategories");
        deleteAllCustomCategoryQuery.setNumParams(0);
        DbManager.getInstance().addStatement("DeleteAllCustomCategory", deleteAllCustomCategoryQuery);

        final PreparedQuery updateCustomCategoryNameQuery = new PreparedQuery();
        // Parameters are the new name, then the category id.
        updateCustomCategoryNameQuery.setSql("UPDATE customcategories SET categoryName = ?  WHERE customcategories_id = ?");
        updateCustomCategoryNameQuery.setNumParams(2);
        DbManager.getInstance().addStatement("UpdateCustomCategoryName", updateCustomCategoryNameQuery);

        final PreparedQuery unlinkCategoryQuery = new PreparedQuery();
        // Keeps the application link: a row (url, 1200, 7) becomes (url, -1, 7).
        unlinkCategoryQuery.setSql("UPDATE customurls SET categoryIndex = -1 WHERE categoryIndex = ?");
        unlinkCategoryQuery.setNumParams(1);
        DbManager.getInstance().addStatement("unlinkCategory", unlinkCategoryQuery);

        final PreparedQuery unlinkApplicationQuery = new PreparedQuery();
        // A row (url, 1200, 7) becomes (url, 1200, -1) when application 7 is unlinked.
        unlinkApplicationQuery.setSql("UPDATE customurls SET applicationIndex = -1 WHERE applicationIndex = ?");
        unlinkApplicationQuery.setNumParams(1);
        DbManager.getInstance().addStatement("unlinkApplication", unlinkApplicationQuery);

        final PreparedQuery updateCustomCategoryClassQuery = new PreparedQuery();
        // Parameters are the classification, then the id. setCategoryClassification also uses this
        // statement as the update half of its insert-or-update.
        updateCustomCategoryClassQuery.setSql("UPDATE customcategories SET classification = ? WHERE customcategories_id = ?");
        updateCustomCategoryClassQuery.setNumParams(2);
        DbManager.getInstance().addStatement("UpdateCustomCategoryClassification", updateCustomCategoryClassQuery);

        // Sets the next auto-increment index of the custom application table.
        final PreparedQuery resetCustomApplicationQuery = new PreparedQuery();
        // Same {0}/{1} formatting as ResetCustomCategoryIndex, applied to the application table.
        resetCustomApplicationQuery.setSql("ALTER TABLE {0}.customapplications AUTO_INCREMENT={1}");
        resetCustomApplicationQuery.setNumParams(2);
        DbManager.getInstance().addStatement("ResetCustomApplicationIndex", resetCustomApplicationQuery);

        final PreparedQuery deleteCustomApplicationQuery = new PreparedQuery();
        // Touches only the application table. deleteApplication deletes and unlinks the
        // application's URL rows first.
        deleteCustomApplicationQuery.setSql("DELETE FROM customapplications WHERE customapplications_id = ?");
        deleteCustomApplicationQuery.setNumParams(1);
        DbManager.getInstance().addStatement("DeleteCustomApplication", deleteCustomApplicationQuery);

        final PreparedQuery deleteAllCustomApplicationsQuery = new PreparedQuery();
        deleteAllCustomApplicationsQuery.setSql("DELETE FROM customapplications");
        deleteAllCustomApplicationsQuery.setNumParams(0);
        DbManager.getInstance().addStatement("DeleteAllCustomApplications", deleteAllCustomApplicationsQuery);

        final PreparedQuery updateCustomApplicationNameCategoryQuery = new PreparedQuery();
        // Parameters are the name, the parent category, then the application id. The id goes last
        // because it sits in the WHERE clause.
        updateCustomApplicationNameCategoryQuery.setSql("UPDATE customapplications SET applicationName = ?, category_id = ? WHERE customapplications_id = ?");
        updateCustomApplicationNameCategoryQuery.setNumParams(3);
        DbManager.getInstance().addStatement("UpdateCustomApplicationNameAndCategory", updateCustomApplicationNameCategoryQuery);

        final PreparedQuery selectApplicationCountByNameQuery = new PreparedQuery();
        selectApplicationCountByNameQuery.setSql("SELECT COUNT(1) AS count FROM customurls WHERE applicationIndex = ?");
        selectApplicationCountByNameQuery.setNumParams(1);
        DbManager.getInstance().addStatement("SelectApplicationCount", selectApplicationCountByNameQuery);

        final PreparedQuery selectApplicationByIDQuery = new PreparedQuery();
        // SELECT * rows are read by column name in toApplicationInfo, so the column names there
        // must match this table.
        selectApplicationByIDQuery.setSql("SELECT * FROM customapplications WHERE customapplications_id = ?");
        selectApplicationByIDQuery.setNumParams(1);
        DbManager.getInstance().addStatement("SelectApplication", selectApplicationByIDQuery);

        final PreparedQuery selectApplicationsQuery = new PreparedQuery();
        selectApplicationsQuery.setSql("SELECT * FROM customapplications");
        selectApplicationsQuery.setNumParams(0);
        DbManager.getInstance().addStatement("SelectAllApplications", selectApplicationsQuery);

        final PreparedQuery selectUrlsByApplicationQuery = new PreparedQuery();
        selectUrlsByApplicationQuery.setSql("SELECT * FROM customurls WHERE applicationIndex = ?");
        selectUrlsByApplicationQuery.setNumParams(1);
        DbManager.getInstance().addStatement("SelectCustomUrlsByApplicationIndex", selectUrlsByApplicationQuery);

        final PreparedQuery selectCategoryCountByNameQuery = new PreparedQuery();
        // Counts every row with this category, whether or not it is also linked to an application.
        // The alias is read back as "COUNT" in getCategoryUrlCount.
        selectCategoryCountByNameQuery.setSql("SELECT COUNT(1) AS count FROM customurls WHERE categoryIndex = ?");
        selectCategoryCountByNameQuery.setNumParams(1);
        DbManager.getInstance().addStatement("SelectCategoryCount", selectCategoryCountByNameQuery);

        final PreparedQuery selectCategoryQuery = new PreparedQuery();
        // The id is the key looked up. loadCategory keeps only the first row returned.
        selectCategoryQuery.setSql("SELECT * FROM customcategories WHERE customcategories_id = ?");
        selectCategoryQuery.setNumParams(1);
        DbManager.getInstance().addStatement("SelectCategory", selectCategoryQuery);

        final PreparedQuery selectCategoriesQuery = new PreparedQuery();
        selectCategoriesQuery.setSql("SELECT * FROM customcategories");
        selectCategoriesQuery.setNumParams(0);
        DbManager.getInstance().addStatement("SelectAllCategories", selectCategoriesQuery);

        final PreparedQuery selectUrlsQuery = new PreparedQuery();
        // loadUrls maps each row through toCategoryData, so every column read there must exist
        // here.
        selectUrlsQuery.setSql("SELECT * FROM customurls");
        selectUrlsQuery.setNumParams(0);
        DbManager.getInstance().addStatement("SelectAllCustomUrls", selectUrlsQuery);

        final PreparedQuery selectUrlsByCategoryQuery = new PreparedQuery();
        // Returns rows linked to an application as well. getCategoryUrls returns all of them.
        selectUrlsByCategoryQuery.setSql("SELECT * FROM customurls WHERE categoryIndex = ?");
        selectUrlsByCategoryQuery.setNumParams(1);
        DbManager.getInstance().addStatement("SelectCustomUrlsByCategoryIndex", selectUrlsByCategoryQuery);
    }

    /**
     * Inserts (or updates) a url entry for the given category
     */
    @Override
    public void addCategoryUrl(final int catIndex, final String urlName, final int appIndex) {
        // An invalid URL returns silently without writing anything or throwing. Callers such as
        // addEntries and the set*Urls methods get no signal that an entry was skipped.
        CategoryData data = new CategoryData(urlName);
        if (!data.isValid()) {
            return;
        }

        // Created outside the try block so the catch can pass the same call, with whatever
        // parameters it holds, to SqlQueryException.wrap.
        final dbCall insertQuery = new dbCall("InsertOrUpdateCustomUrls");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    // The stored url is data.toString(). setCategoryUrls and setApplicationUrls match existing rows
                    // on this same string form.
                    insertQuery.add(data.toString());
                    insertQuery.add(catIndex);
                    insertQuery.add(appIndex);
                    insertQuery.add(catIndex);
                    insertQuery.add(appIndex);
                    // When the URL hits an existing key, both indices are overwritten. Say a row
                    // is (url, 1200, 7) and the call is addCategoryUrl(1300, url, -1): the row
                    // becomes (url, 1300, -1) and the application link is lost. For that reason
                    // setCategoryUrls and setApplicationUrls pass on the index they are not
                    // changing.
                    con.insert(insertQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            // None of these methods declares a checked exception, so SqlQueryException is
            // unchecked and the failure reaches the caller without a throws clause.
            throw SqlQueryException.wrap(se, insertQuery);
        }
    }

    @Override
    public void removeEntries(final int catIndex) {
        // Deletes only this category's rows that have no application link. Rows also linked to an
        // application stay as they are.
        final dbCall deleteQuery = new dbCall("deleteCustomUrlByCategory");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    deleteQuery.add(catIndex);
                    con.update(deleteQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, deleteQuery);
        }
    }

    /**
     * Leaves each row's application index untouched. After it runs, a row that had only this
     * category is left as (url, -1, -1), which cleanupCustomEntries would match.
     */
    private void unlinkCategory(final int catIndex) {
        final dbCall unlinkQuery = new dbCall("unlinkCategory");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    unlinkQuery.add(catIndex);
                    con.update(unlinkQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, unlinkQuery);
        }
    }

    private void unlinkApplication(final int appIndex) {
        final dbCall unlinkQuery = new dbCall("unlinkApplication");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    unlinkQuery.add(appIndex);
                    con.update(unlinkQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, unlinkQuery);
        }
    }

    /**
     * Deletes only this application's rows that have no category link. Rows also in a category
     * stay until unlinkApplication clears their application index.
     */
    private void deleteUrlsByApplication(final int appIndex) {
        final dbCall deleteQuery = new dbCall("deleteCustomUrlByApplication");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    deleteQuery.add(appIndex);
                    con.update(deleteQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, deleteQuery);
        }
    }

    /**
     * Inserts a new custom category with the given name and returns its generated index.
     */
    @Override
    public int addCategory(final String categoryName) {
        // New categories start with the NEUTRAL classification. setCategoryClassification changes
        // it later.
        final dbCall insertCall = new dbCall("InsertCustomCategory");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            int categoryIndex = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Integer>() {
                @Override
                public Integer execute(DbConnection con) throws SQLException {
                    insertCall.add(categoryName);
                    insertCall.add(ClassificationIndexes.NEUTRAL.classificationIndexGet());
                    dbRecord newRecord = con.insert(insertCall);
                    // uniqueIdGet on the record returned by insert gives the generated key. With
                    // AUTO_INCREMENT at 1000, the first category gets 1000, which passes this
                    // check; 999 would fail.
                    int uniqueId = newRecord.uniqueIdGet().intValue();
                    // Ids below 1000 are rejected, so the table's AUTO_INCREMENT must already be
                    // at 1000 or above, for example via initCustomCategories. The DataRuntimeException
                    // also aborts the transaction work.
                    if (uniqueId < 1000) {
                        throw new DataRuntimeException("Unable to add new category, auto generated "
                                + "category index was " + uniqueId + " but should be greater than 1000. Is "
                                + "the AUTO_INCREMEMENT correctly set on the table?");
                    }
                    return Integer.valueOf(uniqueId);
                }
            });
            return categoryIndex;
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, insertCall);
        }
    }

    /**
     * Inserts a custom category under the given index and returns the generated index.
     */
    @Override
    public int addCategoryAt(final int parentIndex, final String urlPattern) {
        // The row's id is the caller's index and its name is urlPattern, with NEUTRAL
        // classification. The returned id is the one written, so an index below 1000, such as 500,
        // fails the same check as addCategory.
        final dbCall insertCall = new dbCall("InsertIndexedCustomCategory");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            int categoryIndex = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Integer>() {
                @Override
                public Integer execute(DbConnection con) throws SQLException {
                    insertCall.add(parentIndex);
                    insertCall.add(urlPattern);
                    insertCall.add(ClassificationIndexes.NEUTRAL.classificationIndexGet());
                    dbRecord newRecord = con.insert(insertCall);
                    int uniqueId = newRecord.uniqueIdGet().intValue();
                    if (uniqueId < 1000) {
                        throw new DataRuntimeException("Unable to add new category, auto generated "
                                + "category index was " + uniqueId + " but should be greater than 1000. Is "
                                + "the AUTO_INCREMEMENT correctly set on the table?");
                    }
                    return Integer.valueOf(uniqueId);
                }
            });
            return categoryIndex;
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, insertCall);
        }
    }

    /**
     * Sets the next auto-increment index of the custom category table.
     */
    @Override
    public void initCustomCategories(final int newIndex) {
        // Sets the next AUTO_INCREMENT value of customcategories to newIndex, which must be at
        // least 1000 for addCategory to accept later inserts.
        final dbCall resetQuery = new dbCall("ResetCustomCategoryIndex");
        try {
            // The statement names the table as schema.customcategories, with the schema taken from
            // identityKey. It therefore targets this identity's schema even though the transaction
            // is opened for the zero serial.
            final TransactionTemplate transaction = new TransactionTemplate(DeviceAddress.zeroSerial);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    resetQuery.add(ConfigProvider.getInstance().getCustomerSchemaName(identityKey));
                    resetQuery.add(newIndex);
                    resetQuery.useSafePropertiesFormattingSet(Boolean.FALSE);
                    con.execute(resetQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, resetQuery);
        }
    }

    /**
     * Deletes the custom category mapping with the given Id.
     *
     * @return True if the category was successfully deleted
     */
    @Override
    public boolean removeCategory(final int catIndex) {
        // The URL rows are changed even when no category with this id exists. In that case the
        // final delete affects 0 rows and the method returns false.
        final dbCall deleteQuery = new dbCall("DeleteCustomCategory");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            boolean deleted = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection con) throws SQLException {
                    // removeEntries must run before unlinkCategory. For example, a row (url,
                    // 1200, -1) is deleted first. If the unlink ran first, it would become (url,
                    // -1, -1), which deleteCustomUrlByCategory no longer matches, and the row
                    // would be left behind.
                    removeEntries(catIndex);
                    unlinkCategory(catIndex);
                    deleteQuery.add(catIndex);
                    // True only when exactly one category row was deleted.
                    return con.update(deleteQuery) == 1;
                }
            });
            return deleted;
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, deleteQuery);
        }
    }

    /**
     * Updates the category name to match the one passed in
     *
     * @return True if the category name was successfully updated
     */
    @Override
    public boolean renameCategory(final int catIndex, final String urlName) {
        // Returns true only when exactly one row was reported updated. A missing id gives false.
        final dbCall updateCall = new dbCall("UpdateCustomCategoryName");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            boolean count = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection con) throws SQLException {
                    updateCall.add(urlName);
                    updateCall.add(catIndex);
                    return con.update(updateCall) == 1;
                }
            });
            return count;
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, updateCall);
        }
    }

    @Override
    public boolean setCategoryClassification(final int index, final int classification) {
        final dbCall updateCall = new dbCall("UpdateCustomCategoryClassification");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            boolean success = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection con) throws SQLException {
                    // Index 0 is stored under Integer.MAX_VALUE first and moved back afterwards.
                    int tempIndex = index != 0 ? index : Integer.MAX_VALUE;
                    // callOne creates the row with the index, an empty name and the
                    // classification. callTwo only sets the classification on that id. Both are
                    // handed to con.insertOrUpdate, so an existing category keeps its name.
                    final dbCall callOne = new dbCall("InsertStandardCategory");
                    callOne.add(tempIndex);
                    callOne.add("");
                    callOne.add(classification);
                    final dbCall callTwo = new dbCall("UpdateCustomCategoryClassification");
                    callTwo.add(classification);
                    callTwo.add(tempIndex);
                    dbRecord dbResult = con.insertOrUpdate(callOne, callTwo);
                    if (index == 0) {
                        // Move the entry from Integer.MAX_VALUE back to index 0.
                        final dbCall adjustCall = new dbCall("AdjustCustomCategoryIndexZero");
                        con.execute(adjustCall);
                    }
                    // True only when a record is returned and its id equals the index it was written under.
                    return (dbResult != null && dbResult.uniqueIdGet().longValue() == tempIndex);
                }
            });
            return success;
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, updateCall);
        }
    }

    @Override
    public int getCategoryUrlCount(final int catIndex) {
        // An empty result gives 0. Otherwise the first row's count is returned.
        final dbCall countCall = new dbCall("SelectCategoryCount");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            int count = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Integer>() {
                @Override
                public Integer execute(DbConnection con) throws SQLException {
                    countCall.add(catIndex);

                    List<dbRecord> dbResult = con.query(countCall);

                    if (dbResult.isEmpty()) {
                        return 0;
                    }
                    dbRecord countRecord = dbResult.get(0);
                    return countRecord.getNumberValue("COUNT").intValue();
                }
            });
            return count;
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, countCall);
        }
    }

    @Override
    public Collection<String> getCategoryUrls(final int index) {
        // The list is filled inside the transaction work through the captured reference. The work
        // itself returns null, and the list is returned after the transaction ends.
        dbCall getDataCall = new dbCall("SelectCustomUrlsByCategoryIndex");
        final Collection<String> categoryEntries = new ArrayList<String>();
        try {
            TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                public Void execute(DbConnection con) throws SQLException {
                    getDataCall.add(index);

                    List<dbRecord> dbResult = con.query(getDataCall);

                    for (dbRecord record : dbResult) {
                        // Each entry is the string form of the row's CategoryData, the same form
                        // addCategoryUrl stores and the set*Urls methods match on.
                        categoryEntries.add(toCategoryData(record).toString());
                    }
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, getDataCall);
        }
        return categoryEntries;
    }

    @Override
    public String getCategoryName(int categoryId, String defaultValue) {
        // Only SqlQueryException is caught. A missing category or a failed query both give
        // defaultValue, but a row whose name column is null returns null, not the default.
        try {
            CategoryInfo catInfo = loadCategory(categoryId);
            return null == catInfo ? defaultValue : catInfo.getName();
        } catch (SqlQueryException sex) {
            return defaultValue;
        }
    }

    @Override
    public int getCategoryClassification(int categoryId, int defaultVal) {
        try {
            // A missing row or a failed query gives defaultVal. Otherwise the stored
            // classification is returned, starting at NEUTRAL for new categories.
            CategoryInfo catInfo = loadCategory(categoryId);
            return null == catInfo ? defaultVal : catInfo.getClassification();
        } catch (SqlQueryException sex) {
            return defaultVal;
        }
    }

    @Override
    public boolean isCategoryVisit(boolean visit, int id) {
        try {
            CategoryInfo catInfo = loadCategory(id);
            return (catInfo == null) ? visit : catInfo.isVisit();
        } catch (SqlQueryException sex) {
            return visit;
        }
    }

    @Override
    public boolean writeTo(Writer jsWriter) {
        // Every URL row is grouped by its category index. For example, rows (a, 1200, -1) and (b,
        // -1, 7) give the keys 1200 and -1, so rows with no category appear under -1.
        return UrlCustomizationWriter.writeCategoriesMapping(jsWriter, groupUrlsByCategory(loadUrls()));
    }

    @Override
    public boolean writeCategories(Writer jsWriter) {
        // Categories are keyed by their id before being written.
        return UrlCustomizationWriter.writeCategoriesDefinition(jsWriter, mapCategoriesByIndex(loadCategories()));
    }

    @Override
    public boolean writeData(Writer jsWriter) {
        // Gather data
        Multimap<Integer, CategoryData> assignedCategories = HashMultimap.create();
        // The resolver is reset before any policy is resolved, so the filter ids come from this
        // pass.
        PolicyRule userResolver = ServiceLocator.getFilterIdResolver(identityKey);
        userResolver.reset();
        // Reads the "BLOCK" policy blocks and keeps only those passing
        // PolicyStore.Defaults.INSTANCE.
        PolicyStore<policyDataBlock> policies = ServiceLocator.getPolicyBlocks(identityKey, "BLOCK");
        for (policyDataBlock policy : policies.filter(PolicyStore.Defaults.INSTANCE)) {
            PolicyRule.FilterIds filterIds = userResolver.resolveAllowed(policy);
            // The message is built only when pmedReady is true, so the string concatenation is
            // skipped otherwise.
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(ADAPTER_NAME, "createPoliciesListMapping", "Serial(" + identityKey.getSerialNumber() + "):Assigning policy (" + policy.uidGet() + "): " + filterIds.toString());
            }
            // Allowed URLs go under the allowed id and blocked URLs under the blocked id. A pair
            // equal to one already present, as judged by CategoryData.equals, is kept once by
            // HashMultimap.
            for (String url : policy.allowedUrlsGet()) {
                assignedCategories.put(filterIds.getAllowedId(), new CategoryData(url));
            }
            for (String url : policy.blockedUrlsGet()) {
                assignedCategories.put(filterIds.getBlockedId(), new CategoryData(url));
            }
            // YouTube video URLs share the allowed id with the allowed URLs.
            for (String url : policy.youtubeVideosUrlsGet()) {
                assignedCategories.put(filterIds.getAllowedId(), new CategoryData(url));
            }
        }

        // In-memory url sets from createPolicy are added under their own indices after the policy
        // urls.
        for (Map.Entry<Integer, Set<String>> matchedEntry : urlSetsByIndex.entrySet()) {
            int matchedIndex = matchedEntry.getKey();
            for (String url : matchedEntry.getValue()) {
                assignedCategories.put(matchedIndex, new CategoryData(url));
            }
        }

        // asMap is a live view of the multimap, passed on without copying.
        return UrlCustomizationWriter.writeCategoriesMappingTo(jsWriter, assignedCategories.asMap());
    }

    /**
     * Runs three separate transactions: URLs, then categories, then applications. If the second
     * fails, the URL rows are already gone. The AUTO_INCREMENT settings and the in-memory
     * urlSetsByIndex are left as they are.
     */
    @Override
    public void clearAll() {
        // Removes every custom url
        final dbCall deleteQuery = new dbCall("DeleteAllCustomUrls");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    // Statements with no parameters, so nothing is added to the call before
                    // execute.
                    con.execute(deleteQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, deleteQuery);
        }

        // Removes every custom category
        final dbCall resetCategories = new dbCall("DeleteAllCustomCategory");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    con.execute(resetCategories);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, resetCategories);
        }

        // Removes every custom application
        final dbCall deleteApps = new dbCall("DeleteAllCustomApplications");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    con.execute(deleteApps);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, deleteApps);
        }
    }

    @Override
    public Collection<CategoryInfo> getCategoryInfos() {
        return loadCategories();
    }

    /**
     * Like getCategoryUrls, but keeps the CategoryData objects instead of their string form.
     */
    private Collection<CategoryData> loadUrlsByCategory(final int index) {
        dbCall getDataCall = new dbCall("SelectCustomUrlsByCategoryIndex");
        final Collection<CategoryData> categoryEntries = new ArrayList<CategoryData>();
        try {
            TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Collection<UrlCustomizationManager.CategoryData>>() {
                public Collection<UrlCustomizationManager.CategoryData> execute(DbConnection con) throws SQLException {
                    getDataCall.add(index);

                    List<dbRecord> dbResult = con.query(getDataCall);

                    for (dbRecord record : dbResult) {
                        categoryEntries.add(toCategoryData(record));
                    }
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, getDataCall);
        }
        return categoryEntries;
    }

    @Override
    public Collection<CategoryData> getCategoryEntries() {
        return loadUrls();
    }

    /**
     * Returns null when no row has this id. If several rows came back, only the first would be
     * mapped.
     */
    private CategoryInfo loadCategory(final int catIndex) {
        final dbCall getDataCall = new dbCall("SelectCategory");
        try {
            TransactionTemplate transaction = new TransactionTemplate(identityKey);
            CategoryInfo updatedCategory = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<CategoryInfo>() {
                public CategoryInfo execute(DbConnection con) throws SQLException {
                    CategoryInfo category = null;
                    getDataCall.add(catIndex);

                    List<dbRecord> dbResult = con.query(getDataCall);

                    for (dbRecord record : dbResult) {
                        category = toCategoryInfo(record);
                        break;
                    }
                    return category;
                }
            });
            return updatedCategory;
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, getDataCall);
        }
    }

    /**
     * An empty table gives an empty list, not null.
     */
    private Collection<CategoryInfo> loadCategories() {
        dbCall getDataCall = new dbCall("SelectAllCategories");
        try {
            TransactionTemplate transaction = new TransactionTemplate(identityKey);
            Collection<CategoryInfo> updatedCategories = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Collection<UrlCustomizationManager.CategoryInfo>>() {
                public Collection<UrlCustomizationManager.CategoryInfo> execute(DbConnection con) throws SQLException {
                    List<dbRecord> dbResult = con.query(getDataCall);
                    List<CategoryInfo> infos = new ArrayList<>();
                    for (dbRecord record : dbResult) {
                        infos.add(toCategoryInfo(record));
                    }
                    return infos;
                }
            });
            return updatedCategories;
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, getDataCall);
        }
    }

    /**
     * True only when exactly one orphaned row was deleted. Deleting none, or two or more, both
     * give false.
     */
    private boolean cleanupEntries() {
        final dbCall cleanupCall = new dbCall("cleanupCustomEntries");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            boolean deleted = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection con) throws SQLException {
                    return con.update(cleanupCall) == 1;
                }
            });
            return deleted;
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, cleanupCall);
        }
    }

    private Collection<ApplicationInfo> loadApplications() {
        dbCall getDataCall = new dbCall("SelectAllApplications");
        try {
            TransactionTemplate transaction = new TransactionTemplate(identityKey);
            Collection<ApplicationInfo> updatedCategories = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Collection<UrlCustomizationManager.ApplicationInfo>>() {
                public Collection<UrlCustomizationManager.ApplicationInfo> execute(DbConnection con) throws SQLException {
                    // Each row goes through toApplicationInfo, and the list keeps the query's row
                    // order.
                    return con.query(getDataCall).stream().map(dbRecord -> toApplicationInfo(dbRecord)).collect(Collectors.toList());
                }
            });
            return updatedCategories;
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, getDataCall);
        }
    }

    private Collection<CategoryData> loadUrls() {
        dbCall getDataCall = new dbCall("SelectAllCustomUrls");
        try {
            TransactionTemplate transaction = new TransactionTemplate(identityKey);
            Collection<CategoryData> updatedCategories = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Collection<UrlCustomizationManager.CategoryData>>() {
                public Collection<UrlCustomizationManager.CategoryData> execute(DbConnection con) throws SQLException {
                    List<dbRecord> dbResult = con.query(getDataCall);
                    List<CategoryData> urlsData = new ArrayList<>();
                    for (dbRecord record : dbResult) {
                        urlsData.add(toCategoryData(record));
                    }
                    return urlsData;
                }
            });
            return updatedCategories;
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, getDataCall);
        }
    }

    @Override
    public Collection<String> getApplicationUrls(final int index) {
        // Returns rows linked to a category as well, in the same string form as getCategoryUrls.
        dbCall getDataCall = new dbCall("SelectCustomUrlsByApplicationIndex");
        final Collection<String> categoryEntries = new ArrayList<String>();
        try {
            TransactionTemplate transaction = new TransactionTemplate(identityKey);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                public Void execute(DbConnection con) throws SQLException {
                    getDataCall.add(index);

                    List<dbRecord> dbResult = con.query(getDataCall);

                    for (dbRecord record : dbResult) {
                        categoryEntries.add(toCategoryData(record).toString());
                    }
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, getDataCall);
        }
        return categoryEntries;
    }

    @Override
    public Collection<ApplicationInfo> getApplications() {
        return loadApplications();
    }

    @Override
    public boolean writeApplications(Writer jsWriter) {
        // mapApplicationsByIndex uses Collectors.toMap, so two applications with the same id would
        // throw IllegalStateException before anything is written.
        return UrlCustomizationWriter.writeApplicationsDefinition(jsWriter, mapApplicationsByIndex(loadApplications()));
    }

    @Override
    public void setCategoryUrls(int catIndex, Collection<String> urlMatchsers) {
        // Only rows linked to an application are loaded, keyed by URL string. Collectors.toMap
        // throws IllegalStateException if two such rows share a string.
        Map<String, CategoryData> urlMap = loadUrls().stream()
                .filter(e -> e.getAppIndex() != -1)
                .collect(Collectors.toMap(e -> e.toString(), e -> e));

        Set<CategoryData> catUrls = new HashSet<>();
        for (String urlMatcher : urlMatchsers) {
            // Invalid matchers are dropped here, before any row is touched.
            CategoryData catData = new CategoryData(urlMatcher);
            if (catData.isValid()) {
                // remove takes the matched row out of urlMap, so what is left afterwards is
                // application-linked rows not named in the input. A matched row keeps its
                // application, even if it belonged to another category: input c with row (c, 1300,
                // 8) becomes (c, 1200, 8) for category 1200.
                CategoryData entry = urlMap.remove(catData.toString());
                if (null != entry) {
                    catUrls.add(new CategoryData(urlMatcher, catIndex, entry.getAppIndex()));
                } else {
                    catUrls.add(new CategoryData(urlMatcher, catIndex, -1));
                }
            }
        }

        // removeEntries drops only this category's rows without an application. Rows linked to an
        // application are overwritten by the addCategoryUrl upserts that follow.
        removeEntries(catIndex);
        // Each upsert runs in its own transaction. Say category 1200 has rows (a, 1200, 7) and (b,
        // 1200, -1) and the input is {a, d}. Then b is deleted, a stays (a, 1200, 7), and d is
        // added as (d, 1200, -1).
        catUrls.stream().forEach(e -> addCategoryUrl(catIndex, e.toString(), e.getAppIndex()));
        // Application-linked rows of this category that are missing from the input lose the
        // category but keep the application. With input {d} alone, (a, 1200, 7) becomes (a, -1,
        // 7).
        urlMap.values().stream()
                .filter(e -> e.getCatIndex() == catIndex)
                .forEach(e -> addCategoryUrl(-1, e.toString(), e.getAppIndex()));
    }

    @Override
    public int addApplication(final String applicationName, final int parentCategoryIndex) {
        // The parent category is stored as given and is not checked against customcategories here.
        final dbCall insertApplication = new dbCall("InsertCustomApplication");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            int applicationId = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Integer>() {
                @Override
                public Integer execute(DbConnection con) throws SQLException {
                    insertApplication.add(applicationName);
                    insertApplication.add(parentCategoryIndex);
                    dbRecord newRecord = con.insert(insertApplication);
                    int uniqueId = newRecord.uniqueIdGet().intValue();
                    // The check is the same as in addCategory. An AUTO_INCREMENT below 1000 makes
                    // every insert fail.
                    if (uniqueId < 1000) {
                        throw new DataRuntimeException("Unable to add new application, auto generated "
                                + "application index was " + uniqueId + " but should be greater than 100000. Is "
                                + "the AUTO_INCREMEMENT correctly set on the table?");
                    }
                    return Integer.valueOf(uniqueId);
                }
            });
            return applicationId;
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, insertApplication);
        }
    }

    @Override
    public void initCustomApplications(final int index) {
        // Sets the next AUTO_INCREMENT value of customapplications to index. Applications created
        // later by addApplication start from there and must stay at or above 1000.
        final dbCall resetQuery = new dbCall("ResetCustomApplicationIndex");
        try {
            // Same pattern as initCustomCategories: opened for ZERO_SERIAL, with the customer schema
            // named in the statement from identityKey.
            final TransactionTemplate transaction = new TransactionTemplate(DeviceAddress.zeroSerial);
            transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection con) throws SQLException {
                    // The first parameter fills {0} with this identity's schema and the second
                    // fills {1} with the new AUTO_INCREMENT value.
                    resetQuery.add(ConfigProvider.getInstance().getCustomerSchemaName(identityKey));
                    resetQuery.add(index);
                    resetQuery.useSafePropertiesFormattingSet(Boolean.FALSE);
                    con.execute(resetQuery);
                    return null;
                }
            });
        } catch (SQLException se) {
            throw SqlQueryException.wrap(se, resetQuery);
        }
    }

    @Override
    public boolean setApplication(final int index, final String name, final int parentIndex) {
        // Name and parent category are replaced together. True only when exactly one row was
        // updated.
        final dbCall updateApplication = new dbCall("UpdateCustomApplicationNameAndCategory");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            boolean updated = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection con) throws SQLException {
                    updateApplication.add(name);
                    updateApplication.add(parentIndex);
                    updateApplication.add(index);
                    return con.update(updateApplication) == 1;
                }
            });
            return updated;
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, updateApplication);
        }
    }

    @Override
    public boolean deleteApplication(final int index) {
        // The order matters as in removeCategory. A row (url, -1, 7) is deleted first and (url,
        // 1200, 7) then becomes (url, 1200, -1). Unlinking first would leave (url, -1, -1) behind.
        final dbCall deleteQuery = new dbCall("DeleteCustomApplication");
        try {
            final TransactionTemplate transaction = new TransactionTemplate(identityKey);
            boolean deleted = transaction.executeInTransaction(new TransactionTemplate.SimpleDbWork<Boolean>() {
                @Override
                public Boolean execute(DbConnection con) throws SQLException {
                    deleteUrlsByApplication(index);
                    unlinkApplication(index);
                    deleteQuery.add(index);
                    // A missing application id still runs both URL steps, then returns false.
                    return con.update(deleteQuery) == 1;
                }
            });
            return deleted;
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, deleteQuery);
        }
    }

    @Override
    public void setApplicationUrls(int index, Collection<String> matchsers) {
        // Mirror of setCategoryUrls with category and application swapped. Only rows linked to a category
        // are kept, keyed by url string, and toMap throws on duplicates.
        Map<String, CategoryData> urlMap = loadUrls().stream()
                .filter(e -> e.getCatIndex() != -1)
                .collect(Collectors.toMap(e -> e.toString(), e -> e));

        Set<CategoryData> catUrls = new HashSet<>();
        for (String urlMatcher : matchsers) {
            CategoryData catData = new CategoryData(urlMatcher);
            if (catData.isValid()) {
                CategoryData entry = urlMap.remove(catData.toString());
                if (null != entry) {
                    // A matched row keeps its category index, so input c with row (c, 1200, 8)
                    // becomes (c, 1200, 5) for application 5.
                    catUrls.add(new CategoryData(urlMatcher, entry.getCatIndex(), index));
                } else {
                    catUrls.add(new CategoryData(urlMatcher, -1, index));
                }
            }
        }

        // Deletes only this application's rows with no category. Category-linked rows are kept and
        // overwritten by the upserts below.
        deleteUrlsByApplication(index);
        catUrls.stream().forEach(e -> addCategoryUrl(e.getCatIndex(), e.toString(), index));
        // Category-linked rows of this application missing from the input keep their category and
        // lose the application: (a, 1200, 5) becomes (a, 1200, -1).
        urlMap.values().stream()
                .filter(e -> e.getAppIndex() == index)
                .forEach(e -> addCategoryUrl(e.getCatIndex(), e.toString(), -1));
    }

    private CategoryInfo toCategoryInfo(dbRecord record) {
        // Columns are read by their upper-case names, so a renamed column would fail here for
        // every category lookup.
        final int catIndex = record.getNumberValue("CUSTOMCATEGORIES_ID").intValue();
        final int classification = record.getNumberValue("CLASSIFICATION").intValue();
        // CategoryInfo is always built with the visit flag true, so isCategoryVisit returns true for
        // any category found in the table and falls back to visit only for missing ids or failed
        // queries.
        final String name = record.getValue("CATEGORYNAME", (String) null);
        return new CategoryInfo(catIndex, name, classification,
                true);
    }

    private ApplicationInfo toApplicationInfo(dbRecord record) {
        // CATEGORY_ID is the parent category stored by addApplication or setApplication.
        final int appIndex = record.getNumberValue("CUSTOMAPPLICATIONS_ID").intValue();
        final int catIndex = record.getNumberValue("CATEGORY_ID").intValue();
        final String name = record.getValue("APPLICATIONNAME", (String) null);
        return new ApplicationInfo(appIndex, name, catIndex);
    }

    private CategoryData toCategoryData(dbRecord record) {
        // A null URL column passes null into CategoryData. Both indices may be -1 for a row linked
        // to nothing.
        final String urlValue = record.getValue("URL", (String) null);
        final int catIndex = record.getNumberValue("CATEGORYINDEX").intValue();
        final int appIndex = record.getNumberValue("APPLICATIONINDEX").intValue();
        return new CategoryData(urlValue, catIndex, appIndex);
    }

    /**
     * A category index with no rows gets no key at all, rather than an empty collection.
     */
    private Map<Integer, Collection<CategoryData>> groupUrlsByCategory(Collection<CategoryData> allUrls) {
        Multimap<Integer, CategoryData> assignedCategories = HashMultimap.create();
        for (CategoryData data : allUrls) {
            assignedCategories.put(data.getCatIndex(), data);
        }
        return assignedCategories.asMap();
    }

    /**
     * Uses put, so a later category with the same id replaces an earlier one instead of throwing
     * as mapApplicationsByIndex would.
     */
    private Map<Integer, CategoryInfo> mapCategoriesByIndex(Collection<CategoryInfo> categories) {
        Map<Integer, CategoryInfo> ret = new HashMap<>();
        for (CategoryInfo cat : categories) {
            ret.put(cat.getCatIndex(), cat);
        }
        return ret;
    }

    private Map<Integer, ApplicationInfo> mapApplicationsByIndex(Collection<ApplicationInfo> applications) {
        return applications.stream().collect(Collectors.toMap(e -> e.getAppIndex(), e -> e));
    }

    /**
     * Lives only in this adapter instance. It is never written to the database and clearAll does
     * not empty it. writeData reads it each time it runs.
     */
    private HashMap<Integer, Set<String>> urlSetsByIndex = new HashMap<>();

    @Override
    public int createPolicy(Set<String> matchers) {
        // Indices are handed out downwards from 65535
        int newIndex = 65535 - urlSetsByIndex.size();
        while (urlSetsByIndex.containsKey(newIndex)) {
            newIndex--;
        }
        // The caller's set is stored as it is, so later changes to that set show up in the next
        // writeData.
        urlSetsByIndex.put(newIndex, matchers);
        return newIndex;
    }

    @Override
    public void deletePolicy(int index) {
        // An index that was never handed out changes nothing.
        urlSetsByIndex.remove(index);
    }

    @Override
    public void addEntries(int appIndex, Collection<String> matchers) {
        // Each matcher is stored with appIndex as its category index and no application, and
        // invalid matchers are skipped by addCategoryUrl.
        for (String matcher : matchers) {
            // Each matcher is a separate upsert, so an existing row for the same URL loses its
            // application link and gets this index as its category.
            addCategoryUrl(appIndex, matcher, -1);
        }
    }
}
