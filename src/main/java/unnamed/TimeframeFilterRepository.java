/*
 * Stores time frame filters in database tables: one header row per filter and one data row per
 * day. reset registers the named SQL statements with DbManager, skipping any name already
 * registered, and the other methods refer to them by name, so reset has to have run first. Each
 * read or write runs inside a TransactionTemplate call and wraps an SQLException together with the
 * statement involved. Reads turn the joined rows into filters through buildFilter. getFilterByName
 * resolves a filter by uid, then name, then the one named Default, and updateFilter and
 * createFilter hand off to the TimeframeFilterFactory field.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;
import wc.utils.timeframes.filter.TimeframeFilter;

/** 
 * TimeframeFilter store that saves a filter in the timeframefilter table and
 * its data in the timeframefilter_data table, one row per day.
 */
public class TimeframeFilterRepository extends AbstractReportProvider implements TimeframeFilterStore2 {
	private static final String LOG_SOURCE = "TimeframeFilterCloudAdapter";
	
	/**
	 * The factory is built with this repository, and updateFilter and createFilter delegate to it.
	 */
	private final TimeframeFilterFactory cloudStore = new TimeframeFilterFactory(this);

	public TimeframeFilterRepository(DeviceAddress identityKey) {
		super(identityKey);
	}
	
	@Override
	public void reset() {
		// Each statement is added only when its name is not yet registered, so calling reset again
		// leaves existing statements in place.
		if (DbManager.getInstance().getStatement("SelectTimeframeFilterQuery") == null) {
			PreparedQuery pQuery = new PreparedQuery();
			// The comma join returns one row per data row. A filter with no timeframefilter_data
			// rows is therefore not found by any of the three select statements.
			pQuery.setSql("SELECT * FROM timeframefilter, timeframefilter_data WHERE timeframefilter_id = ? AND timeframefilter_data.timeframefilter_fk = timeframefilter.timeframefilter_id");
			pQuery.setNumParams(1);
			DbManager.getInstance().addStatement("SelectTimeframeFilterQuery", pQuery);
		}
		if (DbManager.getInstance().getStatement("SelectTimeframeFiltersByTypeQuery") == null) {
			// SelectTimeframeFiltersByTypeQuery
			PreparedQuery pQuery = new PreparedQuery();
			// ORDER BY keeps each filter's rows next to each other, which listFilters relies on to
			// split the result into separate filters.
			pQuery.setSql("SELECT * FROM timeframefilter, timeframefilter_data WHERE type = ? AND timeframefilter_data.timeframefilter_fk = timeframefilter.timeframefilter_id ORDER BY timeframefilter.timeframefilter_id");
			pQuery.setNumParams(1);
			DbManager.getInstance().addStatement("SelectTimeframeFiltersByTypeQuery", pQuery);
		}
		if (DbManager.getInstance().getStatement("SelectTimeframeFilterByNameQuery") == null) {
			// SelectTimeframeFilterByNameQuery
			PreparedQuery pQuery = new PreparedQuery();
			pQuery.setSql("SELECT * FROM timeframefilter, timeframefilter_data WHERE name = ? AND type = ? AND timeframefilter_data.timeframefilter_fk = timeframefilter.timeframefilter_id");
			pQuery.setNumParams(2);
			DbManager.getInstance().addStatement("SelectTimeframeFilterByNameQuery", pQuery);
		}
		if (DbManager.getInstance().getStatement("InsertTimeframeFilterQuery") == null) {
			PreparedQuery pQuery = new PreparedQuery();
			pQuery.setSql("INSERT INTO timeframefilter (type, name, flags, owner) VALUES (?, ?, ?, ?)");
			pQuery.setNumParams(4);
			DbManager.getInstance().addStatement("InsertTimeframeFilterQuery", pQuery);
		}
		if (DbManager.getInstance().getStatement("InsertTimeframeFilterDataQuery") == null) {
			PreparedQuery pQuery = new PreparedQuery();
			pQuery.setSql("INSERT INTO timeframefilter_data (timeframefilter_fk, day, firstHalfHourFlags, secondHalfHourFlags) VALUES (?, ?, ?, ?)");
			pQuery.setNumParams(4);
			DbManager.getInstance().addStatement("InsertTimeframeFilterDataQuery", pQuery);
		}
		if (DbManager.getInstance().getStatement("UpdateTimeframeFilterQuery") == null) {
			PreparedQuery pQuery = new PreparedQuery();
			pQuery.setSql("UPDATE timeframefilter SET type =?, name=?, flags=?, owner=? WHERE timeframefilter_id = ?");
			pQuery.setNumParams(5);
			DbManager.getInstance().addStatement("UpdateTimeframeFilterQuery", pQuery);
		}
		if (DbManager.getInstance().getStatement("DeleteTimeframeFilterQuery") == null) {
			PreparedQuery pQuery = new PreparedQuery();
			// Only the header row is deleted here. Data rows have their own delete statement,
			// which idOf uses when it rewrites a filter's data.
			pQuery.setSql("DELETE FROM timeframefilter WHERE timeframefilter_id = ?");
			pQuery.setNumParams(1);
			DbManager.getInstance().addStatement("DeleteTimeframeFilterQuery", pQuery);
		}
		if (DbManager.getInstance().getStatement("DeleteTimeframeFilterDataQuery") == null) {
			PreparedQuery pQuery = new PreparedQuery();
			pQuery.setSql("DELETE FROM timeframefilter_data WHERE timeframefilter_fk = ?");
			pQuery.setNumParams(1);
			DbManager.getInstance().addStatement("DeleteTimeframeFilterDataQuery", pQuery);
		}
	}

