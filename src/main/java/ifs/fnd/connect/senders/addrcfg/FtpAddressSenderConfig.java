/*
 * Builds an FTP sender config from the address label. The output file name is the address data
 * after the context resolves its placeholders. The output directory is the second address field,
 * taken as it is.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.FtpConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

public class FtpAddressSenderConfig extends AddressSenderConfig<FtpConnectorSendersConfig> {
   public final transient String outFile;
   public final transient String outDir;

   public static class Builder extends AddressSenderConfig.Builder<FtpConnectorSendersConfig> {
      private transient String outFile = null;
      private transient String outDir = null;

      @Override
      protected void nativeInit() throws PermanentFailureException {
         // The directory does not go through placeholder resolution, unlike the file name below,
         // and no value is checked here.
         outDir = addressData2;
         outFile = ctx.replacePlaceholders(addressData);
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new FtpAddressSenderConfig(this);
      }
   }

   private FtpAddressSenderConfig(Builder builder) {
      super(builder);
      outDir                   = builder.outDir;
      outFile                  = builder.outFile;
   }
}
