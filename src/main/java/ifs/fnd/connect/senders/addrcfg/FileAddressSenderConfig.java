/*
 * Builds a file sender config whose output file name comes from the address data. Any %FILE_OUT%
 * marker is removed from it, and the context's placeholders are then resolved.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.FileConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;

public class FileAddressSenderConfig extends AddressSenderConfig<FileConnectorSendersConfig> {

   public final transient String outFileName;

   public static class Builder extends AddressSenderConfig.Builder<FileConnectorSendersConfig> {
      private transient String outFileName = null;

      @Override
      protected void nativeInit() throws PermanentFailureException {

         // A missing output file is a permanent failure, so the message is not retried with this
         // address.
         if (addressData == null)
            throw new PermanentFailureException("Output file is not defined.");

         // Every occurrence of the marker is removed before placeholder resolution, so
         // "/out/%FILE_OUT%msg.xml" becomes "/out/msg.xml".
         String fileName = addressData.contains("%FILE_OUT%")
               ? addressData.replace("%FILE_OUT%","")
               : addressData;
         outFileName = ctx.replacePlaceholders(fileName);
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new FileAddressSenderConfig(this);
      }
   }

   private FileAddressSenderConfig(Builder builder) {
      super(builder);
      outFileName = builder.outFileName;
   }
}
