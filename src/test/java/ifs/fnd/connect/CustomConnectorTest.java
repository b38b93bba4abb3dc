/*
 * Exercises connectors whose factory classes are compiled from source during the test and stored
 * as a jar in custom_connector_library; the classes exist only in the temporary directory, never
 * on the class path. One test lists and processes a file through the directory reader and checks
 * that a routing rule hands it to the directory sender, which writes a copy. The other checks how
 * a configuration load treats a custom instance without FACTORY_CLASS, one whose class is absent
 * from the jar, and one whose class is of the wrong connector kind. Each test builds its own
 * ConnectDb and temporary directory.
 */
package ifs.fnd.connect;

import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.process.ReaderProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J26 custom reader and sender: their factories live in a jar stored in custom_connector_library, loaded by
 * ConnectClassLoader when the configuration loads; the reader is driven through ReaderProcessor as the host does
 * and its message is routed to the custom sender.
 */
class CustomConnectorTest
{
   /**
    * Reader factory source. DIR names a directory, and nativeList returns its file names sorted,
    * each name serving as a message id. nativeInitMessage resolves that file, nativeRead loads its
    * bytes with the config's defEncoding and nativeDelete removes it. Every IO error becomes a
    * PermanentFailureException.
    */
   private static final String READER = """
      package custom.dir;
      import ifs.fnd.base.IfsException;
      import ifs.fnd.connect.config.*;
      import ifs.fnd.connect.readers.*;
      import ifs.fnd.connect.views.ConfigInstanceParam;
      import java.nio.file.*;
      import java.util.*;
      import java.util.stream.*;
      public class DirReaderFactory implements ConnectReaderFactory {
         public ConnectorReadersConfig.Builder newConfigBuilder() { return new Cfg.Builder(); }
         public ConnectReader<? extends ConnectorReadersConfig> newConnectReader() { return new Reader(); }
         public static class Cfg extends ConnectorReadersConfig {
            final Path dir;
            Cfg(Builder b) { super(b); dir = Paths.get(b.dir); }
            public static class Builder extends ConnectorReadersConfig.Builder {
               String dir;
               protected void init(String name, ConfigInstanceParam p) throws IfsException { if (name.equals("DIR")) dir = getTextValue(name, p); }
               protected void postInit() {}
               protected Config newConfig() { return new Cfg(this); }
            }
         }
         static class Reader extends ConnectReader<Cfg> {
            Path file;
            public void nativeInitReader() {}
            public void nativeInitMessage(String id) { file = config.dir.resolve(id); }
            public List<String> nativeList() throws ReaderFailureException {
               try (Stream<Path> s = Files.list(config.dir)) { return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()); }
               catch (Exception e) { throw new PermanentFailureException(e, e.toString()); }
            }
            public Message nativeRead() throws ReaderFailureException {
               Message m = new Message(file.getFileName().toString());
               try { m.setData(Files.readAllBytes(file), config.defEncoding); } catch (Exception e) { throw new PermanentFailureException(e, e.toString()); }
               return m;
            }
            public void nativeDelete() throws ReaderFailureException {
               try { Files.delete(file); } catch (Exception e) { throw new PermanentFailureException(e, e.toString()); }
            }
            public void nativeClose() {}
         }
      }
      """;

