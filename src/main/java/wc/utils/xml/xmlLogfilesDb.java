/*
 * Represents a database as a source of log entries and keeps its connection settings: port,
 * database name, username and password. Construction or init calls initDb, which picks a
 * connection generator from the parser configuration named by typeOfProxy.
 * updateLogfilesInformation lists the database entries and compares each entry's recorded record
 * count with the current count to set its status. It adds unseen entries to the shared logfiles
 * map under the lock, then hands the listing to syncData and putConfiguredData. toXml writes the
 * settings as set elements that the setters below read back.
 */
package wc.utils.xml;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import unnamed.AbstractJob;
import unnamed.NtlmUtils;
import unnamed.StringUtils;
import unnamed.LogfileImportData;
import unnamed.UserAccountStore;
import unnamed.DatabaseBasedConnectionConfig;
import unnamed.DatabaseConnectionConfig;
import unnamed.DatabaseEntriesComputation;
import unnamed.DatabaseFastSizeComputation;
import unnamed.LogConfigurationEngine;
import unnamed.TableBasedConnectionGenerator;
import unnamed.TimeBasedConnectionGenerator;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.event.LogfilesDatabaseErrorEvent;
import wc.utils.event.WCEventThread;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class xmlLogfilesDb extends xmlLogfiles {

	private static final String CURRENT_CLASS_NAME	= "xmlLogfilesDb";

	private String port 		= null;
	private String dbName 		= null;
	private String dbUsername 	= null;
	private String dbPassword 	= null;
	
	/**
	 * Time of the last error event that was successfully queued, or null if none has been; it
	 * limits listing-failure events to one per 24 hours.
	 */
	private Date lastDbErrorDate = null;

	/**
	 * Leaves every connection field null; dbEngine stays unset until init or dbEngineGet calls
	 * initDb.
	 */
	public xmlLogfilesDb() {
		super();
	}

	public xmlLogfilesDb(cfsCfgMaster cfsCfg, String fqdn, String alias, String port, String dbName, 
			String dbUsername, String dbPassword, int uid) {
		
		super(cfsCfg, fqdn, alias, "", uid);
		
		this.port = port;
		this.dbName = dbName;
		this.dbUsername = dbUsername;
		this.dbPassword = dbPassword;
		
		if(logging.getInstance().pdebugReady()) {
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, "constructor", "Setting up database connection to (" + alias + ")");
		}
		
		// The fields must be assigned first, because initDb reads port, username and password to
		// fill defaults and build the generator.
		this.initDb();
		
	}
	@Override
	public void init(cfsCfgMaster cfsCfg) {
		super.init(cfsCfg);
		// The generator is rebuilt only after super.init, from whatever typeOfProxy and path the
		// base init leaves.
		initDb();
	}
	@Override
	public boolean anyFiles() {
		try {
            // With a configuration, the result is true only if the entry listing is non-empty;
            // without one, it is the engine's readiness; an SQLException gives false.
            LogfileConfiguration lnfC = LogConfigurationEngine.getInstance().getConfiguration(this.typeOfProxy);
            if(lnfC != null) {
                boolean result = false;
                DatabaseEntriesComputation comp = new DatabaseEntriesComputation(dbEngine.findAccount(Optional.empty()), lnfC);
                result = comp.getListing().size() > 0;
                return result;                
            } else {
                return dbEngineGet().isReady();
            }
        } catch(SQLException sqle) {
            return false;
        }
	}

	/**
	 * A null job is ignored, so callers may pass null for untracked runs.
	 */
	private void updateJobInformation(AbstractJob jqd, final String DESC, final int PERC) {
		if(jqd != null) {
			jqd.setDescription(DESC);
			jqd.setPercent(PERC);
		}
	}
	@Override
	public void updateLogfilesInformation(AbstractJob jqd) {
		
		final String METHOD_NAME = "updateLogfilesInformation";
		
        // init some data
        
		this.firstStartTime = Long.MAX_VALUE;
		this.lastStopTime = 0L;

		// When XML_FILE is null nothing is listed or reported; only the two times above are reset.
		if(XML_FILE != null) {
		    
		    LogfileConfiguration lnfC = LogConfigurationEngine.getInstance().getConfiguration(this.typeOfProxy);
		    
			try {
				
				this.updateJobInformation(jqd, "Getting file listing for " +  path, 5);
				
				List<String> listing = new ArrayList<String>();
				
				// A failed listing leaves the list empty and the method goes on, so the loop is
				// skipped and syncData gets an empty list.
				try {
				    if(lnfC != null) {
				        DatabaseConnectionConfig dbc = dbEngine.findAccount(Optional.empty());				        
				        DatabaseEntriesComputation comp = new DatabaseEntriesComputation(dbc, lnfC);
				        comp.getListing().forEach(listing::add);
				    } else {
				        if(logging.getInstance().perrReady()) {
					        logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, "ERROR: config type \"" + this.typeOfProxy + "\" not found!");
				        }				        
				    }				    
				} catch (SQLException e) {
					Date currentTime = new Date();
					
					if(logging.getInstance().perrReady()) {
						logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, "ERROR: Getting db listing. " + e);
					}
					
					// An event needs a non-null alias and at least 86,400,000 ms since the last
					// queued one. For example, after an event queued at 10:00, a failure at 09:59
					// next day is suppressed but one at 10:01 is raised.
					if(null != this.alias
							&&
							(
								null == this.lastDbErrorDate
								||
								(currentTime.getTime() - this.lastDbErrorDate.getTime() > (1000L * 60L *60L *24L))
							)
					) { 
						
						LogfilesDatabaseErrorEvent lde = new LogfilesDatabaseErrorEvent();
						
						lde.setExceptionMessage(e.getMessage());
						lde.setEventDate(new Date());
						lde.setPort(this.port);
						lde.setServer(this.path);
						lde.setUsername(this.dbUsername);
						lde.setLogfileConfigurationAliasName(this.alias);
						
						// The date is recorded only if the queue accepts the event, so a rejected
						// event is tried again on the next failure.
						if(WCEventThread.getInstance().queueEvent(lde)) {
							this.lastDbErrorDate = currentTime;
						}
					}
				}

				if(logging.getInstance().pminReady()) {
					logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME, "Database (" + this.path + ") has (" + listing.size() + ") entries.");
				}
				
				this.updateJobInformation(jqd, "Retrieved file listing", 40);
				
				// Base for map keys: with path "db01" and entry "log1" the key is "db01", the
				// platform separator, then "log1"; no separator is added if path already ends in a
				// slash.
				StringBuffer sb = new StringBuffer();
				sb.append(this.path);
				if(!StringUtils.endsWithSlash(this.path)) {
					sb.append(utilProductPaths.getFileSeparator());
				}

				// Progress runs from 40 to under 55 as 40 + (int)(15 * queries / total). With four
				// entries it shows 40, 43, 47 and 51. With no entries the loop never divides.
				int percentThreshholdIteration 	= 40;
				int queries 					= 0;				
				int totalQueries 				= listing.size();
				
				for(String tmpServerFile : listing) {
					StringBuilder sb2 = new StringBuilder();
					sb2.append(sb);
					sb2.append(tmpServerFile);
					
					if(jqd != null) {
						if(jqd.isCancelled()) {
							if(logging.getInstance().pminReady()) {
								logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME, "Job cancelled, exit 1");
							}
							// After a cancel, syncData and putConfiguredData still run with the
							// full listing, but the later percent updates are skipped.
							jqd.setPercent(100);
							break;
						}
						this.updateJobInformation(jqd, "Checking " + sb2.toString(), percentThreshholdIteration + ((int)(15.0 * ((double)(queries++)) / totalQueries)));
					}
					
					StringBuffer diagnosis = new StringBuffer();
					
					if(isValidPrefix(tmpServerFile)) {
						// Each map access takes and releases the lock on its own, so the lookup
						// and a later put are not one atomic step.
						lock.acquireUninterruptibly();
						LogfileImportData obj = this.logfiles.get(sb2.toString());
						lock.release();
						if(obj == null) {
							// retry the lookup with the key derived by LogfileImportData
							LogfileImportData keyLookup = new LogfileImportData(sb2.toString(), this.prefix);
							lock.acquireUninterruptibly();
							obj = this.logfiles.get(keyLookup.getAlternateKey());
							lock.release();
						}
						if(obj != null) {
						    long currFileSize = 0L;
						    // The current size comes from a fast size computation through the
						    // account for this entry, or from countRecords when no configuration
						    // exists.
						    if(lnfC != null) {
						        DatabaseFastSizeComputation comp = new DatabaseFastSizeComputation(this.dbEngine.findAccount(Optional.of(tmpServerFile)), lnfC);
						        currFileSize = comp.getSize();
						    } else {
						        currFileSize = this.dbEngine.countRecords(tmpServerFile);
						    }
							
							// Status order: a changed count means updated; otherwise tampered,
							// then invalid, then old if both recorded times are non-zero, else
							// new. For example, recorded 500 and current 520 gives updated, while
							// 500 and 500 with both times set gives old.
							if(obj.getDataRecords() != currFileSize) {
								diagnosis.append("filesize!=recorded(").append(obj.getDataRecords()).append("),current(").append(currFileSize).append(")");
								obj.setStatusUpdated();
							} else {
								if(obj.isTampered()) {
									diagnosis.append("no change recorded size, file already tampered");
									obj.setStatusTampered();
								} else if(obj.isInvalid()) {
									diagnosis.append("no change recorded size, file already bad");
									obj.setStatusInvalid();
								} else if(obj.getFirstRecordedTime() != 0L && obj.getLastRecordedTime() != 0L) {
									diagnosis.append("no change to file");
									obj.setStatusOld();
								} else {
									diagnosis.append("timeframes not looked up-status new");
									obj.setStatusNew();
								}
							}
						} else {
							// The new entry is stored under the full path key, not the alternate
							// key, and is tagged with uid as its suffix.
							obj = new LogfileImportData(sb2.toString(), this.prefix, dbEngine);
							obj.setSuffix(this.uid);
							obj.setStatusNew();
							lock.acquireUninterruptibly();
							this.logfiles.put(sb2.toString(), obj);
							lock.release();
							diagnosis.append("file is new and valid since last check");
						}
						
					} else {
						// Entries with a non-matching prefix are neither added nor updated, though
						// they stay in the listing passed to syncData.
						diagnosis.append("file invalid prefix(").append(this.prefix).append(")");
					}
					if(logging.getInstance().pmedReady()) {
						logging.getInstance().pmed(CURRENT_CLASS_NAME, METHOD_NAME, "File(" + sb2.toString() + ")" + diagnosis.toString());
					}
				}
				
				this.syncData(jqd, listing);
				
				if(jqd != null && !jqd.isCancelled()) { jqd.setPercent(95); }
				
				this.putConfiguredData();

				if(jqd != null && !jqd.isCancelled()) { jqd.setPercent(100); }
				
			} catch (Throwable t) {
				// Any failure after listing ends the refresh here, so the percent is not raised to
				// 100.
				if(logging.getInstance().perrReady()) {
					logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, t.toString());
				}
				if(logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHOD_NAME, t);
				}
			}
		}
	}

	/**
	 * Writes the runtime class name so a reader recreates the same type. Port, uid and
	 * windowsDomainName are always written; windowsDomainName is the only value not passed through
	 * encodeHtmlAmpersand.
	 */
	@Override
	public String toXml() {
		StringBuffer sb = new StringBuffer();

		sb.append("\t<new class=\"").append(this.getClass().getName()).append("\">\n");

		sb.append("\t\t<set typeOfProxy=\"").append(StringUtils.encodeHtmlAmpersand(this.typeOfProxy)).append("\" />\n");
		sb.append("\t\t<set path=\"").append(StringUtils.encodeHtmlAmpersand(this.path)).append("\" />\n");

		sb.append("\t\t<set prefix=\"").append(StringUtils.encodeHtmlAmpersand(this.prefix)).append("\" />\n");
		sb.append("\t\t<set alias=\"").append(StringUtils.encodeHtmlAmpersand(this.alias)).append("\" />\n");

		if(this.dbUsername != null) sb.append("\t\t<set dbusername=\"").append(StringUtils.encodeHtmlAmpersand(this.dbUsername)).append("\" />\n");
		// The password is written as 0x and the hex of its UTF-8 bytes, which dbpasswordSet decodes.
		// Null username, password or database are left out entirely.
		if(this.dbPassword != null) sb.append("\t\t<set dbpassword=\"0x").append(NtlmUtils.toHexString(this.dbPassword.getBytes(StandardCharsets.UTF_8))).append("\" />\n");
		if(this.dbName != null) sb.append("\t\t<set database=\"").append(StringUtils.encodeHtmlAmpersand(this.dbName)).append("\" />\n");
		
		sb.append("\t\t<set port=\"").append(StringUtils.encodeHtmlAmpersand(this.port)).append("\" />\n");
		
		sb.append("\t\t<set uid=\"").append(StringUtils.encodeHtmlAmpersand(this.uid)).append("\" />\n");
		sb.append("\t\t<set windowsDomainName=\"").append(this.windowsDomainName).append("\" />\n");

		sb.append("\t</new>\n");

		return sb.toString();
	}
	
	/**
	 * Defaults apply only when port is null: the configured default port becomes its decimal
	 * string, and username or password are replaced only if null or empty. A configuration that is
	 * missing or not a DatabaseConfiguration falls back to a per-database generator without
	 * defaults.
	 */
	public final void initDb() {
		final String METHOD_NAME = "initDb";
		LogfileConfiguration lnfC = LogConfigurationEngine.getInstance().getConfiguration(this.typeOfProxy, true);
		if(lnfC != null && lnfC instanceof DatabaseConfiguration) {
			DatabaseConfiguration dlnfC = (DatabaseConfiguration) lnfC;
			// fallback for older parser config
			if(this.port == null) {
				if(logging.getInstance().pminReady()) {
					logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME, "Dealing with older parser config, set default values");
				}
				this.port = Integer.toString(dlnfC.defaultPortGet());
				
				if(this.dbUsername == null || dbUsername.isEmpty())
					this.dbUsername = dlnfC.defaultUsernameGet();
				
				if(this.dbPassword == null || dbPassword.isEmpty())
					this.dbPassword = dlnfC.defaultPasswordGet();
			}
			
			if(dlnfC.isNewDatabasePerLog()) {	// DB per file
				this.dbEngine = new DatabaseBasedConnectionConfig(this.path, this.port, this.dbUsername, this.dbPassword);
			} else if(dlnfC.isNewTablePerLog()) {	// Table per file 
				this.dbEngine = new TableBasedConnectionGenerator(this.path, this.port, this.dbName, this.dbUsername, this.dbPassword);
			} else {	// Time based
				this.dbEngine = new TimeBasedConnectionGenerator(this.path, this.port, this.dbName, this.dbUsername, this.dbPassword);
			}
		} else {	// default: DB per file
			this.dbEngine = new DatabaseBasedConnectionConfig(this.path, this.port, this.dbUsername, this.dbPassword);
		}

		
	}
    @Override 
	public boolean isDb() {
		return true;
	}
    /**
     * Builds the engine lazily on first use, so an instance made with the no-arg constructor still
     * gets one.
     */
    @Override
    public UserAccountStore dbEngineGet() {
        if(this.dbEngine == null) {
            initDb();
        }
        return this.dbEngine;
    }
    @Override
    public boolean isAnyCompressed() {
        return true;
    }
	/**
	 * Uses only the four connection fields; equals checks the same fields before deferring to
	 * super, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 71 * hash + Objects.hashCode(this.port);
		hash = 71 * hash + Objects.hashCode(this.dbName);
		hash = 71 * hash + Objects.hashCode(this.dbUsername);
		hash = 71 * hash + Objects.hashCode(this.dbPassword);
		return hash;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals an xmlLogfilesDb.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final xmlLogfilesDb other = (xmlLogfilesDb) obj;
		if (!Objects.equals(this.port, other.port)) {
			return false;
		}
		if (!Objects.equals(this.dbName, other.dbName)) {
			return false;
		}
		if (!Objects.equals(this.dbUsername, other.dbUsername)) {
			return false;
		}
		if (!Objects.equals(this.dbPassword, other.dbPassword)) {
			return false;
		}
		return super.equals(obj);
	}
	
	public final void portSet(String in) {
			this.port = in;
	}
	
	public final void databaseSet(String in) {
			this.dbName = in;
	}
	
	public final void dbusernameSet(String in) {
			this.dbUsername = in;
	}
	
	/**
	 * A value starting with "0x" is read as hex of UTF-8 bytes, matching toXml; any other value is
	 * stored as given. Input must not be null, since in.equals is called on it.
	 */
	public final void dbpasswordSet(String in) {
		if(!in.equals("") && in.startsWith("0x")) {
			this.dbPassword = new String(NtlmUtils.hexStringToBytes(in), StandardCharsets.UTF_8);
		} else {
			this.dbPassword = in;
		}
	}
	public final void queryFileSet(String in) {
	}	
	
	public final String portGet() {
		return this.port;
	}
	
	public final String databaseGet() {
		return this.dbName;
	}
	
	public final String dbusernameGet() {
		return this.dbUsername;
	}
	
	/**
	 * Returns the decoded password, not the hex form that toXml writes.
	 */
	public final String dbpasswordGet() {
		return this.dbPassword;
	}
}
