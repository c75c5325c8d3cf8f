package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.utilProductPaths;

class DbManagerTest {

    private static DbConfig derby(Path dir, String alias) {
        DbConfig config = new DbConfig();
        config.setAlias(alias);
        config.setType("derby");
        config.setSchema("reports");
        config.setDatabaseLocation(dir.toString().replace('\\', '/'));
        return config;
    }

    private static void statement(String name, String sql, int params) {
        PreparedQuery query = new PreparedQuery();
        query.setSql(sql);
        query.setNumParams(params);
        DbManager.getInstance().addStatement(name, query);
    }

    @Test
    void namedStatementsRunThroughThePooledEmbeddedDatabase(@TempDir Path dir) throws SQLException {
        DbConfig config = derby(dir, "dbManagerTest");
        DbManager.getInstance().addConfig(config);
        statement("DbManagerTestInsert", "INSERT INTO settings(key_id, value) VALUES(?,?)", 2);
        statement("DbManagerTestSelect", "SELECT value FROM settings WHERE key_id = ?", 1);

        DbConnection db = DbManager.getInstance().getConfig("dbManagerTest").getConnection();
        db.execute("CREATE TABLE settings (key_id VARCHAR(64), value VARCHAR(256))");
        dbCall insert = new dbCall("DbManagerTestInsert");
        insert.add("language");
        insert.add("de");
        db.execute(insert);
        db.releaseConnection();

        DbConnection again = config.getConnection();
        dbCall select = new dbCall("DbManagerTestSelect");
        select.add("language");
        List<dbRecord> rows = again.query(select);
        again.releaseConnection();
        assertEquals(1, rows.size());
        assertEquals("de", rows.get(0).getValue("VALUE", (String) null));
    }

    @Test
    void aQuotedPropertiesSlotTakesANameWithAnApostrophe(@TempDir Path dir) throws SQLException {
        DbConfig config = derby(dir, "dbManagerTestQuoted");
        DbManager.getInstance().addConfig(config);
        statement("DbManagerTestQuotedSelect", "SELECT value FROM {0} WHERE key_id = '{1}'", 2);

        DbConnection db = config.getConnection();
        db.execute("CREATE TABLE owners (key_id VARCHAR(64), value VARCHAR(256))");
        db.execute("INSERT INTO owners(key_id, value) VALUES('O''Brien', 'sales')");
        dbCall select = new dbCall("DbManagerTestQuotedSelect");
        select.useSafePropertiesFormattingSet(false);
        select.add("owners");
        select.add("O'Brien");
        List<dbRecord> rows = db.query(select);
        db.releaseConnection();
        assertEquals(1, rows.size());
        assertEquals("sales", rows.get(0).getValue("VALUE", (String) null));
    }

    @Test
    void parametersAddedAtAnIndexAreBoundThere(@TempDir Path dir) throws SQLException {
        DbConfig config = derby(dir, "dbManagerTestIndex");
        DbManager.getInstance().addConfig(config);
        statement("DbManagerTestIndexSelect", "SELECT value FROM colours WHERE key_id = ? AND value = ?", 2);

        DbConnection db = config.getConnection();
        db.execute("CREATE TABLE colours (key_id VARCHAR(64), value VARCHAR(256))");
        db.execute("INSERT INTO colours(key_id, value) VALUES('sky', 'blue')");
        dbCall select = new dbCall("DbManagerTestIndexSelect");
        select.add("blue");
        select.addAll(0, List.of("sky"));
        List<dbRecord> rows = db.query(select);
        db.releaseConnection();
        assertEquals(1, rows.size());
    }

    @Test
    void savingOneConfigKeepsTheOthersInTheFile(@TempDir Path dir) throws IOException {
        String root = utilProductPaths.getRootDirectory();
        utilProductPaths.reset(dir.toString(), null);
        try {
            Files.createDirectories(Paths.get(utilProductPaths.getDbDirectory()));
            DbManager.getInstance().addConfig(derby(dir, "dbManagerTestKept"));
            assertTrue(DbManager.getInstance().saveConfig(derby(dir, "dbManagerTestSaved")));
            String file = Files.readString(Paths.get(DbManager.getInstance().getConfigFilePath()));
            assertTrue(file.contains("dbManagerTestSaved"));
            assertTrue(file.contains("dbManagerTestKept"));
        } finally {
            utilProductPaths.reset(root, null);
        }
    }

    @Test
    void anUnknownDatabaseTypeCannotConnect(@TempDir Path dir) {
        DbConfig unknown = derby(dir, "dbManagerTestUnknown");
        unknown.setType("oracle");
        SQLException e = assertThrows(SQLException.class, unknown::getConnection);
        assertTrue(e.getMessage().contains("Unknown type"));
    }

    @Test
    void aFailingTextQueryThrowsInsteadOfReturningNoRows(@TempDir Path dir) throws SQLException {
        DbConfig config = derby(dir, "dbManagerTestBadQuery");
        DbManager.getInstance().addConfig(config);
        DbConnection db = config.getConnection();
        db.execute("CREATE TABLE fruits (name VARCHAR(64))");
        assertThrows(SQLException.class, () -> db.query("SELECT colour FROM fruits"));
        db.releaseConnection();
    }
}
