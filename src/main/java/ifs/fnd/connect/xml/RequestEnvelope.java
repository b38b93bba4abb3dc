/*
 * Classifies an incoming message and pulls out its routing headers. The constructor splits the
 * comma-separated source string, decodes non-binary data as UTF-8, and lets createEnvelope pick a
 * configured definition by identification patterns and priority. When one matches, namespaces are
 * extracted and the text is parsed before the message type, function, sender and receiver are read
 * from the header. Otherwise the text is kept as unknown XML with a new declaration, or as plain
 * text. EnvelopeFactory later uses the matched definition and namespaces to build the reply.
 */
package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an INBOUND envelope.
 */
public final class RequestEnvelope extends Envelope {
    static enum EnvelopeType {
        KNOWN, UNKNOWN, NONEXML
    }

    private static final String XML_HEADER_START = "<?xml";
    private static final String XML_HEADER_END   = "?>";

    /**
     * Used as both name and message type for messages that no definition matched.
     */
    private static final String UNKNOWN_XML = "UNKNOWN_XML";
    private static final String NONE_XML    = "NONE_XML";
    private        String name;
   private final byte[] data;
   /**
    * True only when the decoded text begins with an XML declaration; binary input never counts as
    * XML here.
    */
   private final boolean hasXmlHeader;
   private String       sourceLocation;
   private String       sourceName;
   private String       sourceConnector;
   private String       messType;
   private String       messFunction;
   private String       sender;
   private String       receiver;
    private EnvelopeType envType;
    private EnvelopeDefinition envDef;

   public RequestEnvelope(final byte[] data, final String source, final boolean isBinary, 
                          final Logger log)
   throws IfsException, IOException {
      super(log);
      this.data = data;
      parseSource(source);

       // Binary input is not decoded, so it can only end up as NONEXML with empty content.
       String text = isBinary ? null : Str.bytesUtf8ToString(data);
       hasXmlHeader = text == null ? false : text.startsWith(XML_HEADER_START);
       createEnvelope(text);
      if (log.debug) log.debug("Parsed content:\n&1\n", content);
   }

   /**
    * Takes the first three non-empty tokens as connector, location and name; for example, FILE,
    * /in , a.xml gives FILE, /in and a.xml. A blank token still uses up its position, and a fourth
    * token stops parsing.
    */
   private void parseSource(final String source) {
      if (source == null) return;
      if (log.debug) log.debug("Parsing source string: [&1]", source);
      StringTokenizer st = new StringTokenizer(source, ",");
      int i = 0;

      while (st.hasMoreTokens()) {
         String token = st.nextToken().trim();
         if (token.length() > 0) {
            switch (i) {
            case 0: sourceConnector = token; break;
            case 1: sourceLocation = token;  break;
            case 2: sourceName = token;      break;
            default: return;
            }
         }
         i++;
      }
   }

   private String findHeaderElement(String element, final String errorMsg)
   throws SystemException {
      // The map value is first adapted to this message's namespace prefixes and then looked up in
      // headerDoc; a non-null errorMsg makes a missing value fatal.
      element = replaceNamespaces(element);
      element = XMLUtil.findElementValue(headerDoc, element);
      if (element == null && errorMsg != null)
         throw new SystemException(errorMsg);
      return element;
   }

   private void createEnvelope(final String text)
   throws IfsException, IOException {
      if (log.debug) log.debug("Creating envelope from data:\n&1\n", text);
       envDef = (text == null) ? null : getEnvelopeDefinition(text);

       if (envDef != null) {
            if (log.debug) log.debug("Found envelope [&1]", envDef.getName());
            // Runs before the header lookups below, which rely on replaceNamespaces and headerDoc.
            extractNamespaces(text, envDef);
            name = envDef.getName();
            parse(text, envDef, false);
            String msgTypeMap = envDef.getMessageTypeMap();
            // A fixed map is itself the message type; otherwise the type is read from the header
            // and must be present.
            messType = envDef.isMessageTypeMapFixed() ? msgTypeMap :
               findHeaderElement(msgTypeMap, "Message Type must be defined");
            messFunction = findHeaderElement(envDef.getMessageFunctionMap(), null);
            sender = findHeaderElement(envDef.getMessageSenderMap(), null);
            receiver = findHeaderElement(envDef.getMessageReceiverMap(), null);
            envType = EnvelopeType.KNOWN;
        }
        else if (isXml(text)) {
            messType = UNKNOWN_XML;
            name = UNKNOWN_XML;
            // Any existing declaration is removed first, so exactly one UTF-8 declaration comes
            // before the content.
            content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + removeHeader(text);
            envType = EnvelopeType.UNKNOWN;
        }
        else {
            messType = NONE_XML;
            name = NONE_XML;
            content = (text != null ? text : "");
            envType = EnvelopeType.NONEXML;
        }
    }

