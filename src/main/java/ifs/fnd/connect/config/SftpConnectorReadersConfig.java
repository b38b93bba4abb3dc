/*
 * Holds SFTP reader settings: host, port, inbound and archive directories, a known-hosts file,
 * credentials, an authentication choice and an ignore-if-not-found flag. The Builder starts from
 * port 22, password authentication and ignoreIfNotFound true. Its init sets one field for each
 * recognised name, copies the host into the inherited location field, and passes the known-hosts
 * and private key paths through replacePlaceholders. postInit does nothing, and newConfig gives
 * the builder to the private constructor, which copies every field.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

public class SftpConnectorReadersConfig extends ConnectorReadersConfig
{
   public final String host;
   public final int port;
   public final String inDir;
   public final String archDir;
   public final String knownHosts;
   public final String username;
   public final String password;
   /**
    * True selects password authentication; it is derived from the USERAUTH_METHOD text rather than
    * read directly.
    */
   public final boolean passwdAuth;
   public final String prvKeyFile;
   public final String passPhrase;
   public final boolean ignoreIfNotFound;

   static class Builder extends ConnectorReadersConfig.Builder
   {
      private String host;
      private int port = 22;
      private String inDir;
      private String archDir;
      private String knownHosts;
      private String username;
      private String password;
      /**
       * Password authentication is assumed when no USERAUTH_METHOD parameter is present.
       */
      private boolean passwdAuth = true;
      private String prvKeyFile;
      private String passPhrase;
      private boolean ignoreIfNotFound = true;
      
      Builder()
      {
      }

      /**
       * Names this switch does not list are ignored, and a repeated name overwrites the earlier
       * value.
       */
      protected void init(String name, ConfigInstanceParam param) throws IfsException
      {
         switch (name)
         {
            case "HOST":
               host = getTextValue(name, param);
               // Sets the inherited location to the same value as host, so a later HOST parameter
               // updates both fields.
               location = host;
               break;
            case "PORT":
               // getNumberValue returns a long here, so the value is cast to int to fit the port
               // field; 2222, for example, stays 2222.
               port = (int)getNumberValue(name, param);
               break;
            case "IN_DIRECTORY":
               inDir = getTextValue(name, param);
               break;
            case "ARCHIVE_DIRECTORY":
               archDir = getTextValue(name, param);
               break;
            case "KNOWNHOSTS_FILE":
               knownHosts = replacePlaceholders(getTextValue(name, param));
               break;
            case "USER_NAME":
               username = getTextValue(name, param);
               break;
            case "PASSWORD":
               // Read through getHiddenTextValue, like the pass phrase below, and shown only as
               // "****" by toString.
               password = getHiddenTextValue(name, param);
               break;
            case "USERAUTH_METHOD":
               // Example: "PasswordAuth" or "passwordauth" gives true. Any other text, or null,
               // gives false, because equalsIgnoreCase returns false for null.
               passwdAuth =  "PasswordAuth".equalsIgnoreCase(getTextValue(name, param));
               break;
            case "PRVKEY_FILE":
               prvKeyFile = replacePlaceholders(getTextValue(name, param));
               break;
            case "PASS_PHRASE":
               passPhrase = getHiddenTextValue(name, param);
               break;
            case "IGNORE_IF_NOT_FOUND":
               ignoreIfNotFound = getBooleanValue(name, param);
               break;
         }
      }

      protected void postInit()
      {
      }

      protected Config newConfig()
      {
         return new SftpConnectorReadersConfig(this);
      }
   }


   private SftpConnectorReadersConfig(Builder builder)
   {
      super(builder);
      this.host = builder.host;
      this.port = builder.port;
      this.inDir = builder.inDir;
      this.archDir = builder.archDir;
      this.knownHosts = builder.knownHosts;
      this.username = builder.username;
      this.password = builder.password;
      this.passwdAuth = builder.passwdAuth;
      this.prvKeyFile = builder.prvKeyFile;
      this.passPhrase = builder.passPhrase;
      this.ignoreIfNotFound = builder.ignoreIfNotFound;
   }

   @Override
   public String toString()
   {
      // Masks the password and pass phrase, and does not print ignoreIfNotFound.
      return "SftpConnectorReadersConfig{" +
            "host=" + host +
            ", port=" + port +
            ", inDir=" + inDir +
            ", archDir=" + archDir +
            ", knownHosts=" + knownHosts +
            ", username=" + username +
            ", password=" + (password == null ? null : "****") +
            ", passwdAuth=" + passwdAuth +
            ", prvKeyFile=" + prvKeyFile +
            ", passPhrase=" + (passPhrase == null ? null : "****") +
            "} + " + super.toString();
   }

}
