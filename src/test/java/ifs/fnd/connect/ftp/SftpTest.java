/*
 * Starts one embedded SSH server with an SFTP subsystem on a free loopback port for the whole
 * class. It serves a virtual file system rooted in a temporary directory, and the connect
 * framework's SFTP reader and sender are driven against it. Each test makes known-hosts or
 * identity files with SftpClient.main and stores them Base64-encoded in the connect_reader or
 * connect_sender row of a new ConnectDb. It then configures an instance and a route and runs
 * either the reader beans or processApplicationMessage. Results are checked in database rows and
 * in the files left under the server root.
 */
package ifs.fnd.connect.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.ejbs.ReaderConsumerBean;
import ifs.fnd.connect.ejbs.ReaderTimerBean;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.impl.TimerErrorManager;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.sf.storage.FndConnection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.Queue;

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

/**
 * J12 SFTP reader, J18 SFTP sender and J31 the SftpClient key tool against an Apache MINA SSHD SFTP server on
 * 127.0.0.1. Known hosts and keys go to the connect_reader/connect_sender blobs as Base64 text.
 */
class SftpTest
{
   /**
    * Gives each knownHosts call its own file name (hosts_1, hosts_2, ...), so tests sharing the
    * class-wide temporary directory never reuse one file.
    */
   private static int hostsNo;

   @TempDir
   static Path dir;
   private static SshServer server;
   private static Path root;
   private ConnectDb db;

