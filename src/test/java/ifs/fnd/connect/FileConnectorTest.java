package ifs.fnd.connect;

import static ifs.enumeration.MessageStateTypesEnumeration.FAILED;
import static ifs.enumeration.MessageStateTypesEnumeration.FINISHED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.connect.process.ReaderProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J10 File reader and J16 File sender on the SMB shares "in" and "out" of the smbd that stubs/samba.sh starts on
 * 127.0.0.1; each test works in a folder of its own on both shares. The reader is driven as the reader beans drive it
 * (ReaderProcessor), the sender through the processing of a routed application message.
 */
class FileConnectorTest
{
   /** "wrong", encrypted once for the stand-in database (Connect_Config_API.Decrypt_). */
   private static final String WRONG = "^\t+yOpiLiDckBRqIYpVl3wZVf5qgfWWliw0WeCNv/ShA8=";
   /** "Connect1", encrypted once for the stand-in database (Connect_Config_API.Decrypt_). */
   private static final String CONNECT1 = "^\tSR7vqlJ+176jRrZQD3cGZFiKb4wTHWWp6SKiGDzq8jU=";
   /**
    * Folder that smbd exports as its shares; share() creates this test's folders under it, so it
    * must be the same path the shares point at.
    */
   private static final Path SMB_STATE = Paths.get(System.getenv().getOrDefault("SMB_STATE", "/tmp/ifs-connect-smb"));
   /**
    * "f" plus eight hex digits: letters and digits only, so it can go into the regexes below
    * without quoting, and each test gets its own folders on both shares.
    */
   private final String run = "f" + UUID.randomUUID().toString().substring(0, 8);
   private ConnectDb db;
   private Path in;
   private Path out;

   @BeforeEach
   void folders() throws Exception
   {
      db = new ConnectDb();
      in = share("in");
      out = share("out");
   }

   @AfterEach
   void clean() throws Exception
   {
      // Removes everything in this test's folders on both shares, the folders included.
      for (Path dir : List.of(in, out))
         try (Stream<Path> files = Files.walk(dir))
         {
            // In reverse order each entry comes before its parent directory, so a directory is
            // empty by the time it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
               Files.delete(p);
         }
   }

   @Test
   void readerTurnsEachFileIntoAMessageAndArchivesIt() throws Exception
   {
      // The archive folder lies inside the in folder. The selector is set even though the test
      // expects it to have no effect.
      reader("FILE_IN", "ARCHIVE_DIRECTORY", "//127.0.0.1/in/" + run + "/arch", "DEFAULT_ENCODING", "ISO-8859-1",
            "MESSAGE_SELECTOR", "regexp:nothing");
      // Written in ISO-8859-1 to match DEFAULT_ENCODING, but compared below with the UTF-8 hex, so
      // the body is expected re-encoded: "ü" is fc in the file and c3bc in the body.
      Files.writeString(in.resolve("note.txt"), "Grüße aus Köln: the order is on its way.", StandardCharsets.ISO_8859_1);
      Files.writeString(in.resolve("order.xml"), "<ORDER><ID>1</ID></ORDER>");
      // Not valid text, so a BINARY body holding exactly these bytes, 000102ff0003.
      Files.write(in.resolve("image.bin"), new byte[] {0, 1, 2, (byte) 0xff, 0, 3});
      // The body is expected to be the entry inner.xml, while the archive keeps the name
      // packed.zip.
      Files.write(in.resolve("packed.zip"), zip("inner.xml", "<PACKED/>"));

      List<String> ids = db.list("FILE_IN");
      assertEquals(4, ids.size(), "the selector is ignored: " + ids);
      for (String id : ids)
      {
         // An id is a time in milliseconds, '#', then the smb URL of the file.
         assertTrue(id.matches("\\d+#smb://127\\.0\\.0\\.1/in/" + run + "/[a-z]+\\.[a-z]+"), id);
         db.reader("FILE_IN").processMessage(id);
      }

      // Once every listed id is processed, nothing is left in the reader queue.
      assertEquals(List.of(), db.rows("select message_id from connect_reader_queue"));
      String from = "FILE_IN,//127.0.0.1/in/" + run + ",";
      // Sorted by body name. Each row holds created_from (reader, folder, then an empty part), the
      // body name, the body type and the body bytes in hex.
      assertEquals(List.of(from + "image.bin|image.bin|BINARY|000102ff0003",
            from + "inner.xml|inner.xml|XML|" + hex("<PACKED/>"),
            from + "note.txt|note.txt|TEXT|" + hex("Grüße aus Köln: the order is on its way."),
            from + "order.xml|order.xml|XML|" + hex("<ORDER><ID>1</ID></ORDER>")),
            db.rows("select m.created_from, b.name, b.body_type_db, rawtohex(cast(b.message_value as varbinary)) from application_message m "
                  + "join message_body b on b.application_message_id = m.application_message_id order by b.name"));
      // Only the archive folder stays in the in folder.
      assertEquals(List.of("arch"), files(in), "read files are deleted");
      List<String> archived = files(in.resolve("arch"));
      assertEquals(4, archived.size());
      // An archived file is the original name, '.', and a 36-character UUID, e.g. note.txt.<uuid>.
      for (String name : List.of("image.bin", "note.txt", "order.xml", "packed.zip"))
         assertTrue(archived.stream().anyMatch(a -> a.matches(name.replace(".", "\\.") + "\\.[0-9a-f-]{36}")), name + " in " + archived);
   }

