/*
 * Holds the settings of a mail sender connector as public final fields that are filled from named
 * configuration parameters. A Builder starts from defaults: port 25, a 60000 ms timeout,
 * "text/plain" content and every security flag off. Its init overwrites one field for each
 * recognised parameter name and ignores any other name, so the defaults stay in place. newConfig
 * then passes the builder to the private constructor, which copies each builder field into the
 * matching final field. toString prints the password, client secret and both mail tokens as
 * "****", or as null when they are unset.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

public class MailConnectorSendersConfig extends ConnectorSendersConfig
{
   public final String host;
   public final long port;
   public final String username;
   public final String password;
   public final boolean performSmtpAuth;
   /**
    * A single SECURITY_PROTOCOL parameter sets at most one of these three flags, and the builder
    * never sets any of them back to false.
    */
   public final boolean useSsl;
   public final boolean useTls;
   public final boolean useStartTLS;
   /**
    * Timeout in milliseconds, converted from the seconds value of the TIMEOUT parameter.
    */
   public final long timeout;
   public final String defaultMailSender;
   public final boolean overrideMailSender;
   public final String contentType;
   public final String mailAccessTokenUrl;
   public final String mailClientId;
   public final String mailClientSecret;
   public final String mailRefreshToken;
   public final String mailAccessToken; 
   public final String authenticationMethod;
   public final String mailScope;

   /**
    * Collects parameter values one name at a time into mutable fields; whatever these fields hold
    * when newConfig is called becomes the immutable config.
    */
   static class Builder extends ConnectorSendersConfig.Builder
   {
      private String host;
      /**
       * Used unchanged when no PORT parameter is present.
       */
      private long port = 25;
      private String username;
      private String password;
      private boolean performSmtpAuth = false;
      private boolean useSsl = false;
      private boolean useTls = false;
      private boolean useStartTLS = false;
      /**
       * 60000 ms, which equals the 60-second timeout applied when no TIMEOUT parameter is given.
       */
      private long timeout = 60000;
      private String defaultMailSender;
      private boolean overrideMailSender = false;
      private String contentType = "text/plain";
      private String mailAccessTokenUrl;
      private String mailClientId;
      private String mailClientSecret;
      private String mailScope;
      private String mailRefreshToken;
      private String mailAccessToken;
      private String authenticationMethod;

      Builder()
      {
      }

      /**
       * Assigns the value of one named parameter to its builder field. Names not listed here
       * change nothing. A repeated name overwrites the earlier value, except SECURITY_PROTOCOL,
       * which only turns flags on.
       */
      protected void init(String name, ConfigInstanceParam param) throws IfsException
      {
         switch (name)
         {
            case "HOST":
               host = getTextValue(name, param);
               break;
            case "PORT":
               port = getNumberValue(name, param);
               break;
            case "USER_NAME":
               username = getTextValue(name, param);
               break;
            case "PASSWORD":
               // Read through getHiddenTextValue rather than getTextValue, unlike the plain text
               // settings.
               password = getHiddenTextValue(name, param);
               break;
            case "PERFORM_AUTH":
               performSmtpAuth = getBooleanValue(name, param);
               break;
            // Compared without regard to case, so "ssl", "Ssl" and "SSL" all set useSsl. Any other
            // value, including null, matches no branch because equalsIgnoreCase returns false for
            // null, and every flag keeps its current value.
            case "SECURITY_PROTOCOL":
               String value = getTextValue(name, param);
               if ("SSL".equalsIgnoreCase(value))
               {
                  useSsl = true;
               }
               else if ("TLS".equalsIgnoreCase(value))
               {
                  useTls = true;
               }
               else if ("SMTP+STARTTLS".equalsIgnoreCase(value))
               {
                  useStartTLS = true;
               }
               break;
            // Example: a TIMEOUT of 30 is stored as 30 * 1000 = 30000 ms.
            case "TIMEOUT":
               // Configured in seconds
               timeout = getNumberValue(name, param) * 1000;
               break;
            case "DEFAULT_MAIL_SENDER":
               defaultMailSender = getTextValue(name, param);
               break;
            case "OVERRIDE_MAIL_SENDER":
               overrideMailSender = getBooleanValue(name, param);
               break;
            case "CONTENT_TYPE":
               contentType = getTextValue(name, param);
               break;
            case "MAIL_ACCESS_TOKEN_URL":
               mailAccessTokenUrl = getTextValue(name, param);
            	break;
            case "MAIL_CLIENT_ID":
               mailClientId = getTextValue(name, param);
            	break;
            case "MAIL_CLIENT_SECRET":
               mailClientSecret = getTextValue(name, param);
            	break;
            case "MAIL_REFRESH_TOKEN":
               mailRefreshToken = getTextValue(name, param);
            	break;
            case "MAIL_ACCESS_TOKEN":
               mailAccessToken = getTextValue(name, param);
            	break;
            case "AUTHENTICATION_METHOD":
            	authenticationMethod = getTextValue(name, param);
            	break;
            case "MAIL_SCOPE":
            	mailScope = getTextValue(name, param);
         }
      }

      /**
       * Does nothing, because each field is already final once init has handled its parameter.
       */
      protected void postInit() throws IfsException
      {
      }

      protected Config newConfig()
      {
         return new MailConnectorSendersConfig(this);
      }
   }

   /**
    * super(builder) must come first, so the inherited fields are set before this class copies its
    * own builder fields.
    */
   private MailConnectorSendersConfig(Builder builder)
   {
      super(builder);
      this.host = builder.host;
      this.port = builder.port;
      this.username = builder.username;
      this.password = builder.password;
      this.performSmtpAuth = builder.performSmtpAuth;
      this.useSsl = builder.useSsl;
      this.useTls = builder.useTls;
      this.useStartTLS = builder.useStartTLS;
      this.timeout = builder.timeout;
      this.defaultMailSender = builder.defaultMailSender;
      this.overrideMailSender = builder.overrideMailSender;
      this.contentType = builder.contentType;
      this.mailAccessTokenUrl = builder.mailAccessTokenUrl;
      this.mailClientId = builder.mailClientId;
      this.mailClientSecret = builder.mailClientSecret;
      this.mailRefreshToken = builder.mailRefreshToken;
      this.mailAccessToken = builder.mailAccessToken;
      this.authenticationMethod = builder.authenticationMethod;
      this.mailScope = builder.mailScope;
   }

   @Override
   public String toString()
   {
      // Masks the secret fields instead of leaving them out, so a log still shows whether each of
      // them is set.
      return "MailConnectorSendersConfig{" +
            "host=" + host +
            ", port=" + port +
            ", username=" + username +
            ", password=" + (password == null ? null : "****") +
            ", performSmtpAuth=" + performSmtpAuth +
            ", useSsl=" + useSsl +
            ", useTls=" + useTls +
            ", useStartTLS=" + useStartTLS +
            ", timeout=" + timeout +
            ", defaultMailSender=" + defaultMailSender +
            ", overrideMailSender=" + overrideMailSender +
            ", contentType=" + contentType +
            ", mailAccessTokenUrl=" + mailAccessTokenUrl +
            ", mailScope=" + mailScope +
            ", mailClientId=" + mailClientId +
            ", authenticationMethod=" + authenticationMethod +
            ", mailClientSecret=" + (mailClientSecret == null ? null : "****") +
            ", mailRefreshToken=" + (mailRefreshToken == null ? null : "****") +
            ", mailAccessToken=" + (mailAccessToken == null ? null : "****") +
            "} + " + super.toString();
   }
}