   /**
    * Sender factory source. DIR names the target directory and the address data names the file, so
    * nativeSend writes the main input data from getMainInData(in, 1) to that file and returns
    * null.
    */
   private static final String SENDER = """
      package custom.dir;
      import ifs.fnd.base.IfsException;
      import ifs.fnd.connect.config.*;
      import ifs.fnd.connect.senders.*;
      import ifs.fnd.connect.senders.addrcfg.AddressSenderConfig;
      import ifs.fnd.connect.views.ConfigInstanceParam;
      import java.nio.file.*;
      import java.util.List;
      import javax.activation.DataSource;
      public class DirSenderFactory implements ConnectSenderFactory {
         public ConnectorSendersConfig.Builder newConfigBuilder() { return new Cfg.Builder(); }
         public AddressSenderConfig.Builder<? extends ConnectorSendersConfig> newAddressConfigBuilder() { return new Addr.Builder(); }
         public ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig> newConnectSender() { return new Sender(); }
         public static class Cfg extends ConnectorSendersConfig {
            final Path dir;
            Cfg(Builder b) { super(b); dir = Paths.get(b.dir); }
            public static class Builder extends ConnectorSendersConfig.Builder {
               String dir;
               protected void init(String name, ConfigInstanceParam p) throws IfsException { if (name.equals("DIR")) dir = getTextValue(name, p); }
               protected void postInit() {}
               protected Config newConfig() { return new Cfg(this); }
            }
         }
         public static class Addr extends AddressSenderConfig<Cfg> {
            final String file;
            Addr(Builder b) { super(b); file = b.file; }
            public static class Builder extends AddressSenderConfig.Builder<Cfg> {
               String file;
               protected void nativeInit() { file = addressData; }
               public AddressSenderConfig newConfig() { return new Addr(this); }
            }
         }
         static class Sender extends ConnectSender<Cfg, Addr> {
            protected byte[] nativeSend(List<DataSource> in) throws SenderFailureException {
               try { Files.write(config.dir.resolve(addrCfg.file), getMainInData(in, 1)); } catch (Exception e) { throw new PermanentFailureException(e, e.toString()); }
               return null;
            }
         }
      }
      """;

   /**
    * JUnit gives each test a fresh directory, which holds the sources, the compiled classes and
    * the in and out folders.
    */
   @TempDir
   Path tmp;

