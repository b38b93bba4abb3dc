package ifs.fnd.connect.ejbs;

import ifs.application.fndconnectframework.FndConnectHandlerFactory;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.admin.ConnectAdministrationFndImpl;
import ifs.fnd.connect.admin.ConnectAdministrationFndImpl.EnumView;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.connect.process.ReaderContext;
import ifs.fnd.connect.process.ReaderProcessor;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.sql.DataSource;

/**
 * Timer of the readers: on each timeout every configured reader that this server may run now
 * lists its source and posts the new messages to the reader queue.
 */
public class ReaderTimerBean
{
   private final Logger log = LogMgr.getIntegrationLogger();
   private final ConnectionFactory connectionFactory;
   private final Queue readerQueue;
   private final DataSource dataSource;

   public ReaderTimerBean(ConnectionFactory connectionFactory, Queue readerQueue, DataSource dataSource)
   {
      this.connectionFactory = connectionFactory;
      this.readerQueue = readerQueue;
      this.dataSource = dataSource;
   }

   /**
    * Called by the host timer at an interval.
    */
   public void timeout()
   {
      BeanContext.begin(dataSource);
      try
      {
         TimerErrorManager errMgr = TimerErrorManager.getInstance();
         ConfigCache cache = ConfigCache.forceInstance();
         for (EnumView reader : ConnectAdministrationFndImpl.enumInstances("ConnectorReaders", null, false, null))
         {
            String name = reader.getId();
            if (errMgr.skipExecution("READER:" + name))
            {
               if (log.debug)
                  log.debug("Reader [&1] skipped after errors", name);
            }
            else if (ConnectFrameworkStorage.lockReaderTimer(name))
               new ReaderProcessor(new ReaderContext(name, cache, log, FndConnectHandlerFactory.getHandler(),
                     connectionFactory, readerQueue, dataSource)).listMessages();
            else if (log.debug)
               log.debug("Reader [&1] is run by another server", name);
         }
      }
      catch (IfsException | RuntimeException e)
      {
         log.error(e, "Reader timer failed: &1", e.getMessage());
      }
      finally
      {
         BeanContext.end();
      }
   }
}