   @BeforeAll
   static void startServer() throws Exception
   {
      // Only this subdirectory is visible to SFTP clients, so configured paths such as /in, /arch
      // or /out resolve below it.
      root = Files.createDirectories(dir.resolve("root"));
      server = SshServer.setUpDefaultServer();
      server.setHost("127.0.0.1");
      // Port 0 lets the operating system pick a free port, which the tests read back with getPort
      // after start.
      server.setPort(0);
      // The host key is generated once and kept in the file hostkey, so every connection in the
      // class sees the same key and a known-hosts file recorded earlier stays valid.
      server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
      server.setPasswordAuthenticator((user, pwd, s) -> "ifs".equals(user) && "pw".equals(pwd));
      // Public key login is checked against the file id_rsa.pub in the temporary directory, beside
      // the identity file id_rsa that the first test creates.
      server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("id_rsa.pub")));
      server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
      server.setFileSystemFactory(new VirtualFileSystemFactory(root));
      server.start();
   }

   @AfterAll
   static void stopServer() throws Exception
   {
      // Passing true stops the server at once instead of waiting for sessions to close.
      server.stop(true);
   }

   @BeforeEach
   void database() throws Exception
   {
      db = new ConnectDb();
      // Creates the knownhostfiles and prvkeyfiles directories under the instance's conf/sftp
      // folder before each test; createDirectories does nothing when they already exist.
      for (String sub : new String[] {"knownhostfiles", "prvkeyfiles"})
         Files.createDirectories(Path.of(IfsConstants.IFS_HOME, "instance", IfsConstants.IFS_INSTANCE, "conf", "sftp", sub));
   }

   /** The key tool's files let the reader in with its key; the reader archives the selected file; bad tool arguments print the syntax. */
   @Test
   void keyToolFilesLetTheReaderInWithItsKeyAndTheReaderArchivesSelectedFiles() throws Exception
   {
      Path known = dir.resolve("known_hosts"), id = dir.resolve("id_rsa");
      // One tool run logs in with the password to record the server's host key into known, and
      // generates a passphrase-protected 2048-bit RSA identity file at id.
      SftpClient.main(new String[] {"-CreateKnownHosts=" + known, "-hostname=127.0.0.1", "-port=" + server.getPort(), "-username=ifs",
            "-password=pw", "-CreateIdFile=" + id, "-keytype=rsa", "-keysize=2048", "-comment=ifs@test", "-passphrase=phrase"});
      assertTrue(Files.readString(known).startsWith("[127.0.0.1]:" + server.getPort() + " "));
      Files.createDirectories(root.resolve("in"));
      Files.writeString(root.resolve("in/order.xml"), "<order>1</order>");
      // Only order.xml matches the reader's *.xml MESSAGE_SELECTOR, so skip.txt has to stay in
      // /in.
      Files.writeString(root.resolve("in/skip.txt"), "not selected");
      db.config("CONNECTOR_READERS", "SFTPIN", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(), "IN_DIRECTORY", "/in",
            "ARCHIVE_DIRECTORY", "/arch", "KNOWNHOSTS_FILE", "sftpin_hosts", "USER_NAME", "ifs", "USERAUTH_METHOD", "PublicKeyAuth",
            "PRVKEY_FILE", "sftpin_key", "PASS_PHRASE", "phrase", "MESSAGE_SELECTOR", "*.xml", "CREATE_RESPONSE", "false");
      // The known-hosts and identity file contents are stored as MIME Base64 text in the reader's
      // blob columns.
      db.sql("INSERT INTO connect_reader(instance_name, knownhosts_content, prvkey_content) VALUES ('SFTPIN', ?, ?)", blob(known), blob(id));
      db.readerRoute("R", "UNKNOWN_XML", "Q1", "Sftp", "SFTPIN", "transport_connector", "PL/SQL", "address_data", "LOOP__.LOOP__");

      runReaders();

      // The input body (reply = 'FALSE') records its origin as instance, host and file name, and
      // the message is RELEASED into Q1 with the file's content.
      assertEquals(List.of("SFTPIN,127.0.0.1,order.xml|RELEASED|Q1|<order>1</order>"), db.rows("select created_from, state_db, queue, utf8tostring(message_value) "
            + "from application_message m join message_body b on b.application_message_id = m.application_message_id and b.reply = 'FALSE'"));
      // names returns a sorted list, so this equality shows that only the unselected file is left
      // in /in.
      assertEquals(List.of("skip.txt"), names("in"));
      assertTrue(names("arch").get(0).startsWith("order.xml."), "archived under a unique suffix");
      assertEquals(List.of(), db.rows("select message_id from connect_reader_queue"));

      // The unsupported key type is tried in a separate JVM with the test class path, so that the
      // tool's exit status can be read from the process.
      Process bad = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
            SftpClient.class.getName(), "-keytype=ecdsa").redirectErrorStream(true).start();
      // All output is read before waitFor, so the child cannot block on a full pipe.
      String out = new String(bad.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(1, bad.waitFor());
      assertTrue(out.startsWith("Unknown keytype: ecdsa") && out.contains("Syntax for creating identity files"), out);
   }

   @Test
   void senderUploadsAsPartThroughTheTempDirectoryAndRenames() throws Exception
   {
      // The sender's known hosts are recorded with password login only, so no identity file is
      // created.
      Path known = knownHosts();
      db.config("CONNECTOR_SENDERS", "SFTPOUT", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(), "TEMP_DIRECTORY", "/work",
            "KNOWNHOSTS_FILE", "sftpout_hosts", "USERAUTH_METHOD", "PasswordAuth", "USER_NAME", "ifs", "PASSWORD", "pw");
      db.sql("INSERT INTO connect_sender(instance_name, knownhosts_content) VALUES ('SFTPOUT', ?)", blob(known));
      rule("out");

      ApplicationMessage msg = message();
      // The message is routed by its type ORDER to the rule's single SFTP address and sent; state
      // and reply bodies are written back into msg.
      ConnectHandlerFndImpl.processApplicationMessage(msg);

      // The error text is passed as the assertion message, so a failure shows why the send did not
      // finish.
      assertEquals(MessageStateTypesEnumeration.FINISHED, msg.state.getValue(), msg.errorText.getValue());
      // %MESSAGE_FUNCTION% in address_data becomes the message function ORDER, giving
      // order_ORDER.xml in the directory /out taken from address_data2.
      assertEquals("<order>2</order>", Files.readString(root.resolve("out/order_ORDER.xml")));
      assertEquals(List.of(), names("work"), "the .part file is renamed away");
      // Body 0 is the input; body 1 is the reply added by the send.
      assertEquals("File 'order_ORDER.xml' has been successfully SFTP transferred to '127.0.0.1'",
            new String(msg.messageBodies.get(1).messageValue.getValue(), StandardCharsets.UTF_8));

      db.config("CONNECTOR_SENDERS", "SFTPOUT", "Sftp", "TEMP_DIRECTORY", "/no/such");
      ConnectHandlerFndImpl.processApplicationMessage(message());
      // Sessions end asynchronously on the server, so the test polls every 50 ms for up to 5
      // seconds before checking that none is left.
      for (long until = System.currentTimeMillis() + 5000; !server.getActiveSessions().isEmpty() && System.currentTimeMillis() < until; )
         Thread.sleep(50);
      assertEquals(List.of(), server.getActiveSessions(), "a temp directory that cannot be made closes the session");
   }

   @Test
   void unknownHostKeyIsRefusedByReaderAndSender() throws Exception
   {
      // An empty known-hosts file lists no key at all, so the server's host key is unknown to both
      // instances.
      Path empty = Files.writeString(dir.resolve("no_hosts"), "");
      Files.createDirectories(root.resolve("in2"));
      Files.writeString(root.resolve("in2/a.xml"), "<a/>");
      db.config("CONNECTOR_READERS", "SFTPBAD", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(), "IN_DIRECTORY", "/in2",
            "KNOWNHOSTS_FILE", "unknown_hosts", "USER_NAME", "ifs", "PASSWORD", "pw");
      db.config("CONNECTOR_SENDERS", "SFTPOUT", "Sftp", "HOST", "127.0.0.1", "PORT", "" + server.getPort(),
            "KNOWNHOSTS_FILE", "unknown_hosts", "USER_NAME", "ifs", "PASSWORD", "pw");
      db.sql("INSERT INTO connect_reader(instance_name, knownhosts_content) VALUES ('SFTPBAD', ?)", blob(empty));
      db.sql("INSERT INTO connect_sender(instance_name, knownhosts_content) VALUES ('SFTPOUT', ?)", blob(empty));
      rule("out2");

      runReaders();
      ApplicationMessage msg = message();
      ConnectHandlerFndImpl.processApplicationMessage(msg);

      // The error counter key is READER: followed by the instance name.
      assertEquals(1, TimerErrorManager.getInstance().getErrorCount("READER:SFTPBAD"), "the reader timer failed");
      assertEquals(List.of(), db.rows("select message_id from connect_reader_queue"));
      // a.xml is still in /in2, so the reader neither read nor archived it.
      assertEquals(List.of("a.xml"), names("in2"));
      assertEquals(MessageStateTypesEnumeration.FAILED, msg.state.getValue());
      // The host key refusal is reported in the error text of the first address label.
      assertTrue(msg.addressLabelList.get(0).errorText.getValue().contains("reject HostKey"));
      assertFalse(Files.exists(root.resolve("out2")));
   }

   /** A rule for messages of type ORDER with one address that uses the SFTP sender SFTPOUT and writes into outDir. */
   private void rule(String outDir) throws Exception
   {
      db.route("ORDER", null, "transport_connector", "Sftp", "sender_instance", "SFTPOUT", "address_data", "order_%MESSAGE_FUNCTION%.xml", "address_data2", "/" + outDir);
   }

   /**
    * Builds an ORDER message with message function ORDER and one XML body; the function value
    * fills %MESSAGE_FUNCTION% in the sender's file name.
    */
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

   /**
    * Runs the key tool with password credentials and no identity options, so it only writes the
    * server's host key; the pre-increment makes the first file hosts_1.
    */
   private static Path knownHosts() throws Exception
   {
      Path known = dir.resolve("hosts_" + ++hostsNo);
      SftpClient.main(new String[] {"-CreateKnownHosts=" + known, "-hostname=127.0.0.1", "-port=" + server.getPort(), "-username=ifs", "-password=pw"});
      return known;
   }

   /** As the host does: the reader timer lists, the forwarder hands each queued reader message to the reader queue bean. */
   private void runReaders() throws Exception
   {
      // Both beans get the same reader queue object and the test database's data source.
      Queue queue = new ActiveMQQueue("BatchProcessorReaderQueue");
      new ReaderTimerBean(null, queue, db.ds).timeout();
      List<BatchProcQueueMessage> pending;
      // The pending list is read and the connection closed before any consumer runs.
      try (FndConnection c = ConnectFrameworkStorage.getConnection())
      {
         pending = ConnectFrameworkStorage.getBatchProcQueueMessages(c, "*", false);
      }
      for (BatchProcQueueMessage m : pending)
      {
         // Each message is deleted from the batch queue before it is consumed, so none is left
         // queued after the run.
         ConnectFrameworkStorage.removeBatchProcQueueMsg(m.messageSeqNo);
         new ReaderConsumerBean(null, queue, db.ds).onMessage(ConnectDb.jmsMessage(m));
      }
   }

   private static List<String> names(String sub) throws Exception
   {
      // Files.list holds the directory open until the stream is closed, hence try-with-resources;
      // sorting gives a stable order on any file system.
      try (Stream<Path> files = Files.list(root.resolve(sub)))
      {
         return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
      }
   }

   private static byte[] blob(Path file) throws Exception
   {
      // The MIME encoder breaks the Base64 text into lines of 76 characters separated by CRLF.
      return Base64.getMimeEncoder().encode(Files.readAllBytes(file));
   }
}