   /** The jar of the custom connectors, compiled against the project classes. */
   private byte[] jar() throws Exception
   {
      // The source path mirrors the package custom.dir, and classes is the compiler's output root.
      Path src = Files.createDirectories(tmp.resolve("src/custom/dir")), classes = Files.createDirectories(tmp.resolve("classes"));
      Files.writeString(src.resolve("DirReaderFactory.java"), READER);
      Files.writeString(src.resolve("DirSenderFactory.java"), SENDER);
      // Compiles against the test's own class path so the Connect interfaces resolve. Any result
      // other than 0 fails the test here instead of at configuration load.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", classes.toString(),
            src.resolve("DirReaderFactory.java").toString(), src.resolve("DirSenderFactory.java").toString()));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (JarOutputStream jar = new JarOutputStream(out); Stream<Path> files = Files.walk(classes))
      {
         // The stream is adapted to an Iterable so the loop body may throw IOException.
         for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
         {
            // Entry names are relative to the output root with / separators, e.g.
            // custom/dir/DirReaderFactory$Reader.class, so a class can be found by its package
            // path.
            jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
            jar.write(Files.readAllBytes(f));
         }
      }
      return out.toByteArray();
   }

   /**
    * Uses the group spelled ConnectorReaders or ConnectorSenders, unlike the group values
    * CONNECTOR_READERS and CONNECTOR_SENDERS that the config rows use.
    */
   private static void library(ConnectDb db, String group, String instance, byte[] jar) throws Exception
   {
      db.sql("INSERT INTO custom_connector_library(group_name, instance_name, file_name, jar_file) VALUES (?, ?, 'dir.jar', ?)", group, instance, jar);
   }

   @Test
   void customReaderMessageRoutedToCustomSender() throws Exception
   {
      // in holds the one file for the reader, and out stays empty until the sender writes.
      Path in = Files.createDirectories(tmp.resolve("in")), out = Files.createDirectories(tmp.resolve("out"));
      Files.writeString(in.resolve("order.xml"), "<ORDER><NO>7</NO></ORDER>");
      ConnectDb db = new ConnectDb();
      byte[] jar = jar();
      // The same jar bytes serve both instances, each with its own library row.
      library(db, "ConnectorReaders", "DIR_IN", jar);
      library(db, "ConnectorSenders", "DIR_OUT", jar);
      // The instance type CustomDir matches both the rule's location type and its address's
      // transport connector below.
      db.config("CONNECTOR_READERS", "DIR_IN", "CustomDir", "FACTORY_CLASS", "custom.dir.DirReaderFactory", "DIR", in.toString(), "CREATE_RESPONSE", "false");
      db.config("CONNECTOR_SENDERS", "DIR_OUT", "CustomDir", "FACTORY_CLASS", "custom.dir.DirSenderFactory", "DIR", out.toString());
      // With no queue, the rule sends DIR_IN's UNKNOWN_XML messages to the address R_DIR, which
      // writes through DIR_OUT into copy.xml.
      db.readerRoute("R_DIR", "UNKNOWN_XML", null, "CustomDir", "DIR_IN", "transport_connector", "CustomDir", "sender_instance", "DIR_OUT", "address_data", "copy.xml");

      // Built as the reader beans build it, so listing and processing follow the timer's path and
      // the queue bean's path.
      ReaderProcessor proc = db.reader("DIR_IN");
      proc.listMessages();
      // Listing leaves one row per file; its reader_message_id is what the consumer bean passes to
      // processMessage.
      List<String> ids = db.rows("SELECT reader_message_id FROM batch_processor_queue_tab WHERE instance_name = 'DIR_IN'");
      assertEquals(1, ids.size());
      // Reads, routes and sends the message in this thread, with no JMS consumer involved.
      proc.processMessage(ids.get(0));

      assertEquals("<ORDER><NO>7</NO></ORDER>", Files.readString(out.resolve("copy.xml")));
      assertFalse(Files.exists(in.resolve("order.xml")), "the custom reader deleted the message it read");
      assertEquals(List.of(), db.rows("SELECT message_id FROM connect_reader_queue"), "the processed reader message left the reader queue");
   }

   @Test
   void factoryClassRequiredFoundInTheJarAndOfTheGroupsInterface() throws Exception
   {
      ConnectDb db = new ConnectDb();
      byte[] jar = jar();
      db.config("CONNECTOR_READERS", "NO_FACTORY", "CustomNone", "DIR", "x");
      // A missing FACTORY_CLASS fails the whole configuration load, not only this instance.
      IfsException e = assertThrows(IfsException.class, ConfigCache::forceInstance);
      assertTrue(e.getMessage().contains("Mandatory parameter FACTORY_CLASS"), e.getMessage());
      // The broken instance must go, or every later load in this test would fail the same way.
      db.sql("DELETE FROM config_instance_param WHERE instance_name = 'NO_FACTORY'");
      db.sql("DELETE FROM config_instance WHERE instance_name = 'NO_FACTORY'");

      library(db, "ConnectorReaders", "MISSING_IN", jar);
      db.config("CONNECTOR_READERS", "MISSING_IN", "CustomMissing", "FACTORY_CLASS", "custom.dir.NoSuchFactory");
      // A class absent from the jar does not fail the load; the instance is only left out, so
      // looking it up throws MissingConfigException.
      assertThrows(ConfigCache.MissingConfigException.class, () -> ConfigCache.forceInstance().getConnectReaderConfig("MISSING_IN"),
            "a factory class the jar lacks leaves the instance out");

      library(db, "ConnectorSenders", "WRONG_OUT", jar);
      // A reader factory configured as a sender makes the load fail because its class lacks the
      // sender factory interface.
      db.config("CONNECTOR_SENDERS", "WRONG_OUT", "CustomWrong", "FACTORY_CLASS", "custom.dir.DirReaderFactory");
      e = assertThrows(IfsException.class, ConfigCache::forceInstance);
      assertTrue(e.getMessage().contains("does not implement ifs.fnd.integration.senders.ConnectSenderFactory"), e.getMessage());
   }
}
