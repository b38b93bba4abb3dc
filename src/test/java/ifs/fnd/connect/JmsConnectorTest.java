/*
 * Boots the host with a fresh in-memory H2 database seeded from DATA and with two JMS queues, then
 * checks the whole path. A message put on JmsIn is read by the JMS_IN reader timer, routed by
 * rule, and delivered to JmsOut by the JMS_TEXT and JMS_BYTES senders. Unsupported message types
 * end as a reader timer error, and an unbound destination leaves a retrying address label. The
 * client context, queues and data source are looked up through the host's JNDI only after
 * Main.boot returns, since the host binds those names.
 */
package ifs.fnd.connect;

import static ifs.fnd.connect.ConnectDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.fnd.connect.impl.TimerErrorManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSConsumer;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/**
 * J14 JMS reader and J22 JMS sender on the embedded Artemis of the host (standin.Main), with the queues JmsIn and
 * JmsOut that the host defines (standin.queues) and binds in its JNDI: a message put on JmsIn is read by the reader
 * timer, routed and sent by two JMS senders (text and bytes) to JmsOut.
 */
class JmsConnectorTest
{
   /**
    * Seed script that boot writes to a temp file for Main.boot. Rule JMS_ORDERS (UNKNOWN_XML)
    * sends every read XML message to two addresses on JmsOut: OUT_TEXT through JMS_TEXT (text
    * messages, up to 3 retries) and OUT_BYTES through JMS_BYTES. Rule JMS_TEXTS (NONE_XML) sends
    * to LOST, whose JNDI name has no binding. The jsf_property rows name the property each sender
    * sets: CREATED_FROM for JMS_TEXT and message_type for JMS_BYTES.
    */
   private static final String DATA =
         "INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('SERVERS', 'J2EE_SERVER', 'J2EEServer'),\n"
         + " ('CONNECTOR_READERS', 'JMS_IN', 'JMS'), ('CONNECTOR_SENDERS', 'JMS_TEXT', 'JMS'), ('CONNECTOR_SENDERS', 'JMS_BYTES', 'JMS');\n"
         + "INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES\n"
         + " ('CONNECTOR_READERS', 'JMS_IN', 'CONNECTION_FACTORY', 'java:/ConnectionFactory'),\n"
         + " ('CONNECTOR_READERS', 'JMS_IN', 'JMS_QUEUE', 'java:/JmsIn'),\n"
         + " ('CONNECTOR_READERS', 'JMS_IN', 'CREATE_RESPONSE', 'false'),\n"
         + " ('CONNECTOR_SENDERS', 'JMS_TEXT', 'CONNECTION_FACTORY', 'java:/ConnectionFactory'),\n"
         + " ('CONNECTOR_SENDERS', 'JMS_TEXT', 'SEND_TEXT_MESSAGE', 'true'), ('CONNECTOR_SENDERS', 'JMS_TEXT', 'MAX_RETRIES', '3'),\n"
         + " ('CONNECTOR_SENDERS', 'JMS_BYTES', 'CONNECTION_FACTORY', 'java:/ConnectionFactory');\n"
         + "INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES\n"
         + " ('IFS', 'fnd.JMS_TEXT.msgPropName', 'CREATED_FROM'), ('IFS', 'fnd.JMS_BYTES.msgPropName', 'message_type');\n"
         + "INSERT INTO routing_rule(rule_name, enabled, route_type, queue, location_type, reader_instance) VALUES\n"
         + " ('JMS_ORDERS', 'TRUE', 'UNKNOWN_XML', 'DEFAULT', 'JMS', 'JMS_IN'), ('JMS_TEXTS', 'TRUE', 'NONE_XML', 'DEFAULT', 'JMS', 'JMS_IN');\n"
         + "INSERT INTO routing_address(address_name, transport_connector, sender_instance, address_data) VALUES\n"
         + " ('OUT_TEXT', 'JMS', 'JMS_TEXT', 'java:/JmsOut'), ('OUT_BYTES', 'JMS', 'JMS_BYTES', 'java:/JmsOut'), ('LOST', 'JMS', 'JMS_TEXT', 'java:/NoSuchQueue');\n"
         + "INSERT INTO routing_rule_address(rule_name, address_name, chain_link_no, main_address) VALUES\n"
         + " ('JMS_ORDERS', 'OUT_TEXT', 1, 'TRUE'), ('JMS_ORDERS', 'OUT_BYTES', 1, 'FALSE'), ('JMS_TEXTS', 'LOST', 1, 'TRUE');\n";

