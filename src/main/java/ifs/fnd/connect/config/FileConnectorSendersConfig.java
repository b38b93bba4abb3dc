/*
 * Turns FileConnector sender parameters into an immutable configuration. The Builder's init
 * handles the single parameter named in each call: it resolves placeholders in both directory
 * paths and reduces WRITE_MODE to a boolean. postInit then ties the lock-file flag to the
 * write-to-destination flag. newConfig passes the builder to the private constructor, which copies
 * the values and prefixes the directories with "smb:". Unknown parameter names fall through the
 * switch and leave the defaults in place.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of FileConnector sender.
 */
public class FileConnectorSendersConfig extends ConnectorSendersConfig
{
   public final String  outDir;
   public final String  tempDir;
   public final boolean overwrite;
   public final boolean writeToDest;
   public final boolean createLockFile;
   public final String  userName;
   public final String  password;

   static class Builder extends ConnectorSendersConfig.Builder
   {
      private String  outDir         = null;
      private String  tempDir        = null;
      /**
       * The three write flags start false and change only when their own parameters are read.
       */
      private boolean overwrite      = false;
      private boolean writeToDest    = false;
      private boolean createLockFile = false;
      private String  userName       = null;
      private String  password       = null;

      @Override
      protected void init( String name, ConfigInstanceParam param ) throws IfsException
      {
         switch (name)
         {
            case "OUT_DIRECTORY"                 : outDir = replacePlaceholders(getTextValue(
                                             name,
                                             param ));
               break;
            case "TEMP_DIRECTORY"                : tempDir = replacePlaceholders(getTextValue(
                                             name,
                                             param ));
               break;
            // Only the text "OVERWRITE", in any letter case, sets the flag. Any other value sets
            // it back to false, including null, since the literal is the receiver of
            // equalsIgnoreCase.
            case "WRITE_MODE"                    : overwrite = "OVERWRITE".equalsIgnoreCase(getTextValue(
                                             name,
                                             param ));
               break;
            case "WRITE_TO_DESTINATION"          : writeToDest = getBooleanValue(name, param);
               break;
            case "CREATE_LOCK_FILE"              : createLockFile = getBooleanValue(name, param);
               break;
            case "USER_NAME"                     : userName = getTextValue(name, param);
               break;
            case "PASSWORD"                      : password = getHiddenTextValue(name, param);
               break;
         }
      }

      @Override
      protected void postInit() throws IfsException
      {
         // A lock file is kept only together with writeToDest. For example, CREATE_LOCK_FILE=true
         // with WRITE_TO_DESTINATION=false ends with createLockFile false.
         if(!writeToDest) 
         {
            createLockFile = false;
         }
         
      }

      @Override
      protected Config newConfig()
      {
         return new FileConnectorSendersConfig( this );
      }
   }

   private FileConnectorSendersConfig( Builder builder )
   {
      super( builder );
      // The output directory gets the "smb:" prefix without a null check, whereas tempDir below is
      // checked first.
      outDir = "smb:" + builder.outDir;
      tempDir = builder.tempDir != null ? "smb:" + builder.tempDir : null; 
      overwrite = builder.overwrite;
      writeToDest = builder.writeToDest;
      createLockFile = builder.createLockFile;
      userName = builder.userName;
      password = builder.password;
   }

   @Override
   public String toString()
   {
      // Neither the user name nor the password appears in this text.
      return "FileConnectorSendersConfig{" + 
         "outDir=" + outDir + 
         ", tempDir=" + tempDir + 
         ", overwrite=" + overwrite + 
         ", writeToDest=" + writeToDest +  
         ", createLockFile=" + createLockFile +  
         "} + " + super.toString();
   }
}
