package ifs.fnd.connect.ejbs;

import ifs.fnd.base.FndContext;
import ifs.fnd.connect.config.Config;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import javax.sql.DataSource;

/**
 * The context a bean call runs in, as the container sets it up for a message-driven bean or a timer:
 * the Connect user and the data source on the calling thread.
 */
final class BeanContext
{
   private BeanContext()
   {
   }

   /**
    * Puts the Connect user and data source on this thread's context; pair every call with end() in
    * a finally block.
    */
   static void begin(DataSource dataSource)
   {
      FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
      ctx.setApplicationUser(Config.CONNECT_USER);
      ctx.setDataSource(dataSource);
   }

   static void end()
   {
      // Cleared so a reused thread starts its next call without this call's user or data source.
      FndContext.clearCurrentContext();
   }
}