   private DataSource ds;
   private Main host;
   /**
    * Client context on the host's connection factory; the tests put messages on in and consume
    * from out with it, and close() closes it before the host.
    */
   private JMSContext jms;
   private Queue in;
   private Queue out;

   @BeforeEach
   void boot(@TempDir Path tmp) throws Exception
   {
      // A random database name per test, because DB_CLOSE_DELAY=-1 keeps an in-memory database
      // alive after its last connection closes and state would otherwise carry over.
      String url = "jdbc:h2:mem:jms" + UUID.randomUUID() + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
      // Read by the host while booting: which queues to create and bind under java:/, and the
      // reader timer interval.
      System.setProperty("standin.queues", "JmsIn, JmsOut");
      System.setProperty("standin.readerInterval", "300");
      try
      {
         host = Main.boot(Files.writeString(tmp.resolve("jms.sql"), DATA), url);
      }
      finally
      {
         // Cleared in finally so a boot that throws leaves no properties behind for later hosts.
         System.clearProperty("standin.queues");
         System.clearProperty("standin.readerInterval");
      }
      jms = InitialContext.<ConnectionFactory>doLookup(Main.CONNECTION_FACTORY).createContext();
      ds = InitialContext.doLookup(Main.DATA_SOURCE);
      in = InitialContext.doLookup("java:/JmsIn");
      out = InitialContext.doLookup("java:/JmsOut");
   }

   @AfterEach
   void close()
   {
      // Both checks cover a boot that threw before these fields were assigned.
      if (jms != null)
         jms.close();
      if (host != null)
         host.close();
      // Timer error counts live in a singleton that outlasts the host, so the error from the
      // second test would otherwise break the next exact count of one.
      TimerErrorManager.getInstance().success("READER:JMS_IN"); // a new server starts without timer errors
   }

