package ifs.fnd.connect;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.fndconnectframework.FndConnectHandlerFactory;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.ejbs.ApplicationMessageConsumerBean;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.process.ReaderContext;
import ifs.fnd.connect.process.ReaderProcessor;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.log.LogMgr;
import ifs.fnd.record.FndText;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.j2ee.FndJ2eeContext;
import ifs.fnd.sf.storage.FndConnection;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Message;
import javax.sql.DataSource;

import org.apache.activemq.artemis.jms.client.ActiveMQQueue;

import standin.Database;
import standin.Jndi;
import standin.ManagedExecutor;

/**
 * Test fixture: a fresh stand-in database per test, the context of a host call, config rows and routing rules,
 * and the executors the host binds in JNDI.
 */
public final class ConnectDb
{
   /** "ftp-secret", encrypted once for the stand-in database (Connect_Config_API.Decrypt_). */
   public static final String FTP_SECRET = "^\taR65PYyhZKke0qZdGAgDTO50y8zsMt2ogDUyO1dYHHE=";
   /**
    * Numbers each fixture's database, e.g. connect1 then connect2, so tests never share data.
    */
   private static final AtomicInteger DB_NO = new AtomicInteger();
   private static final Map<String, ManagedExecutor> EXECUTORS = new HashMap<>();

   /**
    * Set when the class loads, before any fixture or host code reads them.
    */
   static
   {
      System.setProperty("fndext.home", System.getProperty("java.io.tmpdir"));
      System.setProperty("fndext.instance", "test");
   }

   /** The managed executors that the host binds in its JNDI at start (standin.Main), bound again when a host run closed them. */
   public static synchronized void bindExecutors()
   {
      // EXECUTORS is a plain HashMap; the method's lock guards it.
      for (String name : new String[] {"ConnectReader", "ConnectSender", "ConnectSenderInvoke", "default"})
      {
         ManagedExecutor executor = EXECUTORS.get(name);
         // A shut-down executor is replaced by a new one; a live one is reused and only bound
         // again.
         if (executor == null || executor.isShutdown())
            EXECUTORS.put(name, executor = new ManagedExecutor(name, 4));
         Jndi.rebind("java:jboss/ee/concurrency/executor/" + name, executor);
      }
   }

   public final DataSource ds;