   @Test
   void readerIdsByModifiedOrCreatedTimeAndFilesGoneBeforeRead() throws Exception
   {
      Path a = Files.writeString(in.resolve("a.xml"), "<A/>");
      // An hour ahead, so the change time cannot be mistaken for the creation time.
      long changed = System.currentTimeMillis() + 3_600_000;
      Files.setLastModifiedTime(a, FileTime.fromMillis(changed));
      long created = Files.readAttributes(a, BasicFileAttributes.class).creationTime().toMillis();
      reader("SKIP");
      reader("FAIL", "IGNORE_IF_NOT_FOUND", "false");
      assertEquals(List.of(changed + "#smb://127.0.0.1/in/" + run + "/a.xml"), db.list("SKIP"), "by the time of the last change");
      // Switches the id time to the creation time. The cache is cleared so the reader sees the new
      // property.
      db.sql("INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('IFS', 'ifs.fileReaderPickByDateCreated', 'true')");
      ConfigCache.clearCache();
      String byCreation = db.list("FAIL").get(0);
      assertTrue(byCreation.endsWith("#smb://127.0.0.1/in/" + run + "/a.xml"), byCreation);
      // Within 2 s of the creation time as the local file system reports it.
      assertTrue(Math.abs(Long.parseLong(byCreation.substring(0, byCreation.indexOf('#'))) - created) < 2000, byCreation + " created " + created);

      // The file disappears after it was listed and before it is processed.
      Files.delete(a);
      db.reader("SKIP").processMessage(db.list("SKIP").get(0));
      db.reader("FAIL").processMessage(db.list("FAIL").get(0));
      // SKIP, with the default IGNORE_IF_NOT_FOUND, leaves the queue. FAIL stays as READ_FAILED.
      // Neither creates an application message.
      assertEquals(List.of("FAIL|READ_FAILED"), db.rows("select reader_name, state_db from connect_reader_queue order by seq_no"),
            "the gone file is skipped and leaves the queue, or its read fails");
      assertEquals(List.of(), db.rows("select application_message_id from application_message"));
   }

   @Test
   void senderWritesTheAddressFileThroughItsTempFolder() throws Exception
   {
      // The temp folder lies inside the out folder, so files(out) also lists "tmp".
      sender("FILE_OUT", "TEMP_DIRECTORY", "//127.0.0.1/out/" + run + "/tmp");
      rule("ORDER_OUT", "FILE_OUT", "%MESSAGE_FUNCTION%-%GUID%.xml");

      ApplicationMessage msg = send("ORDER_OUT", "<ORDER><ID>7</ID></ORDER>");

      assertEquals(FINISHED, msg.state.getValue(), msg.errorText.getValue());
      List<String> written = files(out);
      // The written file and "tmp". Sorted, the upper-case "ORDER_OUT-" comes first.
      assertEquals(2, written.size(), written.toString());
      assertTrue(written.get(0).matches("ORDER_OUT-[0-9a-f-]{36}\\.xml"), written.get(0));
      assertEquals("<ORDER><ID>7</ID></ORDER>", Files.readString(out.resolve(written.get(0))));
      assertEquals("File '" + written.get(0) + "' has been created", ConnectDb.reply(msg));
      // The temp file lives in temp/temp_filesender under TEMP_DIRECTORY.
      assertEquals(List.of(), files(out.resolve("tmp/temp/temp_filesender")), "the temp file is moved away");
   }

