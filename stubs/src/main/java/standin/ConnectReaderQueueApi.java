/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Connect_Reader_Queue_API as H2 aliases
 * (schema Connect_Reader_Queue_API, see standin/schema.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connect_Reader_Queue_API: the messages the readers found (table connect_reader_queue).
 */
public final class ConnectReaderQueueApi
{
   /** Database values of ConnectReaderMsgState (connect_reader_queue.state_db). */
   static final String NEW = state("NEW");
   static final String READ_RETRY = state("READ_RETRY");
   static final String READ_RETRIED = state("READ_RETRIED");
   static final String DELETE_RETRY = state("DELETE_RETRY");
   static final String DELETE_RETRIED = state("DELETE_RETRIED");

   private static String state(String constant)
   {
      return Enums.of(Enums.CONNECT_READER_MSG_STATE).dbOfConstant(constant);
   }

   private ConnectReaderQueueApi()
   {
   }

   /** Raise_Reader_Proc_Err_Event__(message_, reader_, message_id_, disable_reader_): stores an event row. */
   public static void raiseReaderProcErrEvent(Connection c, String message, String reader, String messageId, String disableReader) throws SQLException
   {
      Database.update(c, "INSERT INTO connect_event(event_seq, event_name, reader_name, message_id, message_text, disable_reader) "
            + "VALUES (?, ?, ?, ?, ?, ?)", Database.nextval(c, "CONNECT_EVENT_SEQ"), "READER_PROCESSING_ERROR", reader, messageId,
            message == null || message.length() <= 4000 ? message : message.substring(0, 4000), Database.bool(Database.isTrue(disableReader)));
   }

   /**
    * New_Message__(reader_, message_id_, message_name_, message_body_): a new connect_reader_queue row, seq_no from
    * CONNECT_READER_QUEUE_SEQ, state NEW, retry_counter 0.
    */
   public static void newMessage(Connection c, String reader, String messageId, String messageName, byte[] messageBody) throws SQLException
   {
      Database.update(c, "INSERT INTO connect_reader_queue(seq_no, reader_name, message_id, message_name, message_body, state_db, retry_counter) "
            + "VALUES (?, ?, ?, ?, ?, ?, 0)", Database.nextval(c, "CONNECT_READER_QUEUE_SEQ"), reader, messageId, messageName, messageBody, NEW);
   }

   /** Update_State__(seq_no_): a message posted again is to be retried: READ_RETRIED -> READ_RETRY, DELETE_RETRIED -> DELETE_RETRY. */
   public static void updateState(Connection c, long seqNo) throws SQLException
   {
      Database.update(c, "UPDATE connect_reader_queue SET state_db = CASE state_db WHEN ? THEN ? WHEN ? THEN ? ELSE state_db END "
            + "WHERE seq_no = ?", READ_RETRIED, READ_RETRY, DELETE_RETRIED, DELETE_RETRY, seqNo);
   }

   /** Delete_Message__(reader_, message_id_): the message is done; its rows are deleted. */
   public static void deleteMessage(Connection c, String reader, String messageId) throws SQLException
   {
      Database.update(c, "DELETE FROM connect_reader_queue WHERE reader_name = ? AND message_id = ?", reader, messageId);
   }

   /** Disable_Reader(reader_): connect_reader.enabled = 'FALSE' (row created when missing). */
   public static void disableReader(Connection c, String reader) throws SQLException
   {
      if (Database.update(c, "UPDATE connect_reader SET enabled = 'FALSE' WHERE instance_name = ?", reader) == 0)
         Database.update(c, "INSERT INTO connect_reader(instance_name, enabled) VALUES (?, 'FALSE')", reader);
   }
}