	@Override
	public TimeframeFilter getFilterById(int id) {
		// Returns null when no rows come back, because buildFilter maps an empty list to null.
		final dbCall call = new dbCall("SelectTimeframeFilterQuery");
		try {
			TimeframeFilter filter = new TransactionTemplate(identityKey).executeInTransaction(
			        new TransactionTemplate.SimpleDbWork<TimeframeFilter>() {
				        @Override
				        public TimeframeFilter execute(DbConnection conn) throws SQLException {
				            call.add(id);
				            ArrayList<dbRecord> returned = conn.query(call);
				            return buildFilter(returned);
				        }				
			        });
            return filter;
		} catch (SQLException sqle) {
		    throw SqlQueryException.wrap(sqle, call);
		}
	}

	@Override
	public Collection<TimeframeFilter> listFilters(final TimeframeFilter.Action type) {
		final dbCall call = new dbCall("SelectTimeframeFiltersByTypeQuery");
		try {
			Collection<TimeframeFilter> filters = new TransactionTemplate(identityKey).executeInTransaction(
			        new TransactionTemplate.SimpleDbWork<Collection<TimeframeFilter>>() {
				        @Override
				        public Collection<TimeframeFilter> execute(DbConnection conn) throws SQLException {
				            call.add(type.ordinal());
				            List<dbRecord> returned = conn.query(call);

				            // Turn the returned list into filters
				            List<dbRecord> thisFilter = new ArrayList<dbRecord>();
				            List<TimeframeFilter> ret = new ArrayList<TimeframeFilter>();
				            // beginOncreenshotId holds the uid of the previous row, with -1
				            // meaning no row has been seen yet. When the uid changes, the rows
				            // collected so far form one filter. For example, rows with uids 3, 3,
				            // 5 build filter 3 on reaching the 5, and filter 5 after the loop.
				            int beginOncreenshotId = -1;
				            for (dbRecord rec : returned) {
				                int tfid = rec.getNumberValue("TIMEFRAMEFILTER_ID").intValue();
				                if (beginOncreenshotId != -1 && beginOncreenshotId != tfid) {
				                    ret.add(buildFilter(thisFilter));
				                    // The list can be cleared and reused because buildFilter has
				                    // already read it and does not keep it.
				                    thisFilter.clear();
				                }
				                thisFilter.add(rec);
				                
				                beginOncreenshotId = tfid;
				            }
				            
				            // The rows of the last filter
				            if (!thisFilter.isEmpty()) {
				                ret.add(buildFilter(thisFilter));                
				            }

				            return ret;
				        }				
			        });
			return filters;
		} catch (SQLException sqle) {
		    throw SqlQueryException.wrap(sqle, call);
		}
	}

