/*
 * Exercises the static storage calls of ConnectFrameworkStorage on a new ConnectDb per test. They
 * cover node registration and the load-based choice of node, and posting, reading, locking,
 * marking and removing batch processor queue messages. Node and message cleanup, JSF property
 * groups, reader timer and restricted queue locks, and stopping and restarting a queue are covered
 * as well. Each test calls them in the order a batch processor would and checks the results
 * through the calls themselves or through row counts.
 */
package ifs.fnd.connect.impl;

import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.connect.views.BatchProcQueueMessage.Props;
import ifs.fnd.sf.storage.FndConnection;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J33: the node, batch-queue, JSF property and queue lock calls of ConnectFrameworkStorage that the
 * batch processor of the host makes, on the stand-in database.
 */
class ConnectFrameworkStorageTest
{
   private ConnectDb db;

   @BeforeEach
   void database() throws Exception
   {
      db = new ConnectDb();
   }

   @Test
   void batchQueueMessageIsPostedReadLockedSentAndRemovedPerNode() throws Exception
   {
      // N2 starts busier than N1 (0.9 against 0.5) and is then updated to 0.1, so it ends as the
      // least loaded node of C1.
      ConnectFrameworkStorage.registerConnectNode("N1", "C1", 0.5);
      ConnectFrameworkStorage.registerConnectNode("N2", "C1", 0.9);
      ConnectFrameworkStorage.updateConnectNode("N2", "C1", 0.1);

      BatchProcQueueMessage msg = new BatchProcQueueMessage();
      msg.setProperty(Props.METHOD, "ProcessMessage");
      msg.setProperty(Props.QUEUE, "ASYNC");
      msg.setProperty(Props.APPLICATION_MESSAGE_ID, 42L);
      msg.setProperty(Props.JMS_QUEUE_NAME, "BatchProcessorDefaultQueue");
      // The message is stored in batch_processor_queue for the chosen node; the JMS queue name
      // travels as a property.
      ConnectFrameworkStorage.sendJmsMessage(msg);

      try (FndConnection conn = ConnectFrameworkStorage.getConnection())
      {
         // N1 gets nothing because N2's load of 0.1 is below N1's 0.5.
         assertTrue(ConnectFrameworkStorage.getBatchProcQueueMessages(conn, "N1", false).isEmpty(), "posted to the least loaded node");
         List<BatchProcQueueMessage> list = ConnectFrameworkStorage.getBatchProcQueueMessages(conn, "N2", false);
         assertEquals(1, list.size());
         BatchProcQueueMessage got = list.get(0);
         assertEquals("N2", got.nodeId);
         assertEquals("ASYNC", got.getStringProperty(Props.QUEUE));
         assertEquals(42L, got.getLongProperty(Props.APPLICATION_MESSAGE_ID));
         // The last argument restricts the read to invoke messages.
         assertTrue(ConnectFrameworkStorage.getBatchProcQueueMessages(conn, "N2", true).isEmpty(), "not an invoke message");

         // The first lock on a sequence number succeeds and a second fails, so only one consumer
         // can take a message.
         assertTrue(ConnectFrameworkStorage.lockBatchProcQueueMsg(got.messageSeqNo));
         assertFalse(ConnectFrameworkStorage.lockBatchProcQueueMsg(got.messageSeqNo), "locked once only");

         // Once marked as sent for N2, the row is no longer returned by the read for that node.
         ConnectFrameworkStorage.batchProcQueueMsgSent("N2", got.messageSeqNo);
         assertTrue(ConnectFrameworkStorage.getBatchProcQueueMessages(conn, "N2", false).isEmpty(), "a sent message is not read again");
         ConnectFrameworkStorage.removeBatchProcQueueMsg(got.messageSeqNo);
      }
      assertEquals(0, count("SELECT COUNT(*) FROM batch_processor_queue"));

      ConnectFrameworkStorage.unregisterConnectNode("N1");
      // With a one-hour age, N2, updated moments ago, survives cleanup; N1 was already
      // unregistered, so one node row remains.
      ConnectFrameworkStorage.cleanupConnectNodes(3600);
      ConnectFrameworkStorage.cleanupTopicMessages(3600);
      ConnectFrameworkStorage.cleanupSentMessages();
      assertEquals(1, count("SELECT COUNT(*) FROM connect_node"));
      // A negative age puts the cutoff after now, so even the just-updated N2 is removed.
      ConnectFrameworkStorage.cleanupConnectNodes(-1);
      assertEquals(0, count("SELECT COUNT(*) FROM connect_node"), "nodes not updated within the age are removed");
   }

   @Test
   void jsfPropertiesLocksAndQueueCalls() throws Exception
   {
      // Properties are stored per group and returned sorted by name, one per line with a trailing
      // newline: b then a comes back as a then b.
      ConnectFrameworkStorage.initJsfProperties("IFS", "b.prop=2\na.prop=1\n");
      assertEquals("a.prop=1\nb.prop=2\n", ConnectFrameworkStorage.getJsfProperties("IFS"));
      // The same property is visible as a map entry through getConnectProperties.
      assertEquals("1", ConnectFrameworkStorage.getConnectProperties().get("a.prop"));
      ConnectFrameworkStorage.initJsfProperties("IFS", "c.prop=3");
      assertEquals("c.prop=3\n", ConnectFrameworkStorage.getJsfProperties("IFS"), "init replaces the group");

      assertTrue(ConnectFrameworkStorage.lockReaderTimer("READER1"));
      // Setting server_name to another value makes the existing lock belong to a different server,
      // so this server's next attempt fails.
      db.sql("UPDATE connect_reader_timer_lock SET server_name = 'OTHER'");
      assertFalse(ConnectFrameworkStorage.lockReaderTimer("READER1"), "another server holds the reader timer");
      assertTrue(ConnectFrameworkStorage.lockRestrictedQueue("InOrder", "Q1", 0));

      // Message 7 is SUSPENDED in Q1, so release and restart can be watched through its state and
      // batch queue rows.
      db.sql("INSERT INTO application_message(application_message_id, queue, state_db) VALUES (7, 'Q1', 'SUSPENDED')");
      assertFalse(ConnectFrameworkStorage.isQueueStopped("Q1"));
      ConnectFrameworkStorage.stopQueue("Q1");
      assertTrue(ConnectFrameworkStorage.isQueueStopped("Q1"));
      // While Q1 is stopped, releasing moves message 7 to RELEASED but posts nothing to the batch
      // queue.
      ConnectFrameworkStorage.releaseSuspendedMessages("Q1");
      assertEquals(1, count("SELECT COUNT(*) FROM application_message WHERE state_db = 'RELEASED'"));
      assertEquals(0, count("SELECT COUNT(*) FROM batch_processor_queue WHERE application_message_id = '7'"), "a stopped queue posts nothing");
      db.sql("UPDATE config_instance_param SET parameter_value = 'FALSE' WHERE parameter_name = 'STOP_QUEUE'");
      // STOP_QUEUE is set to FALSE in the configuration first, then the change is reported, so the
      // queue restarts and posts its released message.
      ConnectFrameworkStorage.queueParameterChanged("Q1", "STOP_QUEUE");
      assertEquals(1, count("SELECT COUNT(*) FROM batch_processor_queue WHERE application_message_id = '7'"), "restarted queue posts its released message");
   }

   private long count(String query) throws Exception
   {
      // db.value returns text, so the count is parsed; a non-numeric result throws
      // NumberFormatException.
      return Long.parseLong(db.value(query));
   }
}
