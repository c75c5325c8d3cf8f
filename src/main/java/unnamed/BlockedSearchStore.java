/*
 * Stores blocked searches, each kept as one blocked search row plus one term row per term, and
 * checks new term sets against them. reset registers the named SQL statements that the other
 * methods run by name. Every read and write goes through a TransactionTemplate bound to
 * identityKey, and SQL failures are rethrown wrapped with the statement involved. Lookups load
 * term rows ordered by blocked search id, and toEntries folds them into one entry per id, which
 * the matching, export and JSON methods then compare as sets.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;

public class BlockedSearchStore
  extends AbstractIdentityAdapter
  implements SetStore
{
  public BlockedSearchStore(DeviceAddress da)
  {
    super(da);
  }

  @Override
  public void reset()
  {
    // Each statement is registered only when its name is not yet known, so calling reset again
    // keeps earlier registrations.
    if (DbManager.getInstance().getStatement("SelectAllBlockSearchTerms") == null) {
      // save all search terms in the blocked search terms table into an SQL
      // statement
      PreparedQuery sql = new PreparedQuery();
      sql.setSql("SELECT SearchTerm, BlockedSearch_fk FROM blockedsearchterms ORDER BY BlockedSearch_fk");
      sql.setNumParams(0);
      DbManager.getInstance().addStatement("SelectAllBlockSearchTerms", sql);
    }

    if (DbManager.getInstance().getStatement("SelectBlockSearchTerms") == null) {
      // save all blocked search terms into an SQL statement
      // this query returns every blocked search sharing a term with the given ones
      PreparedQuery sql = new PreparedQuery();
      // The subquery picks every blocked search holding any given term, and the outer query
      // returns all of those searches' terms, not only the matching ones, ordered by id so
      // toEntries can group them.
      sql.setSql("SELECT SearchTerm, BlockedSearch_fk "
        + "FROM blockedsearchterms WHERE BlockedSearch_fk IN ("
        + "SELECT BlockedSearch_fk FROM blockedsearchterms WHERE SearchTerm IN {0}" + ") "
        + " ORDER BY BlockedSearch_fk");
      sql.setNumParams(1);
      DbManager.getInstance().addStatement("SelectBlockSearchTerms", sql);
    }

    if (DbManager.getInstance().getStatement("InsertBlockSearch") == null) {
      // save statement for adding a new blocked search
      PreparedQuery sql = new PreparedQuery();
      // Inserts a row with a null id; export reads the generated key back through uniqueIdGet.
      sql.setSql("INSERT INTO blockedsearch() VALUES (null)");
      sql.setNumParams(0);
      DbManager.getInstance().addStatement("InsertBlockSearch", sql);
    }

    if (DbManager.getInstance().getStatement("InsertBlockSearchTerms") == null) {
      // save statement for adding a new search term to a blocked search
      PreparedQuery sql = new PreparedQuery();
      sql.setSql("INSERT INTO blockedsearchterms(SearchTerm, BlockedSearch_fk) "
        + "VALUES(?, ?)");
      sql.setNumParams(2);
      DbManager.getInstance().addStatement("InsertBlockSearchTerms", sql);
    }

    if (DbManager.getInstance().getStatement("DeleteAllBlockSearch") == null) {
      // save statement for deleting all blocked searchs
      PreparedQuery sql = new PreparedQuery();
      sql.setSql("DELETE FROM blockedsearch");
      sql.setNumParams(0);
      DbManager.getInstance().addStatement("DeleteAllBlockSearch", sql);
    }

    if (DbManager.getInstance().getStatement("DeleteBlockSearch") == null) {
      // save statement for deleting a single blocked search
      PreparedQuery sql = new PreparedQuery();
      sql.setSql("DELETE FROM blockedsearch WHERE BlockedSearch_id = ?");
      sql.setNumParams(1);
      DbManager.getInstance().addStatement("DeleteBlockSearch", sql);
    }
  }

  @Override
  public boolean addAll(List<String> terms)
  {
    // An empty list returns false without querying.
    if (terms.isEmpty()) {
      return false;
    }

    // True when some stored search has all its terms among the given ones; e.g. stored {free,
    // games} against [free, games, online] gives true, stored {free, music} gives false. Nothing
    // is written.
    return findMatchId(new HashSet<String>(terms)) != -1;
  }

  @Override
  public void setAll(Set<String> terms)
  {
    // Only a stored search with exactly these terms qualifies; otherwise the exception is thrown
    // before any delete.
    final int id = findExactMatchId(terms);
    if (id == -1) {
      throw new DataRuntimeException("Unable to remove blocked search terms");
    }
    // construct a sql to remove the search terms
    final dbCall call = new dbCall("DeleteBlockSearch");

    TransactionTemplate template = new TransactionTemplate(identityKey);

    try {
      template.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
        @Override
        public Void execute(DbConnection conn) throws SQLException
        {
          // The id is bound inside execute, so the call passed to the wrap on failure already
          // carries it.
          call.add(Integer.valueOf(id));
          conn.update(call);
          return null;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, call);
    }
  }

  @Override
  public String export(final Set<String> text) throws SortedSetsException
  {
    final HashSet<String> terms = new HashSet<String>();
    // Null strings are skipped and the rest are split on whitespace, so "free games" contributes
    // free and games, and the set drops repeats.
    for (String t : text) {
      if (null == t) {
        continue;
      }

      // tokenize the data on whitespace
      terms.addAll(Arrays.asList(t.split("\\s")));
    }
    final Set<String> normalized = TermConflictFormatter.normalize(terms);
    // Throws before anything is written if a stored search is already covered by these terms.
    checkNotBlocked(normalized);

    // construct an sql to add the search terms
    TransactionTemplate template = new TransactionTemplate(identityKey);

    // Keeps the statement last started in call, so a failure is wrapped with the one that was
    // running.
    TransactionTemplate.SimpleDbWork<Void> work = new TransactionTemplate.SimpleDbWork<Void>() {
      // last statement run, reported if the work fails
      private dbCall call = null;

      @Override
      public Void execute(DbConnection conn) throws SQLException
      {
        call = new dbCall("InsertBlockSearch");
        // The new blocked search id is bound to each term row below.
        long id = conn.insert(call).uniqueIdGet();

        for (String term : normalized) {
          // construct the sql to add the search terms
          call = new dbCall("InsertBlockSearchTerms");
          call.add(term);
          call.add(Long.valueOf(id));
          conn.insert(call);
        }

        return null;
      }

      @Override
      public dbCall getDbCall()
      {
        return call;
      }
    };

    try {
      template.executeInTransaction(work);
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, work.getDbCall());
    }

    // Returns the string form of the normalized set that was stored.
    return normalized.toString();
  }

  @Override
  public JSONArray toJson() throws JSONException
  {
    List<BlockedSearchEntry> entries = loadAllEntries();

    ArrayList<Set<String>> sets = new ArrayList<Set<String>>();
    for (BlockedSearchEntry entry : entries) {
      sets.add(entry.terms);
    }

    // One JSON array per stored blocked search.
    return TermConflictFormatter.toJsonArrays(sets);
  }

  @Override
  public void clear() throws DataRuntimeException
  {
    // construct a sql to clear all the search terms
    TransactionTemplate template = new TransactionTemplate(identityKey);
    try {
      template.executeInTransaction(new TransactionTemplate.SimpleDbWork<Void>() {
        @Override
        public Void execute(DbConnection conn) throws SQLException
        {
          dbCall call = new dbCall("DeleteAllBlockSearch");
          conn.update(call);
          return null;
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, null);
    }
  }

  private int findExactMatchId(Set<String> terms) throws SqlQueryException
  {
    List<BlockedSearchEntry> entries = queryEntriesFor(terms);

    for (BlockedSearchEntry entry : entries) {
      // Containment plus equal size means identical sets; given {a, b}, stored {a} fails the size
      // test while stored {a, b} matches.
      if (terms.containsAll(entry.terms) && terms.size() == entry.terms.size()) {
        return entry.id;
      }
    }

    return -1;
  }

  private int findMatchId(Set<String> terms) throws SqlQueryException
  {
    List<BlockedSearchEntry> entries = queryEntriesFor(terms);

    for (BlockedSearchEntry entry : entries) {
      // First stored search whose terms are a subset of the given ones; -1 when none.
      if (terms.containsAll(entry.terms)) {
        return entry.id;
      }
    }

    return -1;
  }

  private List<BlockedSearchEntry> queryEntriesFor(final Set<String> terms)
    throws SqlQueryException
  {
    // load every blocked search that shares a term with the given ones
    TransactionTemplate template = new TransactionTemplate(identityKey);

    TransactionTemplate.SimpleDbWork<List<BlockedSearchEntry>> work = new TransactionTemplate.SimpleDbWork<List<BlockedSearchEntry>>() {
      @Override
      public List<BlockedSearchEntry> execute(DbConnection conn) throws SQLException
      {
        // construct a sql to check if the search term is blocked
        dbCall call = new dbCall("SelectBlockSearchTerms");
        call.useSafePropertiesFormattingSet(Boolean.TRUE);
        // The whole set is bound as the single {0} parameter.
        call.add(terms);
        ArrayList<dbRecord> entries = conn.query(call);
        return toEntries(entries);
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, work.getDbCall());
    }
  }

  // groups the rows, ordered by blocked search id, into one entry per id
  private List<BlockedSearchEntry> toEntries(List<dbRecord> entries)
  {
    // lastId starts at -1, so the first row never flushes an empty entry; no rows yields an empty
    // list.
    int lastId = -1;
    Set<String> terms = new HashSet<String>(entries.size());
    List<BlockedSearchEntry> results = new ArrayList<BlockedSearchEntry>();

    for (dbRecord r : entries) {
      int id = (Integer)r.getNumberValue("BLOCKEDSEARCH_FK");

      // Rows must arrive sorted by id, since a change of id closes the previous entry; rows (x,1),
      // (y,1), (z,2) flush {x, y} for id 1 when z arrives, and the final block adds {z} for id 2.
      if (lastId != -1 && lastId != id) {
        BlockedSearchEntry entry = new BlockedSearchEntry();
        // Copied because terms is cleared and reused for the next id.
        entry.terms = new HashSet<String>(terms);
        entry.id = lastId;
        results.add(entry);
        terms.clear();
      }

      terms.add(r.getValue("SEARCHTERM", (String)null));
      lastId = id;
    }

    // Flushes the last group, which the loop never closes.
    if (!terms.isEmpty()) {
      BlockedSearchEntry entry = new BlockedSearchEntry();
      entry.terms = new HashSet<String>(terms);
      entry.id = lastId;
      results.add(entry);
    }

    return results;
  }

  private List<BlockedSearchEntry> loadAllEntries()
  {
    // get all blocked search terms that have been saved before
    TransactionTemplate template = new TransactionTemplate(identityKey);
    final dbCall call = new dbCall("SelectAllBlockSearchTerms");

    try {
      return template.executeInTransaction(new TransactionTemplate.SimpleDbWork<List<BlockedSearchEntry>>() {
        @Override
        public List<BlockedSearchEntry> execute(DbConnection conn) throws SQLException
        {
          ArrayList<dbRecord> entries = conn.query(call);
          return toEntries(entries);
        }
      });
    } catch (SQLException e) {
      throw SqlQueryException.wrap(e, call);
    }
  }

  private void checkNotBlocked(Set<String> terms) throws SortedSetsException
  {
    // Gathers every matching stored search, so the caller sees all conflicts at once.
    SortedSetsException exception = new SortedSetsException();

    // get all blocked search terms that have been saved before
    List<BlockedSearchEntry> entries = loadAllEntries();

    for (BlockedSearchEntry entry : entries) {
      // A stored search matches when each of its terms is among the new ones; extra new terms do
      // not prevent a match.
      boolean allMatch = true;
      for (String term : entry.terms) {
        // check if the new search terms match the blocked search terms
        allMatch &= terms.contains(term);
      }

      if (allMatch) {
        // report all sets that match
        exception.addSet(entry.terms);
      }
    }

    if (exception.hasSets()) {
      throw exception;
    }
  }

  @Override
  public Set<String> getAll() throws DataRuntimeException
  {
    Set<String> all = new HashSet<String>();
    List<BlockedSearchEntry> entries = loadAllEntries();

    for (BlockedSearchEntry entry : entries) {
      // Joins one entry's terms with single spaces in HashSet iteration order; entries that join
      // to the same string appear once.
      StringBuilder buff = new StringBuilder();
      for (Iterator<String> it = entry.terms.iterator(); it.hasNext();) {
        String term = it.next();
        buff.append(term);

        if (it.hasNext()) {
          buff.append(" ");
        }
      }

      all.add(buff.toString());
    }

    return all;
  }

  /**
   * One blocked search id and its term set, as built by toEntries.
   */
  static class BlockedSearchEntry
  {
    public int id;
    public Set<String> terms;

    public BlockedSearchEntry()
    {
    }
  }
}