   public ConnectDb() throws SQLException
   {
      // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
      // without it each sql() call, which closes its connection, would drop the data.
      ds = Database.createDataSource("jdbc:h2:mem:connect" + DB_NO.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
      FndServerContext.setDefaultDataSource(ds);
      // Cleared before the user is set, so nothing from an earlier test's thread context remains.
      FndContext.clearCurrentContext();
      bindExecutors();
      FndJ2eeContext.getCurrentJ2eeContext().setApplicationUser("IFSCONNECT");
      ConfigCache.clearCache();
      // Every fixture starts with the J2EE_SERVER row in SERVERS.
      config("SERVERS", "J2EE_SERVER", "J2EEServer");
   }

   /** A config instance with parameters given as name, value pairs (group as DB value, e.g. SERVERS). */
   public ConnectDb config(String group, String instance, String type, String... params) throws SQLException
   {
      // MERGE with KEY updates an existing row, so calling config again for the same instance or
      // parameter replaces values instead of failing on a duplicate.
      sql("MERGE INTO config_instance(group_name_db, instance_name, instance_type) KEY(group_name_db, instance_name) VALUES (?, ?, ?)", group, instance, type);
      // params is read in pairs; an odd count fails on params[i + 1].
      for (int i = 0; i < params.length; i += 2)
         sql("MERGE INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) "
               + "KEY(group_name_db, instance_name, parameter_name) VALUES (?, ?, ?, ?)", group, instance, params[i], params[i + 1]);
      // Each write clears the cache so the next forceInstance() reads the new rows.
      ConfigCache.clearCache();
      return this;
   }

   /** An ENVELOPES instance with its definition in connect_envelope. */
   public ConnectDb envelope(String name, String definition) throws SQLException
   {
      config("ENVELOPES", name, "Envelope", "ENVELOPE_FILE", name + ".xml");
      sql("INSERT INTO connect_envelope(instance_name, file_name, envelope_file_content) VALUES (?, ?, ?)",
          name, name + ".xml", definition.getBytes(StandardCharsets.UTF_8));
      return this;
   }

   /** Drops what the previous load cached, as the admin's clear does, and loads the configuration again. */
   public ConfigCache load() throws IfsException
   {
      ConfigCache.clearCache();
      return ConfigCache.loadConfig();
   }

   /**
    * A rule for APPLICATION_MESSAGE routed on MESSAGE_TYPE = type, with a queue (or null) and PL/SQL addresses
    * given as method names, one chain link each, in order.
    */
   public ConnectDb rule(String name, String type, String queue, String... plsqlMethods) throws SQLException
   {
      sql("INSERT INTO routing_rule(rule_name, route_type, queue) VALUES (?, 'APPLICATION_MESSAGE', ?)", name, queue);
      sql("INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES (?, 1, 'MESSAGE_TYPE', '=', ?)", name, type);
      for (int i = 0; i < plsqlMethods.length; i++)
      {
         // Address names are the rule name plus the chain link number, e.g. R_1 and R_2 for two
         // methods.
         String addr = name + "_" + (i + 1);
         sql("INSERT INTO routing_address(address_name, transport_connector, address_data) VALUES (?, 'PL/SQL', ?)", addr, plsqlMethods[i]);
         sql("INSERT INTO routing_rule_address(rule_name, address_name, chain_link_no, main_address) VALUES (?, ?, ?, 'TRUE')", name, addr, i + 1);
      }
      ConfigCache.clearCache();
      return this;
   }

   /**
    * A rule routing application messages with MESSAGE_TYPE = type (the type also names the rule and its address) through
    * the queue (or none) to one address, given as routing_address column, value pairs.
    */
   public ConnectDb route(String type, String queue, Object... address) throws SQLException
   {
      // Rule, condition value and address all take the type as name, so route suits one call per
      // type.
      sql("INSERT INTO routing_rule(rule_name, route_type, queue) VALUES (?, 'APPLICATION_MESSAGE', ?)", type, queue);
      sql("INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES (?, 1, 'MESSAGE_TYPE', '=', ?)", type, type);
      return address(type, type, address);
    }

   /** A rule routing the messages of a reader (route type UNKNOWN_XML, NONE_XML) through the queue (or none) to one address of the rule's name. */
   public ConnectDb readerRoute(String rule, String routeType, String queue, String locationType, String reader, Object... address) throws SQLException
   {
      sql("INSERT INTO routing_rule(rule_name, route_type, queue, location_type, reader_instance) VALUES (?, ?, ?, ?, ?)", rule, routeType, queue, locationType, reader);
      return address(rule, rule, address);
   }

   /** An address of the rule, given as routing_address column, value pairs, the main address of chain link 1. */
   public ConnectDb address(String rule, String name, Object... columns) throws SQLException
   {
      StringBuilder cols = new StringBuilder("address_name");
      // One value per pair plus the address name: four entries give three values and
      // "(address_name, transport_connector, sender_instance) VALUES (?, ?, ?)".
      Object[] values = new Object[columns.length / 2 + 1];
      values[0] = name;
      for (int i = 0; i < columns.length; i += 2)
      {
         // Column names go into the SQL text; only the values are bound.
         cols.append(", ").append(columns[i]);
         values[i / 2 + 1] = columns[i + 1];
      }
      sql("INSERT INTO routing_address(" + cols + ") VALUES (?" + ", ?".repeat(values.length - 1) + ")", values);
      sql("INSERT INTO routing_rule_address(rule_name, address_name) VALUES (?, ?)", rule, name);
      ConfigCache.clearCache();
      return this;
   }

   /** The processor of a reader as the reader beans make it: listMessages() queues its messages, processMessage(id) reads, routes and sends one. */
   public ReaderProcessor reader(String name) throws IfsException
   {
      // No connection factory is given; the reader queue is the JMS queue
      // BatchProcessorReaderQueue.
      return new ReaderProcessor(new ReaderContext(name, ConfigCache.forceInstance(), LogMgr.getIntegrationLogger(),
            FndConnectHandlerFactory.getHandler(), null, new ActiveMQQueue("BatchProcessorReaderQueue"), ds));
   }

   /** Lists the messages of the reader; the ids of its reader queue rows. */
   public List<String> list(String reader) throws Exception
   {
      reader(reader).listMessages();
      // Ordered by seq_no, so ids come in the order they were queued.
      return rows("select message_id from connect_reader_queue where reader_name = ? order by seq_no", reader);
   }

   /** A new outbound-side message of the type with one XML body, as an application posts it. */
   public static ApplicationMessage message(String type, String xml) throws IfsException
   {
      ApplicationMessage msg = new ApplicationMessage();
      msg.messageType.setValue(type);
      msg.messageFunction.setValue(type);
      MessageBody body = new MessageBody();
      body.bodyType.setValue(BodyTypesEnumeration.XML);
      body.name.setValue("in.xml");
      body.messageValue.setValue(xml.getBytes(StandardCharsets.UTF_8));
      msg.messageBodies.add(body);
      return msg;
   }

   /** The reply body of a processed message as text, or null. */
   public static String reply(ApplicationMessage msg)
   {
      for (int i = 0; i < msg.messageBodies.size(); i++)
         if (msg.messageBodies.get(i).reply.booleanValue(false))
            return new String(msg.messageBodies.get(i).messageValue.getValue(), StandardCharsets.UTF_8);
      return null;
   }

   public int sql(String sql, Object... args) throws SQLException
   {
      try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
      {
         for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
         return ps.executeUpdate();
      }
   }

   /** The rows of a query, each as its columns joined by '|'. */
   public List<String> rows(String sql, Object... args) throws SQLException
   {
      return rows(ds, sql, args);
   }

   public static List<String> rows(DataSource ds, String sql, Object... args) throws SQLException
   {
      List<String> rows = new ArrayList<>();
      try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
      {
         for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
         try (ResultSet rs = ps.executeQuery())
         {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
               StringBuilder row = new StringBuilder();
               for (int i = 1; i <= n; i++)
                  row.append(i > 1 ? "|" : "").append(rs.getString(i));
               rows.add(row.toString());
            }
         }
      }
      return rows;
   }

