/*
 * Turns JMSConnector sender parameters into an immutable configuration holding a connection
 * factory name and a flag for text messages. The Builder's init reads these two parameters and
 * ignores any others. newConfig passes the builder to the private constructor, which copies them
 * unchanged.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of JMSConnector sender.
 */
public class JMSConnectorSendersConfig extends ConnectorSendersConfig
{
   public final String  connectionFactory;
   public final boolean sendTextMessage;

   static class Builder extends ConnectorSendersConfig.Builder
   {

      private String  connectionFactory;
      /**
       * Stays false unless SEND_TEXT_MESSAGE is read; connectionFactory stays null unless
       * supplied.
       */
      private boolean sendTextMessage  = false;

      @Override
      protected void init( String name, ConfigInstanceParam param ) throws IfsException
      {
         switch (name)
         {
            case "CONNECTION_FACTORY" : connectionFactory = getTextValue(name, param);
               break;
            case "SEND_TEXT_MESSAGE"  : sendTextMessage = getBooleanValue(name, param);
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
         return new JMSConnectorSendersConfig( this );
      }
   }

   private JMSConnectorSendersConfig( Builder builder )
   {
      super( builder );
      connectionFactory = builder.connectionFactory;
      sendTextMessage = builder.sendTextMessage;
   }

   @Override
   public String toString()
   {
      return "JMSConnectorSendersConfig{" + 
            "connectionFactory=" + connectionFactory + 
            "sendTextMessage=" + sendTextMessage + 
            "} + " + super.toString();
   }
}
