/*
 * On each timer call, sets the Connect user and data source on the thread and walks the configured
 * reader instances. For each reader that the timer error manager does not hold back, that
 * connect_reader does not switch off, and whose timer lock this server wins, it builds a
 * ReaderProcessor and lists that reader's new messages. The checks run in that order, so a skipped
 * or disabled reader never takes the lock. Any failure ends the pass for the remaining readers and
 * is only logged. The thread's context is cleared in every case.
 */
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.sql.DataSource;

/**
 * Timer of the readers: on each timeout every configured reader that this server may run now
 * lists its source and posts the new messages to the reader queue. A reader disabled after a processing
 * error (Connect_Reader_Queue_API.Disable_Reader) is not listed.
 */
public class ReaderTimerBean
{
   private final Logger log = LogMgr.getIntegrationLogger();
   /**
    * The factory, queue and data source go unchanged into every ReaderContext this timer builds;
    * the data source also backs the enabled check.
    */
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
      // Puts the Connect user and data source on the thread before any work; the finally clause
      // clears that context even when a reader throws.
      BeanContext.begin(dataSource);
      try
      {
         TimerErrorManager errMgr = TimerErrorManager.getInstance();
         // Loaded once per timeout, and the same cache is shared by every processor of this pass.
         ConfigCache cache = ConfigCache.forceInstance();
         for (EnumView reader : ConnectAdministrationFndImpl.enumInstances("ConnectorReaders", null, false, null))
         {
            String name = reader.getId();
            // The error manager is asked with the reader name prefixed by READER:, e.g.
            // READER:DIR_IN.
            if (errMgr.skipExecution("READER:" + name))
            {
               if (log.debug)
                  log.debug("Reader [&1] skipped after errors", name);
            }
            else if (!enabled(name))
            {
               if (log.debug)
                  log.debug("Reader [&1] is disabled", name);
            }
            else if (ConnectFrameworkStorage.lockReaderTimer(name))
               new ReaderProcessor(new ReaderContext(name, cache, log, FndConnectHandlerFactory.getHandler(),
                     connectionFactory, readerQueue, dataSource)).listMessages();
            else if (log.debug)
               log.debug("Reader [&1] is run by another server", name);
         }
      }
      catch (IfsException | SQLException | RuntimeException e)
      {
         // A failure of one reader leaves the loop, so the readers after it wait for the next
         // timeout.
         log.error(e, "Reader timer failed: &1", e.getMessage());
      }
      finally
      {
         BeanContext.end();
      }
   }

   /** False when connect_reader.enabled of the reader is 'FALSE'. */
   private boolean enabled(String reader) throws SQLException
   {
      // Opens a new connection for each reader. An SQLException from here reaches the timeout's
      // catch and ends the pass.
      try (Connection c = dataSource.getConnection();
           PreparedStatement ps = c.prepareStatement("SELECT enabled FROM connect_reader WHERE instance_name = ?"))
      {
         ps.setString(1, reader);
         try (ResultSet rs = ps.executeQuery())
         {
            // A reader with no row counts as enabled, and only the exact text FALSE disables it: a
            // null column or lower-case false still gives true.
            return !rs.next() || !"FALSE".equals(rs.getString(1));
         }
      }
   }
}
