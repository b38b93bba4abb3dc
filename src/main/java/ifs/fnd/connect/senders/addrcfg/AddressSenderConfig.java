/*
 * Turns a sender's address label into a transport-specific configuration object using a two-step
 * builder. Builder.init copies the address fields and SSL certificate from the label, parses the
 * multi-line options text into a key/value map, and then calls the subclass hook nativeInit to
 * derive the transport fields. newConfig is called after init: it passes the builder to a private
 * constructor, which copies the derived fields. The finished config keeps a reference to the
 * builder's options map rather than a copy, so both sides see the same options.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.application.applicationmessage.AddressLabel;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.process.ProcessingContext;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;
import ifs.fnd.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * AddressSenderConfig is the base class for the address
 * configurations used by the senders that transfer a message
 * into a certain transport.
 */
public abstract class AddressSenderConfig <C extends ConnectorSendersConfig>  {

   /**
    * Stays null when no option line contained '='. In that case getOption returns the caller's
    * default and getAllOptions returns null.
    */
   private transient final Map<String,String> options;

   public static abstract class Builder <C extends ConnectorSendersConfig> {
      protected transient Logger log;
      protected transient ProcessingContext ctx;
      protected transient C config;
      protected transient String addressData;
      protected transient String addressData2;
      protected transient byte[] sslCertificate;

      private transient Map<String,String> options = null;

      /**
       * Calls nativeInit which has to be implemented in each ConcreteBuilder.
       */
      public void init(AddressLabel addr, C cfg, ProcessingContext procCtx, Logger log) throws PermanentFailureException {
         this.log = log;
         this.ctx = procCtx;
         this.config = cfg;
         addressData = addr.addressData.getTrimmedValue();
         addressData2 = addr.addressData2.getTrimmedValue();
         sslCertificate = addr.sslCertificate.getValue();

         // Extract options
         String opts = addr.options.getTrimmedValue();
         if (opts != null) {
            // Each line of the options text is one entry, and only the first '=' splits it. For
            // example, "A = 1\nB=2=3" gives A→"1" and B→"2=3". Lines without '=' are skipped, and
            // a repeated key keeps the last value.
            StringTokenizer st=new StringTokenizer(opts, "\n");
            while (st.hasMoreTokens()) {
               String token = st.nextToken();
               int ix = token.indexOf('=');
               if (ix < 0)
                  continue;
               String key = token.substring(0,ix).trim();
               String value = token.substring(ix+1).trim();
               // The map is created only when the first valid entry appears, so a label with no
               // usable options leaves it null.
               if (options == null)
                  options = new HashMap<String,String>();
               options.put(key, value);
            }
         }
         // Runs last so that subclass code can rely on log, ctx, config, the address fields and
         // the parsed options already being set.
         nativeInit();
      }

      protected abstract void nativeInit() throws PermanentFailureException;
      public abstract AddressSenderConfig newConfig();

      /**
       * Lets subclass builders read options during nativeInit, before any config object exists.
       */
      protected final String getOption(String name, String defaultValue) {
         return options == null ? defaultValue : options.getOrDefault(name, defaultValue);
      }
   }


   protected AddressSenderConfig(Builder<C> builder) {
      this.options = builder.options;
   }

   public final String getOption(String name, String defaultValue) {
      return options == null ? defaultValue : options.getOrDefault(name,defaultValue);
   }

   public final Set<Map.Entry<String,String>> getAllOptions() {
      // Returns null rather than an empty set when no options were parsed.
      return options == null ? null : options.entrySet();
   }
}
