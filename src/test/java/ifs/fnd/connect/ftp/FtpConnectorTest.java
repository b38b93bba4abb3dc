package ifs.fnd.connect.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.ConnectDb;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J11 FTP reader and J17 FTP sender against Apache FtpServer on 127.0.0.1, plain and explicit FTPS.
 */
class FtpConnectorTest
{
   /**
    * Root of the FTP user; put(), get() and files() all work relative to it.
    */
   @TempDir
   Path home;
   private FtpServer server;
   private int port;
   private ConnectDb db;

   @AfterEach
   void stop()
   {
      // server is null when a test failed before start().
      if (server != null)
         server.stop();
   }

   @Test
   void readerFileIsRoutedToTheFtpSenderAndArchived() throws Exception
   {
      start(false);
      // Active mode, and an archive directory that the read file is moved into instead of being
      // deleted.
      reader("FTP_IN", "IN_DIRECTORY", "in", "ARCHIVE_DIRECTORY", "arch", "CONNECT_MODE", "ACTIVE", "CREATE_RESPONSE", "false");
      // The sender writes through the tmp directory, which must be empty afterwards.
      sender("FTP_OUT", "TEMP_DIRECTORY", "tmp");
      // %SENDER% becomes the reader name, giving "FTP_IN_out.xml" in the nested "out/sub", which
      // the sender creates.
      readerRule("FTP_IN", null, "%SENDER%_out.xml", "out/sub");
      put("in/order1.xml", "<ORDER><ID>1</ID></ORDER>");

      List<String> ids = db.list("FTP_IN");
      assertEquals(1, ids.size());
      assertTrue(ids.get(0).matches("\\d+#order1\\.xml"), ids.get(0));
      // Listing also queues the id for the batch processor under the reader's name.
      assertEquals(List.of("FTP_IN|" + ids.get(0)), db.rows("select instance_name, reader_message_id from batch_processor_queue"));

      db.reader("FTP_IN").processMessage(ids.get(0));

      assertEquals(List.of(), db.rows("select message_id from connect_reader_queue"));
      assertEquals(List.of(), files("in"));
      assertEquals(1, files("arch").size());
      // The archived copy keeps the original name followed by a dot and a suffix.
      assertTrue(files("arch").get(0).startsWith("order1.xml."), files("arch").get(0));
      assertEquals(List.of("FTP_IN_out.xml"), files("out/sub"));
      assertEquals("<ORDER><ID>1</ID></ORDER>", get("out/sub/FTP_IN_out.xml"));
      assertEquals(List.of(), files("tmp"));
   }

   @Test
   void ftpsReaderAndSenderGoOverExplicitTls() throws Exception
   {
      start(true);
      reader("FTPS_IN", "IN_DIRECTORY", "in", "SECURITY_PROTOCOL", "TLS", "TLS_SESSION_RESUMPTION", "TRUE", "CREATE_RESPONSE", "false");
      // The reader gives "TLS" and the sender "tls"; both spellings are accepted.
      sender("FTPS_OUT", "SECURITY_PROTOCOL", "tls", "TLS_SESSION_RESUMPTION", "TRUE");
      readerRule("FTPS_IN", null, "%SENDER%.xml", "out");
      put("in/a.xml", "<A/>");

      List<String> ids = db.list("FTPS_IN");
      db.reader("FTPS_IN").processMessage(ids.get(0));

      assertEquals(List.of(), files("in"), "no archive directory: the file is deleted");
      assertEquals("<A/>", get("out/FTPS_IN.xml"));
      assertEquals(List.of("FTPS_IN.xml"), files("out"), "the .part file is renamed in the target directory");
      // The check shows the connector does not turn off session tickets through the JVM-wide
      // property.
      assertEquals(null, System.getProperty("jdk.tls.client.enableSessionTicketExtension"), "other TLS contexts keep session tickets");
   }

   @Test
   void selectorPicksFilesByPatternOrRegexp() throws Exception
   {
      start(false);
      // Four files plus the subdirectory order_dir, which no selector may list.
      for (String f : new String[] {"order1.xml", "order22.xml", "Order3.XML", "invoice.xml"})
         put("in/" + f, "<X/>");
      Files.createDirectories(home.resolve("in/order_dir"));
      // Pattern, then the expected files. '?' matches one character and '%' or '*' any run.
      // "regexp:" patterns must match the whole name, so "order" alone finds nothing; (?i) ignores
      // case, and an empty pattern lists every file.
      String[][] cases = {
         {"order?.xml", "order1.xml"},
         {"order%.xml", "order1.xml,order22.xml"},
         {"*.xml", "invoice.xml,order1.xml,order22.xml"},
         {"regexp:(?i)order\\d\\.xml", "Order3.XML,order1.xml"},
         {"regexp:order", ""},
         {"regexp:", "Order3.XML,invoice.xml,order1.xml,order22.xml"}};
      for (int i = 0; i < cases.length; i++)
      {
         reader("SEL" + i, "IN_DIRECTORY", "in", "MESSAGE_SELECTOR", cases[i][0]);
         // Strips each id up to '#', then sorts and joins the names. The pattern is the failure
         // message.
         assertEquals(cases[i][1], db.list("SEL" + i).stream().map(id -> id.substring(id.indexOf('#') + 1)).sorted()
               .collect(Collectors.joining(",")), cases[i][0]);
      }
   }

