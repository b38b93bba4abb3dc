/*
 * Runs FTP readers inside the booted host against an embedded Apache FtpServer. Before each test,
 * startFtp() starts the server on a free port with an ftplet that fakes failures. Each test then
 * puts files into the user's home, boots the host on a fresh in-memory database holding one reader
 * row set built by reader(), and polls the reader queue, message and event tables with await()
 * until the expected rows appear. The tests cover the InParallel, InSequence and InOrder execution
 * modes and the retry of temporary read and delete failures.
 */
package ifs.fnd.connect.ejbs;

import static ifs.fnd.connect.ConnectDb.FTP_SECRET;
import static ifs.fnd.connect.ConnectDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.activemq.artemis.jms.client.ActiveMQQueue;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/**
 * J15: FTP readers run by the host (standin.Main): the reader timer lists, the reader queue bean reads, routes and
 * deletes. The peer, Apache FtpServer on 127.0.0.1, refuses RETR of files named bad* and DELE of files named stuck*
 * (temporary failures) and loses files named gone* when they are read (a permanent failure).
 */
class ReaderQueueTest
{
   /**
    * The substr keeps what follows the first '#' of the message id, so "123#gone.xml" becomes
    * "gone.xml". Rows come in queue order.
    */
   private static final String QUEUE = "select reader_name, substr(message_id, instr(message_id, '#') + 1), state_db, retry_counter, error_message "
         + "from connect_reader_queue "
         + "where reader_name = ? order by seq_no";

   /** The messages a reader made, each with its CONNECT_READER_RESPONSE message (function, type), if any. */
   private static final String MESSAGES = "select m.created_from, m.message_type, r.message_function, r.message_type from application_message m "
         + "left join application_message r on r.parent_message_id = m.application_message_id "
         + "where m.parent_message_id is null and m.sender = ? order by m.application_message_id";

   /**
    * Home of the FTP user and location of data.sql, fresh for each test.
    */
   @TempDir
   Path home;
   private FtpServer server;
   /** The file names of the refused RETR and DELE commands. */
   private final Map<String, List<String>> refused = new ConcurrentHashMap<>();
   /**
    * Set by startFtp() after the server binds; reader() writes it into the PORT parameter.
    */
   private int port;
   private Main host;
   private DataSource ds;

   @Test
   void inParallelReaderReadsAndRespondsPerMessage() throws Exception
   {
      // The ftplet deletes gone.xml when it is fetched, so the middle file fails permanently.
      put("par", "a.xml", "gone.xml", "x.xml");
      boot(reader("PAR", "par", "EXECUTION_MODE", "InParallel", "IGNORE_IF_NOT_FOUND", "false"));

      await(MESSAGES, "PAR", "PAR,127.0.0.1,a.xml|UNKNOWN_XML|a|CONNECT_READER_RESPONSE", "PAR,127.0.0.1,x.xml|UNKNOWN_XML|x|CONNECT_READER_RESPONSE");
      // A retry counter of 0 shows that the lost file is not retried.
      await(QUEUE, "PAR", "PAR|gone.xml|READ_FAILED|0|ExecutionException from Reader thread");
      // Both read files are deleted by the reader; gone.xml was already removed by the ftplet.
      assertEquals(List.of(), files("par"));
      // In this mode a failed message raises no connect event.
      assertEquals(List.of(), rows(ds, "select reader_name from connect_event"));
   }

   @Test
   void inSequenceReaderGoesOnPastAFailedMessage() throws Exception
   {
      put("seq", "a.xml", "gone.xml", "x.xml");
      boot(reader("SEQ", "seq", "EXECUTION_MODE", "InSequence", "IGNORE_IF_NOT_FOUND", "false", "CREATE_RESPONSE", "false"));

      // With CREATE_RESPONSE false both response columns are null, and x.xml is still read after
      // gone.xml fails.
      await(MESSAGES, "SEQ", "SEQ,127.0.0.1,a.xml|UNKNOWN_XML|null|null", "SEQ,127.0.0.1,x.xml|UNKNOWN_XML|null|null");
      await(QUEUE, "SEQ", "SEQ|gone.xml|READ_FAILED|0|ExecutionException from Reader thread");
      assertEquals(List.of(), rows(ds, "select reader_name from connect_event"));
   }

