/*
 * Turns FileConnector reader parameters into an immutable configuration. The nested Builder
 * receives one named parameter per init call. It resolves placeholders in the two directory paths
 * and records the input directory as the location. newConfig then hands the builder to the private
 * constructor, which copies each value and adds the "smb:" scheme to both directories. Parameter
 * names not listed in the switch are ignored, so the matching fields keep their builder defaults.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of FileConnector reader.
 */
public class FileConnectorReadersConfig extends ConnectorReadersConfig
{
   public final String  inDir;
   public final String  archDir;
   public final boolean ignoreIfNotFound;
   public final String  userName;
   public final String  password;

   static class Builder extends ConnectorReadersConfig.Builder
   {
      private String  inDir            = null;
      private String  archDir          = null;
      /**
       * Stays true unless an IGNORE_IF_NOT_FOUND parameter is read.
       */
      private boolean ignoreIfNotFound = true;
      private String  userName         = null;
      private String  password         = null;

      @Override
      protected void init( String name, ConfigInstanceParam param ) throws IfsException
      {
         switch (name)
         {
            case "IN_DIRECTORY"    : inDir = replacePlaceholders(getTextValue(
                                    name,
                                    param ));
               // The location receives the resolved path without the "smb:" prefix, because that
               // prefix is only added in the constructor.
               location = inDir;
               break;
            case "ARCHIVE_DIRECTORY"    : archDir = replacePlaceholders(getTextValue(
                                    name,
                                    param ));
               break;
            case "IGNORE_IF_NOT_FOUND"  : ignoreIfNotFound = getBooleanValue(name, param);
               break;
            case "USER_NAME"            : userName = getTextValue(name, param);
               break;
            // Read through the hidden-text accessor; toString prints "****" instead of the value.
            case "PASSWORD"             : password = getHiddenTextValue(name, param);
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
         return new FileConnectorReadersConfig( this );
      }
   }

   private FileConnectorReadersConfig( Builder builder )
   {
      super( builder );
      inDir            = builder.inDir == null ? null : "smb:" + builder.inDir;
      archDir          = builder.archDir == null ? null : "smb:" + builder.archDir;
      ignoreIfNotFound = builder.ignoreIfNotFound;
      userName         = builder.userName;
      password         = builder.password;
   }

   @Override
   public String toString()
   {
      return "FileConnectorReadersConfig{" + 
         "inDir=" + inDir + 
         ", archDir=" + archDir + 
         ", userName=" + userName +  
         ", password=" + (password == null ? null : "****") +  
         "} + " + super.toString();
   }

}
