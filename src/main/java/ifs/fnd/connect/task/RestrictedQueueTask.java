/*
 * Drains a restricted queue one message at a time in message-id order, stopping when a fetched row
 * or a processing result blocks it. processQueue() keeps running chunked queries through the
 * private overload until that returns false. Each Released row is marked Processing and then
 * handed to a new MessageQueueTask. The counters and queueBlocked live on the instance and add up
 * across chunks, so one instance serves one drain. checkRestrictedQueue fetches only the first row
 * to tell whether the head of the queue can run.
 */
package ifs.fnd.connect.task;

import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.ejbs.ApplicationMessageConsumerBean;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.FndText;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndResultSet;
import ifs.fnd.sf.storage.FndStatement;
import ifs.fnd.util.Str;

import java.sql.SQLException;

import javax.jms.JMSException;

public class RestrictedQueueTask extends Task
  {

   private final ApplicationMessageConsumerBean mdb;
   private final String queue;
   private final boolean inOrder;
   
   /**
    * messageCount counts every fetched row across chunks, including a row that blocked; loopCount
    * counts queries run, including empty ones.
    */
   private int messageCount = 0;
   private int loopCount = 0;
   private String queueDebugName;
   /**
    * Set when a stop or blocking state ends the drain, which forces processQueue() to return
    * false.
    */
   private boolean queueBlocked;
   
   
   private static final String IN_SEQUENCE_QUERY;
   private static final String IN_SEQUENCE_THREAD_QUERY;
   private static final String IN_ORDER_QUERY;
   private static final String IN_ORDER_THREAD_QUERY;

   /**
    * Each union branch selects the rows of one state, and order by 1 sorts the combined rows by
    * message id. In-sequence mode unions two branches (Processing, Released), in-order mode five.
    */
   static
   {
      String select = "select application_message_id, state_db, objid, objversion";
      String threadCond = " and queue_thread_no = ?";
      // Placeholders in each branch come in the order queue, thread number, state, which
      // defineInParameters must follow.
      String from = " from application_message where queue = ?" + threadCond + " and state_db = ? \n";
      String union = " union \n";
      String orderBy = " order by 1";
      
      IN_SEQUENCE_THREAD_QUERY = 
            select + from + 
            union + 
            select + from +
            orderBy;
      
      IN_ORDER_THREAD_QUERY = 
            select + from +
            union + select + from +
            union + select + from +
            union + select + from +
            union + select + from +
            orderBy;
      
      // Dropping the thread condition leaves two placeholders per branch, matching the binding
      // when the thread number is 0.
      IN_SEQUENCE_QUERY = Str.replace(IN_SEQUENCE_THREAD_QUERY, threadCond, "");
      IN_ORDER_QUERY = Str.replace(IN_ORDER_THREAD_QUERY, threadCond, "");
   }

   
   public RestrictedQueueTask(ApplicationMessageConsumerBean mdb, String queue, boolean inOrder) throws SystemException
   {
      this.mdb = mdb;
      this.queue = queue;
      this.inOrder = inOrder;
   }

   public boolean processQueue() throws IfsException, JMSException
   {
      try
      {
         int restrictedQueueChunk = ConfigCache.getProperty("fnd.restrictedQueueChunk", 10000);
         // Each pass runs a fresh query; the loop ends on an empty chunk, a block, a stop or the
         // time limit.
         while (processQueue(restrictedQueueChunk))
            ;
         
      }
      catch (SQLException e)
      {
         throw new SystemException(e, "Failed to process &1 queue [&2]: &3", queueType(), queueDebugName(), e.getMessage());
      }
      
      if(log.info)
         log.info("Finished processing of [&1] messages in [&2] loops from &3 queue [&4]", messageCount, loopCount, queueType(), queueDebugName());

      // True only if at least one row was fetched and nothing blocked; e.g. four messages
      // processed and then a Suspended row gives false.
      return queueBlocked ? false : messageCount > 0;
   }
   
   /**
    * Returns true only when the lowest-id row is Released or Processing; an empty queue, or in
    * in-order mode a Waiting, Failed or Suspended head, gives false.
    */
   public boolean checkRestrictedQueue() throws IfsException, SQLException
   {
      if(log.info)
         log.info("Query first message to process from &1 queue [&2]", queueType(), queueDebugName());
      
      FndServerContext fndCtx = FndServerContext.getCurrentServerContext();
      try(FndConnection c = fndCtx.getConnectionManager().getPlsqlConnection(); FndStatement stmt = c.createStatement())
      {
         prepareQuery(stmt);
         
         stmt.setMaxRows(1);
         stmt.setFetchSize(1);
         
         stmt.executeQuery();
         
         FndResultSet rs = stmt.getFndResult();

         if (rs.next())
         {
            long msgId = stmt.getLong(1);
            String stateStr = stmt.getText(2);
            MessageStateTypesEnumeration.Enum state = MessageStateTypesEnumeration.Enum.parseDatabaseString(stateStr);

            if(log.info)
               log.info("Found first unprocessed message [&1] in state [&2] ", msgId, state);

            return state == MessageStateTypesEnumeration.Enum.RELEASED || state == MessageStateTypesEnumeration.Enum.PROCESSING;
         }
         else
         {
            if(log.info)
               log.info("No unprocessed messages found on &1 queue [&2]", queueType(), queueDebugName());
            
            return false;
         }
      }
   }

   
   /**
    * Returns true when the chunk had rows and all of them were handled, which makes the caller
    * query again.
    */
   private boolean processQueue(int maxCount) throws IfsException, SQLException, JMSException
   {
      if(log.info)
         log.info("Query up to [&1] messages to process from &2 queue [&3]", maxCount, queueType(), queueDebugName());
      
      // Interval for the stop check on Released rows: 1 checks every row, 3 checks rows 3, 6, 9 of
      // the chunk. It must be positive, because 0 makes the modulo throw ArithmeticException.
      int restrictedQueueStopCheck = ConfigCache.getProperty("fnd.restrictedQueueStopCheck", 1);
      
      FndServerContext fndCtx = FndServerContext.getCurrentServerContext();
      try(FndConnection c = fndCtx.getConnectionManager().getPlsqlConnection(); FndStatement stmt = c.createStatement())
      {
         prepareQuery(stmt);
         
         stmt.setMaxRows(maxCount);
         stmt.setFetchSize(maxCount);
         
         stmt.executeQuery();
         
         FndResultSet rs = stmt.getFndResult();

         loopCount++;
         
         int count = 0;
         while (rs.next())
         {
            count++;
            messageCount++;
            
            long msgId = stmt.getLong(1);
            String stateStr = stmt.getText(2);
            MessageStateTypesEnumeration.Enum state = MessageStateTypesEnumeration.Enum.parseDatabaseString(stateStr);

            if(log.info)
               log.info("Fetched row [&1] message [&2] in state [&3] ", count, msgId, state);

            // branch on state
            switch (state)
            {
            case RELEASED:
               // count is the row number within this chunk, so Processing rows also advance it.
               if(count % restrictedQueueStopCheck == 0)
               {
                  if(log.info)
                     log.info("Checking if queue [&1] has been stopped", queue);
                  
                  if (ConnectFrameworkStorage.isQueueStopped(queue))
                  {
                     if(log.info)
                        log.info("Ignored message [&1] in state [&2] because queue [&3] has been stopped", msgId, state, queue);
                     
                     queueBlocked = true;
                     return false;
                  }
               }

               // update message to processing state
               setProcessing(stmt.getText(3), stmt.getText(4));
               
               if(log.info)
                  log.info("State of application message [&1] has been set to Processing", msgId);
               
               break;
            // A message already in Processing is handed to the handler again without a state
            // update.
            case PROCESSING:
               // no problem, continue
               break;
            // Suspended and Waiting block the drain without stopping the queue; in in-sequence
            // mode the query never returns these states.
            case SUSPENDED:
               if(log.info)
                  log.info("Queue [&1] is blocked because of message [&2] in state [&3] ", queue, msgId, state);

               queueBlocked = true;
               return false;
            case WAITING:
               if(log.warning)
                  log.warning("Queue [&1] is blocked because of message [&2] in state [&3] ", queue, msgId, state);
               
               queueBlocked = true;
               return false;
            // Failed is the one fetched state that also marks the queue stopped in storage.
            case FAILED:
               stopQueue(queue, msgId, state);
               queueBlocked = true;
               return false;
            default:
               throw new RuntimeException("Unexpected state fetched from database: " + state);
            }
            
            // A new task per message keeps the shared in-process counter accurate.
            MessageStateTypesEnumeration.Enum newState = new MessageQueueTask().processMessage(msgId, queue, mdb.getConnectHandler());

            // Only in-order mode reacts to the result: Suspended is logged and skipped, null or
            // Failed stops the queue, and any other non-Finished state blocks it.
            if (inOrder && newState != MessageStateTypesEnumeration.Enum.FINISHED)
            {
               if (newState == MessageStateTypesEnumeration.Enum.SUSPENDED)
               {
                  if(log.info)
                     log.info("Ignored message [&1] in state [&2] moved to another queue", msgId, newState);
               }
               else
               {
                  if (newState == null || newState == MessageStateTypesEnumeration.Enum.FAILED)
                     stopQueue(queue, msgId, newState);
                  else
                     if(log.warning)
                        log.warning("Queue [&1] has been blocked because of message [&2] in state [&3] ", queue, msgId, newState);
                  
                  queueBlocked = true;
                  return false;
               }
            }
            
            // The time limit ends the drain without setting queueBlocked, so processQueue() can
            // still report true.
            if(mdb.maxProcessTimeElapsed())
               return false;
          }
         
         // A chunk smaller than maxCount still returns true, so the caller spends one more query
         // that comes back empty.
         return count > 0;
      }
   }
   
   
   /**
    * Objid and objversion come from columns 3 and 4 of the current row.
    */
   private void setProcessing(String objid, String objversion) throws IfsException
   {
      mdb.getConnectHandler().setProcessing(new FndText("OBJID", objid), new FndText("OBJVERSION", objversion));
   }
   
   private void stopQueue(String queue, long msgId, MessageStateTypesEnumeration.Enum state) throws IfsException
   {
      ConnectFrameworkStorage.stopQueue(queue);
      log.error("Queue [&1] has been stopped because of message [&2] in state [&3] ", queue, msgId, state);
   }
   

   private String queueType()
   {
      return inOrder ? "InOrder" : "InSequence";
   }
   /**
    * Built once and cached; thread 0 yields the bare queue name, while queue Q with thread 2
    * yields Q:2.
    */
   private String queueDebugName()
   {
      if(queueDebugName == null)
      {
         int threadNo = mdb.getRestrictedQueueThreadNo();
         queueDebugName = threadNo == 0 ? queue : queue + ":" + threadNo;
      }
      
      return queueDebugName;
   }
   
   
   /**
    * Defines one branch's parameters, skipping the thread number when it is 0 to match the
    * thread-less queries.
    */
   private void defineInParameters(FndStatement stmt, String queue, int threadNo, MessageStateTypesEnumeration.Enum state) throws IfsException
   {
      stmt.defineParameter(new FndSqlValue("QUEUE", queue));
      if (threadNo > 0)
         stmt.defineParameter(new FndSqlValue("QUEUE_THREAD_NO", threadNo));
      stmt.defineParameter(new FndSqlValue("STATE", state.getDatabaseValue()));
   }
   
   /**
    * Processing is bound before Released and the in-order states follow, the same order as the
    * union branches in the static queries.
    */
   private void prepareQuery(FndStatement stmt) throws IfsException
   {
      int threadNo = mdb.getRestrictedQueueThreadNo();
      
      defineInParameters(stmt, queue, threadNo, MessageStateTypesEnumeration.PROCESSING);
      defineInParameters(stmt, queue, threadNo, MessageStateTypesEnumeration.RELEASED);
      
      if (inOrder)
      {
         defineInParameters(stmt, queue, threadNo, MessageStateTypesEnumeration.WAITING);
         defineInParameters(stmt, queue, threadNo, MessageStateTypesEnumeration.FAILED);
         defineInParameters(stmt, queue, threadNo, MessageStateTypesEnumeration.SUSPENDED);

         stmt.prepare(IN_ORDER_QUERY);
      }
      else
         stmt.prepare(threadNo > 0 ? IN_SEQUENCE_THREAD_QUERY : IN_SEQUENCE_QUERY);
   }

  }
