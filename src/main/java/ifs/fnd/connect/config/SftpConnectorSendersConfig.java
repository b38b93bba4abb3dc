/*
 * Holds SFTP sender settings: host, port, a temporary directory, a known-hosts file, an
 * authentication choice and credentials. The Builder defaults to port 22 and password
 * authentication. Its init sets one field for each recognised name, ignores any other name, and
 * passes the known-hosts and private key paths through replacePlaceholders. postInit does nothing,
 * and newConfig hands the builder to the private constructor, which copies every field. toString
 * masks the password and pass phrase.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

public class SftpConnectorSendersConfig extends ConnectorSendersConfig
{
   public final String host;
   public final int port;
   public final String tempDir;
   public final String knownHosts;
   /**
    * True selects password authentication; it is computed from the USERAUTH_METHOD text.
    */
   public final boolean passwdAuth;
   public final String username;
   public final String password;
   public final String prvKeyFile;
   public final String passPhrase;

   static class Builder extends ConnectorSendersConfig.Builder
   {
      private String host;
      private int port = 22;
      private String tempDir;
      private String knownHosts;
      /**
       * Kept true when no USERAUTH_METHOD parameter is present.
       */
      private boolean passwdAuth = true;
      private String username;
      private String password;
      private String prvKeyFile;
      private String passPhrase;

      Builder()
      {
      }

      protected void init(String name, ConfigInstanceParam param) throws IfsException
      {
         switch (name)
         {
            case "HOST":
               host = getTextValue(name, param);
               break;
            case "PORT":
               // Cast from the long that getNumberValue returns to the int port field.
               port = (int)getNumberValue(name, param);
               break;
            case "TEMP_DIRECTORY":
               tempDir = getTextValue(name, param);
               break;
            case "KNOWNHOSTS_FILE":
               // Placeholders are expanded once while the config is built, so the stored path is
               // already resolved.
               knownHosts = replacePlaceholders(getTextValue(name, param));
               break;
            case "USERAUTH_METHOD":
               // Example: "PASSWORDAUTH" gives true. Any other text, or null, gives false, because
               // equalsIgnoreCase returns false for null.
               passwdAuth =  "PasswordAuth".equalsIgnoreCase(getTextValue(name, param));
               break;
            case "USER_NAME":
               username = getTextValue(name, param);
               break;
            case "PASSWORD":
               // Read through getHiddenTextValue, as is the pass phrase.
               password = getHiddenTextValue(name, param);
               break;
            case "PRVKEY_FILE":
               prvKeyFile = replacePlaceholders(getTextValue(name, param));
               break;
            case "PASS_PHRASE":
               passPhrase = getHiddenTextValue(name, param);
               break;
         }
      }

      protected void postInit() throws IfsException
      {
      }

      protected Config newConfig()
      {
         return new SftpConnectorSendersConfig(this);
      }
   }


   private SftpConnectorSendersConfig(Builder builder)
   {
      super(builder);
      this.host = builder.host;
      this.port = builder.port;
      this.tempDir = builder.tempDir;
      this.knownHosts = builder.knownHosts;
      this.passwdAuth = builder.passwdAuth;
      this.username = builder.username;
      this.password = builder.password;
      this.prvKeyFile = builder.prvKeyFile;
      this.passPhrase = builder.passPhrase;
   }

   @Override
   public String toString()
   {
      // Shows password and pass phrase as "****" when they are set, and null otherwise.
      return "SftpConnectorSendersConfig{" +
            "host=" + host +
            ", port=" + port +
            ", tempDir=" + tempDir +
            ", knownHosts=" + knownHosts +
            ", passwdAuth=" + passwdAuth +
            ", username=" + username +
            ", password=" + (password == null ? null : "****") +
            ", prvKeyFile=" + prvKeyFile +
            ", passPhrase=" + (passPhrase == null ? null : "****") +
            "} + " + super.toString();
   }

}