   @Test
   void senderNamesFilesByAddressWriteModeAndDestination() throws Exception
   {
      sender("TMP", "CREATE_LOCK_FILE", "true");
      sender("OVER", "WRITE_MODE", "OVERWRITE");
      sender("DIRECT", "WRITE_TO_DESTINATION", "true", "CREATE_LOCK_FILE", "true");
      // "Overwrite" in mixed case; the DIRECT_OVER checks below expect the same effect as
      // "OVERWRITE".
      sender("DIRECT_OVER", "WRITE_TO_DESTINATION", "true", "WRITE_MODE", "Overwrite");
      rule("FILE_OUT_DIR", "TMP", "%FILE_OUT%/%MESSAGE_FUNCTION%.xml");
      rule("SAME", "TMP", "same.xml");
      rule("SAME_OVER", "OVER", "same.xml");
      rule("DIRECT", "DIRECT", "direct.xml");
      rule("DIRECT_OVER", "DIRECT_OVER", "direct.xml");
      rule("LOCKED", "DIRECT", "locked.xml");
      rule("TMP_LOCKED", "TMP", "locked.xml");

      assertEquals(FINISHED, send("FILE_OUT_DIR", "<F/>").state.getValue());
      assertEquals("<F/>", Files.readString(out.resolve("FILE_OUT_DIR.xml")), "%FILE_OUT% is the out directory");

      send("SAME", "<S1/>");
      // The same name a second time without OVERWRITE: the first file is kept and the new one gets
      // a unique name.
      send("SAME", "<S2/>");
      assertEquals("<S1/>", Files.readString(out.resolve("same.xml")));
      List<String> unique = files(out).stream().filter(f -> f.matches("same_[0-9a-f-]{36}\\.xml")).collect(Collectors.toList());
      assertEquals(1, unique.size(), "a unique name next to the existing file: " + files(out));
      assertEquals("<S2/>", Files.readString(out.resolve(unique.get(0))));
      send("SAME_OVER", "<S3/>");
      assertEquals("<S3/>", Files.readString(out.resolve("same.xml")), "OVERWRITE replaces it");
      // Without TEMP_DIRECTORY the temp folder is temp/temp_filesender in the out folder, left
      // empty.
      assertEquals(List.of(), files(out.resolve("temp/temp_filesender")), "without TEMP_DIRECTORY a temp folder in the out directory");

      send("DIRECT", "<D1/>");
      send("DIRECT", "<D2/>");
      send("DIRECT_OVER", "<D3/>");
      assertEquals("<D3/>", Files.readString(out.resolve("direct.xml")));
      assertEquals(1, files(out).stream().filter(f -> f.matches("direct_[0-9a-f-]{36}\\.xml")).count(), files(out).toString());
      // FILE_OUT_DIR.xml, same.xml, its unique twin, direct.xml, its unique twin and the temp
      // folder make 6.
      assertEquals(6, files(out).size(), "no lock file left: " + files(out));

      // A directory already holds the lock file's name, so the lock cannot be created.
      Files.createDirectory(out.resolve("locked.xml.LOCK"));
      ApplicationMessage locked = send("LOCKED", "<L/>");
      assertEquals(FAILED, locked.state.getValue());
      assertTrue(locked.addressLabelList.get(0).errorText.getValue().contains("Error while creating lock file"),
            locked.addressLabelList.get(0).errorText.getValue());
      assertFalse(Files.exists(out.resolve("locked.xml")), "nothing written while the lock cannot be taken");
      // TMP also has CREATE_LOCK_FILE, yet it writes, because the lock is only taken when writing
      // to the destination.
      assertEquals(FINISHED, send("TMP_LOCKED", "<L/>").state.getValue(), "a lock file only when writing to the destination");
      assertEquals("<L/>", Files.readString(out.resolve("locked.xml")));
   }