   @Test
   void textAndBytesMessagesAreReadRoutedAndSentAsTextAndBytesWithTheirProperty() throws Exception
   {
      TextMessage text = jms.createTextMessage("<ORDER><ID>1</ID></ORDER>");
      text.setStringProperty("sender", "PARTNER");
      jms.createProducer().send(in, text);
      BytesMessage bytes = jms.createBytesMessage();
      // The non-ASCII character, encoded as UTF-8, checks that the body survives the bytes path
      // unchanged.
      bytes.writeBytes("<ORDER><ID>2 \u00e6</ID></ORDER>".getBytes(StandardCharsets.UTF_8));
      jms.createProducer().send(in, bytes);
      // Assigned by the provider on send; created_from carries it when the input has no sender
      // property.
      String bytesId = bytes.getJMSMessageID();

      Map<String, Message> got = new HashMap<>();
      try (JMSConsumer consumer = jms.createConsumer(out))
      {
         // Four deliveries are expected: each of the two inputs matches JMS_ORDERS, which has two
         // addresses. The key is the instance property plus the decoded body, so a duplicate
         // overwrites a key and the sorted list below comes out shorter than four.
         for (int i = 0; i < 4; i++)
         {
            // Returns null after 60 s without a message; the assertion text then lists which keys
            // had arrived.
            Message m = consumer.receive(60_000);
            assertNotNull(m, "sent so far: " + got.keySet());
            String body = m instanceof TextMessage ? ((TextMessage) m).getText() : new String(m.getBody(byte[].class), StandardCharsets.UTF_8);
            got.put(m.getStringProperty("instance") + " " + body, m);
         }
      }
      // Sorting through TreeSet makes the check independent of arrival order.
      assertEquals(List.of("JMS_BYTES <ORDER><ID>1</ID></ORDER>", "JMS_BYTES <ORDER><ID>2 \u00e6</ID></ORDER>",
            "JMS_TEXT <ORDER><ID>1</ID></ORDER>", "JMS_TEXT <ORDER><ID>2 \u00e6</ID></ORDER>"), new ArrayList<>(new TreeSet<>(got.keySet())));

      Message fromPartner = got.get("JMS_TEXT <ORDER><ID>1</ID></ORDER>");
      assertInstanceOf(TextMessage.class, fromPartner, "SEND_TEXT_MESSAGE");
      // The property configured as CREATED_FROM is read back as created_from. Its value is reader,
      // input queue JNDI name and the input's sender property; for the bytes input, which has no
      // sender property, the JMS message ID takes its place.
      assertEquals("JMS_IN,java:/JmsIn,PARTNER", fromPartner.getStringProperty("created_from"), "the sender property names the message");
      assertEquals("JMS_IN,java:/JmsIn," + bytesId, got.get("JMS_TEXT <ORDER><ID>2 \u00e6</ID></ORDER>").getStringProperty("created_from"));
      assertTrue(Long.parseLong(fromPartner.getStringProperty("timestamp")) > 0);
      Message binary = got.get("JMS_BYTES <ORDER><ID>1</ID></ORDER>");
      assertInstanceOf(BytesMessage.class, binary);
      assertEquals("UNKNOWN_XML", binary.getStringProperty("message_type"));
      // JMS_BYTES is configured only with message_type, so its messages carry no created_from.
      assertNull(binary.getStringProperty("created_from"));
      // Delivery to JmsOut can come before the application messages are marked done, so this polls
      // for up to 30 s until both are FINISHED in queue DEFAULT.
      long end = System.currentTimeMillis() + 30_000;
      while (!messages().equals(List.of("FINISHED DEFAULT", "FINISHED DEFAULT")) && System.currentTimeMillis() < end)
         Thread.sleep(100);
      assertEquals(List.of("FINISHED DEFAULT", "FINISHED DEFAULT"), messages());
   }

   @Test
   void otherMessageTypesFailTheReaderRunAndAnUnboundDestinationIsRetried() throws Exception
   {
      // The plain text is not XML and matches JMS_TEXTS (NONE_XML); the map message is neither
      // text nor bytes, and the reader run fails on it.
      jms.createProducer().send(in, jms.createTextMessage("plain text"));
      jms.createProducer().send(in, jms.createMapMessage());
      long end = System.currentTimeMillis() + 30_000;
      while (TimerErrorManager.getInstance().getErrorCount("READER:JMS_IN") == 0 && System.currentTimeMillis() < end)
         Thread.sleep(100);
      // Exactly one failed run, even though the timer keeps firing at its interval during the
      // wait.
      assertEquals(1, TimerErrorManager.getInstance().getErrorCount("READER:JMS_IN"), "the reader run failed");
      end = System.currentTimeMillis() + 30_000;
      while (!messages().equals(List.of("WAITING DEFAULT")) && System.currentTimeMillis() < end)
         Thread.sleep(100);
      assertEquals(List.of("WAITING DEFAULT"), messages(), "the text message read before is posted, its sender waits");
      // The only address label, for LOST, flattened to state, retry count, max retries (3, from
      // JMS_TEXT's MAX_RETRIES) and error text.
      String label = rows(ds, "SELECT state_db || ' ' || retried_count || ' ' || max_retries || ' ' || error_text FROM address_label").get(0);
      assertTrue(label.startsWith("RETRY 1 3 ") && label.contains("Error while sending JMS message") && label.contains("java:/NoSuchQueue not bound"),
            "JNDI errors of the sender are temporary: " + label);
   }

   /** "STATE QUEUE" of each application message. */
   private List<String> messages() throws Exception
   {
      // ORDER BY 1 sorts the whole row text, so the comparisons above do not depend on insert
      // order.
      return rows(ds, "SELECT state_db || ' ' || queue FROM application_message ORDER BY 1");
   }
}
