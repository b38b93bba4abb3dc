/*
 * Builds a REST sender config. The URL is the address data with IFS properties replaced; unlike
 * the HTTP builder, there is no placeholder resolution or lower-casing. The second address field
 * is the authentication method, and the SSL certificate comes from the base builder.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.Config;
import ifs.fnd.connect.config.RESTConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

/**
 * Configuration object for REST senders.
 */
public class RESTAddressSenderConfig extends AddressSenderConfig<RESTConnectorSendersConfig> {
   public final transient String url;
   /**
    * Unlike the other fields, this one is not final, so it can be reassigned after construction.
    */
   public transient byte[] sslCertificate;
   public final transient String authMeth;

   public static class Builder extends AddressSenderConfig.Builder<RESTConnectorSendersConfig> {

      private transient String url = null;
      private transient String authMeth = null;

      @Override
      protected void nativeInit() throws PermanentFailureException {

         if (addressData == null)
            throw new PermanentFailureException("URL must be specified");

         url = Config.replaceIfsProperties(addressData);
         // When the second field is null, authMeth keeps its null default.
         if (addressData2 != null)
            authMeth = addressData2;
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new RESTAddressSenderConfig(this);
      }
   }

   private RESTAddressSenderConfig(Builder builder) {
      super(builder);
      url                      = builder.url;
      authMeth                 = builder.authMeth;
      sslCertificate           = builder.sslCertificate;
   }
}
