/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Jsf_Property_API as an H2 alias
 * (schema Jsf_Property_API, see standin/schema.sql).
 */
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Jsf_Property_API: the properties of table jsf_property.
 */
public final class JsfPropertyApi
{
   private JsfPropertyApi()
   {
   }

   /**
    * Init_(property_group_, properties_): the group's properties become those of properties_, a text in
    * java.util.Properties format ("name=value" lines, as ConnectFrameworkStorage.getJsfProperties returns them).
    */
   public static void init(Connection c, String propertyGroup, String properties) throws SQLException
   {
      Properties p = new Properties();
      try
      {
         if (properties != null)
            p.load(new StringReader(properties));
      }
      catch (IOException | IllegalArgumentException e)
      {
         throw new SQLException("Jsf_Property_API.Init_: " + e.getMessage(), e);
      }
      Database.update(c, "DELETE FROM jsf_property WHERE property_group_db = ?", propertyGroup);
      for (String name : p.stringPropertyNames())
         Database.update(c, "INSERT INTO jsf_property(property_group, property_group_db, property_name, property_value) VALUES (?, ?, ?, ?)",
               propertyGroup, propertyGroup, name, p.getProperty(name));
   }
}