   @Test
   void wrongPasswordOrMissingShare() throws Exception
   {
      Files.writeString(in.resolve("a.xml"), "<A/>");
      reader("BADPWD", "PASSWORD", WRONG);
      reader("NOSHARE", "IN_DIRECTORY", "//127.0.0.1/nosuch/" + run);
      assertEquals(List.of(), db.list("BADPWD"), "a reader that cannot log on lists nothing");
      assertEquals(List.of(), db.list("NOSHARE"));
      // Listed with the right password first; the reader is then given the wrong one, so the read
      // fails and the file stays.
      reader("LATER");
      String id = db.list("LATER").get(0);
      reader("LATER", "PASSWORD", WRONG);
      db.reader("LATER").processMessage(id);
      assertEquals(List.of("READ_FAILED"), db.rows("select state_db from connect_reader_queue"));
      assertEquals(List.of("a.xml"), files(in));

      // MAX_RETRIES 1 and routing through queue Q1; the sends take place in db.consume().
      sender("BADPWD", "PASSWORD", WRONG, "MAX_RETRIES", "1");
      sender("NOSHARE", "OUT_DIRECTORY", "//127.0.0.1/nosuch/" + run, "MAX_RETRIES", "1");
      rule("BADPWD", "BADPWD", "x.xml", "Q1");
      rule("NOSHARE", "NOSHARE", "x.xml", "Q1");
      send("BADPWD", "<X/>");
      send("NOSHARE", "<X/>");
      db.consume();
      for (String[] c : new String[][] {{"BADPWD", "Logon failure"}, {"NOSHARE", "The network name cannot be found"}})
      {
         String row = db.value("select m.state_db, a.state_db, a.error_text from application_message m join address_label a "
               + "on a.application_message_id = m.application_message_id where m.message_type = ?", c[0]);
         // The row is "message state|address state|error text".
         assertTrue(row.startsWith("FAILED|FAILED|") && row.contains(c[1]), row);
      }
      assertEquals(List.of(), files(out));
   }

   // ------------------------------------------------------------------ fixture

   private void rule(String type, String sender, String file) throws Exception
   {
      rule(type, sender, file, null);
   }

   /** A rule routing application messages of the type (as rule name) through the queue (or none) to a File address. */
   private void rule(String type, String sender, String file, String queue) throws Exception
   {
      // Arguments after the queue are column name and value pairs of the routing address.
      db.route(type, queue, "transport_connector", "File", "sender_instance", sender, "address_data", file);
   }

   private Path share(String share) throws Exception
   {
      Path dir = Files.createDirectories(SMB_STATE.resolve(share).resolve(run));
      // Open to every user, so smbd can create and delete files here whatever user it runs as.
      Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
      return dir;
   }

   private void reader(String name, String... params) throws Exception
   {
      // The given params come after the defaults and replace them; the LATER reader in
      // wrongPasswordOrMissingShare relies on this.
      db.config("CONNECTOR_READERS", name, "File", smb("IN_DIRECTORY", "//127.0.0.1/in/" + run, "CREATE_RESPONSE", "false"));
      db.config("CONNECTOR_READERS", name, "File", params);
   }

   private void sender(String name, String... params) throws Exception
   {
      db.config("CONNECTOR_SENDERS", name, "File", smb("OUT_DIRECTORY", "//127.0.0.1/out/" + run));
      db.config("CONNECTOR_SENDERS", name, "File", params);
   }

   private static String[] smb(String... params)
   {
      return Stream.concat(Stream.of("USER_NAME", "ifsconnect", "PASSWORD", CONNECT1), Stream.of(params))
            .toArray(String[]::new);
   }

   private static List<String> files(Path dir)
   {
      // File.list gives null for a missing directory, so a folder that was never created counts as
      // empty.
      String[] names = dir.toFile().list();
      return names == null ? List.of() : Stream.of(names).sorted().collect(Collectors.toList());
   }

   private static ApplicationMessage send(String type, String xml) throws Exception
   {
      ApplicationMessage msg = ConnectDb.message(type, xml);
      ConnectHandlerFndImpl.processApplicationMessage(msg);
      return msg;
   }

   private static String hex(String text)
   {
      StringBuilder hex = new StringBuilder();
      // The UTF-8 bytes as two lower-case hex digits each, e.g. "ü" becomes c3bc.
      for (byte b : text.getBytes(StandardCharsets.UTF_8))
         hex.append(String.format("%02x", b));
      return hex.toString();
   }

   private static byte[] zip(String entry, String text) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Closing the stream finishes the entry and the zip directory, which must happen before
      // toByteArray.
      try (ZipOutputStream zip = new ZipOutputStream(bytes))
      {
         zip.putNextEntry(new ZipEntry(entry));
         zip.write(text.getBytes(StandardCharsets.UTF_8));
      }
      return bytes.toByteArray();
   }
}
