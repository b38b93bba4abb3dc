// Stand-in for the IFS vendor framework class ifs.fnd.sf.j2ee.FndJ2eeContext, written from its callers in IFS Connect.
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndDebug;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.FndServerContext;

/**
 * The context of a thread in the Java EE server: adds the interactive flag and the locale
 * (kept as LOCALE in the system context record). getCurrentJ2eeContext() creates the thread's
 * context on first use.
 */
public class FndJ2eeContext extends FndServerContext
{
   private static final String LOCALE = "LOCALE";

   private boolean interactiveMode;

   protected FndJ2eeContext()
   {
   }

   public static FndJ2eeContext getCurrentJ2eeContext()
   {
      FndContext ctx = peekCurrentContext();
      if (ctx instanceof FndJ2eeContext)
         return (FndJ2eeContext) ctx;
      FndJ2eeContext newCtx = new FndJ2eeContext();
      setCurrentContext(newCtx);
      return newCtx;
   }

   public boolean isInteractiveMode()
   {
      return interactiveMode;
   }

   public void setInteractiveMode(boolean interactive)
   {
      this.interactiveMode = interactive;
   }

   public String getLocale()
   {
      return (String) getSysContext().getAttributeValue(LOCALE);
   }

   public void setLocale(String locale)
   {
      getSysContext().add(LOCALE, locale);
   }

   public void debug(Logger log)
   {
      if (log.debug)
         log.debug("Context @&1: application user [&2], run as [&3], locale [&4], interactive [&5], data source [&6]\n&7",
                   Integer.toHexString(System.identityHashCode(this)), getApplicationUser(), getRunAs(), getLocale(), interactiveMode,
                   getDataSource(), FndDebug.formatDebugRecord(getAppContext()));
   }
}
