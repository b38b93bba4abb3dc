// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndConnection, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database connection (JDBC, from the data source of the current context) that makes FndStatements.
 * Closing it closes (returns) the JDBC connection.
 */
public class FndConnection implements AutoCloseable
{
   private final Connection connection;

   FndConnection(Connection connection)
   {
      this.connection = connection;
   }

   Connection getJdbcConnection()
   {
      return connection;
   }

   public FndStatement createStatement() throws IfsException
   {
      try
      {
         if (connection.isClosed())
            throw new SystemException("The database connection is closed");
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, null);
      }
      return new FndStatement(this);
   }

   @Override
   public void close() throws IfsException
   {
      try
      {
         connection.close();
      }
      catch (SQLException e)
      {
         throw FndStatement.error(e, null);
      }
   }
}