   public String value(String sql, Object... args) throws SQLException
   {
      List<String> rows = rows(sql, args);
      // Only the first row counts; no row gives null.
      return rows.isEmpty() ? null : rows.get(0);
   }

   /** The message queue consumer's work on a stored message: sets it Processing, then processes it. */
   public MessageStateTypesEnumeration.Enum process(long id) throws Exception
   {
      // The message must exist; objid and objversion come back as one row and are split on '|'.
      String[] obj = value("select objid, objversion from application_message where application_message_id = ?", id).split("\\|");
      FndConnectHandlerFactory.getHandler().setProcessing(new FndText("OBJID", obj[0]), new FndText("OBJVERSION", obj[1]));
      return ConnectHandlerFndImpl.processMessage(id);
   }

   /**
    * Takes the pending batch_processor_queue messages as the forwarder does and hands each, as a JMS message,
    * to the message queue consumer bean.
    */
   public void consume() throws Exception
   {
      List<BatchProcQueueMessage> pending;
      try (FndConnection c = ConnectFrameworkStorage.getConnection())
      {
         // Pending messages are read on one connection, closed before any of them is processed.
         pending = ConnectFrameworkStorage.getBatchProcQueueMessages(c, "*", false);
      }
      for (BatchProcQueueMessage m : pending)
      {
         // Removed before it is consumed, so a message that fails is not taken again by the next
         // consume().
         ConnectFrameworkStorage.removeBatchProcQueueMsg(m.messageSeqNo);
         new ApplicationMessageConsumerBean(ds).onMessage(jmsMessage(m));
      }
   }

   /** The JMS message of a batch_processor_queue message, as the forwarder sends it. */
   public static Message jmsMessage(BatchProcQueueMessage m) throws Exception
   {
      Map<String, Object> props = new HashMap<>();
      Message jms = (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] {Message.class}, (p, method, a) -> {
         String name = method.getName();
         if (name.startsWith("set"))
            return props.put(a.length == 1 ? name : (String) a[0], a[a.length - 1]);
         if (name.equals("getJMSPriority"))
            return props.getOrDefault("setJMSPriority", 4);
         // Any other call looks up the property named by its first argument.
         return props.get((String) a[0]);
      });
      m.defineJmsMessage(jms);
      return jms;
   }
}
