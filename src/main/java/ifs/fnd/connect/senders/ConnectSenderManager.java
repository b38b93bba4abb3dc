/*
 * Runs a sender's nativeSend on a thread from a managed executor while the calling thread waits
 * for the result up to the sender's workTimeout in seconds. The static send method builds a
 * ConnectSenderManager as the work item, submits it and turns each outcome into a permanent or
 * temporary sender failure. On the worker, call copies the caller's application context attributes
 * and selected FndContext settings into the worker's own context, runs the send, merges the
 * attributes back and then clears the worker's context. Statistics are updated after the wait on
 * every path.
 */
package ifs.fnd.connect.senders;

import ifs.fnd.base.FndContext;
import ifs.fnd.connect.config.ConfigUtil;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.connect.process.ProcessingContext;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;
import ifs.fnd.connect.senders.ConnectSender.SenderFailureException;
import ifs.fnd.connect.senders.ConnectSender.TemporaryFailureException;
import ifs.fnd.connect.senders.addrcfg.AddressSenderConfig;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndRecord;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.activation.DataSource;
import javax.enterprise.concurrent.ManagedExecutorService;
import javax.naming.NamingException;

/**
 * Manages native Sender worker threads.
 */
public class ConnectSenderManager implements Callable<ConnectSenderManager.WorkResult>
{
   /**
    * Invokes the ConnectSender callback method in a managed worker thread.
    *
    * @param sender ConnectSender object
    * @param inputSources list of DataSources to be sent
    * @param log logger of the calling thread
    * @throws SenderFailureException if callback or worker failed
    */
   public static byte[] send(ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig> sender, List<DataSource> inputSources, Logger log)
         throws SenderFailureException
   {
      // The finally block runs whether sendImpl returns or throws, so the thread check that call()
      // switches off on the worker is switched back on here in the caller's thread.
      try
      {
         return sendImpl(sender, inputSources, log);
      }
      finally
      {
         if (log.debug)
            log.debug("Restoring previous Logger");
         sender.log.performThreadCheck(true);
      }
   }


   /**
    * Result carrier of the worker thread
    */
   public static class WorkResult
   {
      /**
       * Set by call() on the worker and read by sendImpl once future.get returns.
       */
      private byte[] data;
   }

   private final ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig>  sender;         // Managed sender
   private final List<DataSource>   inputSources;
   /**
    * Worker's application context; set in prepareContext and read in restoreContext.
    */
   private FndRecord                newAppCtx;
   /**
    * Caller's application context, taken from the processing context.
    */
   private FndRecord                orgAppCtx;
   private final WorkResult         result;           // send(...) result


   private ConnectSenderManager(ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig>  sender, List<DataSource> inputSources, Logger log)
   {
      this.sender = sender;
      this.inputSources = inputSources;
      this.result = new WorkResult();
   }


   // The application context in the new thread is merged with the original one
   private void prepareContext()
   {
      // Context of the thread now running, which is the executor's worker thread.
      FndJ2eeContext newFndCtx = FndJ2eeContext.getCurrentJ2eeContext();
      newAppCtx = newFndCtx.getAppContext();

      // The caller's context comes from the processing context, not from the current thread.
      FndJ2eeContext orgFndCtx = sender.procCtx.getFndContext();

      orgAppCtx = orgFndCtx.getAppContext();

      int cnt = orgAppCtx.getAttributeCount();

      // Add-or-replace lets a caller's attribute override one of the same name, while attributes
      // only the worker has stay in place.
      for (int i = 0; i < cnt; i++)
      {
         FndAttribute attr = orgAppCtx.getAttribute(i);
         ProcessingContext.addOrReplaceAttribute(newAppCtx, attr, sender.log);
      }

      //copy other required parts of FndContext
      newFndCtx.setInteractiveMode(orgFndCtx.isInteractiveMode());
      // These settings are not attributes of the application context record, so each one is copied
      // on its own.
      newFndCtx.setRunAs(orgFndCtx.getRunAs());
      newFndCtx.setLocale(orgFndCtx.getLocale());
      newFndCtx.setDataSource(orgFndCtx.getDataSource());
      newFndCtx.setApplicationUser(orgFndCtx.getApplicationUser());

      if (sender.log.debug)
      {
         sender.log.debug("Original context, current app user: [&1], run as: [&2]", orgFndCtx.getApplicationUser(), orgFndCtx.getRunAs());
         orgFndCtx.debug(sender.log);
         sender.log.debug("New context, current app user: [&1], run as: [&2]", newFndCtx.getApplicationUser(), newFndCtx.getRunAs());
         newFndCtx.debug(sender.log);
      }

   }


