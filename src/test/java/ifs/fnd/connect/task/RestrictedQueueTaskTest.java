/*
 * Tests how restricted message queues behave when one message in them fails. queues() builds a
 * database with an InSequence queue and an InOrder queue. Each queue has a working message type
 * bound to TESTPKG.RECORD, which is aliased to the static record method, and a broken type that
 * names a procedure that is never created. Each test posts messages and runs db.consume(). The
 * SENT list and the message states then show which messages ran, in which order, and whether the
 * queue stopped.
 */
package ifs.fnd.connect.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.MessageHandlerServiceFndImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class RestrictedQueueTaskTest
{
   /**
    * record is static and called from the database, so it keeps its log in a static list; queues()
    * clears the list so each test starts empty.
    */
   private static final List<String> SENT = new CopyOnWriteArrayList<>();

   /** PL/SQL method TESTPKG.RECORD: notes the data it is called with and echoes it. */
   public static String record(String data)
   {
      // The XML declaration and the whitespace after it are stripped, so a message is recorded as
      // just <m>1</m>.
      SENT.add(data.replaceAll("<\\?xml[^>]*\\?>\\s*", ""));
      return data;
   }

   private static ConnectDb queues() throws Exception
   {
      // Types O and O_BAD feed ORDERQ, while S and S_BAD feed SEQQ; both broken types name
      // NOPKG.NOPROC.
      ConnectDb db = new ConnectDb().config("MESSAGE_QUEUES", "ORDERQ", "Queue", "EXECUTION_MODE", "InOrder")
            .config("MESSAGE_QUEUES", "SEQQ", "Queue", "EXECUTION_MODE", "InSequence")
            .rule("IN_ORDER", "O", "ORDERQ", "TESTPKG.RECORD").rule("IN_ORDER_BROKEN", "O_BAD", "ORDERQ", "NOPKG.NOPROC")
            .rule("IN_SEQ", "S", "SEQQ", "TESTPKG.RECORD").rule("IN_SEQ_BROKEN", "S_BAD", "SEQQ", "NOPKG.NOPROC");
      db.sql("CREATE SCHEMA TESTPKG");
      // Binds the PL/SQL name TESTPKG.RECORD to the Java method record through a database alias.
      db.sql("CREATE ALIAS TESTPKG.RECORD FOR '" + RestrictedQueueTaskTest.class.getName() + ".record'");
      SENT.clear();
      return db;
   }

   private static long post(String type, String xml) throws Exception
   {
      ApplicationMessage msg = ConnectDb.message(type, xml);
      MessageHandlerServiceFndImpl.postMessage(msg);
      // Returns the message id, so a test can address that message later.
      return msg.applicationMessageId.getValue();
   }

   private static String states(ConnectDb db, String queue) throws Exception
   {
      // The rows are ordered by message id, which is the order the messages were posted in.
      return String.join(",", db.rows("select state_db from application_message where queue = ? order by application_message_id", queue));
   }

   @Test
   void inSequenceQueueProcessesItsMessagesInOrderPastAFailure() throws Exception
   {
      ConnectDb db = queues();
      post("S", "<m>1</m>");
      post("S_BAD", "<m>2</m>");
      post("S", "<m>3</m>");
      // All three messages are queued for SEQQ as InSequence before any of them runs.
      assertEquals("3|InSequence|SEQQ", db.value("select count(*), max(restricted_queue_type), max(restricted_queue_name) from batch_processor_queue"));

      db.consume();

      // Message 2 failed, yet message 3 still ran, because the InSequence queue keeps going past a
      // failure.
      assertEquals(List.of("<m>1</m>", "<m>3</m>"), SENT);
      assertEquals("FINISHED,FAILED,FINISHED", states(db, "SEQQ"));
      assertEquals("FALSE", db.value("select App_Message_Processing_API.Is_Queue_Stopped_('SEQQ')"));
   }

   @Test
   void failedMessageStopsTheInOrderQueueUntilReleased() throws Exception
   {
      ConnectDb db = queues();
      post("O", "<m>1</m>");
      long bad = post("O_BAD", "<m>2</m>");
      post("O", "<m>3</m>");

      db.consume();

      assertEquals(List.of("<m>1</m>"), SENT);
      // ORDERQ halts at the failure: message 3 does not run and is left RELEASED, and the queue
      // reports itself stopped.
      assertEquals("FINISHED,FAILED,RELEASED", states(db, "ORDERQ"));
      assertEquals("TRUE", db.value("select App_Message_Processing_API.Is_Queue_Stopped_('ORDERQ')"));

      post("O", "<m>4</m>");
      db.consume();
      // While the queue is stopped, consume runs none of its messages, not even a newly posted
      // one.
      assertEquals(List.of("<m>1</m>"), SENT, "a stopped queue takes no message");

      // Moving the failed message to another queue takes it out of ORDERQ's states. Clearing
      // STOP_QUEUE and notifying the storage of the change then restarts the queue.
      db.sql("update application_message set queue = 'ERROR' where application_message_id = ?", bad);
      db.config("MESSAGE_QUEUES", "ORDERQ", "Queue", "STOP_QUEUE", "FALSE");
      ConnectFrameworkStorage.queueParameterChanged("ORDERQ", "STOP_QUEUE");
      db.consume();

      // Messages 3 and 4 now run, in the order they were posted.
      assertEquals(List.of("<m>1</m>", "<m>3</m>", "<m>4</m>"), SENT);
      assertEquals("FINISHED,FINISHED,FINISHED", states(db, "ORDERQ"));
   }
}
