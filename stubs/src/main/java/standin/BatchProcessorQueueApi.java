/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Batch_Processor_Queue_API as H2 aliases
 * (schema Batch_Processor_Queue_API, see standin/schema.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Batch_Processor_Queue_API: the forwarder's bookkeeping on batch_processor_queue(_tab) and batch_processor_queue_sent.
 */
public final class BatchProcessorQueueApi
{
   private BatchProcessorQueueApi()
   {
   }

   /** Lock_Message_(message_seq_no_) RETURN 'TRUE' when this call locked the (existing, unlocked) message. */
   public static String lockMessage(Connection c, long messageSeqNo) throws SQLException
   {
      return Database.bool(Database.update(c, "UPDATE batch_processor_queue_tab SET is_locked = 'TRUE' "
            + "WHERE message_seq_no = ? AND is_locked = 'FALSE'", messageSeqNo) == 1);
   }

   /** Message_Sent_(node_id_, message_seq_no_): the node has forwarded the message (row in batch_processor_queue_sent). */
   public static void messageSent(Connection c, String nodeId, long messageSeqNo) throws SQLException
   {
      Database.update(c, "MERGE INTO batch_processor_queue_sent(node_id, message_seq_no, sent) KEY(node_id, message_seq_no) "
            + "VALUES (?, ?, LOCALTIMESTAMP)", nodeId, messageSeqNo);
   }

   /** Remove_Message_(message_seq_no_): deletes the message and its sent rows. */
   public static void removeMessage(Connection c, long messageSeqNo) throws SQLException
   {
      Database.update(c, "DELETE FROM batch_processor_queue_sent WHERE message_seq_no = ?", messageSeqNo);
      Database.update(c, "DELETE FROM batch_processor_queue_tab WHERE message_seq_no = ?", messageSeqNo);
   }

   /** Cleanup_Topic_Messages_(age_): deletes the messages for every node ('*') older than age_ seconds, with their sent rows. */
   public static void cleanupTopicMessages(Connection c, long age) throws SQLException
   {
      Database.update(c, "DELETE FROM batch_processor_queue_sent WHERE message_seq_no IN (SELECT message_seq_no "
            + "FROM batch_processor_queue_tab WHERE node_id = '*' AND created < DATEADD('SECOND', ?, LOCALTIMESTAMP))", -age);
      Database.update(c, "DELETE FROM batch_processor_queue_tab WHERE node_id = '*' AND created < DATEADD('SECOND', ?, LOCALTIMESTAMP)", -age);
   }

   /** Cleanup_Sent_Messages_: deletes the sent rows whose message is gone, or whose node is no longer registered. */
   public static void cleanupSentMessages(Connection c) throws SQLException
   {
      Database.update(c, "DELETE FROM batch_processor_queue_sent s WHERE NOT EXISTS (SELECT 1 FROM batch_processor_queue_tab q "
            + "WHERE q.message_seq_no = s.message_seq_no) OR NOT EXISTS (SELECT 1 FROM connect_node n WHERE n.node_id = s.node_id)");
   }
}
