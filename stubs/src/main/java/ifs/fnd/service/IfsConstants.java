// Stand-in for the IFS vendor framework class ifs.fnd.service.IfsConstants, written from its callers in IFS Connect.
package ifs.fnd.service;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Installation constants, taken from system properties when the class is loaded:
 * ifs.home (else fndext.home, else the working directory), ifs.instance (else fndext.instance),
 * ifs.mwsServer (else the local host name).
 */
public final class IfsConstants
{
   public static final String IFS_HOME = System.getProperty("ifs.home", System.getProperty("fndext.home", System.getProperty("user.dir")));
   public static final String IFS_INSTANCE = System.getProperty("ifs.instance", System.getProperty("fndext.instance", "default"));
   public static final String IFS_MWS_SERVER = System.getProperty("ifs.mwsServer", localHostName());
   public static final String LINE_SEPARATOR = System.lineSeparator();

   private IfsConstants()
   {
   }

   private static String localHostName()
   {
      try
      {
         return InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
         return InetAddress.getLoopbackAddress().getHostName();
      }
   }
}