   @Test
   void inOrderReaderStopsAtAFailedMessageAndIsDisabled() throws Exception
   {
      put("ord", "a.xml", "gone.xml", "x.xml");
      boot(reader("ORD", "ord", "EXECUTION_MODE", "InOrder", "IGNORE_IF_NOT_FOUND", "false", "CREATE_RESPONSE", "false"));

      // InOrder records a single event for the failed file, flagged to disable the reader.
      await("select distinct reader_name, substr(message_id, instr(message_id, '#') + 1), message_text, disable_reader from connect_event "
            + "where reader_name = ?", "ORD", "ORD|gone.xml|Found failed message in In-Order reader|TRUE");
      // x.xml stays NEW: the reader stops at the failed file and never reads it.
      List<String> queued = List.of("ORD|gone.xml|READ_FAILED|0|ExecutionException from Reader thread", "ORD|x.xml|NEW|0|null");
      assertEquals(queued, rows(ds, QUEUE, "ORD"));
      assertEquals(List.of("ORD,127.0.0.1,a.xml|UNKNOWN_XML|null|null"), rows(ds, MESSAGES, "ORD"));
      // The event has set the reader's ENABLED flag to FALSE.
      assertEquals(List.of("ORD|FALSE"), rows(ds, "select instance_name, enabled from connect_reader"));

      // the disabled reader is no longer listed by the timer
      put("ord", "d.xml");
      // A single timer pass run directly at a known point, so the unchanged queue afterwards shows
      // that d.xml was skipped and not merely not yet listed.
      new ReaderTimerBean(null, new ActiveMQQueue("BatchProcessorReaderQueue"), ds).timeout();
      assertEquals(queued, rows(ds, QUEUE, "ORD"));
   }

   @Test
   void temporaryReadAndDeleteFailuresAreRetriedUpToMaxRetries() throws Exception
   {
      // bad.xml is refused on RETR and stuck.xml on DELE, both as temporary failures.
      put("retry", "bad.xml", "stuck.xml");
      boot(reader("RETRY", "retry", "MAX_RETRIES", "2", "CREATE_RESPONSE", "false"));

      // With MAX_RETRIES 2 each counter stops at 2 and the row keeps its failed state.
      await(QUEUE, "RETRY", "RETRY|bad.xml|READ_FAILED|2|ExecutionException from Reader thread",
            "RETRY|stuck.xml|DELETE_FAILED|2|ExecutionException from Reader thread");
      assertEquals(List.of("RETRY,127.0.0.1,stuck.xml|UNKNOWN_XML|null|null"), rows(ds, MESSAGES, "RETRY"), "read once, the deletion retried alone");
      // One first attempt plus two retries gives three refused commands per file.
      assertEquals(List.of(List.of("bad.xml", "bad.xml", "bad.xml"), List.of("stuck.xml", "stuck.xml", "stuck.xml")), List.of(refused.get("RETR"), refused.get("DELE")));
      // Neither file was deleted, so both remain on the server.
      assertEquals(List.of("bad.xml", "stuck.xml"), files("retry"));
   }

   private void boot(String readers) throws Exception
   {
      // A new database name per boot keeps the rows of different tests apart.
      String url = "jdbc:h2:mem:rq" + UUID.randomUUID().toString().substring(0, 8) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
      // The J2EE_SERVER row followed by the reader rows, loaded when the host boots.
      Path data = Files.writeString(home.resolve("data.sql"),
            "INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('SERVERS', 'J2EE_SERVER', 'J2EEServer');\n" + readers);
      System.setProperty("standin.readerInterval", "200");
      host = Main.boot(data, url);
      // The host's data source, looked up by its JNDI name, serves the queries of the test.
      ds = InitialContext.doLookup(Main.DATA_SOURCE);
   }

   /** The SQL of an FTP reader on a directory of the server, with parameters given as name, value pairs. */
   private String reader(String name, String dir, String... params) throws Exception
   {
      // Defaults first, then the given pairs, which override a default of the same name. The
      // HashMap copy is needed because Map.of is immutable. params must have an even length, or
      // params[i + 1] runs past the end.
      Map<String, String> p = new HashMap<>(Map.of("HOST", "127.0.0.1", "PORT", String.valueOf(port), "USER_NAME", "ifs",
            "PASSWORD", FTP_SECRET, "IN_DIRECTORY", dir));
      for (int i = 0; i < params.length; i += 2)
         p.put(params[i], params[i + 1]);
      // Names and values are placed into the SQL literals unescaped, so they must not contain a
      // single quote.
      StringBuilder sql = new StringBuilder("INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('CONNECTOR_READERS', '")
            .append(name).append("', 'Ftp');\n");
      p.forEach((k, v) -> sql.append("INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES ('CONNECTOR_READERS', '")
            .append(name).append("', '").append(k).append("', '").append(v).append("');\n"));
      return sql.toString();
   }

