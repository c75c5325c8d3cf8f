package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Provides connections to one database, reusing pooled connections to keep the number of open
 * connections down. This class keeps the settings for one connection to a database.
 */

public class DatabasePool {
	
	/**
	 * Log tag shared by the static helpers and releaseConnection in this class.
	 */
	private static final String				poolTag					= "dbConnectionPool";
	
	/**
	 * The string to use to create the database connection.
	 */
	private String url;
	/// A second url that is connected to when the pool is reconfigured or shut down
	private String previousUrl;

	/**
	 * Tracks whether a pooled connection is in use, whether it is an overflow connection and when it
	 * was last requested.
	 */
	@SuppressWarnings("WeakerAccess")
	private class ConnectionInfo {

		/**
		 * If this flag is set to true then this connection is in use someone else should not use it
		 */
		private boolean inUse;
		/**
		 * If this connection should not be put back in the connection pool
		 */
		private boolean overflow;
		/**
		 * The last time that this connection was asked for
		 */
		private long lastUsed;

		/**
		 * A busy connection takes its timestamp from markInUse; an idle one is stamped here, so
		 * lastUsed is always set.
		 */
		public ConnectionInfo(boolean busy, boolean overflow) {
			this.overflow = overflow;
			if (busy) {
				markInUse();
			} else {
				markIdle();
				lastUsed = System.currentTimeMillis();
			}
		}

		public final boolean getInUse() {
			return inUse;
		}

		/**
		 * lastUsed is stamped only here and in the idle constructor path, so it records the last
		 * borrow, not the last return.
		 */
		public final void markInUse() {
			inUse = true;
			lastUsed = System.currentTimeMillis();
		}

		/**
		 * lastUsed is left alone, so an idle connection keeps the time it was last borrowed.
		 */
		public final void markIdle() {
			inUse = false;
		}

		public final long getLastUsed() {
			return lastUsed;
		}

		public final boolean getOverflow() {
			return overflow;
		}
	}

	/**
	 * If this flag is true there is a problem with our connection to the database
	 */
	private boolean errorFlag = false;

	/**
	 * Message that describes the status for our connection to the database
	 */
	private static String errorMessage = "";

	/**
	 * The maximum number of connections kept in the pool.
	 */
	private int maxConnections = 5;

	/**
	 * All of the connections currently opened with the database.
	 */
	private HashMap<Connection, ConnectionInfo> connections;

	/**
	 * The timer that keeps the connection cleaner running
	 */
	private Timer cleanupTimer;

	/**
	 * A lock that you can only have by itself to modify the database connection
	 */
	private ConnectionLock lock = new ConnectionLock(1);

	/**
	 * This class is used to test for "hung", "closed", or connections that aren't being returned to the
	 * pool.  Any connection that doesn't work any more gets pulled from the pool and removed.
	 */
		
	private class ConnectionCleaner extends TimerTask {
		
		private static final String cleanerTag		= "connectionCleaner";

		private void closeQuietly(Connection connection) {
			try {
				connection.close();
			} catch (Exception e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(cleanerTag, "run:closing connection:", e);
				}
			}
		}

		/**
		 * The actual method that removes bad connections from the database connection pool. Any closed
		 * connection, and anything that is marked as in use and hasn't been requested within the timeout,
		 * gets closed and removed. Any idle connection that doesn't return metadata from a database call
		 * also gets closed and removed from the pool.
		 */
		@Override /// TimerTask
		public void run() {
			final String methodName = "run";

			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(cleanerTag, methodName, "Connection cleaner waking up...");
			}

