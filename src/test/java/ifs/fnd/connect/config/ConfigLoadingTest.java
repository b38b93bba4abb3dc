/*
 * Checks that configuration loading turns the database rows into one typed config object per
 * instance, decrypts hidden parameters and keeps them out of the logged text, and that clearing
 * one group's cache reloads only that group. It also checks the admin lists of queues and
 * instances. Before each test, rows() seeds a fresh ConnectDb and empties ConfigCache, so every
 * test loads from these rows and not from a cache filled by an earlier test.
 */
package ifs.fnd.connect.config;

import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.admin.ConnectAdministrationFndImpl;
import ifs.fnd.connect.admin.ConnectAdministrationFndImpl.EnumView;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J1 configuration loading and J2 admin lists, on rows put into the stand-in database.
 */
class ConfigLoadingTest
{
   /** "fnd-secret", encrypted once by the framework (FndEncryption.decrypt). */
   private static final String FND_SECRET = "#\t1Bfo4cZm+grkVQ7/MOVxU4stvqoYTC8Mc+QyQ9LyhXjug6/fmXg=";
   /** "db-secret", encrypted once for the stand-in database (Connect_Config_API.Decrypt_). */
   private static final String DB_SECRET = "^\tZbaHm/bFjxDiL/MbJyGRgFSv1/xI27YCkskOYpOvbas=";
   /**
    * Replaced before each test by rows(); tests add more rows through it before they load.
    */
   private ConnectDb db;

   @BeforeEach
   void rows() throws Exception
   {
      // IN1 and IN2 carry passwords encrypted by two different means, so both decryption paths are
      // covered. ODD has a type with no config class. Only OUT_B, the middle sender, is flagged
      // DEFAULT_INSTANCE. The queues go in as DEFAULT, ERROR, ASYNC.
      db = new ConnectDb().config("SERVERS", "J2EE_SERVER", "J2EEServer", "CBR_ON_ERROR", "true")
            .config("CONNECTOR_READERS", "IN1", "File", "IN_DIRECTORY", "//127.0.0.1/in", "PASSWORD", FND_SECRET)
            .config("CONNECTOR_READERS", "IN2", "File", "PASSWORD", DB_SECRET)
            .config("CONNECTOR_READERS", "ODD", "NoSuchType")
            .config("CONNECTOR_SENDERS", "OUT_A", "File", "OUT_DIRECTORY", "//127.0.0.1/a", "DEFAULT_INSTANCE", "false")
            .config("CONNECTOR_SENDERS", "OUT_B", "File", "OUT_DIRECTORY", "//127.0.0.1/b", "DEFAULT_INSTANCE", "true")
            .config("CONNECTOR_SENDERS", "OUT_C", "File", "DEFAULT_INSTANCE", "false")
            .config("MESSAGE_QUEUES", "DEFAULT", "Queue").config("MESSAGE_QUEUES", "ERROR", "Queue").config("MESSAGE_QUEUES", "ASYNC", "Queue");
      // A property in the group that is read, and a second one in another group that must be
      // ignored.
      db.sql("INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('IFS', 'connect.test.prop', 'from-db')");
      db.sql("INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('OTHER', 'connect.other.prop', 'x')");
      // Must follow the inserts: a cache left by an earlier test would otherwise hide these rows.
      ConfigCache.clearCache();
   }

