package ifs.fnd.connect.ejbs;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.ApplicationMessageArray;
import ifs.application.applicationmessage.ApplicationMessageHandlerFactory;
import ifs.application.fndconnectframework.FndConnectHandler;
import ifs.application.fndconnectframework.FndConnectHandlerFactory;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.jms.JmsMessageProducer;
import ifs.fnd.connect.task.MessageQueueTask;
import ifs.fnd.connect.task.RestrictedQueueTask;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.connect.views.BatchProcQueueMessage.Props;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndQueryRecord;

import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

/**
 * Message-driven bean of the message queues (JMS queues BatchProcessorDefaultQueue, BatchProcessorInSequenceQueue
 * and BatchProcessorInOrderQueue). A message names an application message (application_message_id, queue) or,
 * with restricted_queue_type InOrder/InSequence, a restricted queue (restricted_queue_name, restricted_queue_thread_no)
 * that is drained in order. One instance handles one message at a time; the restricted queues need one consumer each.
 */
public class ApplicationMessageConsumerBean implements MessageListener
{
   private final Logger log = LogMgr.getBatchProcessorLogger();
   private final DataSource dataSource;
   private final FndConnectHandler connectHandler = FndConnectHandlerFactory.getHandler();
   /**
    * Set at the start of each message. It is valid only because one instance handles one message
    * at a time.
    */
   private long startTime;
   /**
    * Set only for restricted queue messages and read back by RestrictedQueueTask through
    * getRestrictedQueueThreadNo.
    */
   private int restrictedQueueThreadNo;

   public ApplicationMessageConsumerBean(DataSource dataSource)
   {
      this.dataSource = dataSource;
   }

   @Override
   public void onMessage(Message jmsMsg)
   {
      // Taken before the context is set up, so the time limit covers the whole handling of the
      // message.
      startTime = System.currentTimeMillis();
      // Always paired with BeanContext.end in the finally block, on every path.
      BeanContext.begin(dataSource);
      try
      {
         BatchProcQueueMessage msg = new BatchProcQueueMessage(jmsMsg);
         if (log.debug)
            log.debug("Received JMS message:\n&1", msg.formatDebugMessage());

         String restrictedType = msg.getStringProperty(Props.RESTRICTED_QUEUE_TYPE);
         // With no restricted type, the message names one application message of a parallel queue.
         if (restrictedType == null)
         {
            long appMsgId = msg.getLongProperty(Props.APPLICATION_MESSAGE_ID);
            setProcessing(appMsgId);
            new MessageQueueTask().processMessage(appMsgId, msg.getStringProperty(Props.QUEUE), connectHandler);
         }
         else
         {
            restrictedQueueThreadNo = msg.getIntProperty(Props.RESTRICTED_QUEUE_THREAD_NO);
            // The flag is true only for "InOrder", in any case. "InSequence" and every other value
            // give false.
            RestrictedQueueTask task = new RestrictedQueueTask(this, msg.forceStringProperty(Props.RESTRICTED_QUEUE_NAME), "InOrder".equalsIgnoreCase(restrictedType));
            // Evaluation short-circuits, so checkRestrictedQueue runs only when processQueue
            // returns true and the time limit has passed. Only then is the message posted again.
            if (task.processQueue() && maxProcessTimeElapsed() && task.checkRestrictedQueue())
            {
               // time is up: post the message again to go on with the rest of the queue later
               JmsMessageProducer.sendDistributed(jmsMsg);
            }
         }
      }
      catch (IfsException | JMSException | SQLException | RuntimeException e)
      {
         // The exception is logged and not rethrown, so onMessage always returns normally.
         log.error(e, "Failed to process JMS message: &1", e.getMessage());
      }
      finally
      {
         BeanContext.end();
      }
   }

   /**
    * A message of a parallel queue is set to Processing before it is processed, as RestrictedQueueTask does.
    */
   private void setProcessing(long appMsgId) throws IfsException
   {
      ApplicationMessage cond = new ApplicationMessage();
      // Only objId, objVersion and state are fetched, which is all setProcessing needs.
      cond.excludeQueryResults();
      cond.objId.include();
      cond.objVersion.include();
      cond.state.include();
      cond.applicationMessageId.setValue(appMsgId);

      ApplicationMessageArray arr = ApplicationMessageHandlerFactory.getHandler().query(new FndQueryRecord(cond));
      // An unknown message, or one no longer Released, is still processed but is left in its
      // current state.
      if (arr.size() > 0 && arr.firstElement().state.getValue() == MessageStateTypesEnumeration.RELEASED)
         connectHandler.setProcessing(arr.firstElement().objId, arr.firstElement().objVersion);
   }

   public FndConnectHandler getConnectHandler()
   {
      return connectHandler;
   }

   /**
    * True when the message has been processed longer than the property fnd.mdbMaxProcessTime (seconds, default 60).
    */
   public boolean maxProcessTimeElapsed()
   {
      // The 1000L multiplier makes the product long, so large settings cannot overflow int. For
      // example, 60 gives 60000 ms.
      return System.currentTimeMillis() - startTime > ConfigCache.getProperty("fnd.mdbMaxProcessTime", 60) * 1000L;
   }

   /**
    * The thread number of the restricted queue being processed, 0 when the queue is not split into threads.
    */
   public int getRestrictedQueueThreadNo()
   {
      return restrictedQueueThreadNo;
   }
}
