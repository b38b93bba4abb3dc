/*
 * Runs one application message through a connect handler while keeping a process-wide count of
 * messages being handled at once. processMessage raises the shared counter before calling the
 * handler and lowers it in the finally block, so the count drops again even when the handler
 * throws. An IfsException is logged and rethrown wrapped in a SystemException.
 */
package ifs.fnd.connect.task;

import ifs.application.fndconnectframework.FndConnectHandler;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageQueueTask extends Task
  {


   /**
    * Static, so every instance shares one count across all threads; addAndGet keeps concurrent
    * updates from being lost.
    */
   private static final AtomicInteger messagesInProcess = new AtomicInteger();

   public MessageStateTypesEnumeration.Enum processMessage(long appMsgId, String queue, FndConnectHandler handler) throws IfsException
   {
      Logger clsLog = LogMgr.getClassLogger(MessageQueueTask.class);
      try
      {
         if(log.info)
            log.info("Start to process message [&1]", appMsgId);
         
         updateMessagesInProcess(+1, clsLog);
         
         MessageStateTypesEnumeration.Enum newState = handler.processMessage(appMsgId);
         if(log.info)
            log.info("Processing of message [&1] has finished in state [&2]", appMsgId, newState);
         
         return newState;
      }
      catch (IfsException e)
      {
         log.error(e, "Error when processing message [&1]", appMsgId);
         throw new SystemException(e, "ERROR:" + e.toString());
      }
      finally
      {
         updateMessagesInProcess(-1, clsLog);
         
      }
      
   }

   private void updateMessagesInProcess(int delta, Logger clsLog)
   {
      int count = messagesInProcess.addAndGet(delta);
      // Only at debug level, the count is padded and drawn as a bar of asterisks, one per message
      // in process.
      if(clsLog.debug)
         clsLog.debug("Messages in process: (&1) &2", Str.lpad(String.valueOf(count), 3), Str.rpad("", count, '*'));
   }

  }
