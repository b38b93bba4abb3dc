/*
 * Stand-in for the Java EE server that hosts IFS Connect: boots the database, JNDI, the managed executors, the JMS
 * broker, the message-driven beans and the timers of ifs.fnd.connect.ejbs, loads a data file and runs until stopped.
 */
package standin;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ifs.application.applicationmessagingutil.ApplicationMessagingUtilHandlerFactory;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.ejbs.ApplicationMessageConsumerBean;
import ifs.fnd.connect.ejbs.BatchProcessorQueueForwarderBean;
import ifs.fnd.connect.ejbs.ReaderConsumerBean;
import ifs.fnd.connect.ejbs.ReaderTimerBean;
import ifs.fnd.connect.impl.ApplicationMessageStat;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.sql.DataSource;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.config.CoreAddressConfiguration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnection;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.activemq.artemis.jms.client.ActiveMQQueue;
import org.apache.activemq.artemis.jms.client.ActiveMQTopic;

/**
 * Start: {@code mvn -q compile exec:java -Dexec.mainClass=standin.Main -Dexec.args=stubs/example/file-routing.sql}
 * <p>
 * System properties (all optional): fndext.home (default: the working directory) and fndext.instance (default
 * "default"), set before any IFS class is loaded; standin.dbUrl (H2 URL, default Database.DEFAULT_URL);
 * standin.readerInterval and standin.forwarderInterval (milliseconds between timer calls, default 2000 and 500);
 * standin.consumers (message-driven beans on the default message queue, default 4); standin.queues (comma-separated
 * names of further JMS queues the server defines, e.g. for JMS readers and senders).
 * <p>
 * JNDI names: the managed executors java:jboss/ee/concurrency/executor/{ConnectReader, ConnectSender,
 * ConnectSenderInvoke, default}, the queues and topics of JmsQueue/JmsTopic and those of standin.queues at java:/&lt;name&gt;, the connection
 * factory at java:/ConnectionFactory and the data source at java:/IfsDataSource.
 */
public final class Main implements AutoCloseable
{
   public static final String EXECUTOR_PREFIX = "java:jboss/ee/concurrency/executor/";
   public static final String CONNECTION_FACTORY = "java:/ConnectionFactory";
   public static final String DATA_SOURCE = "java:/IfsDataSource";
   static final String[] EXECUTORS = {"ConnectReader", "ConnectSender", "ConnectSenderInvoke", "default"};
   static final String[] QUEUES = {"BatchProcessorDefaultQueue", "BatchProcessorInSequenceQueue", "BatchProcessorInOrderQueue",
         "BatchProcessorInvokeQueue", "BatchProcessorReaderQueue", "BatchProcessorAdminQueue"};
   static final String[] TOPICS = {"BatchProcessorAdminTopic", "FndAdminTopic"};

   private final List<String> bound = new ArrayList<>();
   private final List<ManagedExecutor> executors = new ArrayList<>();
   private final List<ActiveMQConnection> connections = new ArrayList<>();
   private EmbeddedActiveMQ broker;
   private ScheduledExecutorService timers;

   private Main()
   {
   }

   public static void main(String[] args) throws Exception
   {
      if (args.length != 1)
      {
         System.err.println("Usage: standin.Main <data file (SQL)>");
         System.exit(2);
      }
      Main host = boot(Paths.get(args[0]), System.getProperty("standin.dbUrl", Database.DEFAULT_URL));
      CountDownLatch stopped = new CountDownLatch(1);
      Runtime.getRuntime().addShutdownHook(new Thread(() ->
      {
         host.close();
         stopped.countDown();
      }));
      System.out.println("IFS Connect stand-in host started with " + args[0] + "; Ctrl-C stops it.");
      stopped.await();
   }

   /**
    * Boots the host: system properties, database with the data file, JNDI, executors, broker, beans and timers.
    */
   public static Main boot(Path dataFile, String dbUrl) throws Exception
   {
      // Config.replacePlaceholders needs them; IfsConstants reads them when it is loaded
      if (System.getProperty("fndext.home") == null)
         System.setProperty("fndext.home", Paths.get("").toAbsolutePath().toString());
      if (System.getProperty("fndext.instance") == null)
         System.setProperty("fndext.instance", "default");
      // folders of the IFS installation: the SFTP reader and sender write their known-hosts and private-key files there
      for (String sub : new String[] {"knownhostfiles", "prvkeyfiles"})
         Files.createDirectories(Paths.get(IfsConstants.IFS_HOME, "instance", IfsConstants.IFS_INSTANCE, "conf", "sftp", sub));

      Main host = new Main();
      try
      {
         host.start(dataFile, dbUrl);
         return host;
      }
      catch (Exception | Error e)
      {
         host.close();
         throw e;
      }
   }