   /** Waits until the query gives the rows, then asserts them. */
   private void await(String sql, Object arg, String... expected) throws Exception
   {
      List<String> rows = rows(ds, sql, arg);
      // Re-queries every 100 ms for up to 30 s. If the rows never match, the final assert reports
      // the last rows read.
      for (long end = System.currentTimeMillis() + 30_000; !rows.equals(List.of(expected)) && System.currentTimeMillis() < end; rows = rows(ds, sql, arg))
         Thread.sleep(100);
      assertEquals(List.of(expected), rows);
   }

   /** Files put into the directory whole, all with one modification time: the reader lists them in name order. */
   private void put(String dir, String... names) throws Exception
   {
      Files.createDirectories(home.resolve(dir));
      // Rounded down to the full hour and set back one hour, for example 10:42:17 becomes
      // 09:00:00. Every file in the call gets this same time.
      FileTime time = FileTime.fromMillis(System.currentTimeMillis() / 3_600_000 * 3_600_000 - 3_600_000);
      for (String name : names)
      {
         // The content is the name before its first dot as an empty element, e.g. "a.xml" holds
         // "<a/>". The .tmp file sits in home, outside the reader's directory.
         Path tmp = Files.writeString(home.resolve(name + ".tmp"), "<" + name.substring(0, name.indexOf('.')) + "/>");
         Files.setLastModifiedTime(tmp, time);
         Files.move(tmp, home.resolve(dir).resolve(name), StandardCopyOption.ATOMIC_MOVE);
      }
   }

   private List<String> files(String dir)
   {
      // list() returns null for a missing directory, which gives an empty list here.
      String[] names = home.resolve(dir).toFile().list();
      List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(List.of(names));
      list.sort(null);
      return list;
   }

   @BeforeEach
   void startFtp() throws Exception
   {
      FtpServerFactory sf = new FtpServerFactory();
      ListenerFactory lf = new ListenerFactory();
      lf.setServerAddress("127.0.0.1");
      // Port 0 lets the OS choose a free port, read back once the server has started.
      lf.setPort(0);
      sf.addListener("default", lf.createListener());
      sf.setFtplets(new HashMap<>(Map.of("refuse", new DefaultFtplet()
      {
         @Override
         public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException
         {
            // Only the part after the last '/' is matched against the name prefixes. A null
            // argument becomes "null" and so matches none of them.
            String file = String.valueOf(request.getArgument());
            file = file.substring(file.lastIndexOf('/') + 1);
            // The file is deleted and DEFAULT is returned, so the server goes on with the RETR of
            // a file that no longer exists.
            if (request.getCommand().equals("RETR") && file.startsWith("gone"))
               Files.delete(home.resolve(request.getArgument().replaceFirst("^/", ""))); // gone between listing and reading
            // && binds tighter than ||, so this is RETR of bad* or DELE of stuck*.
            if (request.getCommand().equals("RETR") && file.startsWith("bad") || request.getCommand().equals("DELE") && file.startsWith("stuck"))
            {
               refused.computeIfAbsent(request.getCommand(), k -> new CopyOnWriteArrayList<>()).add(file);
               // The 550 reply plus SKIP answers the command without running it, so the file is
               // neither sent nor deleted.
               session.write(new DefaultFtpReply(550, "Refused by the test"));
               return FtpletResult.SKIP;
            }
            return FtpletResult.DEFAULT;
         }
      })));
      BaseUser user = new BaseUser();
      user.setName("ifs");
      user.setPassword("ftp-secret");
      user.setHomeDirectory(home.toString());
      user.setAuthorities(List.of(new WritePermission()));
      // A user manager with no properties file; the user saved below exists only in memory.
      sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
      sf.getUserManager().save(user);
      server = sf.createServer();
      server.start();
      port = sf.getListener("default").getPort();
   }

   @AfterEach
   void stop() throws Exception
   {
      // host is null when the test failed before booting.
      if (host != null)
         host.close();
      server.stop();
      System.clearProperty("standin.readerInterval");
   }
}
