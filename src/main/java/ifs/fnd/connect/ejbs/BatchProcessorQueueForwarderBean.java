package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.jms.JmsMessageProducer;
import ifs.fnd.connect.jms.JmsQueue;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.connect.views.BatchProcQueueMessage.Props;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.sf.storage.FndConnection;

import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.sql.DataSource;

/**
 * Timer forwarding the messages posted to batch_processor_queue (by the database and by
 * ConnectFrameworkStorage.sendJmsMessage) to the JMS queue named in each of them. Each message is locked,
 * sent and removed; the node is this server (IfsConstants.IFS_MWS_SERVER).
 */
public class BatchProcessorQueueForwarderBean
{
   private final Logger log = LogMgr.getBatchProcessorLogger();
   private final ConnectionFactory connectionFactory;
   private final DataSource dataSource;

   /**
    * Looks up the JMS queues (JmsQueue.init), which must be bound in JNDI.
    */
   public BatchProcessorQueueForwarderBean(ConnectionFactory connectionFactory, DataSource dataSource)
   {
      this.connectionFactory = connectionFactory;
      this.dataSource = dataSource;
      JmsQueue.init(log);
   }

   /**
    * Called by the host timer at an interval.
    */
   public void timeout()
   {
      BeanContext.begin(dataSource);
      try
      {
         List<BatchProcQueueMessage> messages;
         // The connection closes once the list is read. Locking and removing each message then
         // happen through separate calls.
         try (FndConnection conn = ConnectFrameworkStorage.getConnection())
         {
            messages = ConnectFrameworkStorage.getBatchProcQueueMessages(conn, IfsConstants.IFS_MWS_SERVER, false);
         }

         for (BatchProcQueueMessage msg : messages)
         {
            // A message that cannot be locked is skipped in this run.
            if (ConnectFrameworkStorage.lockBatchProcQueueMsg(msg.messageSeqNo))
            {
               try
               {
                  // Forwarding comes before removal, so a failed send never loses the row.
                  forward(msg);
                  // The inner handler catches only JMSException and runtime exceptions. Any other
                  // exception in the loop goes to the outer handler and ends this run for the
                  // remaining messages.
                  ConnectFrameworkStorage.removeBatchProcQueueMsg(msg.messageSeqNo);
               }
               catch (JMSException | RuntimeException e)
               {
                  // the message stays locked in batch_processor_queue
                  log.error(e, "Failed to forward batch processor queue message [&1]: &2", msg.messageSeqNo, e.getMessage());
               }
            }
         }
      }
      catch (IfsException | RuntimeException e)
      {
         log.error(e, "Failed to forward batch processor queue messages: &1", e.getMessage());
      }
      finally
      {
         BeanContext.end();
      }
   }

   private void forward(BatchProcQueueMessage msg) throws JMSException
   {
      String queueName = msg.getStringProperty(Props.JMS_QUEUE_NAME);
      // A producer is opened for each message and closed after its single send.
      try (JmsMessageProducer producer = new JmsMessageProducer(connectionFactory, JmsQueue.getJmsQueue(queueName), log))
      {
         producer.sendLocal(producer.newJmsMessage(msg));
      }
      if (log.debug)
         log.debug("Forwarded message [&1] to JMS queue [&2]:\n&3", msg.messageSeqNo, queueName, msg.formatDebugMessage());
   }
}
