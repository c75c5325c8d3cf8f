/*
 * Wraps a SQLException in an unchecked exception whose message adds the query's name and formatted
 * statement when a dbCall is known.
 */
package unnamed;

import java.sql.SQLException;

import wc.utils.database.dbCall;

public class SqlQueryException extends DataRuntimeException {
    
    /**
     * A null call picks the one-argument constructor, whose message holds only the SQL error text.
     */
    public static SqlQueryException wrap(SQLException exp, dbCall call){
        if(null == call)
            return new SqlQueryException(exp);
        return new SqlQueryException(exp, call);
    }

    public SqlQueryException(SQLException exp, dbCall call) {
        super("Encountered SQLException \"" + exp.getMessage() + "\" running query (" + call.statementNameGet() + "): " + call.formattedStatementGet(), exp);
    }

    public SqlQueryException(SQLException exp) {
        super("Encountered SQLException \"" + exp.getMessage(), exp);
    }

}
