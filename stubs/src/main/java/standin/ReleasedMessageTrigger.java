/*
 * Stand-in for the Oracle database of IFS: as in the real database, an application message released into a queue
 * is posted to batch_processor_queue (H2 AFTER INSERT/UPDATE trigger on application_message).
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.h2.api.Trigger;

/**
 * When application_message.state_db becomes RELEASED (insert, or update from another state) and the message has a
 * queue that is not stopped, a batch_processor_queue row is inserted:
 * <pre>
 *   method                     'ProcessMessage'
 *   queue                      the message queue
 *   application_message_id     the message id
 *   execution_mode             the queue's EXECUTION_MODE config parameter: InParallel (default), InSequence, InOrder
 *   jms_queue_name             BatchProcessorDefaultQueue / BatchProcessorInSequenceQueue / BatchProcessorInOrderQueue
 *   restricted_queue_type      InSequence / InOrder (restricted queues only)
 *   restricted_queue_name      the queue (restricted queues only)
 *   restricted_queue_thread_no application_message.queue_thread_no when &gt; 0 (restricted queues only)
 * </pre>
 */
public class ReleasedMessageTrigger implements Trigger
{
   public static final String METHOD = "ProcessMessage";
   public static final String DEFAULT_JMS_QUEUE = "BatchProcessorDefaultQueue";
   public static final String IN_SEQUENCE_JMS_QUEUE = "BatchProcessorInSequenceQueue";
   public static final String IN_ORDER_JMS_QUEUE = "BatchProcessorInOrderQueue";

   private int id = -1;
   private int queue = -1;
   private int threadNo = -1;
   private int state = -1;

   @Override
   public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException
   {
      List<String> columns = RowTrigger.columns(conn, schemaName, tableName);
      id = columns.indexOf("APPLICATION_MESSAGE_ID");
      queue = columns.indexOf("QUEUE");
      threadNo = columns.indexOf("QUEUE_THREAD_NO");
      state = columns.indexOf("STATE_DB");
   }

   @Override
   public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
   {
      if (newRow == null || newRow[id] == null || newRow[queue] == null)
         return;
      if (!isReleased(newRow[state]))
         return;
      if (oldRow != null && isReleased(oldRow[state]))
         return;
      Object no = threadNo >= 0 ? newRow[threadNo] : null;
      post(conn, ((Number) newRow[id]).longValue(), newRow[queue].toString(), no == null ? 0 : ((Number) no).longValue());
   }

   private static boolean isReleased(Object value)
   {
      return value != null && AppMessageProcessingApi.RELEASED.equalsIgnoreCase(value.toString());
   }

   /** Posts the message to batch_processor_queue unless its queue is stopped. */
   static void post(Connection c, long applicationMessageId, String queue, long queueThreadNo) throws SQLException
   {
      if (AppMessageProcessingApi.isStopped(c, queue))
         return;
      String mode = AppMessageProcessingApi.queueParameter(c, queue, "EXECUTION_MODE");
      String[] v = new String[BatchProcessorJmsApi.PARAMETERS.length];
      v[BatchProcessorJmsApi.METHOD] = METHOD;
      v[BatchProcessorJmsApi.QUEUE] = queue;
      v[BatchProcessorJmsApi.APPLICATION_MESSAGE_ID] = String.valueOf(applicationMessageId);
      if ("InSequence".equalsIgnoreCase(mode) || "InOrder".equalsIgnoreCase(mode))
      {
         boolean inOrder = "InOrder".equalsIgnoreCase(mode);
         v[BatchProcessorJmsApi.EXECUTION_MODE] = inOrder ? "InOrder" : "InSequence";
         v[BatchProcessorJmsApi.JMS_QUEUE_NAME] = inOrder ? IN_ORDER_JMS_QUEUE : IN_SEQUENCE_JMS_QUEUE;
         v[BatchProcessorJmsApi.RESTRICTED_QUEUE_TYPE] = v[BatchProcessorJmsApi.EXECUTION_MODE];
         v[BatchProcessorJmsApi.RESTRICTED_QUEUE_NAME] = queue;
         if (queueThreadNo > 0)
            v[BatchProcessorJmsApi.RESTRICTED_QUEUE_THREAD_NO] = String.valueOf(queueThreadNo);
      }
      else
      {
         v[BatchProcessorJmsApi.EXECUTION_MODE] = "InParallel";
         v[BatchProcessorJmsApi.JMS_QUEUE_NAME] = DEFAULT_JMS_QUEUE;
      }
      BatchProcessorJmsApi.insert(c, v);
   }
}
