package ifs.fnd.connect.ejbs;

import ifs.application.fndconnectframework.FndConnectHandlerFactory;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.jms.JmsMessageProducer;
import ifs.fnd.connect.process.ReaderContext;
import ifs.fnd.connect.process.ReaderProcessor;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.connect.views.BatchProcQueueMessage.Props;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.sql.DataSource;

/**
 * Message-driven bean of the reader queue (JMS queue BatchProcessorReaderQueue). A message names a reader
 * (instance_name) and a message of it (reader_message_id); with restricted_queue_type READER the reader runs
 * in a restricted mode and all its queued messages are processed in order. One instance handles one message at a time.
 */
public class ReaderConsumerBean implements MessageListener
{
   private final Logger log = LogMgr.getIntegrationLogger();
   private final ConnectionFactory connectionFactory;
   private final Queue readerQueue;
   private final DataSource dataSource;
   private long startTime;

   public ReaderConsumerBean(ConnectionFactory connectionFactory, Queue readerQueue, DataSource dataSource)
   {
      this.connectionFactory = connectionFactory;
      this.readerQueue = readerQueue;
      this.dataSource = dataSource;
   }

   @Override
   public void onMessage(Message jmsMsg)
   {
      // Taken first, so maxProcessTimeElapsed() counts from receipt, including the whole
      // restricted run that receives this bean.
      startTime = System.currentTimeMillis();
      BeanContext.begin(dataSource);
      try
      {
         BatchProcQueueMessage msg = new BatchProcQueueMessage(jmsMsg);
         if (log.debug)
            log.debug("Received JMS message:\n&1", msg.formatDebugMessage());

         String reader = msg.forceStringProperty(Props.INSTANCE_NAME);
         ReaderProcessor proc = new ReaderProcessor(new ReaderContext(reader, ConfigCache.forceInstance(), log,
               FndConnectHandlerFactory.getHandler(), connectionFactory, readerQueue, dataSource));

         // A missing restricted type reads as null, and null takes the single-message path.
         if ("READER".equals(msg.getStringProperty(Props.RESTRICTED_QUEUE_TYPE)))
         {
            // The processor gets this bean so it can ask maxProcessTimeElapsed() while it works
            // through the reader's queued messages.
            proc.processRestrictedReader(this);
            // The message is posted again only when time ran out and checkRestrictedQueue() also
            // returns true.
            if (maxProcessTimeElapsed() && proc.checkRestrictedQueue())
            {
               // time is up: post the message again to go on with the rest of the reader's messages later
               JmsMessageProducer.sendDistributed(jmsMsg);
            }
         }
         else
            proc.processMessage(msg.forceStringProperty(Props.READER_MESSAGE_ID));
      }
      catch (IfsException | JMSException | RuntimeException e)
      {
         // Logged, not rethrown, so onMessage always returns normally.
         log.error(e, "Failed to process reader JMS message: &1", e.getMessage());
      }
      finally
      {
         BeanContext.end();
      }
   }

   /**
    * True when the message has been processed longer than the property fnd.mdbMaxProcessTime (seconds, default 60).
    */
   public boolean maxProcessTimeElapsed()
   {
      // The 1000L makes the product long. With the default 60 the limit is 60,000 ms, so a run
      // that began 60,001 ms ago has elapsed.
      return System.currentTimeMillis() - startTime > ConfigCache.getProperty("fnd.mdbMaxProcessTime", 60) * 1000L;
   }
}
