/*
 * Holds the settings of one transformer instance: its transformer bytes and file name.
 * Builder.init scans the instance parameters, and newConfig builds the config from what init
 * collected. When the integration logger is at debug level, the constructor also writes the bytes
 * to a spool directory.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.File;
import java.io.IOException;

public class TransformersConfig extends Config {

   public final byte[] file;
   public final String fileName;

   static class Builder extends Config.Builder {
      private byte[] file = null;
      private String fileName = null;

      @Override
      protected void init(ConfigInstanceParamArray params) throws IfsException {
         int size = params.size();
         for (int i = 0; i < size; i++) {
            ConfigInstanceParam param = params.get(i);
            String name = param.parameterName.getValue();
            switch (name) {
               case "TRANSFORMER_FILE":
                  // The bytes are loaded from framework storage by instance, not from the
                  // parameter value; only the name comes from the parameter.
                  file = ConnectFrameworkStorage.getTransformerFile(instance);
                  fileName = getBinaryValueName(name, param);
                  break;
               // Other parameter names are ignored, so file and fileName stay null unless
               // TRANSFORMER_FILE is present.
               default:
                  break;
            }
         }
      }

      @Override
      protected Config newConfig() {
         return new TransformersConfig(this);
      }
   }

   private TransformersConfig(TransformersConfig.Builder builder) {
      super(builder);

      file = builder.file;
      fileName = builder.fileName;

      Logger log = LogMgr.getIntegrationLogger();
      if (log.debug) spoolTransformer(log);
   }

   private void spoolTransformer(Logger log) {

      String path = ConfigCache.getProperty("fnd.transformerSpoolDir");
      // With no spool directory configured, nothing is written.
      if (Str.isEmpty(path)) return;

      // The file's own extension is kept only if at least two characters follow the last dot:
      // "map.xsl" gives ix 3 < 7 - 2, so "xsl"; "a.b" gives 1 < 1, false, so the type decides
      // between "class" and "xsl".
      int ix = fileName.lastIndexOf('.');
      String ext = ix >= 0 && ix < fileName.length() - 2 ? fileName.substring(ix + 1)
            : "JavaTransformer".equals(type) ? "class" : "xsl"; // NOSONAR
      File f = new File(path, instance + "." + ext);
      try {
         IoUtil.createParentDirectory(f);
         // A write failure is only logged at debug level, so building the config still succeeds.
         IoUtil.writeFile(f, file);
      } catch (IOException e) {
         log.debug(e, "Error while spooling transformer [&1]", instance);
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("TransformersConfig{");
      sb.append("type=").append(type);
      // Only the byte count is printed, so the transformer content never reaches the log text.
      sb.append(", file=<").append(file == null ? 0 : file.length).append(" bytes>");
      sb.append(", fileName=").append(fileName);
      sb.append("}");
      return sb.toString();
   }
}
