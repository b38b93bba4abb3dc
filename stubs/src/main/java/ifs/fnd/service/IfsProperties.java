// Stand-in for the IFS vendor framework class ifs.fnd.service.IfsProperties, written from its callers in IFS Connect.
package ifs.fnd.service;

import java.util.Properties;

/**
 * Snapshot of the server properties: the JVM system properties at the time of the snapshot.
 */
public final class IfsProperties
{
   private static final String CONNECT_USER_PROPERTY = "fnd.connectUser";
   private static final String DEFAULT_CONNECT_USER = "IFSCONNECT";

   private final Properties props = new Properties();

   private IfsProperties()
   {
      props.putAll(System.getProperties());
   }

   public static IfsProperties getSnapshot()
   {
      return new IfsProperties();
   }

   public String getProperty(String name)
   {
      return props.getProperty(name);
   }

   public int getProperty(String name, int defaultValue)
   {
      String value = props.getProperty(name);
      if (value == null || value.trim().isEmpty())
         return defaultValue;
      try
      {
         return Integer.parseInt(value.trim());
      }
      catch (NumberFormatException e)
      {
         return defaultValue;
      }
   }

   /** The database user that IFS Connect runs as (property fnd.connectUser). */
   public String getConnectUser()
   {
      return props.getProperty(CONNECT_USER_PROPERTY, DEFAULT_CONNECT_USER);
   }
}
