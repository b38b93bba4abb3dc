// Stand-in for the IFS vendor framework class ifs.fnd.sf.storage.FndStorageUtil, written from its callers in IFS Connect.
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.sf.FndServerContext;
import java.util.Date;

/**
 * Storage helpers.
 */
public final class FndStorageUtil
{
   private FndStorageUtil()
   {
   }

   /** The current time of the database server. */
   public static Date getDatabaseTime() throws IfsException
   {
      try (FndConnection conn = FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection();
           FndStatement stmt = conn.createStatement())
      {
         stmt.prepare("SELECT CURRENT_TIMESTAMP FROM DUAL");
         stmt.executeQuery();
         if (!stmt.getFndResult().next())
            throw new ifs.fnd.base.SystemException("The database returned no time");
         return new Date(stmt.getTimestamp(1).getTime());
      }
      catch (java.sql.SQLException e)
      {
         throw FndStatement.error(e, null);
      }
   }
}
