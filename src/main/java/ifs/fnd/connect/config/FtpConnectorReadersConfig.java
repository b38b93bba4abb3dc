/*
 * Turns FtpConnector reader parameters into an immutable configuration for fetching files from an
 * FTP server. The Builder's init handles the one parameter named in each call. It reduces the
 * connect mode to a boolean, normalizes the security protocol name and records the host as the
 * location. newConfig passes the builder to the private constructor, which copies every value
 * unchanged. Unlike the file connector, the directories here are neither placeholder-resolved nor
 * given a scheme prefix, and unrecognized names are ignored.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of FtpConnector reader.
 */
public class FtpConnectorReadersConfig extends ConnectorReadersConfig
{
   public final String  host;
   public final int     port;
   public final String  username;
   public final String  password;
   public final boolean passiveMode;
   public final boolean useEpsvWithIpv4;
   public final String  protocol;
   public final String  inDir;
   public final String  archDir;
   public final boolean ignoreIfNotFound;
   public final boolean tlsSessionResumption;

   static class Builder extends ConnectorReadersConfig.Builder
   {
      private String  host;
      /**
       * Port 21 and passive mode apply until PORT or CONNECT_MODE are read. Host, credentials and
       * directories remain null unless supplied.
       */
      private int     port               = 21;
      private String  username;
      private String  password;
      private boolean passiveMode        = true;
      private boolean useEpsvWithIpv4    = false;
      private String  protocol           = null;
      private String  inDir;
      private String  archDir;
      private boolean ignoreIfNotFound   = true;
      private boolean tlsSessionResumption = false;

      @Override
      protected void init( String name, ConfigInstanceParam param ) throws IfsException
      {
         switch (name)
         {
            case "HOST"                : host = getTextValue(name, param);
               // The location is the bare host name, without the port.
               location = host;
               break;
            // The numeric parameter value is narrowed to int with a cast.
            case "PORT"                : port = (int)getNumberValue(name, param);
               break;
            case "USER_NAME"           : username = getTextValue(name, param);
               break;
            case "PASSWORD"            : password = getHiddenTextValue(name, param);
               break;
            // Only "PASSIVE", in any letter case, keeps passive mode. Any other value, including
            // null, gives false, which means active mode.
            case "CONNECT_MODE"        : passiveMode = "PASSIVE".equalsIgnoreCase(getTextValue(
                                             name,
                                             param ));
               break;
            case "USE_EPS_WITH_IPV4"   : useEpsvWithIpv4 = getBooleanValue(name, param);
               break;
            // Normalizes the protocol to upper-case "SSL" or "TLS", so "tls" becomes "TLS". Any
            // other value, such as "NONE" or null, resets it to null, which also undoes an earlier
            // SSL or TLS setting.
            case "SECURITY_PROTOCOL"   : {
                                             String value = getTextValue(name, param);
                                             if ("SSL".equalsIgnoreCase(value))
                                             {
                                                protocol = "SSL";
                                             } else if ("TLS".equalsIgnoreCase(value))
                                             {
                                                protocol = "TLS";
                                             } else
                                             {
                                                protocol = null;
                                             }
                                             break;
                                         }
            // Taken exactly as given; no placeholder resolution is applied, unlike the file
            // connector's directories.
            case "IN_DIRECTORY"        : inDir = getTextValue(name, param);
               break;
            case "ARCHIVE_DIRECTORY"   : archDir = getTextValue(name, param);
               break;
            case "IGNORE_IF_NOT_FOUND" : ignoreIfNotFound = getBooleanValue(name, param);
               break;
            case "TLS_SESSION_RESUMPTION" : tlsSessionResumption = getBooleanValue(name, param);
               break;
         }
      }

      @Override
      protected void postInit()
      {
      }

      @Override
      protected Config newConfig()
      {
         return new FtpConnectorReadersConfig( this );
      }
   }

   private FtpConnectorReadersConfig( Builder builder )
   {
      super( builder );
      host = builder.host;
      port = builder.port;
      username = builder.username;
      password = builder.password;
      passiveMode = builder.passiveMode;
      useEpsvWithIpv4 = builder.useEpsvWithIpv4;
      protocol = builder.protocol;
      inDir = builder.inDir;
      archDir = builder.archDir;
      ignoreIfNotFound = builder.ignoreIfNotFound;
      tlsSessionResumption = builder.tlsSessionResumption;
   }

   @Override
   public String toString()
   {
      return "FtpConnectorReadersConfig{" + 
         "host=" + host + 
         ", port=" + port + 
         ", username=" + username + 
         ", password=" + (password == null ? null : "****") +  
         ", passiveMode=" + passiveMode +  
         ", useEpsvWithIpv4=" + useEpsvWithIpv4 +  
         ", protocol=" + protocol +  
         ", inDir=" + inDir +  
         ", archDir=" + archDir +   
         ", tlsSessionResumption=" + tlsSessionResumption +    
         "} + " + super.toString();
   }
}