   private void restoreContext()
   {
      // Opposite direction to prepareContext: the worker's attributes, including any that
      // nativeSend set, are merged into the caller's context.
      int cnt = newAppCtx.getAttributeCount();

      for(int i = 0; i < cnt; i++)
      {
         FndAttribute attr = newAppCtx.getAttribute(i);
         ProcessingContext.addOrReplaceAttribute(orgAppCtx, attr, sender.log);
      }
   }


   private static byte[] sendImpl(
         ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig> sender, List<DataSource> inputSources, Logger log) throws SenderFailureException
   {
      // Only used to name the executor kind in the lookup error message.
      String senderType = "POST";
      ManagedExecutorService service;

      try
      {
         // Invoke and post senders each run on their own executor service.
         if (sender.procCtx.isInvoke())
         {
            senderType = "INVOKE";
            service = ConfigUtil.lookupSenderInvokeExecutorService(log);
         }
         else
            service = ConfigUtil.lookupSenderExecutorService(log);
      }
      catch (NamingException e)
      {
         String errorMsg = "Failed to look up ManagedExecutorService for "+ senderType + " senders";
         log.error(e, errorMsg );
         // A failed lookup is reported as a permanent failure.
         throw new PermanentFailureException(errorMsg +": &1", e.getMessage());
      }

      if (log.debug)
         log.debug("Creating ConnectSenderManager(&1)", sender.getSenderName());

      ConnectSenderManager work = new ConnectSenderManager(sender, inputSources, log);

      if (log.debug)
         log.debug("Submiting work");

      // call() now runs on a pooled thread while this thread blocks on the future below.
      Future<WorkResult> future = service.submit(work);

      // Start time for the statistics entry written in the finally block.
      long start = System.currentTimeMillis();
      long appMsgId = sender.procCtx.getApplicationMessageId();

      if (log.debug)
         log.debug("Wait for completion of work with message #&1 in #&2 sec", appMsgId, sender.workTimeout);

      try
      {
          // For example, a workTimeout of 30 waits at most 30 seconds before a TimeoutException.
          WorkResult result = future.get(sender.workTimeout, TimeUnit.SECONDS);

          if (log.debug)
             log.debug("Work with message #&1 completed", appMsgId);

          return result.data;
      }
      catch (InterruptedException e)
      {
          log.error(e, "Exception while waiting for Work completion");
          throw new TemporaryFailureException(e, "Failure while waiting for the work to finish: &1", e.getMessage());
      }
      catch (ExecutionException e)
      {
          log.error(e, "ExecutionException from Sender thread");
          // Sorted by text: the ExecutionException's string contains the cause's toString, so a
          // cause whose class name or message has "PermanentFailureException" becomes permanent
          // and any other cause becomes temporary.
          if (e.toString().indexOf("PermanentFailureException") != -1)
             throw new PermanentFailureException(e.getCause(), "ExecutionException from Sender thread");
          else
             throw new TemporaryFailureException(e.getCause(), "ExecutionException from Sender thread");

      }
      catch (TimeoutException e)
      {
         log.error("Timeout when waiting for work to be completed");
         // Asks to interrupt the worker; the worker keeps running if nativeSend ignores the
         // interrupt.
         future.cancel(true);
         throw new TemporaryFailureException("STUCK thread while executing native sender: '&1'",
                 sender.getSenderName());
      }
      finally
      {
         // Runs on success, failure and timeout alike.
         if (ApplicationMessageStat.isEnabled())
            sender.procCtx.updateStatEntry(appMsgId, ApplicationMessageStat.Type.SEND.name(), null, start);
      }
   }

   /**
    * Invokes the ConnectSender.nativeSend() method.
    */
   @Override
   public WorkResult call() throws SenderFailureException
   {
      try
      {
         // sender.log belongs to the calling thread, so its thread check is switched off while the
         // worker logs through it.
         sender.log.performThreadCheck(false);

         if (sender.log.debug)
            sender.log.debug("Started work with message #&1", sender.procCtx.getApplicationMessageId());

         prepareContext();

         // Data handed back to the caller through the future.
         result.data = sender.nativeSend(inputSources);

         return result;
      }
      finally
      {
         // The nested finally clears the worker's context even if restoreContext throws, so the
         // pooled thread does not keep this message's context.
         try
         {
            restoreContext();
         }
         finally
         {
            FndContext.clearCurrentContext();
         }

         if (sender.log.debug)
            sender.log.debug("Finished work with message #&1", sender.procCtx.getApplicationMessageId());
      }
   }
}
