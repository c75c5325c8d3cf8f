/*
 * Runs units of database work inside a transaction bound to the current thread and keyed by a
 * DeviceAddress. currentTransaction gives each thread one Transaction object that is reused across
 * calls. executeInTransaction joins that transaction when it is active for the same key; when it
 * is active for another key, it commits it first. Otherwise it begins a new one, runs the work,
 * and then commits, or rolls back on failure. A Transaction must be begun before it can commit;
 * commit and rollback both release the connection and clear the active flag.
 */
package unnamed;

import java.sql.SQLException;

import wc.utils.database.dbCall;

/**
 * Allows callers to perform a series of database related work using the same
 * transaction, essentially joining an existing transaction or creating a new one.
 */
public class TransactionTemplate {

    /**
     * Provides transactions on a per/thread basis.
     */
    public static class Transaction {
        /**
         * True only between a successful begin and the next commit or rollback.
         */
        private boolean active = false;
        private DbConnection connection;
        private boolean logToStdOut = Boolean.valueOf( System.getProperty( "wc.config.adapter.cloud.db.TransactionWrapper.isLogToStdOut" ));
        /**
         * Key the active transaction was opened for; matchesKey compares it with the key of a
         * later caller.
         */
        private DeviceAddress key;

        /**
         * Throws when a transaction is already active. If config lookup or beginTransaction fails,
         * any obtained connection is rolled back and released, and a rollback error is chained
         * onto the original exception before that exception is rethrown.
         */
        public void begin( DeviceAddress key ) throws SQLException {
            if(active) {
                throw new SQLException("There is already an active transaction.");
            }
            connection = null;
            try {
                DbConfig dbConfig = ConfigProvider.getInstance().getCustomerConfig(key);
                if(null == dbConfig) {
                    throw new SQLException("Unable to get database configuration: " + key);
                }
                connection = dbConfig.getConnection();
                connection.beginTransaction();
                currentTransaction.set(this);
                this.key = key;
                // Set last, so any failure above leaves the transaction inactive.
                active = true;
            } catch(SQLException se) {
                if(null!= connection) {
                    try {
                        connection.rollback();
                    } catch(SQLException ignore) {
                        se.setNextException(ignore);
                    }
                    connection.releaseConnection();
                }
                throw se;
            }
        }

        /**
         * Returns true only when this call started the transaction, which tells the caller it owns
         * the commit.
         */
        public boolean beginIfNotActive(DeviceAddress key) throws SQLException {
            if(null == connection || !active) {
                begin( key );
                return true;
            }
            return false;
        }

        /**
         * Throws IllegalStateException when no connection is held or the transaction is inactive.
         */
        public void requireActive(String message) {
            if(null == connection || !active) {
                throw new IllegalStateException("Unable to join transaction - none currently active.");
            }
        }

        /**
         * Returns false when nothing is active or the rollback fails; in both outcomes of an
         * attempted rollback, the connection is released and active is cleared.
         */
        public boolean rollback() {
            if(null == connection) {
                return false;
            }
            if(!active) {
                return false;
            }
            boolean ret = true;
            try {
                connection.rollback();
            } catch(SQLException ignore) {
                ret = false;
            } finally {
                if(null != connection) {
                    connection.releaseConnection();
                }
                active = false;
            }
            return ret;
        }

        /**
         * Throws if begin never supplied a connection and returns quietly if the transaction is
         * already finished. If endTransaction fails, it rolls back, chains any rollback error, and
         * rethrows; the finally block always clears active and releases the connection.
         */
        public void commit() throws SQLException {
            if(null == connection) {
                throw new SQLException("Not valid connection to commit.");
            }
            if(!active) {
                return;
            }
            try {
                connection.endTransaction();
            } catch(SQLException se) {
                if(null!= connection) {
                    try {
                        connection.rollback();
                    } catch(SQLException ignore) {
                        se.setNextException(ignore);
                    }
                }
                throw se;
            } finally {
                active = false;
                if(null != connection) {
                    connection.releaseConnection();
                }
            }
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Null-safe equality, so two null keys match.
         */
        public boolean matchesKey(DeviceAddress account) {
            return key == account || (key != null && key.equals(account));
        }
    }

    /**
     * Interface used by the transaction template to allow the caller to do
     * a unit of work.
     */
    public interface DbWork<T> {
        /**
         * Execute the work, return the result.
         */
        public T execute(DbConnection connection) throws SQLException;

        /**
         * SimpleDbWork returns null here.
         */
        public dbCall getDbCall();

    }

    /**
     * initialValue creates each thread's Transaction on first access; later calls on that thread
     * reuse the same object.
     */
    public static final ThreadLocal<Transaction> currentTransaction = new ThreadLocal<Transaction>() {
        @Override
        public Transaction initialValue() {
            return new Transaction();
        }
    };

    private DeviceAddress key;

    public TransactionTemplate(DeviceAddress key) {
        this.key = key;
    }

    public abstract static class SimpleDbWork<T> implements DbWork<T> {

        @Override
        public abstract T execute(DbConnection connection) throws SQLException;

        @Override
        public dbCall getDbCall() {
            return null;
        }

    }

    /**
     * Example: if the thread is active for key A and this template holds key B, A is committed and
     * a new transaction for B begins. A nested call with the same key runs on the existing
     * connection and returns without committing, leaving the commit to the call that began the
     * transaction.
     */
    public <T> T executeInTransaction(SimpleDbWork<T> work) throws SQLException {
        if(null == work) {
            throw new NullPointerException();
        }

        boolean inTransaction = currentTransaction.get().isActive();
        if(inTransaction && ! currentTransaction.get().matchesKey(key)) {
            currentTransaction.get().commit();
            inTransaction = false;
        }

        if(inTransaction) {
            return work.execute(currentTransaction.get().connection);
        } else {
            currentTransaction.get().begin(key);
            Object result;
            try {
                result = work.execute(currentTransaction.get().connection);
            } catch (Exception e) {
                currentTransaction.get().rollback();
                // Any exception from the work, including an SQLException, is wrapped in a new
                // SQLException after the rollback, so the original is its cause.
                throw new SQLException(e);
            }

            // A commit failure propagates to the caller after commit's own rollback attempt.
            currentTransaction.get().commit();
            return (T) result;
        }
    }
}
