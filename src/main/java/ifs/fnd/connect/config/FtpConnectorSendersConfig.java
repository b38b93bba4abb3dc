/*
 * Turns FtpConnector sender parameters into an immutable configuration for uploading to an FTP
 * server. The Builder's init handles the single parameter named in each call. It normalizes the
 * connect mode and the security protocol and resolves placeholders in the temp directory only.
 * newConfig passes the builder to the private constructor, which copies the values unchanged. This
 * builder sets no location, and its postInit does nothing, so the configuration depends only on
 * which parameters init received.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of FtpConnector sender.
 */
public class FtpConnectorSendersConfig extends ConnectorSendersConfig
{
   public final String  host;
   public final int     port;
   public final String  username;
   public final String  password;
   public final boolean passiveMode;
   public final boolean useEpsvWithIpv4;
   public final String  protocol;
   public final String  tempDir;
   public final boolean tlsSessionResumption;

   static class Builder extends ConnectorSendersConfig.Builder
   {
      private String  host;
      /**
       * Port 21 and passive mode apply when PORT or CONNECT_MODE is absent. The temp directory and
       * protocol default to null.
       */
      private int     port               = 21;
      private String  username;
      private String  password;
      private boolean passiveMode        = true;
      private boolean useEpsvWithIpv4    = false;
      private String  protocol           = null;
      private String  tempDir            = null;
      private boolean tlsSessionResumption = false;

      @Override
      protected void init( String name, ConfigInstanceParam param ) throws IfsException
      {
         switch (name)
         {
            // Stored only; unlike the FTP reader, the host is not copied into location.
            case "HOST"                : host = getTextValue(name, param);
               break;
            case "PORT"                : port = (int)getNumberValue(name, param);
               break;
            case "USER_NAME"           : username = getTextValue(name, param);
               break;
            case "PASSWORD"            : password = getHiddenTextValue(name, param);
               break;
            // Only "PASSIVE", in any letter case, keeps passive mode; anything else, including
            // null, selects active mode.
            case "CONNECT_MODE"        : passiveMode = "PASSIVE".equalsIgnoreCase(getTextValue(
                                             name,
                                             param ));
               break;
            case "USE_EPS_WITH_IPV4"   : useEpsvWithIpv4 = getBooleanValue(name, param);
               break;
            // "ssl" and "tls" in any letter case become "SSL" and "TLS"; any other value clears
            // the protocol to null.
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
            // The temp directory is the only value here that has placeholders resolved; host,
            // credentials and port are used verbatim.
            case "TEMP_DIRECTORY"      : tempDir = replacePlaceholders(getTextValue(name, param));
               break;
            case "TLS_SESSION_RESUMPTION" : tlsSessionResumption = getBooleanValue(name, param);
               break;
         }
      }

      @Override
      protected void postInit() throws IfsException
      {
      }

      @Override
      protected Config newConfig()
      {
         return new FtpConnectorSendersConfig( this );
      }
   }

   private FtpConnectorSendersConfig( Builder builder )
   {
      super( builder );
      // Values are copied unchanged, and the temp directory gets no scheme prefix, unlike the file
      // sender's "smb:" handling.
      host = builder.host;
      port = builder.port;
      username = builder.username;
      password = builder.password;
      passiveMode = builder.passiveMode;
      useEpsvWithIpv4 = builder.useEpsvWithIpv4;
      protocol = builder.protocol;
      tempDir = builder.tempDir;
      tlsSessionResumption = builder.tlsSessionResumption;
   }

   @Override
   public String toString()
   {
      return "FtpConnectorSendersConfig{" + 
         "host=" + host + 
         ", port=" + port + 
         ", username=" + username + 
         ", password=" + (password == null ? null : "****") +  
         ", passiveMode=" + passiveMode +  
         ", useEpsvWithIpv4=" + useEpsvWithIpv4 +  
         ", protocol=" + protocol +  
         ", tempDir=" + tempDir +  
         ", tlsSessionResumption=" + tlsSessionResumption   
         + "} + " + super.toString();
   }
}
