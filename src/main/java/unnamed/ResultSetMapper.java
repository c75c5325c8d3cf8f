package unnamed;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface is implemented by classes which
 * can map a database query result set row.  
 */  
public interface ResultSetMapper
{
  /**
  * Map the current row of a ResultSet.  The current row
  * is the only row provided to the mapper.  
  * @param rs  ResultSet containing current row.
  * @return int result of mapping the current row.
  * @throws SQLException When I/O with the database fails.
  */  
  public int mapRow(ResultSet rs) throws SQLException;
  
}
