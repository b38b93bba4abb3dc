package ifs.fnd.connect.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.FndContext;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.ejbs.ReaderConsumerBean;
import ifs.fnd.connect.ejbs.ReaderTimerBean;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndConnection;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.Message;
import javax.jms.Queue;
import javax.sql.DataSource;

import org.apache.activemq.artemis.jms.client.ActiveMQQueue;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Database;

/**
 * J12 SFTP reader, J18 SFTP sender and J31 the SftpClient key tool against an Apache MINA SSHD SFTP server on
 * 127.0.0.1. Known hosts and keys go to the connect_reader/connect_sender blobs as Base64 text.
 */
class SftpTest
{
   private static final AtomicInteger DB_NO = new AtomicInteger();

   static
   {
      System.setProperty("fndext.home", System.getProperty("java.io.tmpdir"));
      System.setProperty("fndext.instance", "test");
   }

   @TempDir
   static Path dir;
   private static SshServer server;
   private static Path root;
   private DataSource ds;

   @BeforeAll
   static void startServer() throws Exception
   {
      root = Files.createDirectories(dir.resolve("root"));
      server = SshServer.setUpDefaultServer();
      server.setHost("127.0.0.1");
      server.setPort(0);
      server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
      server.setPasswordAuthenticator((user, pwd, s) -> "ifs".equals(user) && "pw".equals(pwd));
      server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("id_rsa.pub")));
      server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
      server.setFileSystemFactory(new VirtualFileSystemFactory(root));
      server.start();
      for (String sub : new String[] {"knownhostfiles", "prvkeyfiles"})
         Files.createDirectories(Path.of(IfsConstants.IFS_HOME, "instance", IfsConstants.IFS_INSTANCE, "conf", "sftp", sub));
   }

   @AfterAll
   static void stopServer() throws Exception
   {
      server.stop(true);
   }

   @BeforeEach
   void database() throws Exception
   {
      ds = Database.createDataSource("jdbc:h2:mem:sftp" + DB_NO.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
      FndServerContext.setDefaultDataSource(ds);
      FndContext.clearCurrentContext();
      ConnectDb.bindExecutors();
      config("SERVERS", "J2EE_SERVER", "J2EEServer");
   }

   /** The key tool's files let the reader in with its key; the reader archives the selected file; bad tool arguments print the syntax. */
   @Test
   void keyToolFilesLetTheReaderInWithItsKeyAndTheReaderArchivesSelectedFiles() throws Exception
   {
      Path known = dir.resolve("known_hosts"), id = dir.resolve("id_rsa");
      SftpClient.main(new String[] {"-CreateKnownHosts=" + known, "-hostname=127.0.0.1", "-port=" + server.getPort(), "-username=ifs",
            "-password=pw", "-CreateIdFile=" + id, "-keytype=rsa", "-keysize=2048", "-comment=ifs@test", "-passphrase=phrase"});
      assertTrue(Files.readString(known).startsWith("[127.0.0.1]:" + server.getPort() + " "));
      Files.createDirectories(root.resolve("in"));
      Files.writeString(root.resolve("in/order.xml"), "<order>1</order>");
      Files.writeString(root.resolve("in/skip.txt"), "not selected");
      config("CONNECTOR_READERS", "SFTPIN", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(), "IN_DIRECTORY", "/in",
            "ARCHIVE_DIRECTORY", "/arch", "KNOWNHOSTS_FILE", "sftpin_hosts", "USER_NAME", "ifs", "USERAUTH_METHOD", "PublicKeyAuth",
            "PRVKEY_FILE", "sftpin_key", "PASS_PHRASE", "phrase", "MESSAGE_SELECTOR", "*.xml", "CREATE_RESPONSE", "false");
      sql("INSERT INTO connect_reader(instance_name, knownhosts_content, prvkey_content) VALUES ('SFTPIN', ?, ?)", blob(known), blob(id));
      sql("INSERT INTO routing_rule(rule_name, route_type, queue, location_type, reader_instance) VALUES ('R', 'UNKNOWN_XML', 'Q1', 'Sftp', 'SFTPIN')");
      sql("INSERT INTO routing_address(address_name, transport_connector, address_data) VALUES ('LOOP', 'PL/SQL', 'LOOP__.LOOP__')");
      sql("INSERT INTO routing_rule_address(rule_name, address_name) VALUES ('R', 'LOOP')");

      runReaders();

      assertEquals(List.of("SFTPIN,127.0.0.1,order.xml|RELEASED|Q1|<order>1</order>"), rows("select created_from, state_db, queue, utf8tostring(message_value) "
            + "from application_message m join message_body b on b.application_message_id = m.application_message_id and b.reply = 'FALSE'"));
      assertEquals(List.of("skip.txt"), names("in"));
      assertTrue(names("arch").get(0).startsWith("order.xml."), "archived under a unique suffix");
      assertEquals(List.of(), rows("select message_id from connect_reader_queue"));

      Process bad = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
            SftpClient.class.getName(), "-keytype=ecdsa").redirectErrorStream(true).start();
      String out = new String(bad.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(1, bad.waitFor());
      assertTrue(out.startsWith("Unknown keytype: ecdsa") && out.contains("Syntax for creating identity files"), out);
   }

   @Test
   void senderUploadsAsPartThroughTheTempDirectoryAndRenames() throws Exception
   {
      Path known = knownHosts();
      config("CONNECTOR_SENDERS", "SFTPOUT", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(), "TEMP_DIRECTORY", "/work",
            "KNOWNHOSTS_FILE", "sftpout_hosts", "USERAUTH_METHOD", "PasswordAuth", "USER_NAME", "ifs", "PASSWORD", "pw");
      sql("INSERT INTO connect_sender(instance_name, knownhosts_content) VALUES ('SFTPOUT', ?)", blob(known));
      rule("out");

      ApplicationMessage msg = message();
      ConnectHandlerFndImpl.processApplicationMessage(msg);

      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      assertEquals("<order>2</order>", Files.readString(root.resolve("out/order_ORDER.xml")));
      assertEquals(List.of(), names("work"), "the .part file is renamed away");
      assertEquals("File 'order_ORDER.xml' has been successfully SFTP transferred to '127.0.0.1'",
            new String(msg.messageBodies.get(1).messageValue.getValue(), StandardCharsets.UTF_8));
   }

   @Test
   void unknownHostKeyIsRefusedByReaderAndSender() throws Exception
   {
      Path empty = Files.writeString(dir.resolve("no_hosts"), "");
      Files.createDirectories(root.resolve("in2"));
      Files.writeString(root.resolve("in2/a.xml"), "<a/>");
      config("CONNECTOR_READERS", "SFTPBAD", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(), "IN_DIRECTORY", "/in2",
            "KNOWNHOSTS_FILE", "unknown_hosts", "USER_NAME", "ifs", "PASSWORD", "pw");
      config("CONNECTOR_SENDERS", "SFTPOUT", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(),
            "KNOWNHOSTS_FILE", "unknown_hosts", "USER_NAME", "ifs", "PASSWORD", "pw");
      sql("INSERT INTO connect_reader(instance_name, knownhosts_content) VALUES ('SFTPBAD', ?)", blob(empty));
      sql("INSERT INTO connect_sender(instance_name, knownhosts_content) VALUES ('SFTPOUT', ?)", blob(empty));
      rule("out2");

      runReaders();
      ApplicationMessage msg = message();
      ConnectHandlerFndImpl.processApplicationMessage(msg);

      assertEquals(1, TimerErrorManager.getInstance().getErrorCount("READER:SFTPBAD"), "the reader timer failed");
      assertEquals(List.of(), rows("select message_id from connect_reader_queue"));
      assertEquals(List.of("a.xml"), names("in2"));
      assertEquals(MessageStateTypesEnumeration.FAILED, msg.state.getValue());
      assertTrue(msg.addressLabelList.get(0).errorText.getValue().contains("reject HostKey"));
      assertFalse(Files.exists(root.resolve("out2")));
   }

   /** A rule for messages of type ORDER with one address that uses the SFTP sender SFTPOUT and writes into outDir. */
   private void rule(String outDir) throws Exception
   {
      sql("INSERT INTO routing_rule(rule_name, route_type) VALUES ('S', 'APPLICATION_MESSAGE')");
      sql("INSERT INTO routing_rule_condition(rule_name, seq_no, search_path, op, match_query_expr) VALUES ('S', 1, 'MESSAGE_TYPE', '=', 'ORDER')");
      sql("INSERT INTO routing_address(address_name, transport_connector, sender_instance, address_data, address_data2) "
            + "VALUES ('A', 'Sftp', 'SFTPOUT', 'order_%MESSAGE_FUNCTION%.xml', ?)", "/" + outDir);
      sql("INSERT INTO routing_rule_address(rule_name, address_name) VALUES ('S', 'A')");
      ConfigCache.clearCache();
   }

   private static ApplicationMessage message() throws Exception
   {
      ApplicationMessage msg = new ApplicationMessage();
      msg.messageType.setValue("ORDER");
      msg.messageFunction.setValue("ORDER");
      MessageBody body = new MessageBody();
      body.bodyType.setValue(BodyTypesEnumeration.XML);
      body.messageValue.setValue("<order>2</order>".getBytes(StandardCharsets.UTF_8));
      msg.messageBodies.add(body);
      return msg;
   }

   private static Path knownHosts() throws Exception
   {
      Path known = dir.resolve("hosts_" + DB_NO.get());
      SftpClient.main(new String[] {"-CreateKnownHosts=" + known, "-hostname=127.0.0.1", "-port=" + server.getPort(), "-username=ifs", "-password=pw"});
      return known;
   }

   /** As the host does: the reader timer lists, the forwarder hands each queued reader message to the reader queue bean. */
   private void runReaders() throws Exception
   {
      Queue queue = new ActiveMQQueue("BatchProcessorReaderQueue");
      new ReaderTimerBean(null, queue, ds).timeout();
      List<BatchProcQueueMessage> pending;
      try (FndConnection c = ConnectFrameworkStorage.getConnection())
      {
         pending = ConnectFrameworkStorage.getBatchProcQueueMessages(c, "*", false);
      }
      for (BatchProcQueueMessage m : pending)
      {
         ConnectFrameworkStorage.removeBatchProcQueueMsg(m.messageSeqNo);
         Map<String, Object> props = new HashMap<>(Map.of("JMSPriority", 4));
         Message jms = (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] {Message.class}, (p, method, a) -> {
            boolean set = method.getName().startsWith("set");
            String key = a == null || set && a.length == 1 ? method.getName().substring(3) : (String) a[0];
            return set ? props.put(key, a[a.length - 1]) : props.get(key);
         });
         m.defineJmsMessage(jms);
         new ReaderConsumerBean(null, queue, ds).onMessage(jms);
      }
   }

   private static List<String> names(String sub) throws Exception
   {
      try (Stream<Path> files = Files.list(root.resolve(sub)))
      {
         return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
      }
   }

   private static byte[] blob(Path file) throws Exception
   {
      return Base64.getMimeEncoder().encode(Files.readAllBytes(file));
   }

   private void config(String group, String instance, String type, String... params) throws Exception
   {
      sql("INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES (?, ?, ?)", group, instance, type);
      for (int i = 0; i < params.length; i += 2)
         sql("INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES (?, ?, ?, ?)",
               group, instance, params[i], params[i + 1]);
      ConfigCache.clearCache();
   }

   private void sql(String sql, Object... args) throws Exception
   {
      try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
      {
         for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
         ps.executeUpdate();
      }
   }

   private List<String> rows(String sql) throws Exception
   {
      List<String> rows = new ArrayList<>();
      try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery())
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
      return rows;
   }

}
