/*
 * Builds a config that names an internal handler and operation, taken from address data written as
 * Handler:Operation. A missing colon, or an empty handler or operation, fails permanently.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;
import ifs.fnd.util.Str;

public class InternalOperationAddressSenderConfig extends AddressSenderConfig<ConnectorSendersConfig> {
   public final transient String handler;
   public final transient String operation;

   public static class Builder extends AddressSenderConfig.Builder<ConnectorSendersConfig> {
      protected transient String handler = null;
      protected transient String operation = null;

      @Override
      protected void nativeInit() throws PermanentFailureException {
         if (addressData != null && addressData.contains(":")) {
            // keep trailing empty parts so that a missing operation is reported below
            String[] arr = addressData.split(":", -1);
            // Only the first two parts are used, so "H:Op:X" gives handler "H" and operation "Op".
            // With "H:", the split yields an empty operation, which the check below rejects; ":Op"
            // likewise yields an empty handler.
            handler = arr[0];
            operation = arr[1];
         }
         else
            throw new PermanentFailureException("Handler:Operation is not defined");

         // A colon alone is not enough: each side of it must also be non-empty.
         if (Str.isEmpty(handler) || Str.isEmpty(operation))
            throw new PermanentFailureException("Handler or operation is not defined");
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new InternalOperationAddressSenderConfig(this);
      }
   }

   private InternalOperationAddressSenderConfig(Builder builder) {
      super(builder);
      handler   = builder.handler;
      operation = builder.operation;
   }
}
