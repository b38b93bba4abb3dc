/*
 * Runs the whole flow end to end. It boots the host on an in-memory H2 database seeded from the
 * example SQL, points the reader and sender at per-run subfolders of the SMB shares and drops
 * three XML files into the inbox. It then polls the message table and the outbox until routing,
 * transformation and writing are done, and checks the message states and the written files. A
 * random run id keeps the folders and the database of separate runs apart, and the finally block
 * removes the folders again.
 */
package ifs.fnd.connect.ejbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/**
 * J3: the host boots (standin.Main), the reader timer lists the inbox share, the reader queue bean reads and routes
 * each file, the forwarder hands the released messages to the message queue bean, which transforms them and writes
 * them to the outbox share. Needs the smbd of stubs/samba.sh (shares "in" and "out" on the folders of $SMB_STATE).
 */
class FileRoutingStartTest
{
   /**
    * Local root of the folders behind the SMB shares. The SMB_STATE environment variable overrides
    * it.
    */
   private static final Path SMB_STATE = Paths.get(System.getenv().getOrDefault("SMB_STATE", "/tmp/ifs-connect-smb"));

   @Test
   void filesDroppedIntoTheInboxAreRoutedTransformedAndWrittenToTheOutbox(@TempDir Path tmp) throws Exception
   {
      // "t" plus 8 hex characters. It names both the share subfolders and the database.
      String run = "t" + UUID.randomUUID().toString().substring(0, 8);
      Path in = share("in", run);
      Path out = share("out", run);
      // Matching the closing quote means only the exact share roots in the SQL literals are
      // redirected to the run's subfolders.
      String data = Files.readString(Paths.get("stubs/example/file-routing.sql"))
            .replace("//127.0.0.1/in'", "//127.0.0.1/in/" + run + "'")
            .replace("//127.0.0.1/out'", "//127.0.0.1/out/" + run + "'");
      Path dataFile = Files.writeString(tmp.resolve("data.sql"), data);
      // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so messages()
      // can open its own connection to the host's data.
      String url = "jdbc:h2:mem:" + run + ";MODE=Oracle;DB_CLOSE_DELAY=-1";

      // Set before boot and cleared in finally so later tests do not inherit it.
      System.setProperty("standin.readerInterval", "500");
      try (Main host = Main.boot(dataFile, url))
      {
         // Two ORDER files that the routing rules handle, and one INVOICE file that matches no
         // rule and must fail.
         drop(in, "order1.xml", "<ORDER><ID>1001</ID><CUSTOMER>ACME</CUSTOMER><LINE part=\"P-1\" qty=\"3\"/></ORDER>");
         drop(in, "order2.xml", "<ORDER><ID>1002</ID><CUSTOMER>Globex</CUSTOMER><LINE part=\"P-2\" qty=\"5\"/></ORDER>");
         drop(in, "invoice.xml", "<INVOICE><ID>77</ID></INVOICE>");

         List<String> messages = List.of();
         // Polls for up to 90 s, every 500 ms. It stops once all three messages are FINISHED or
         // FAILED and both order files are in the outbox. On timeout it falls through, so the
         // asserts report the last state seen.
         long end = System.currentTimeMillis() + 90_000;
         while (System.currentTimeMillis() < end)
         {
            messages = messages(url);
            if (messages.size() == 3 && messages.stream().allMatch(m -> m.startsWith("FINISHED") || m.startsWith("FAILED"))
                  && outFiles(out).size() == 2)
               break;
            Thread.sleep(500);
         }

         // Sorted because the table order is not fixed. A null error_text appears as "null"
         // through string concatenation.
         assertEquals(List.of("FAILED ERROR Message of type 'UNKNOWN_XML' doesn't match any routing rule",
               "FINISHED DEFAULT null", "FINISHED DEFAULT null"), messages.stream().sorted().collect(Collectors.toList()));
         List<String> written = new ArrayList<>();
         for (Path p : outFiles(out))
            written.add(Files.readString(p).replaceAll("\\s+", " "));
         // Natural ordering of the content puts order 1001 before order 1002.
         written.sort(null);
         assertEquals(2, written.size(), "files in the outbox: " + written);
         assertTrue(written.get(0).contains("<PURCHASE_ORDER number=\"1001\"> <SUPPLIER>ACME</SUPPLIER> <ITEM part=\"P-1\" quantity=\"3\"/>"), written.get(0));
         assertTrue(written.get(1).contains("<PURCHASE_ORDER number=\"1002\"> <SUPPLIER>Globex</SUPPLIER>"), written.get(1));
         try (Stream<Path> left = Files.list(in))
         {
            assertEquals(0, left.count(), "the reader deletes what it has read");
         }
      }
      finally
      {
         System.clearProperty("standin.readerInterval");
         // Files.walk includes the folder itself. Reverse order deletes the files before their
         // folder, so each delete meets an empty directory.
         for (Path dir : List.of(in, out))
            try (Stream<Path> files = Files.walk(dir))
            {
               for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                  Files.delete(p);
            }
      }
   }

   /** A folder of the share that the samba user may write to. */
   private static Path share(String share, String run) throws Exception
   {
      Path dir = Files.createDirectories(SMB_STATE.resolve(share).resolve(run));
      // Open to all because the samba user, not the test's user, writes to and deletes from these
      // folders.
      Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
      return dir;
   }

   /** Writes the file next to the folder and moves it in, so the reader never sees it half written. */
   private static void drop(Path dir, String name, String xml) throws Exception
   {
      // The temporary file lies in the share root beside the run folder, named "<run>-<name>", so
      // a listing of the run folder never includes it. The move within one file system then makes
      // the file appear whole.
      Path tmp = Files.writeString(dir.resolveSibling(dir.getFileName() + "-" + name), xml, StandardCharsets.UTF_8);
      Files.move(tmp, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
   }

   private static List<Path> outFiles(Path out) throws Exception
   {
      try (Stream<Path> files = Files.list(out))
      {
         // Only files named order-*.xml count, so any other entry in the outbox does not satisfy
         // the wait.
         return files.filter(p -> p.getFileName().toString().matches("order-.*\\.xml")).collect(Collectors.toList());
      }
   }

   /** "STATE QUEUE ERROR_TEXT" of each application message. */
   private static List<String> messages(String url) throws Exception
   {
      // A separate connection to the same named in-memory database that the host uses.
      JdbcDataSource ds = new JdbcDataSource();
      ds.setURL(url);
      ds.setUser("sa");
      List<String> rows = new ArrayList<>();
      try (Connection c = ds.getConnection(); Statement st = c.createStatement();
           ResultSet rs = st.executeQuery("SELECT state_db, queue, error_text FROM application_message"))
      {
         while (rs.next())
            rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
      }
      return rows;
   }
}
