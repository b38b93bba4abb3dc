/*
 * Builds a PL/SQL sender config whose method is the address data, accepted only when
 * ParameterValidation.validateMethod approves it.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.admin.ParameterValidation;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

public class PLSQLAddressSenderConfig extends AddressSenderConfig<ConnectorSendersConfig> {
   public final transient String plsqlMethod;

   public static class Builder extends AddressSenderConfig.Builder<ConnectorSendersConfig> {
      protected transient String plsqlMethod = null;

      @Override
      protected void nativeInit() throws PermanentFailureException {
         // A rejected definition fails permanently, and the offending text is placed in the
         // message.
         if (!ParameterValidation.validateMethod(addressData, true, log))
            throw new PermanentFailureException("Syntax error in Pl/SQL method definition '&1'",addressData);
         // Stored exactly as validated, with no property or placeholder resolution.
         plsqlMethod = addressData;
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new PLSQLAddressSenderConfig(this);
      }
   }

   private PLSQLAddressSenderConfig(Builder builder) {
      super(builder);
      plsqlMethod = builder.plsqlMethod;
   }
}
