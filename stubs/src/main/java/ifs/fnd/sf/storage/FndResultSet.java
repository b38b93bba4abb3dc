// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndResultSet, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a query run by FndStatement.executeQuery(); the statement's getters read the current row.
 */
public class FndResultSet
{
   private final ResultSet rs;

   FndResultSet(ResultSet rs)
   {
      this.rs = rs;
   }

   /** Moves to the next row; false when there is none. */
   public boolean next() throws SQLException
   {
      return rs.next();
   }
}