   private void start(Path dataFile, String dbUrl) throws Exception
   {
      DataSource ds = Database.createDataSource(dbUrl);
      try (Connection c = ds.getConnection(); Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8))
      {
         Database.runScript(c, r);
      }
      FndServerContext.setDefaultDataSource(ds);
      ConfigCache.clearCache();
      bind(DATA_SOURCE, ds);
      // the handler the internal operation sender reaches through EjbMethodInvoker (DynamicOperation)
      FndJ2eeMetaCache.registerHandler("ApplicationMessagingUtilHandler", ApplicationMessagingUtilHandlerFactory.getHandler());

      for (String name : EXECUTORS)
      {
         ManagedExecutor executor = new ManagedExecutor(name, 8);
         executors.add(executor);
         bind(EXECUTOR_PREFIX + name, executor);
      }

      List<String> queues = new ArrayList<>(List.of(QUEUES));
      for (String name : System.getProperty("standin.queues", "").split(","))
         if (!name.isBlank())
            queues.add(name.trim());
      Configuration cfg = new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false).setJMXManagementEnabled(false);
      cfg.addAcceptorConfiguration("in-vm", "vm://0");
      for (String name : queues)
         cfg.addQueueConfiguration(new QueueConfiguration(name).setRoutingType(RoutingType.ANYCAST));
      for (String name : TOPICS)
         cfg.addAddressConfiguration(new CoreAddressConfiguration().setName(name).addRoutingType(RoutingType.MULTICAST));
      broker = new EmbeddedActiveMQ().setConfiguration(cfg);
      broker.start();

      ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://0");
      bind(CONNECTION_FACTORY, factory);
      for (String name : queues)
         bind("java:/" + name, new ActiveMQQueue(name));
      for (String name : TOPICS)
         bind("java:/" + name, new ActiveMQTopic(name));

      // message-driven beans: each listener gets a session of its own, so one bean handles one message at a time;
      // the restricted queues and the reader queue (restricted readers are drained by one bean) have one each
      int consumers = Integer.getInteger("standin.consumers", 4);
      Queue readerQueue = new ActiveMQQueue("BatchProcessorReaderQueue");
      ActiveMQConnection conn = connect(factory);
      for (int i = 0; i < consumers; i++)
         listen(conn, QUEUES[0], new ApplicationMessageConsumerBean(ds));
      listen(conn, readerQueue.getQueueName(), new ReaderConsumerBean(factory, readerQueue, ds));
      listen(conn, QUEUES[1], new ApplicationMessageConsumerBean(ds));
      listen(conn, QUEUES[2], new ApplicationMessageConsumerBean(ds));
      conn.start();

      ReaderTimerBean readerTimer = new ReaderTimerBean(factory, readerQueue, ds);
      BatchProcessorQueueForwarderBean forwarder = new BatchProcessorQueueForwarderBean(factory, ds);
      timers = Executors.newScheduledThreadPool(2);
      timers.scheduleWithFixedDelay(forwarder::timeout, 0, Long.getLong("standin.forwarderInterval", 500), TimeUnit.MILLISECONDS);
      timers.scheduleWithFixedDelay(readerTimer::timeout, 0, Long.getLong("standin.readerInterval", 2000), TimeUnit.MILLISECONDS);
      long statInterval = Long.getLong("standin.statisticsInterval", 60000);
      timers.scheduleWithFixedDelay(Main::spoolStatistics, statInterval, statInterval, TimeUnit.MILLISECONDS);
   }

   private void bind(String name, Object obj)
   {
      Jndi.rebind(name, obj);
      bound.add(name);
   }

   private ActiveMQConnection connect(ActiveMQConnectionFactory factory) throws JMSException
   {
      ActiveMQConnection conn = (ActiveMQConnection) factory.createConnection();
      connections.add(conn);
      return conn;
   }

   private static void listen(ActiveMQConnection conn, String queue, MessageListener bean) throws JMSException
   {
      Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createConsumer(session.createQueue(queue)).setMessageListener(bean);
   }

   /** The statistics timer: writes the collected application message statistics when they are enabled. */
   private static void spoolStatistics()
   {
      Logger log = LogMgr.getBatchProcessorLogger();
      try
      {
         if (ApplicationMessageStat.isEnabled())
            ApplicationMessageStat.spool(log);
      }
      catch (RuntimeException e)
      {
         log.error(e, "Statistics timer failed: &1", e.getMessage());
      }
   }

   /** Stops the timers, the beans, the broker and the executors and removes the JNDI names. */
   @Override
   public void close()
   {
      if (timers != null)
      {
         timers.shutdown();
         await(timers);
      }
      for (ActiveMQConnection conn : connections)
      {
         try
         {
            conn.close();
         }
         catch (JMSException e)
         {
            System.err.println("Closing a JMS connection failed: " + e);
         }
      }
      try
      {
         if (broker != null)
            broker.stop();
      }
      catch (Exception e)
      {
         System.err.println("Stopping the JMS broker failed: " + e);
      }
      for (ManagedExecutor executor : executors)
      {
         executor.shutdownNow();
         await(executor);
      }
      bound.forEach(Jndi::unbind);
   }

   private static void await(ExecutorService service)
   {
      try
      {
         service.awaitTermination(30, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }
}