   @Test
   void fileGoneBeforeReadIsSkippedOrFailsAsConfigured() throws Exception
   {
      start(false);
      // Two readers on one directory. SKIP keeps the default for IGNORE_IF_NOT_FOUND, FAIL sets it
      // to false.
      reader("SKIP", "IN_DIRECTORY", "in", "CREATE_RESPONSE", "false");
      reader("FAIL", "IN_DIRECTORY", "in", "CREATE_RESPONSE", "false", "IGNORE_IF_NOT_FOUND", "false");
      readerRule("SKIP", null, "skip.xml", "out");
      put("in/gone.xml", "<G/>");
      String skipId = db.list("SKIP").get(0);
      String failId = db.list("FAIL").get(0);
      // Deleted after both readers have listed it, so each holds an id for a file that is gone.
      Files.delete(home.resolve("in/gone.xml"));

      db.reader("SKIP").processMessage(skipId);
      db.reader("FAIL").processMessage(failId);

      // The skipped file leaves no queue row; the other ends in READ_FAILED.
      assertEquals(List.of("FAIL|READ_FAILED"), db.rows("select reader_name, state_db from connect_reader_queue"));
      assertEquals(List.of(), files("out"), "nothing is routed for a skipped file");
   }

   @Test
   void wrongPasswordOrUnreachableHost() throws Exception
   {
      start(false);
      put("in/a.xml", "<A/>");
      int closed;
      // Binding and closing a socket leaves a local port with no listener, so connecting to it is
      // refused.
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         closed = s.getLocalPort();
      }
      reader("BADPWD", "IN_DIRECTORY", "in", "PASSWORD", "wrong");
      reader("NOHOST", "IN_DIRECTORY", "in", "PORT", String.valueOf(closed));
      assertEquals(List.of(), db.list("BADPWD"), "a reader that cannot log in lists nothing");
      FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
      // Waits up to 5 s for the server to drop the connection, since it closes it on its own
      // thread.
      for (long until = System.currentTimeMillis() + 5000; stats.getCurrentConnectionNumber() > 0 && System.currentTimeMillis() < until; )
         Thread.sleep(50);
      assertEquals(0, stats.getCurrentConnectionNumber(), "the refused login's connection is closed");
      assertEquals(List.of(), db.list("NOHOST"));

      // A sender that cannot log in: three retries, with RETRY_INTERVAL 1.
      sender("OUT", "PASSWORD", "wrong", "MAX_RETRIES", "3", "RETRY_INTERVAL", "1");
      // Routes FTP_TYPE messages to the Ftp connector. %MESSAGE_FUNCTION% becomes "FUNC", set in
      // send(), so the file is out/FUNC.xml.
      db.route("FTP_TYPE", "Q1", "transport_connector", "Ftp", "address_data", "%MESSAGE_FUNCTION%.xml", "address_data2", "out");
      long id = send("FTP_TYPE", "<M/>");
      assertEquals(MessageStateTypesEnumeration.WAITING, db.process(id), "a temporary failure is retried");
      // The message waits, and its address label is marked for retry with one retry counted.
      assertEquals(List.of("WAITING|RETRY|1"), db.rows("select m.state_db, a.state_db, a.retried_count from application_message m "
            + "join address_label a on a.application_message_id = m.application_message_id where m.application_message_id = ?", id));
      assertTrue(error(id).contains("Could not login to FTP(S) server: 127.0.0.1"), error(id));

      // Writes OUT again, now with the right password. The loop below waits until the message is
      // RELEASED for its retry before processing it again.
      sender("OUT", "PASSWORD", ConnectDb.FTP_SECRET);
      long until = System.currentTimeMillis() + 10000;
      while (db.rows("select 1 from application_message where state_db = 'RELEASED'").isEmpty() && System.currentTimeMillis() < until)
         Thread.sleep(100);
      assertEquals(MessageStateTypesEnumeration.FINISHED, db.process(id));
      assertEquals("<M/>", get("out/FUNC.xml"));
      // The reply body records the successful transfer.
      assertEquals(List.of("File 'FUNC.xml' has been successfully FTP transferred to '127.0.0.1'"),
            db.rows("select utf8tostring(message_value) from message_body where application_message_id = ? and reply = 'TRUE'", id));