    @Override
    public TimeframeFilter getFilterByName(String name) {
        String methodname = "findMatchingReportingConfiguration"; //$NON-NLS-1$

        // uid is -1 when name is not a number. The name search below runs only when uid is -1, so
        // a numeric name with no matching uid goes straight to the default.
        int uid = IntParser.parseInt(-1, name);
        TimeframeFilter tfc = null;
        // cycle through the list of timeframes and see if we can find a match by uid
        for (TimeframeFilter timeframe : listFilters(TimeframeFilter.Action.REPORT)) {
            if (timeframe.getUid() == uid) {
                tfc = timeframe;
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(LOG_SOURCE, methodname,
                            "Found timeframe uid (" + tfc.getUid() + ").");
                }
                break;
            }
        }

        // did we find a match by uid?
        if (tfc == null && uid == -1) {
            // if we get here, we were unable to match by uid, now we will try to match by name
            for (TimeframeFilter timeframe : listFilters(TimeframeFilter.Action.REPORT)) {
                // Names are compared ignoring case, and the first match in uid order wins.
                if (timeframe.getName().equalsIgnoreCase(name)) {
                    tfc = timeframe;
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(LOG_SOURCE, methodname,
                                "Matched old stored timeframe configuration of (" + name + ") to new uid (" + timeframe.getUid() + ")");
                    }
                    break;
                }
            }
        }

        // did we find a match after trying by both names an uid? if not, then we get the default when requesting the configuration
        if (tfc == null) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(LOG_SOURCE, methodname,
                        "Did not find any timeframe configurations matching uid or name (" + name + "), using Default.");
            }
            // The fallback is the REPORT filter named Default, which is null when none is stored.
            tfc = findFilter(TimeframeFilter.Action.REPORT);
        }
        return tfc;
    }

	@Override
	public int updateFilter(TimeframeFilter.Action type, TimeframeFilter thisTimeFrame, String name) {
		return cloudStore.getOrCreateFilterUid(type, thisTimeFrame, name);
	}

	@Override
	public int createFilter(TimeframeFilter.Action type, long startTime, long nextStartTime, String name) {
		return cloudStore.createRangeFilterUid(type, startTime, nextStartTime, name);
	}

	@Override
	public int idOf(final TimeframeFilter filter) {
		int filterUid = -1;
		
		// The header write and all data rows run inside one TransactionTemplate call.
		TransactionTemplate txn = new TransactionTemplate(identityKey);
		TransactionTemplate.SimpleDbWork<Integer> work = new TransactionTemplate.SimpleDbWork<Integer>() {
            // Holds the last statement built, so getDbCall can report which one was running when
            // the SQLException is wrapped.
            private dbCall call;
            
            @Override
			public Integer execute(DbConnection conn) throws SQLException {
          	    int filterUid = filter.getUid();
          	    // A uid of -1 marks a filter that is not yet stored. It is inserted, the generated
          	    // key is read back and written into the filter, so later calls update it instead
          	    // of inserting again.
          	    if (filterUid == -1) {
            	    call = new dbCall("InsertTimeframeFilterQuery");
            	    call.add(filter.getType().ordinal());
              	    call.add(filter.getName());
              	    call.add(filter.getFlags());
              	    call.add(filter.getOwner());
              	    filterUid = conn.insert(call).uniqueIdGet().intValue();
              	    
              	    filter.setUid(filterUid);
            	} else {
                    call = new dbCall("UpdateTimeframeFilterQuery");
                    call.add(filter.getType().ordinal());
                    call.add(filter.getName());
                    call.add(filter.getFlags());
                    call.add(filter.getOwner());
                    call.add(filter.getUid());
                    int affected = conn.update(call);
                    // Zero affected rows means no header has this uid. The exception stops the
                    // call before any data is deleted or rewritten.
                    if (0 == affected) {
                        throw new DataRuntimeException("Unable to update timeframe filter with uid: " + filter.getUid());
                    }
                    
                    // Now wipe and rebuild the data.
                    call = new dbCall("DeleteTimeframeFilterDataQuery");
                    call.add(filter.getUid());
                    conn.update(call);
            	}
                
                // Save each of the records
                int day = 0;
                for(long[] vals : filter.getData()) {
                    call = new dbCall("InsertTimeframeFilterDataQuery");
                    call.add(filterUid);
                    call.add(day++);
                    call.add(vals[0]);
                    call.add(vals[1]);
                    conn.insert(call);
                }
                
                return filterUid;
			}

            @Override
            public dbCall getDbCall() {
                return call;
            }
 		};
 		
 		try {
	 		filterUid = txn.executeInTransaction(work);
		} catch (SQLException sqle) {
			throw SqlQueryException.wrap(sqle, work.getDbCall());
		}
		return filterUid;
	}

	@Override
	public void deleteFilter(final int id) {
		final dbCall call = new dbCall("DeleteTimeframeFilterQuery");
		 try {
		    new TransactionTemplate(identityKey).executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
                @Override
                public Void execute(DbConnection conn) throws SQLException {
                    call.add(id);
                    // The row count is not checked, so deleting an unknown id completes without
                    // error.
                    int rowsDeleted = conn.update(call);
                    if (rowsDeleted <= 0) {
                        // nothing is done when no row was deleted
                    }
                    return null;
                }
            });
		 } catch (SQLException sqle) {
			 throw SqlQueryException.wrap(sqle, call);
		 }
	}
	
	/**
	 * Builds the timeframe filter object from the dbRecords of one filter;
	 * returns null when there are none.
	 */
	private TimeframeFilter buildFilter(List<dbRecord> returned) {
		if (returned.isEmpty()) {
			return null;
		}
		
		// Provides all of the information except for the days/data
		dbRecord firstRecord = returned.get(0);
		// The type is stored as the enum ordinal, as written by idOf and the select by type.
		// Values past the last constant are rejected.
		int typeVal = firstRecord.getNumberValue("TYPE").intValue();
		if (typeVal >= TimeframeFilter.Action.values().length) {
		    throw new IllegalArgumentException("Invalid timeframe filter type: " + typeVal);
		}

		TimeframeFilter filter = TimeframeFilterFactory.createForType(TimeframeFilter.Action.values()[typeVal]);
		// Header columns repeat on every joined row, so the first row is enough to read them.
		filter.setName(firstRecord.getValue("NAME", (String)null));
		filter.setOwner(firstRecord.getValue("OWNER", (String)null));
		filter.setUid(firstRecord.getNumberValue("TIMEFRAMEFILTER_ID").intValue());
		filter.setFlags(firstRecord.getNumberValue("FLAGS").longValue());
		
		// And now populate each of the days of info
		for (dbRecord loop : returned) {
			int day = loop.getNumberValue("DAY").intValue();
			
			long firstHalf = loop.getNumberValue("FIRSTHALFHOURFLAGS").longValue();
			long secondHalf = loop.getNumberValue("SECONDHALFHOURFLAGS").longValue();
			
			filter.setData(day, firstHalf, secondHalf);
		}
		
		return filter;
	}

	
	@Override
	public TimeframeFilter findFilter(final TimeframeFilter.Action type) {
		final dbCall call = new dbCall("SelectTimeframeFilterByNameQuery");
		try {
			TimeframeFilter filter = new TransactionTemplate(identityKey).executeInTransaction(
			        new TransactionTemplate.SimpleDbWork<TimeframeFilter>() {
				        @Override
				        public TimeframeFilter execute(DbConnection conn) throws SQLException {
				            // Looks up the filter named exactly "Default" for the given type. If
				            // more than one matches, buildFilter merges all their rows into one
				            // filter that carries the first row's header.
				            call.add("Default");
				            call.add(type.ordinal());
				            ArrayList<dbRecord> returned = conn.query(call);
				            return buildFilter(returned);
				        }
						
					});
            return filter;
		} catch (SQLException sqle) {
		    throw SqlQueryException.wrap(sqle, call);
		}
	}
}
