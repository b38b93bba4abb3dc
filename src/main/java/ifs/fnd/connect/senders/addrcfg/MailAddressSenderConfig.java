/*
 * Builds a mail sender config. The To and Cc address fields and the BCC option are normalized to
 * comma-separated lists without whitespace. The subject comes from an option or the context, and
 * the attachment name is chosen from options, the context's created-from value or a default
 * pattern, then placeholder-resolved. Only an empty To list fails.
 */
package ifs.fnd.connect.senders.addrcfg;

import ifs.fnd.connect.config.Config;
import ifs.fnd.connect.config.MailConnectorSendersConfig;
import ifs.fnd.connect.senders.ConnectSender.PermanentFailureException;
import ifs.fnd.util.Str;

import java.util.StringTokenizer;

public class MailAddressSenderConfig extends AddressSenderConfig<MailConnectorSendersConfig> {
   public final transient String to;
   public final transient String cc;
   public final transient String bcc;
   public final transient String subject;
   public final transient String attachmentName;
   public final transient boolean attachmentDefined;

   public static class Builder extends AddressSenderConfig.Builder<MailConnectorSendersConfig> {
      private transient String to;
      private transient String cc = null;
      private transient String bcc = null;
      private transient String subject = null;
      private transient String attachmentName = null;
      private transient boolean attachmentDefined;

      @Override
      protected void nativeInit() throws PermanentFailureException {

         // validate
         if (addressData != null && addressData.startsWith("BPTEST-KEEP-ORG:")) {
            // Use the address after the prefix as it is
            to = addressData.substring(16).trim();
         }
         else
            to = Config.replaceIfsProperties(addressData);

         if (Str.isEmpty(to))
            throw new PermanentFailureException("Mail address 'To' field is not specified");

         to = to.replace( ';', ',' ); // Allow separators such as ; instead of ,
         to = to.replaceAll("\\s", "");

         // Cc is optional and is only normalized, never validated.
         cc = addressData2;
         if (cc != null) {
            cc = cc.replace( ';', ',' ); // Allow separators such as ; instead of ,
            cc = cc.replaceAll("\\s", "");
         }

         bcc = getOption("BCC", null);
         if (bcc != null) {
            bcc = bcc.replace( ';', ',' ); // Allow separators such as ; instead of ,
            bcc = bcc.replaceAll("\\s", "");
         }

         // The debug flag is checked first so the message is only formatted when debug logging is
         // on.
         if (log.debug)
            log.debug("Default subject: '&1'", ctx.getSubject());

         // The SUBJECT option overrides the context subject. The fallback text is built only when
         // both are null; an empty option value is kept as the subject.
         subject = getOption("SUBJECT", ctx.getSubject());
         if (subject == null)
            subject = "This message is sent by " + ctx.getInstance();

         // FILENAME wins over FILE_NAME. attachmentDefined records whether the options gave a
         // non-empty name, and is set before any fallback name is chosen.
         attachmentName = getOption("FILENAME", getOption("FILE_NAME", null));
         attachmentDefined = ! Str.isEmpty(attachmentName);

         final String createdFrom = ctx.getCreatedFrom();

         // This fallback runs only when the options gave no name at all. An empty option value is
         // not null, so it skips both this fallback and the default name.
         if (attachmentName == null && createdFrom != null) {
            // Pick the third part from createdFrom as the attachment name
            StringTokenizer st = new StringTokenizer(createdFrom, ",");
            int pos = 0;
            while (st.hasMoreTokens()) {
               pos++;
               String token = st.nextToken();
               if (pos == 3) // Third part
                  attachmentName = token;
            }
         }

         if (attachmentName == null) {
            // Give a default name if not defined in options or createdFrom
            attachmentName = "%MESSAGE_FUNCTION%_%GUID%%EXTENSION%";
         }

         // Resolve any name placeholders such as %MESSAGE_FUNCTION% in the name
         attachmentName = ctx.replacePlaceholders(attachmentName);
      }

      @Override
      public AddressSenderConfig newConfig() {
         return new MailAddressSenderConfig(this);
      }
   }

   private MailAddressSenderConfig(Builder builder) {
      super(builder);
      subject                   = builder.subject;
      to                        = builder.to;
      cc                        = builder.cc;
      bcc                       = builder.bcc;
      attachmentName            = builder.attachmentName;
      attachmentDefined         = builder.attachmentDefined;
   }
}
