/*
 * Holds print agent task template settings, added to the queue, execute-as and locale values kept
 * by TaskTemplatesConfig. The base builder's init stores those three names itself and forwards
 * each other parameter to this builder's init. That init fills the debug URL and password, print
 * locale, default language, debug level and report formatter name. After all parameters are read,
 * postInit loads the printer mappings for this instance from ConnectFrameworkStorage. The private
 * constructor then copies the builder fields, and toString leaves the debug password out.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.ConfigInstanceParam;

import java.util.Map;

public class PrintAgentTaskTemplatesConfig extends TaskTemplatesConfig
{
   public final String url;
   public final String ifsConnectPasswd;
   public final String printLocale;
   public final String defLanguage;
   /**
    * Holds the map reference that postInit obtained; the constructor stores it without making a
    * copy.
    */
   public final Map<String, String> printers;
   public final String debugLevel;
   public String reportFormatterName;

   static class Builder extends TaskTemplatesConfig.Builder
   {
      private String url = null;
      private String ifsConnectPasswd = null;
      private String printLocale = null;
      private String defLanguage = null;
      private Map<String, String> printers = null;
      private String debugLevel = null;
      private String reportFormatterName = null;

      /**
       * Receives only the names that TaskTemplatesConfig.Builder did not handle itself; names this
       * switch does not list are ignored.
       */
      protected void init(String name, ConfigInstanceParam param) throws IfsException
      {
         switch (name)
         {
            case "DEBUG_URL":
               url = getTextValue(name, param);
               break;
            case "DEBUG_PASSWORD":
               // Read through getHiddenTextValue, and never printed by toString.
               ifsConnectPasswd = getHiddenTextValue(name, param);
               break;
            case "PRINT_LOCALE":
               printLocale = getTextValue(name, param);
               break;
            case "DEFAULT_LANGUAGE":
               defLanguage = getTextValue(name, param);
               break;
            case "DEBUG_LEVEL":
               debugLevel = getTextValue(name, param);
               break;
            case "REPORT_FORMATTER_NAME":
               reportFormatterName = getTextValue(name, param);
               break;
         }
      }

      /**
       * The base init calls this once, after every parameter has gone through init, and the lookup
       * uses the instance name.
       */
      protected void postInit() throws IfsException
      {
         // Load printer mappings
         printers = ConnectFrameworkStorage.getPrinterMappings(instance);
      }

      protected Config newConfig()
      {
         return new PrintAgentTaskTemplatesConfig(this);
      }
   }


   private PrintAgentTaskTemplatesConfig(Builder builder)
   {
      super(builder);
      this.url = builder.url;
      this.ifsConnectPasswd = builder.ifsConnectPasswd;
      this.printLocale = builder.printLocale;
      this.defLanguage = builder.defLanguage;
      this.printers = builder.printers;
      this.debugLevel = builder.debugLevel;
      this.reportFormatterName = builder.reportFormatterName;
   }

   @Override
   public String toString()
   {
      // Prints the printer map with its own toString, but omits the debug password entirely.
      return "PrintAgentTaskTemplatesConfig{" +
            "url=" + url +
            ", printLocale=" + printLocale +
            ", defLanguage=" + defLanguage +
            ", printers=" + printers +
            ", debugLevel=" + debugLevel +
            ", reportFormatterName=" + reportFormatterName +
            "} + " + super.toString();
   }


}
