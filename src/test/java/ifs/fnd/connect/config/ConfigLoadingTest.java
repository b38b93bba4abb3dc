package ifs.fnd.connect.config;

import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.base.FndEncryption;
import ifs.fnd.connect.admin.ConnectAdministrationFndImpl;
import ifs.fnd.connect.admin.ConnectAdministrationFndImpl.EnumView;
import ifs.fnd.connect.impl.ConnectHandlerFndImpl;
import ifs.fnd.base.FndContext;
import ifs.fnd.sf.FndServerContext;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ConnectConfigApi;
import standin.Database;

/**
 * J1 configuration loading and J2 admin lists, on rows put into the stand-in database.
 */
class ConfigLoadingTest
{
   private static DataSource ds;

   @BeforeAll
   static void boot() throws Exception
   {
      System.setProperty("fndext.home", System.getProperty("java.io.tmpdir"));
      System.setProperty("fndext.instance", "test");
      ds = Database.createDataSource("jdbc:h2:mem:configtest;DB_CLOSE_DELAY=-1");
      FndServerContext.setDefaultDataSource(ds);
      FndContext.clearCurrentContext();
   }

   @BeforeEach
   void rows() throws Exception
   {
      sql("DELETE FROM config_instance_param", "DELETE FROM config_instance", "DELETE FROM jsf_property",
          instance("SERVERS", "J2EE_SERVER", "J2EEServer"),
          param("SERVERS", "J2EE_SERVER", "CBR_ON_ERROR", "true"),
          instance("CONNECTOR_READERS", "IN1", "File"),
          param("CONNECTOR_READERS", "IN1", "IN_DIRECTORY", "//127.0.0.1/in"),
          param("CONNECTOR_READERS", "IN1", "PASSWORD", "#\t" + FndEncryption.encrypt("fnd-secret")),
          instance("CONNECTOR_READERS", "IN2", "File"),
          param("CONNECTOR_READERS", "IN2", "PASSWORD", ConnectConfigApi.encrypt("db-secret")),
          instance("CONNECTOR_READERS", "ODD", "NoSuchType"),
          instance("CONNECTOR_SENDERS", "OUT_A", "File"),
          param("CONNECTOR_SENDERS", "OUT_A", "OUT_DIRECTORY", "//127.0.0.1/a"),
          param("CONNECTOR_SENDERS", "OUT_A", "DEFAULT_INSTANCE", "false"),
          instance("CONNECTOR_SENDERS", "OUT_B", "File"),
          param("CONNECTOR_SENDERS", "OUT_B", "OUT_DIRECTORY", "//127.0.0.1/b"),
          param("CONNECTOR_SENDERS", "OUT_B", "DEFAULT_INSTANCE", "true"),
          instance("CONNECTOR_SENDERS", "OUT_C", "File"),
          param("CONNECTOR_SENDERS", "OUT_C", "DEFAULT_INSTANCE", "false"),
          instance("MESSAGE_QUEUES", "DEFAULT", "Queue"),
          instance("MESSAGE_QUEUES", "ERROR", "Queue"),
          instance("MESSAGE_QUEUES", "ASYNC", "Queue"),
          "INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('IFS', 'connect.test.prop', 'from-db')",
          "INSERT INTO jsf_property(property_group_db, property_name, property_value) VALUES ('OTHER', 'connect.other.prop', 'x')");
      ConfigCache.clearCache();
   }

   @Test
   void loadConfigBuildsEveryGroupAndDecryptsHiddenValues() throws Exception
   {
      ConfigCache cache = ConnectHandlerFndImpl.loadConfig().getConfigCache();

      assertTrue(cache.getJ2eeServerConfig().routeError);
      FileConnectorReadersConfig in1 = (FileConnectorReadersConfig)cache.getConnectReaderConfig("IN1");
      assertEquals("smb://127.0.0.1/in", in1.inDir);
      assertEquals("fnd-secret", in1.password);
      assertEquals("db-secret", ((FileConnectorReadersConfig)cache.getConnectReaderConfig("IN2")).password);
      assertThrows(ConfigCache.MissingConfigException.class, () -> cache.getConnectReaderConfig("ODD"), "a row of an unknown type is skipped");
      // the instance flagged DEFAULT_INSTANCE is the default of its type, not the first or the last one
      assertEquals("smb://127.0.0.1/b", ((FileConnectorSendersConfig)cache.getDefaultConnectSenderConfig("File")).outDir);
      assertNotNull(cache.getQueueConfig("ASYNC"));

      System.setProperty("connect.test.server", "from-server");
      assertEquals("from-db", ConfigCache.getProperty("connect.test.prop"));
      assertEquals("from-server", ConfigCache.getProperty("connect.test.server"));
      assertNull(ConfigCache.getProperty("connect.other.prop"), "only the IFS property group is read");
   }

   @Test
   void clearCacheOfOneGroupReloadsOnlyThatGroup() throws Exception
   {
      ConfigCache first = ConfigCache.loadConfig();
      sql("UPDATE config_instance_param SET parameter_value = '//127.0.0.1/new' WHERE instance_name IN ('IN1', 'OUT_A') AND parameter_name LIKE '%_DIRECTORY'");

      ConfigCache.clearCache("ConnectorSenders");
      ConfigCache second = ConfigCache.loadConfig();

      assertNotSame(first, second);
      assertEquals("smb://127.0.0.1/new", ((FileConnectorSendersConfig)second.getConnectSenderConfig("OUT_A")).outDir);
      assertSame(first.getConnectReaderConfig("IN1"), second.getConnectReaderConfig("IN1"));
      assertSame(first.getJ2eeServerConfig(), second.getJ2eeServerConfig());

      ConfigCache.clearCache("ConnectorReaders");
      assertEquals("smb://127.0.0.1/new", ((FileConnectorReadersConfig)ConfigCache.loadConfig().getConnectReaderConfig("IN1")).inDir);
   }

   @Test
   void adminListsQueuesAndInstances() throws Exception
   {
      assertEquals(List.of("DEFAULT", "ASYNC"), ids(ConnectAdministrationFndImpl.enumQueues(false)));
      assertEquals(List.of("DEFAULT", "ASYNC", "ERROR"), ids(ConnectAdministrationFndImpl.enumQueues(true)));
      assertEquals(List.of("OUT_A", "OUT_B", "OUT_C"), ids(ConnectAdministrationFndImpl.enumInstances("ConnectorSenders", "File", false, null)));
      assertEquals(List.of("File", "NoSuchType"), ids(ConnectAdministrationFndImpl.enumInstances("ConnectorReaders", null, true, null)));
   }

   private static List<String> ids(List<EnumView> views)
   {
      return views.stream().map(EnumView::getId).collect(Collectors.toList());
   }

   private static String instance(String group, String name, String type)
   {
      return "INSERT INTO config_instance(group_name_db, instance_name, instance_type) VALUES ('" + group + "', '" + name + "', '" + type + "')";
   }

   private static String param(String group, String name, String param, String value)
   {
      return "INSERT INTO config_instance_param(group_name_db, instance_name, parameter_name, parameter_value) VALUES ('"
             + group + "', '" + name + "', '" + param + "', '" + value.replace("'", "''") + "')";
   }

   static void sql(String... statements) throws Exception
   {
      try (Connection c = ds.getConnection(); Statement s = c.createStatement())
      {
         for (String stmt : statements)
            s.execute(stmt);
      }
   }
}
