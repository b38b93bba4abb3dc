/*
 * Stand-in for the Oracle database of IFS: creates the H2 in-memory database (Oracle mode) that takes its place,
 * from the schema file standin/schema.sql, and holds the small JDBC helpers the PL/SQL API stand-ins share.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * Creates the H2 DataSource standing in for the IFS Oracle database.
 * <pre>
 *    JdbcDataSource ds = Database.createDataSource("jdbc:h2:mem:connect;MODE=Oracle;DB_CLOSE_DELAY=-1");
 * </pre>
 * The schema script is idempotent, so calling this twice for the same URL is harmless.
 */
public final class Database
{
   /** Class path resource of the schema. */
   public static final String SCHEMA = "/standin/schema.sql";

   /** User of the stand-in database. */
   public static final String USER = "sa";

   /** Default URL: an in-memory database named "ifs" in Oracle mode. */
   public static final String DEFAULT_URL = "jdbc:h2:mem:ifs;MODE=Oracle;DB_CLOSE_DELAY=-1";

   /** The data source created for each database name, used by work done later outside a call (scheduled tasks). */
   private static final Map<String, JdbcDataSource> SOURCES = new ConcurrentHashMap<>();

   private Database()
   {
   }

   /**
    * Creates a DataSource for the given URL and builds the schema in it.
    * @param url H2 URL, e.g. jdbc:h2:mem:connect;MODE=Oracle;DB_CLOSE_DELAY=-1 (MODE=Oracle is added when missing)
    */
   public static JdbcDataSource createDataSource(String url) throws SQLException
   {
      if (url == null)
         url = DEFAULT_URL;
      if (!url.toUpperCase().contains("MODE="))
         url = url + ";MODE=Oracle";
      JdbcDataSource ds = new JdbcDataSource();
      ds.setURL(url);
      ds.setUser(USER);
      ds.setPassword("");
      try (Connection c = ds.getConnection())
      {
         runResource(c, SCHEMA);
         SOURCES.put(databaseName(c), ds);
      }
      return ds;
   }

   /** Runs an SQL script from the class path on the connection. */
   private static void runResource(Connection c, String resource) throws SQLException
   {
      InputStream in = Database.class.getResourceAsStream(resource);
      if (in == null)
         throw new SQLException("Resource not found: " + resource);
      try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8))
      {
         RunScript.execute(c, r);
      }
      catch (IOException e)
      {
         throw new SQLException(e);
      }
   }

   /** Runs an SQL script read from the reader. */
   public static void runScript(Connection c, Reader script) throws SQLException
   {
      RunScript.execute(c, script);
   }

   /** The data source registered for the database of this connection (see {@link #createDataSource(String)}). */
   static JdbcDataSource dataSourceOf(Connection c) throws SQLException
   {
      return SOURCES.get(databaseName(c));
   }

   private static String databaseName(Connection c) throws SQLException
   {
      return queryString(c, "SELECT DATABASE()");
   }

   // ------------------------------------------------------------------ helpers shared by the API stand-ins

   static int update(Connection c, String sql, Object... args) throws SQLException
   {
      try (PreparedStatement ps = prepare(c, sql, args))
      {
         return ps.executeUpdate();
      }
   }

   static String queryString(Connection c, String sql, Object... args) throws SQLException
   {
      try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery())
      {
         return rs.next() ? rs.getString(1) : null;
      }
   }

   static byte[] queryBytes(Connection c, String sql, Object... args) throws SQLException
   {
      try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery())
      {
         return rs.next() ? rs.getBytes(1) : null;
      }
   }

   static long nextval(Connection c, String sequence) throws SQLException
   {
      try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence))
      {
         rs.next();
         return rs.getLong(1);
      }
   }

   private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException
   {
      PreparedStatement ps = c.prepareStatement(sql);
      for (int i = 0; i < args.length; i++)
         ps.setObject(i + 1, args[i]);
      return ps;
   }

   static boolean isTrue(String value)
   {
      return "TRUE".equalsIgnoreCase(value);
   }

   static String bool(boolean value)
   {
      return value ? "TRUE" : "FALSE";
   }
}
