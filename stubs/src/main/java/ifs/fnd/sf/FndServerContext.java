// Stand-in for the IFS vendor framework class ifs.fnd.sf.FndServerContext, written from its callers in IFS Connect.
package ifs.fnd.sf;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndRecord;
import ifs.fnd.sf.j2ee.FndJ2eeContext;
import ifs.fnd.sf.storage.FndConnectionManager;
import javax.sql.DataSource;

/**
 * Server side context: adds the JDBC data source of the call and the connection manager that opens
 * database connections from it. A new context takes the data source the host registered with
 * setDefaultDataSource(); setDataSource() replaces it for this context only.
 */
public class FndServerContext extends FndContext
{
   private static volatile DataSource defaultDataSource;

   private DataSource dataSource = defaultDataSource;
   private FndConnectionManager connectionManager;

   protected FndServerContext()
   {
   }

   public static FndServerContext getCurrentServerContext()
   {
      FndContext ctx = peekCurrentContext();
      return ctx instanceof FndServerContext ? (FndServerContext) ctx : FndJ2eeContext.getCurrentJ2eeContext();
   }

   /** Called by the host at start: the data source of every context created afterwards. */
   public static void setDefaultDataSource(DataSource ds)
   {
      defaultDataSource = ds;
   }

   public DataSource getDataSource()
   {
      return dataSource;
   }

   public void setDataSource(DataSource ds)
   {
      if (ds != dataSource)
         connectionManager = null;
      this.dataSource = ds;
   }

   public FndConnectionManager getConnectionManager() throws SystemException
   {
      if (dataSource == null)
         throw new SystemException("No data source defined for the context of thread [&1]", Thread.currentThread().getName());
      if (connectionManager == null)
         connectionManager = new FndConnectionManager(dataSource);
      return connectionManager;
   }

   public String getAppContextParameter(String name)
   {
      FndAttribute attr = getAppContext().getAttribute(name);
      return attr == null || attr.isNull() ? null : attr.toString();
   }

   /** Sets an application context value; null removes the parameter. */
   public void setAppContextParameter(String name, String value)
   {
      FndRecord appCtx = getAppContext();
      if (value != null)
         appCtx.add(name, value);
      else
      {
         FndAttribute attr = appCtx.getAttribute(name);
         if (attr != null)
            appCtx.removeAttribute(attr);
      }
   }
}