    private boolean isHtml(final String html) {
        // Only text that starts with an HTML doctype or an HTML tag, in any letter case, counts as
        // HTML.
        if (Str.isEmpty(html) || html.charAt(0) != '<')
            return false;
        Pattern     pattern = Pattern.compile("^(<!DOCTYPE\\s+html)|^(<HTML)", Pattern.CASE_INSENSITIVE);
        Matcher     matcher = pattern.matcher(html);
        return  matcher.find();
    }
   /**
    * Checks whether the given text looks like XML; HTML documents are not treated as XML.
    */
   private boolean isXml(final String text) {
       if (text == null)
           return false;
       if (!text.startsWith("<"))
           return false;
       // A declaration decides the result before the HTML check, so only undeclared text is tested
       // for HTML and then for syntax.
       if (text.startsWith("<?xml"))
           return true;
       if(isHtml(text))
           return false;
       return XMLUtil.checkXmlSyntax(text);
   }

    private EnvelopeDefinition getEnvelopeDefinition(final String xmlStr) throws IfsException {
        if (xmlStr == null)
            return null;
        List<EnvelopeDefinition> matchedEnvelopes = new ArrayList<>();

        for (EnvelopeDefinition eDef : EnvelopeFactory.getFactory().getEnvelopeDefinitions()) {
            List<EnvelopeDefinition.Id> ids = eDef.getIdentificationPattern();
            // A definition with no ids never matches. Otherwise every id must hold: exist means
            // the text contains it, and not exist means it does not.
            boolean match = !ids.isEmpty();
            for (EnvelopeDefinition.Id id : ids) {
                match = match && ((id.exist && xmlStr.contains(id.id)) ||
                            (!id.exist && !xmlStr.contains(id.id)));
            }
            if (match) {
                if (log.debug) log.debug("Adding matched envelope [&1] to the list",
                                eDef.getName());
                matchedEnvelopes.add(eDef);
            }
        }
        if (matchedEnvelopes.isEmpty())
            return null;
        // The lowest priority number wins and must be below 255. On ties the earlier definition
        // stays chosen, and if every matched priority is 255 or more, none is returned.
        int highestPrior = 255;
        EnvelopeDefinition eDef = null;

        for (EnvelopeDefinition matchedEnv : matchedEnvelopes) {
            int prio = matchedEnv.getPriority();
            if (log.debug) log.debug("Priority of envelope [&1] is: #&2",
                            matchedEnv.getName(), prio);
            if (prio < highestPrior) {
                highestPrior = prio;
                eDef = matchedEnv;
                if (log.debug) log.debug("Priority less then current max; choosing [&1]",
                                eDef.getName());
            }
        }
        return eDef;
    }

   private String removeHeader(final String xmlStr)
   throws SystemException {
      if (xmlStr == null)
         return null;
       // Uses the first occurrence of each marker; for example, <?xml version='1.0'?> followed by
       // <a/> returns <a/>. Text without both markers is returned unchanged.
       int headerStart = xmlStr.indexOf(XML_HEADER_START);
       int headerEnd = xmlStr.indexOf(XML_HEADER_END);

      if (headerStart >= 0 && headerEnd >= 0) {
         int rootStart = xmlStr.indexOf('<', headerEnd);
         if (headerStart > headerEnd || rootStart < 0)
            throw new SystemException("Invalid xml format");
         return xmlStr.substring(rootStart).trim();
      }
      return xmlStr;
   }

    EnvelopeDefinition getDefinition() {
        return envDef;
    }

   public String getSourceLocation() {
      return this.sourceLocation;
   }

   public String getSourceName() {
      return this.sourceName;
   }

   public String getSourceConnector() {
      return this.sourceConnector;
   }

   public byte[] getBinaryContent() {
      return data;
   }

   public String getEnvelopeName() {
      return this.name;
   }

   public String getMessType() {
      return messType;
   }

   public String getMessFunction() {
      return messFunction;
   }

   public String getSender() {
      return sender;
   }

   public String getReceiver() {
      return receiver;
   }

   /**
    * Reports whether the text starts with a declaration, not whether the message was classified as
    * XML.
    */
   public boolean isXML() {
      return this.hasXmlHeader;
   }

    public boolean isKnownEnv() {
        return envType == EnvelopeType.KNOWN;
    }

    public boolean isNoneXML() {
        return envType == EnvelopeType.NONEXML;
    }

    boolean isUnknownXml() {
        return envType == EnvelopeType.UNKNOWN;
    }
}
