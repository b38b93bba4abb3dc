// Stand-in for the IFS vendor framework class ifs.fnd.base.FndContext, written from its callers in IFS Connect.
package ifs.fnd.base;

import ifs.fnd.record.FndRecord;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

/**
 * Per-thread context of a call: application context record (values shared by the parts of one call),
 * system context record (LOCALE), application user and run-as user. The current context of a thread is
 * created on first use (as an FndJ2eeContext, the type every server thread works with) and removed by
 * clearCurrentContext(). A new context runs as the Connect user (IfsProperties.getConnectUser()).
 */
public class FndContext
{
   private static final ThreadLocal<FndContext> CURRENT = new ThreadLocal<>();

   private final FndRecord appContext = new FndRecord("APPLICATION_CONTEXT");
   private final FndRecord sysContext = new FndRecord("SYSTEM_CONTEXT");
   private String applicationUser = IfsProperties.getSnapshot().getConnectUser();
   private String runAs;

   protected FndContext()
   {
   }

   public static FndContext getCurrentContext()
   {
      FndContext ctx = CURRENT.get();
      return ctx != null ? ctx : FndJ2eeContext.getCurrentJ2eeContext();
   }

   /** The thread's current context, or null if the thread has none yet. */
   protected static FndContext peekCurrentContext()
   {
      return CURRENT.get();
   }

   protected static void setCurrentContext(FndContext ctx)
   {
      CURRENT.set(ctx);
   }

   public static void clearCurrentContext()
   {
      CURRENT.remove();
   }

   public static FndRecord getCurrentAppContext()
   {
      return getCurrentContext().getAppContext();
   }

   public static FndRecord getCurrentSysContext()
   {
      return getCurrentContext().sysContext;
   }

   public static String getCurrentApplicationUser()
   {
      return getCurrentContext().getApplicationUser();
   }

   public FndRecord getAppContext()
   {
      return appContext;
   }

   protected FndRecord getSysContext()
   {
      return sysContext;
   }

   public String getApplicationUser()
   {
      return applicationUser;
   }

   public void setApplicationUser(String user)
   {
      this.applicationUser = user;
   }

   /** The user the work runs as (the message initiator), null when it runs as the application user. */
   public String getRunAs()
   {
      return runAs;
   }

   public void setRunAs(String user)
   {
      this.runAs = user;
   }
}
