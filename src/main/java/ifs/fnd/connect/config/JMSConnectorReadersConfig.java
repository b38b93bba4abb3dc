/*
 * Turns JMSConnector reader parameters into an immutable configuration naming the queue to consume
 * and the connection factory to use. The Builder's init accepts the queue under either of two
 * parameter names and records it as the location. newConfig passes the builder to the private
 * constructor, which copies both values. Other parameter names are ignored.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of JMSConnector reader.
 */
public class JMSConnectorReadersConfig extends ConnectorReadersConfig
{
   public final String jmsQueue;      // JMS queue name
   public final String connFactory;   // JMS connection factory name

   static class Builder extends ConnectorReadersConfig.Builder
   {
      private String jmsQueue = null;
      private String connFactory = null;

      @Override
      protected void init( String name, ConfigInstanceParam param ) throws IfsException
      {
         switch (name)
         {
            // JMS_QUEUE falls through to IN_QUEUE, so both names set the same field. If both are
            // supplied, whichever init receives last wins.
            case "JMS_QUEUE"    : 
            case "IN_QUEUE"     : jmsQueue = getTextValue(
                                          name,
                                          param );
                                  // The location is the plain queue name.
                                  location = jmsQueue;
                                  break;
            case "CONNECTION_FACTORY" : connFactory = getTextValue(
                                             name,
                                             param );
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
         return new JMSConnectorReadersConfig( this );
      }
   }

   private JMSConnectorReadersConfig( Builder builder )
   {
      super( builder );
      jmsQueue = builder.jmsQueue;
      connFactory = builder.connFactory;
   }

   @Override
   public String toString()
   {
      return "JMSConnectorReadersConfig{" + 
            "jmsQueue=" + jmsQueue + 
            ", connFactory=" + connFactory +  
            "} + " + super.toString();
   }

}