      // A port with no listener, and only one retry, so the message fails at once.
      sender("OUT", "PORT", String.valueOf(closed), "MAX_RETRIES", "1");
      long id2 = send("FTP_TYPE", "<M/>");
      assertEquals(MessageStateTypesEnumeration.FAILED, db.process(id2), "no retries left");
      assertTrue(error(id2).contains("java.net.ConnectException"), error(id2));
   }

   private String error(long id) throws Exception
   {
      return db.rows("select error_text from application_message where application_message_id = ?", id).get(0);
   }

   /**
    * Sets the message function used by the address file name; the id is read after processing.
    */
   private long send(String type, String xml) throws Exception
   {
      ApplicationMessage msg = ConnectDb.message(type, xml);
      msg.messageFunction.setValue("FUNC");
      ConnectHandlerFndImpl.processApplicationMessage(msg);
      return msg.applicationMessageId.getValue();
   }

   // ------------------------------------------------------------------ fixture

   private void put(String path, String text) throws Exception
   {
      // Creates the parent folders of the file first.
      Files.createDirectories(home.resolve(path).getParent());
      Files.writeString(home.resolve(path), text);
   }

   private String get(String path) throws Exception
   {
      return Files.readString(home.resolve(path), StandardCharsets.UTF_8);
   }

   private void start(boolean ftps) throws Exception
   {
      db = new ConnectDb();

      FtpServerFactory sf = new FtpServerFactory();
      ListenerFactory lf = new ListenerFactory();
      lf.setServerAddress("127.0.0.1");
      lf.setPort(0);
      if (ftps)
      {
         Path ks = home.resolve("server.p12");
         Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
               "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-dname", "CN=127.0.0.1",
               "-validity", "2").inheritIO().start();
         assertEquals(0, p.waitFor());
         SslConfigurationFactory ssl = new SslConfigurationFactory();
         ssl.setKeystoreFile(ks.toFile());
         ssl.setKeystorePassword("secret");
         ssl.setKeystoreType("PKCS12");
         lf.setSslConfiguration(ssl.createSslConfiguration());
         // Explicit TLS: the control connection starts plain and the client upgrades it.
         lf.setImplicitSsl(false);
      }
      sf.addListener("default", lf.createListener());
      sf.setFtplets(new HashMap<>(Map.of("tls", new DefaultFtplet()
      {
         @Override
         public FtpletResult onLogin(FtpSession session, FtpRequest request)
         {
            // In FTPS mode a login over an unsecured session is disconnected, so a client that
            // skips TLS cannot log in.
            return ftps && !session.isSecure() ? FtpletResult.DISCONNECT : FtpletResult.DEFAULT;
         }
      })));
      BaseUser user = new BaseUser();
      user.setName("ifs");
      user.setPassword("ftp-secret");
      user.setHomeDirectory(home.toString());
      user.setAuthorities(List.of(new WritePermission()));
      sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
      sf.getUserManager().save(user);
      server = sf.createServer();
      server.start();
      port = sf.getListener("default").getPort();
   }

   private void reader(String name, String... params) throws Exception
   {
      // The defaults from ftpParams come first, so a name given again, such as PASSWORD or PORT,
      // appears twice with the test's value last.
      db.config("CONNECTOR_READERS", name, "Ftp", ftpParams(params));
   }

   private void sender(String name, String... params) throws Exception
   {
      db.config("CONNECTOR_SENDERS", name, "Ftp", ftpParams(params));
   }

   private String[] ftpParams(String... params)
   {
      // Every reader and sender points at this server as user "ifs" with the encrypted FTP
      // password.
      return Stream.concat(Stream.of("HOST", "127.0.0.1", "PORT", String.valueOf(port), "USER_NAME", "ifs",
            "PASSWORD", ConnectDb.FTP_SECRET), Stream.of(params)).toArray(String[]::new);
   }

   /** A rule routing the XML messages of the reader to one FTP address. */
   private void readerRule(String reader, String queue, String file, String dir) throws Exception
   {
      // The reader's UNKNOWN_XML messages go to queue, or null, and the Ftp address is given as a
      // file name and a directory.
      db.readerRoute(reader, "UNKNOWN_XML", queue, "Ftp", reader, "transport_connector", "Ftp", "address_data", file, "address_data2", dir);
   }

   private List<String> files(String dir)
   {
      String[] names = home.resolve(dir).toFile().list();
      // A missing directory gives an empty list; names are sorted for stable asserts.
      return names == null ? List.of() : Stream.of(names).sorted().collect(Collectors.toList());
   }
}
