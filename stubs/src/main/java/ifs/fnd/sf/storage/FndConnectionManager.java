// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndConnectionManager, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import java.sql.SQLException;
import javax.sql.DataSource;

/**
 * Gives connections from a data source (the server context makes one over its data source).
 */
public class FndConnectionManager
{
   private final DataSource dataSource;

   public FndConnectionManager(DataSource dataSource)
   {
      this.dataSource = dataSource;
   }

   /** A new connection from the data source; the caller closes it. */
   public FndConnection getPlsqlConnection() throws IfsException
   {
      if (dataSource == null)
         throw new SystemException("No data source is set in the current context");
      try
      {
         return new FndConnection(dataSource.getConnection());
      }
      catch (SQLException e)
      {
         throw new SystemException(e, "Cannot get a database connection: &1", e.getMessage());
      }
   }
}
