/*
 * Builds an HTTP sender config. The URL comes from the address data after IFS properties and
 * context placeholders are replaced, and only its host part is lower-cased. The second address
 * field is either parsed as an authentication-method and SOAP-action pair or taken whole as the
 * SOAP action. The SSL certificate is taken unchanged from the base builder.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.Config;
import ifs.fnd.connect.config.HttpConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

public class HttpAddressSenderConfig extends AddressSenderConfig<HttpConnectorSendersConfig> {
   public final transient String url;
   public final transient String soapAction;
   public final transient byte[] sslCertificate;
   public final transient String authMeth;

   public static class Builder extends AddressSenderConfig.Builder<HttpConnectorSendersConfig> {
      private transient String url = null;
      private transient String soapAction = null;
      private transient String authMeth = null;
      private final String AUTHORIZATION_METHOD_AND_SOAP_ACTION_SEPARATOR = ":";
      private final String KEY_VALUE_SEPARATOR = "=";
      private final String TEXT_AUTHORIZATION_METHOD = "AuthenticationMethod";
      private final String TEXT_SOAP_ACTION = "SoapAction";

      @Override
      protected void nativeInit() throws PermanentFailureException {
         if (addressData == null)
            throw new PermanentFailureException("URL must be specified");

         url = ctx.replacePlaceholders(Config.replaceIfsProperties(addressData));

         // Lower-case the host part of the URL, keep the path as it is
         if (url.indexOf("/", 8) != -1) {
            String hostName = url.substring(0, url.indexOf("/", 8)); // removes whatever's after the first "/" after "http/s://"
            String pathName = url.substring(url.indexOf("/", 8));    // the path starting at the first "/" after the host name
            url = hostName.toLowerCase().concat(pathName);           // lower-cases the host name and appends the path again
         } else {
            url = url.toLowerCase();                                 // everything is lower-cased (if the URL just includes host name, i.e. provider's domain name)
         }

         // Both key words must appear; otherwise the whole field, including null, becomes the SOAP
         // action. For "AuthenticationMethod=Basic:SoapAction=urn:x", the split at the first ':'
         // gives authMeth "Basic" and soapAction "urn:x".
         if (addressData2 != null && addressData2.contains(TEXT_AUTHORIZATION_METHOD) && addressData2.contains(TEXT_SOAP_ACTION)) {
            int separatorIndex = addressData2.indexOf(AUTHORIZATION_METHOD_AND_SOAP_ACTION_SEPARATOR);
            if (separatorIndex == -1)
               throw new PermanentFailureException("Authentication method and SOAP action must be separated by '&1'", AUTHORIZATION_METHOD_AND_SOAP_ACTION_SEPARATOR);
            String[] authMethKeyValues = addressData2.substring(0, separatorIndex).split(KEY_VALUE_SEPARATOR);
            // The key must match exactly after splitting on '='. Otherwise the value stays null
            // without an error, and for a value that itself contains '=', only the text before
            // that '=' is kept.
            if (authMethKeyValues.length > 1 && authMethKeyValues[0].equals(TEXT_AUTHORIZATION_METHOD))
               authMeth = authMethKeyValues[1];
            String[] soapActionKeyValues = addressData2.substring(separatorIndex + 1).split(KEY_VALUE_SEPARATOR);
            if (soapActionKeyValues.length > 1 && soapActionKeyValues[0].equals(TEXT_SOAP_ACTION))
               soapAction = soapActionKeyValues[1];
         } else
            soapAction = addressData2;
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new HttpAddressSenderConfig(this);
      }
   }

   private HttpAddressSenderConfig(Builder builder) {
      super(builder);
      url                      = builder.url;
      soapAction               = builder.soapAction;
      sslCertificate           = builder.sslCertificate;
      authMeth                 = builder.authMeth;
   }
}
