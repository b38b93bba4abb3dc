package ifs.fnd.connect.senders;

import ifs.fnd.connect.config.ConnectFactory;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.senders.addrcfg.AddressSenderConfig;

/**
 * The common factory interface for connectors.
 */
public interface ConnectSenderFactory extends ConnectFactory
{
   /**
    * @return sender-specific configuration builder. Not null.
    */
   @Override
   public ConnectorSendersConfig.Builder newConfigBuilder();

   /**
    * @return builder of address-specific configuration.
    */
   public AddressSenderConfig.Builder<? extends ConnectorSendersConfig> newAddressConfigBuilder();

   /**
    * @return new sender instance. Not null.
    */
   public ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig> newConnectSender();
}
