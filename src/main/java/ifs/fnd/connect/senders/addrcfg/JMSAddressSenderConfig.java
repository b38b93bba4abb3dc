/*
 * Builds a JMS sender config whose destination is the address data copied unchanged, with no
 * validation or placeholder resolution. Options come from the base builder as usual.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.JMSConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

public class JMSAddressSenderConfig extends AddressSenderConfig<JMSConnectorSendersConfig> {
   public final transient String destination;

   public static class Builder extends AddressSenderConfig.Builder<JMSConnectorSendersConfig> {
      private transient String destination = null;

      @Override
      protected void nativeInit() throws PermanentFailureException {
         // A null address is accepted here and yields a null destination.
         destination = addressData;
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new JMSAddressSenderConfig(this);
      }
   }

   private JMSAddressSenderConfig(Builder builder) {
      super(builder);
      destination = builder.destination;
   }
}
