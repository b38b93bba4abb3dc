/*
 * Builds an SFTP sender config from the address label. The output file name is the address data
 * after the context resolves its placeholders. The output directory is the second address field,
 * taken as it is.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.SftpConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

public class SftpAddressSenderConfig extends AddressSenderConfig<SftpConnectorSendersConfig> {
   public final transient String outFile;
   public final transient String outDir;

   public static class Builder extends AddressSenderConfig.Builder<SftpConnectorSendersConfig> {
      private transient String outFile = null;
      private transient String outDir = null;

      @Override
      protected void nativeInit() throws PermanentFailureException {
         // Only the file name goes through placeholder resolution, and neither value is checked
         // for null here.
         outFile = ctx.replacePlaceholders(addressData);
         outDir = addressData2;
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new SftpAddressSenderConfig(this);
      }
   }

   private SftpAddressSenderConfig(Builder builder) {
      super(builder);
      outDir                   = builder.outDir;
      outFile                  = builder.outFile;
   }

}
