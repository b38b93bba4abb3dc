/*
 * Builds a projection sender config from address data written as projection.operation. The second
 * address field is kept as the operation type, for example GET or POST.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

public class ProjectionAddressSenderConfig extends AddressSenderConfig<ConnectorSendersConfig> {
   public final transient String projectionName;
   public final transient String operationName;
   public final transient String operationType;

   public static class Builder extends AddressSenderConfig.Builder<ConnectorSendersConfig> {

      protected transient String projectionName = null;
      protected transient String operationName = null;
      protected transient String operationType = null; // for example GET or POST
      @Override
      protected void nativeInit() throws PermanentFailureException {

         if (addressData == null)
            throw new PermanentFailureException("Projection endpoind must be specified");

         // The split happens at the first dot, so "Proj.Op.Sub" gives projection "Proj" and
         // operation "Op.Sub". ".Op" and "Proj." pass with an empty projection or operation name,
         // since only the dot itself is required.
         int del = addressData.indexOf(".");
         if (del < 0)
            throw new PermanentFailureException("Projection endpoint '&1' must be given as <projection>.<operation>", addressData);
         projectionName = addressData.substring(0,del);
         operationName = addressData.substring(del+1);
         // The operation type is not validated and may be null.
         operationType = addressData2;
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new ProjectionAddressSenderConfig(this);
      }
   }

   private ProjectionAddressSenderConfig(Builder builder) {
      super(builder);
      projectionName = builder.projectionName;
      operationName = builder.operationName;
      operationType = builder.operationType;
   }
}