			try {
				// Waits at most one minute for the lock so the timer thread does not block behind
				// a long holder.
				if (lock.tryAcquire(1, TimeUnit.MINUTES)) {
					try {
					Iterator<Map.Entry<Connection, ConnectionInfo>> iterator = connections.entrySet().iterator();

					while (iterator.hasNext()) {
						Map.Entry<Connection, ConnectionInfo> entry = iterator.next();
						ConnectionInfo value = entry.getValue();

						boolean connectionClosed;
						try {
							// A connection whose closed state cannot be read is treated as closed.
							connectionClosed = entry.getKey().isClosed();
						} catch (SQLException e) {
							connectionClosed = true;
						}

						if (connectionClosed) {
							if (logging.getInstance().perrReady()) {
								logging.getInstance().perr(cleanerTag, methodName, "Reclaiming connection that is now closed.");
							}
							closeQuietly(entry.getKey());
							iterator.remove();
						}
						else if (value.getInUse() && (System.currentTimeMillis() - value.getLastUsed()) > DbUtil.connectionTimeout) {
							if (logging.getInstance().perrReady()) {
								logging.getInstance().perr(cleanerTag, methodName, "Reclaiming connection last requested: " + DbUtil.formatTime(value.getLastUsed()));
							}
							closeQuietly(entry.getKey());
							iterator.remove();
						}
						else if (!value.getInUse()) {
							// Only idle connections are probed, so a connection a borrower holds
							// is never touched by the cleaner.
							try {
								entry.getKey().getMetaData();
							} catch (SQLException e) {
								if (logging.getInstance().perrReady()) {
									logging.getInstance().perr(cleanerTag, methodName, "Reclaiming connection cause of exception: " + e);
								}
								closeQuietly(entry.getKey());
								iterator.remove();
							}
						}
					}
					} finally {
						lock.release();
					}
				}
			} catch (InterruptedException e) {
				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(cleanerTag, methodName, "Cleaner was interrupted!!!");
				}
			} catch (Exception e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(cleanerTag, methodName, "ERROR: During cleanup of connections. " + e);
					logging.getInstance().perrStackTrace(cleanerTag, methodName, e);
				}
			}
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(cleanerTag, methodName, "Connection cleaner sleeping...");
			}
		}
	}

	/**
	 * Constructor
	 * @param numberOfConnections
	 * 		The number of connections needed. If this number is less than 1, the connections used is set to
	 *    5
	 */
	public DatabasePool(int numberOfConnections) {
		if (numberOfConnections > 0) {
			this.maxConnections = numberOfConnections;
		}
		
		// Twice the limit leaves room for overflow connections, which are also stored in the map
		// while borrowed.
		this.connections = new HashMap<>(this.maxConnections * 2);
		
		this.url = "";
		this.previousUrl = null;
		
		// One minute in milliseconds (60000). The cleaner first runs after 10 minutes and then
		// every 10 minutes.
		long minute = 1000 * 60;
		
		// A daemon timer, so the cleaner does not keep the JVM alive.
		this.cleanupTimer = new Timer(true);
		this.cleanupTimer.scheduleAtFixedRate(new ConnectionCleaner(), 10 * minute, 10 * minute);
	}

	/**
	 * Points the pool at a new database url, closing all connections opened with the old one.
	 *
	 * @param theUrl the new database url
	 * @param previousUrl the url connected to on the next reconfigure or shutdown
	 *
	 */
	public void reconfigure(String theUrl, String previousUrl) {
		// url starts as "", so the first call with any other url always reconfigures. Calling
		// again with the same url does nothing.
		if (!this.url.equals(theUrl)) {
			lock.acquireUninterruptibly();

			// Close every connection opened with the old url
			for (Connection connection : connections.keySet()) {
				try {
					connection.close();
				} catch (Exception e) {
					// ignored
				}
			}
			connections.clear();
			if (this.previousUrl != null) {
				// This runs before the fields are replaced, so it uses the previousUrl given on
				// the earlier call. The returned connection is not kept, and failures are ignored.
				try {
					DriverManager.getConnection(this.previousUrl);
				} catch (Exception e) {
					// ignored
				}
			}
			this.url = theUrl;
			this.previousUrl = previousUrl;
			// The check opens its own connection, not a pooled one, and sets errorFlag while the
			// lock is still held.
			this.errorFlag = hasConnectionError(this.url);

			if (this.errorFlag) {
				loggingEvent.systemError("Opened (" + url + ") -> (" + this.errorFlag + ")");
			} else {
				loggingEvent.system("Opened (" + url + ") -> (" + this.errorFlag + ")");
			}
			lock.release();
		}
	}

	/**
	 * Get a database connection from the pool. An idle pooled connection is reused when possible,
	 * otherwise a new connection is opened.
	 *
	 * @return a Connection obtained from resource pool
	 *
	 * @exception SQLException SQL Exception
	 */
	public Connection getConnection() throws SQLException {
		return borrowConnection(false);
	}

	/**
	 * Get a database connection from the connection pool.
	 *
	 * @param renew If the renew flag is set, no pooled connection is
	 *              reused and a new one is always opened.
	 * @return a Connection obtained from resource pool
	 * @exception SQLException SQL Exception
	 */
	public Connection borrowConnection(boolean renew) throws SQLException {
		Connection result = null;

		if (!renew) {
			// Check to see if we can use an existing connection
			this.lock.acquireUninterruptibly();
			try {
			Iterator<Map.Entry<Connection, ConnectionInfo>> iterator = this.connections.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Connection, ConnectionInfo> entry = iterator.next();
				// Validity wait is 5 seconds per entry. An invalid entry is dropped from the map
				// during the scan.
				if (entry.getKey().isValid(5)) {
					ConnectionInfo value = entry.getValue();

					if (!value.getInUse()) {
						// Reuse the first idle connection
						result = entry.getKey();
						value.markInUse();
						break;
					}
				} else {
					iterator.remove();
				}
			}
			} finally {
				this.lock.release();
			}
		}

		if (result == null) {
			// Opened outside the lock so a slow connect does not block other borrowers.
			result = DriverManager.getConnection(this.url);

			// If the pool is over its limit, the new connection is marked as "overflow", which means it
			// will be closed when it is returned.
			this.lock.acquireUninterruptibly();
			// Counts the new connection itself. With a limit of 5 and 5 entries, 6 > 5, so it is
			// overflow and is closed when returned.
			this.connections.put(result, new ConnectionInfo(true, ((this.connections.size() + 1) > this.maxConnections)));
			this.lock.release();
		}

		return result;
	}

	/**
	 * Closes all of the database connections in the pool and stops the cleanup timer. Exceptions are
	 * ignored.
	 */
	public void shutdown() {
		this.lock.acquireUninterruptibly();
		for (Map.Entry<Connection, ConnectionInfo> entry : this.connections.entrySet()) {
			try {
				entry.getKey().close();
			} catch (SQLException e) {
				// ignored
			}
		}
		this.connections.clear();
		this.errorFlag = false;
		if (this.previousUrl != null) {
			try {
				DriverManager.getConnection(this.previousUrl);
			} catch (Exception e) {
				// ignored
			}
		}
		this.lock.release();
		
		// Cancelled after the lock is released. cleanupTimer is null from here on.
		this.cleanupTimer.cancel();
		this.cleanupTimer = null;
	}

	/**
	 * For the database that is configured with this pool - call out to the database and determine the state
	 * of that database connection.
	 *
	 * @return boolean. True if the database is NOT in a working state or no url is set. False if the
	 * database is in a working state.
	 */

	public final boolean checkUrl() {
		boolean dbError = true;
		// No url set counts as an error without trying to connect.
		if (!this.url.equals("")) {
			dbError = hasConnectionError(this.url);
		}
		return dbError;
	}

	/**
	 * Returns true if the database is NOT in a working state. False if the database is in a working state
	 *
	 * @param connectionUrl - the database URL to the database we want to check
	 * @return boolean. True if the database is NOT in a working state. False if the database is in a
	 * working state
	 */

	public static boolean hasConnectionError(String connectionUrl) {
		boolean result = true;
		// errorMessage is static and shared by every pool. It is cleared on each check, so it
		// describes only the latest failure.
		DatabasePool.errorMessage = "";

		Connection db = null;
		try {
			db = DriverManager.getConnection(connectionUrl);
			db.getMetaData();
			result = false;
		} catch (SQLException sqle) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(DatabasePool.poolTag, "isErrorCheck", "ERROR: \"" + connectionUrl + "\". (" + sqle + ")");
				logging.getInstance().perrStackTrace(DatabasePool.poolTag, "isErrorCheck", sqle);
				// The message is only filled when error logging is enabled. Non-SQL exceptions
				// leave it empty.
				DatabasePool.setErrorMessage(DatabasePool.getSqlState(sqle), sqle.getMessage());
				logging.getInstance().perr(DatabasePool.poolTag, "isErrorCheck", DatabasePool.errorMessage);
			}
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(DatabasePool.poolTag, "isErrorCheck", "ERROR: \"" + connectionUrl + "\". (" + e + ")");
				logging.getInstance().perrStackTrace(DatabasePool.poolTag, "isErrorCheck", e);
			}
		} finally {
			if (db != null) {
				try {
					// The connection was only opened for the check
					db.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	private static void setErrorMessage(String sqlState, String causedBy) {
		// A null SQL state leaves the message as it was.
		if (sqlState != null) {
			switch (sqlState) {
				case "XSLAO":
					DatabasePool.errorMessage = "The database is corrupted and the only recourse is to recover from backup.";
					break;
				case "08S01":
					DatabasePool.errorMessage = "Could not establish a connection to the database. Please verify the MySQL or SQLServer service is running.";
					break;
				default:
					DatabasePool.errorMessage = "The database is in error state (" + sqlState + "). Error: " + causedBy;
					break;
			}
		}
	}

	/**
	 * Gets the lowest level SQL State of an exception.
	 *
	 * @param e a SQLException
	 * @return The sql state of the deepest nested SQLException object
	 */
	public static String getSqlState(SQLException e) {
		// Follows the getNextException chain to its end. If the last state is null, null is
		// returned even when an earlier state was set.
		String returnState = e.getSQLState();

		SQLException nextException = e.getNextException();
		while (nextException != null && (nextException instanceof SQLException)) {
			returnState = nextException.getSQLState();
			nextException = nextException.getNextException();
		}

		return returnState;
	}

	/**
	 * Close a database connection and get a newly opened one in its place.
	 *
	 * @param connection to close
	 * @return a newly opened Connection
	 *
	 * @exception SQLException if the new connection cannot be opened
	 */
	public Connection renewConnection(Connection connection) throws SQLException {
		// Force-closes the old connection first, then asks for renew so no pooled connection is
		// reused.
		this.releaseConnection(connection, true);
		return this.borrowConnection(true);
	}

	/**
	 * Return a database connection to the pool when we are done with it
	 *
	 * @param connection to return to the pool
	 */
	public void returnConnection(Connection connection) {
		this.releaseConnection(connection, false);
	}

	/**
	 * Return a database connection to the pool when we are done with it
	 *
	 * @param connection to return to the pool
	 * @param forceClose Whether the connection should be rejected and closed.
	 *
	 */
	public void releaseConnection(Connection connection, boolean forceClose) {
		// An already closed connection, or one whose state cannot be read, is treated as a forced
		// close.
		if (!forceClose) {
			try {
				forceClose = connection.isClosed();
			} catch (SQLException e) {
				forceClose = true;
			}
		}

		this.lock.acquireUninterruptibly();
		ConnectionInfo info = this.connections.get(connection);
		// A connection the pool does not track is treated as overflow, so it is closed rather than
		// added.
		if (info == null) {
			info = new ConnectionInfo(false, true);
		}

		if (forceClose || info.getOverflow()) {
			this.connections.remove(connection);
			if (logging.getInstance().pdebugReady()) {
				logging.getInstance().pdebug("dbConnectionPool", "releaseConnection", "Removing connection. forcedClose(" + forceClose + ")");
			}
		} else {
			info.markIdle();
		}
		this.lock.release();

		// The close happens after the lock is released so a slow close does not block other
		// callers.
		if (forceClose || info.getOverflow()) {
			try {
				connection.close();
			} catch (Exception e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(DatabasePool.poolTag, "releaseConnection", "ERROR:(" + e + ")");
					logging.getInstance().perrStackTrace(DatabasePool.poolTag, "releaseConnection", e);
				}
			}
		}
	}

	/**
	 * Getter for errorFlag -- true if the db is having a problem, false otherwise
	 *
	 * @return true if the db is having a problem, false otherwise
	 *
	 */
	public boolean getErrorFlag() {
		return this.errorFlag;
	}

	/**
	 * Getter for errorMessage
	 *
	 * @return error message problem with the db
	 *
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	
}