   @Test
   void loadConfigBuildsEveryGroupAndDecryptsHiddenValues() throws Exception
   {
      // Added before the first load so these instances are part of it; the mail secrets are stored
      // as plain text as well as encrypted.
      db.config("CONNECTOR_SENDERS", "MAIL", "Mail", "PASSWORD", DB_SECRET, "MAIL_CLIENT_SECRET", "db-secret", "MAIL_REFRESH_TOKEN", "db-secret")
            .config("CONNECTOR_SENDERS", "SFTPOUT", "Sftp", "PASSWORD", DB_SECRET, "PASS_PHRASE", DB_SECRET)
            .config("CONNECTOR_READERS", "SFTPIN", "Sftp", "PASSWORD", DB_SECRET, "PASS_PHRASE", DB_SECRET);
      ConfigCache cache = ConnectHandlerFndImpl.loadConfig().getConfigCache();
      // the config text that loading logs shows no hidden value
      for (Config cfg : List.of(cache.getConnectSenderConfig("MAIL"), cache.getConnectSenderConfig("SFTPOUT"), cache.getConnectReaderConfig("SFTPIN")))
         assertFalse(cfg.toString().contains("db-secret"), cfg.toString());

      assertTrue(cache.getJ2eeServerConfig().routeError);
      FileConnectorReadersConfig in1 = (FileConnectorReadersConfig)cache.getConnectReaderConfig("IN1");
      assertEquals("smb://127.0.0.1/in", in1.inDir);
      assertEquals("fnd-secret", in1.password);
      assertEquals("db-secret", ((FileConnectorReadersConfig)cache.getConnectReaderConfig("IN2")).password);
      // An instance that was not loaded is reported by an exception, not by null.
      assertThrows(ConfigCache.MissingConfigException.class, () -> cache.getConnectReaderConfig("ODD"), "a row of an unknown type is skipped");
      // the instance flagged DEFAULT_INSTANCE is the default of its type, not the first or the last one
      assertEquals("smb://127.0.0.1/b", ((FileConnectorSendersConfig)cache.getDefaultConnectSenderConfig("File")).outDir);
      assertNotNull(cache.getQueueConfig("ASYNC"));

      // This name exists only as a JVM system property. getProperty returns it when the database
      // has no such row, and returns the database value for a name that only the database holds.
      System.setProperty("connect.test.server", "from-server");
      assertEquals("from-db", ConfigCache.getProperty("connect.test.prop"));
      assertEquals("from-server", ConfigCache.getProperty("connect.test.server"));
      assertNull(ConfigCache.getProperty("connect.other.prop"), "only the IFS property group is read");
   }

   @Test
   void clearCacheOfOneGroupReloadsOnlyThatGroup() throws Exception
   {
      // Loads every group and caches it.
      ConfigCache first = ConfigCache.loadConfig();
      // Changes both IN1's IN_DIRECTORY and OUT_A's OUT_DIRECTORY, so the later asserts can tell a
      // reloaded group from a kept one.
      db.sql("UPDATE config_instance_param SET parameter_value = '//127.0.0.1/new' WHERE instance_name IN ('IN1', 'OUT_A') AND parameter_name LIKE '%_DIRECTORY'");

      // Drops only the senders. The next loadConfig builds a new ConfigCache that reads the
      // senders again and reuses the config objects of the other groups, as the assertSame checks
      // show.
      ConfigCache.clearCache("ConnectorSenders");
      ConfigCache second = ConfigCache.loadConfig();

      assertNotSame(first, second);
      assertEquals("smb://127.0.0.1/new", ((FileConnectorSendersConfig)second.getConnectSenderConfig("OUT_A")).outDir);
      assertSame(first.getConnectReaderConfig("IN1"), second.getConnectReaderConfig("IN1"));
      assertSame(first.getJ2eeServerConfig(), second.getJ2eeServerConfig());

      // Once the readers are cleared too, IN1 shows the updated directory.
      ConfigCache.clearCache("ConnectorReaders");
      assertEquals("smb://127.0.0.1/new", ((FileConnectorReadersConfig)ConfigCache.loadConfig().getConnectReaderConfig("IN1")).inDir);
   }

   @Test
   void adminListsQueuesAndInstances() throws Exception
   {
      // Without the flag ERROR is left out; with it, ERROR comes last rather than in insertion
      // order.
      assertEquals(List.of("DEFAULT", "ASYNC"), ids(ConnectAdministrationFndImpl.enumQueues(false)));
      assertEquals(List.of("DEFAULT", "ASYNC", "ERROR"), ids(ConnectAdministrationFndImpl.enumQueues(true)));
      // With type File, this lists the sender instances of that type. With the flag true and no
      // type, it lists the distinct types of the readers, including NoSuchType, which loading
      // skips.
      assertEquals(List.of("OUT_A", "OUT_B", "OUT_C"), ids(ConnectAdministrationFndImpl.enumInstances("ConnectorSenders", "File", false, null)));
      assertEquals(List.of("File", "NoSuchType"), ids(ConnectAdministrationFndImpl.enumInstances("ConnectorReaders", null, true, null)));
   }

   /**
    * Keeps the order of the views, so the asserts also check ordering.
    */
   private static List<String> ids(List<EnumView> views)
   {
      return views.stream().map(EnumView::getId).collect(Collectors.toList());
   }
}
