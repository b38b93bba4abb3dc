package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Base class for message envelopes.
 * <p>
 * Deals with parsing and managing the message content into header and body and
 * taking care of the corresponding namespaces.
 *
 *
 */
abstract class Envelope {

   // namespace used to check if it is defined in header.
   private static final String   XSI     = "http://www.w3.org/2001/XMLSchema-instance";
   /**
    * Used both to split found definitions and to write new ones; the trailing colon makes it match
    * prefixed declarations only.
    */
   private static final String   XMLNS   = "xmlns:";

   // inner class defining namespace alias and uri
   private static final class CurNamespace {
      /**
       * defName is the name from the envelope definition, curName the prefix used in the document
       * (empty for a default namespace).
       */
      private final String defName, curName, uri;

      private CurNamespace(String defName, String curName, String uri) {
         this.defName = defName;
         this.curName = curName;
         this.uri     = uri;
      }
   }

   // Patterns for namespace definitions and prefixed tags; list of namespaces.
   private static final Pattern  FIND_NS_PATTERN   = Pattern.compile("xmlns:[^\"]*\"[^\"]*\"");
   /**
    * Matches an opening tag with a prefix up to its '>', such as '<j:Value>' or '<j:Value/>'; a
    * colon after the prefix, as in an attribute URI, stops the match.
    */
   private static final Pattern  MATCH_NS_PATTERN  = Pattern.compile("<\\s*[a-zA-Z_0-9-]+:[^:]*?>");
   private final List<CurNamespace> namespaces     = new ArrayList<CurNamespace>();

   /**
    * Property containing header information for xml document. Available when
    * message is sent.
    */
   protected Element       headerDoc  = null;

   /**
    * Envelope content.
    */
   protected String        content;

   /**
    * Logger to be used when handing this instance.
    */
   protected final Logger  log;


   /**
    * Constructor.
    *
    * @param log Logger to be used when handling this instance.
    */
   protected Envelope(Logger log) {
      // A null logger falls back to the integration logger, so log is never null afterwards.
      this.log = log != null ? log : LogMgr.getIntegrationLogger();
   }

   /**
    * Checks if we need to add any xsd namespace on parts of document. A part of
    * an xml document often refers to some other 'xsd' and these are marked in the
    * document using prefix='namespace:' as j:Value or xsd:Description. This
    * method checks that these namespaces are defined properly elsewhere within
    * the <Header>
    *
    * @param content
    *           Current document content.
    * @param header
    *           Full header including fields to be replaced with envelope content.
    * @return Updated document string.
    */
   private String checkXsdNamespace(String content, final String header) {
      if (log.debug) log.debug("Checking namespace:\n>>> Header:\n&1\n\n>>> Content:\n&2\n\n", new Object[] {header, content});
      // With no header there are no definitions to copy, so content is returned unchanged.
      if (header == null) return content;

      // Parse and store namespace alias/uri for header -> xmlns:xxx="yyy"
      final Map<String, String> nsMap = new TreeMap<String, String>();
      Matcher matcher = FIND_NS_PATTERN.matcher(header);
      while (matcher.find()) {
         String group = matcher.group();
         if (log.debug) log.debug("Found group definition '&1'", new Object[] {group});
         // Splitting 'xmlns:j="urn:x"' gives "" and 'j="urn:x"'; the empty piece is skipped and
         // the value keeps its quotes, which is why none are added when it is written back.
         final String[] defs = group.split(XMLNS);
         for (String def : defs) {
            if (log.debug) log.debug("Found definition '&1'", new Object[] {def});
            if (def != null && (def = def.trim()).length() != 0) {
               final int ix = def.indexOf("=");
               if (ix >= 0) {
                  // Aliases are lowercased here and at lookup, so matching ignores case; a later
                  // definition of the same alias replaces the earlier one.
                  final String key = def.substring(0, ix).trim().toLowerCase();
                  final String value = def.substring(ix + 1).trim();
                  if (log.debug) log.debug("Adding mapping '&1' : '&2'", new Object[] {key, value});
                  nsMap.put(key, value);
               }
            }
         }
      }

      // Find all namespaces in current content
      matcher = MATCH_NS_PATTERN.matcher(content);
      StringBuilder buf = new StringBuilder();
      int lastEnd = 0;
      while (matcher.find()) {
         final String group = matcher.group();
         if (log.debug) log.debug("Found matching group '&1'", new Object[] {group});
         final int start = group.indexOf('<');
         int end = group.indexOf(':');
         if (start >= 0 && end >= 0) {
            final String alias = group.substring(start + 1, end).trim();
            final String namespace = nsMap.get(alias.toLowerCase());
            // Tags whose prefix the header does not define are left alone; lastEnd is not moved,
            // so their text is copied with the next chunk.
            if (namespace == null) continue;
            if (log.debug) log.debug("Appending namespace '&1'", new Object[] {namespace});
            // Find end of current namespace-tag in content
            end = matcher.end() - 1;
            // Self-closing tags keep '/>' last: '<j:V/>' becomes '<j:V xmlns:j="urn:x"/>'.
            boolean empty = content.charAt(end-1) == '/';
            buf.append(content.substring(lastEnd, empty ? end-1 : end));
            buf.append(' ').append(XMLNS).append(alias)
               .append('=').append(namespace)
               .append(empty ? "/>" : ">");
            // Every matched prefixed tag gets its own declaration, not just the first.
            lastEnd = matcher.end();
         }
      }
      // Copies everything after the last rewritten tag, or the whole content if none was
      // rewritten.
      buf.append(content.substring(lastEnd));
      content = buf.toString();
      if (log.debug) log.debug("Returning content:\n&1\n", new Object[] {content});

      return content;
   }

   /**
    * Verifies if 'xmlns=' followed by one more character is found immediately
    * before specified index.
    *
    * @param str Current string.
    * @param ix Index to check content in {@code str}.
    * @return {@code true} if 'xmlns=' is found before {@code ix} in {@code str};
    * otherwise {@code false}.
    */
   private boolean foundXmlns(String str, int ix) {
      // 'xmlns=' must sit at ix-7 to ix-2, with ix-1 left for the opening quote; ix > 6 keeps ix-7
      // from going negative.
      return
            str != null  &&  str.length() > ix - 2  &&  ix > 6  &&
            str.charAt(ix -  7) == 'x' &&
            str.charAt(ix -  6) == 'm' &&
            str.charAt(ix -  5) == 'l' &&
            str.charAt(ix -  4) == 'n' &&
            str.charAt(ix -  3) == 's' &&
            str.charAt(ix -  2) == '=';
   }

   /**
    * Adds 'xsi'-related namespace to header if its needed.
    *
    * @param content Message content to which header is attached.
    * @param header Envelope header for received message. {@code null} when
    * creating a new message.
    * @return Updated content; or {@code content} if no change.
    */
   private String addXsiNamespace(final String content, final String header) {
      if (content != null && header != null) {
         int index = header.indexOf(XSI);
         // No XSI URI in the header means there is nothing to carry over.
         if (index < 0) return content;

         // If namespace already is added to message content then do nothing
         if (content.contains(XSI)) return content;

         // Identify namespace prefix used within header for XSI; no change if none found
         String prefix = null;
         // Scans back from the URI to the nearest colon; the prefix lies between it and the '="'
         // before the URI, so 'xmlns:xsi="http...' gives 'xsi'.
         for (int i = index;  i > 0;  i--)
            if (header.charAt(i) == ':') {
               prefix = header.substring(i+1, index-2);
               break;
            }
         if (prefix == null) return content;

         final int len = content.length();

         // Add the namespace on root tag

         // Find end of the first tag name within the first characters
         //   <tag att="42" />
         final int MAX = 100;
         boolean inTag = false;
         index = -1;
         // Only the first 100 characters are searched, and the loop stops one short because the
         // '/' test reads the next character; if no end is found the content is returned
         // unchanged.
         for (int i = 0, I = len > MAX ? MAX : len;  i < I - 1;  i++) {
            char ch = content.charAt(i);
            if (ch == '<') inTag = true;
            if (
                  (
                  ch == '>' ||
                  ch == ' ' ||
                  ch == '/'  &&  content.charAt(i+1) == '>'
                  )  &&   inTag
               ) {
               index = i;
               break;
            }
         }
         // The declaration goes right after the tag name: '<tag att="42"/>' becomes '<tag
         // xmlns:xsi="..." att="42"/>'.
         return index < 0 ? content :
            content.substring(0, index)  +  " " + XMLNS + prefix + "=\"" + XSI + "\""  +
            content.substring(index);
      }
      return content;
   }

   /**
    * Parses <code>xml</code> document and extracts body and creates header.
    * <p>
    * This method deals with parsing the received document into header part and
    * body part.
    *
    * @param xmlStr Document to parse
    * @param envDef Envelope definition that defines which attributes to use.
    * @param response {@code true} if current message is a response.
    * @throws IfsException if document does not contain a body.
    * @throws IOException if an error occurs reading from stream.
    *
    * @see #replaceNamespaces
    */
   protected final void parse(String xmlStr, EnvelopeDefinition envDef, boolean response) throws IfsException, IOException {
      if (log.debug) log.debug("Parsing XML document:\n&1\n", new Object[] {xmlStr});

      // Request body tag -> convert (*)-tag
      final String bodyTag = replaceNamespaces(response ? envDef.getResponseBodyTag() : envDef.getBodyTag());
      if (log.debug) log.debug("Found &1Body Tag [&2]", new Object[] {(response ? "Response " : ""), bodyTag});

      // Extract xml->body and keep the rest as header with a placeholder for the body
      int indexBodyStart = -1;
      int indexBodyEnd = -1;
      if (!Str.isEmpty(bodyTag)) {
         String bodyStartPattern = '<' + bodyTag;
         String bodyEndPattern = "</" + bodyTag + '>';
         int index = xmlStr.indexOf(bodyStartPattern);
         // Points at the '>' closing the body start tag, so attributes on that tag stay in the
         // header.
         indexBodyStart = xmlStr.indexOf(">", index + 1);
         indexBodyEnd = xmlStr.indexOf(bodyEndPattern);

         // Only the first start tag and first end tag are used; if any is missing a
         // SystemException is raised.
         if (index < 0 || indexBodyStart < 0 || indexBodyEnd < 0)
            throw new SystemException("Message has no body denoted by defined Body tag [&1]", new String[] {bodyTag});
         if (log.debug) log.debug("Body starts at pos #&1 and ends at #&2 in document:\n&3\n", new Object[] {indexBodyStart, indexBodyEnd, xmlStr});
      }

      // Establish header and remaining body part for message processing
      final String header = Str.isEmpty(bodyTag) ? null :
         xmlStr.substring(0, indexBodyStart + 1) + "{DATA}" + xmlStr.substring(indexBodyEnd);
      // '<Env><Body>x</Body></Env>' gives the header '<Env><Body>{DATA}</Body></Env>' and the body
      // 'x'; without a body tag the whole document is the body.
      String body = Str.isEmpty(bodyTag) ? xmlStr : checkXsdNamespace(xmlStr.substring(indexBodyStart + 1, indexBodyEnd), header);

      // Only requests with a header get a parsed DOM; responses and messages without a body tag
      // leave headerDoc null.
      this.headerDoc = response || header == null ? null :
         XmlUtil.parseDocument(new InputSource(new StringReader(header))).getDocumentElement();
      if (log.debug) log.debug("\n>>> Header:\n&1\n>>> Body:\n&2\n", new Object[] {header, body});

      // With no body tag the header is null and the body is kept as it is.
      this.content = addXsiNamespace(body, header);
      // Add standard xml declaration if there is a header or no xml declaration at start of body
      if (header != null || !this.content.startsWith("<?xml ")) {
         // A cut-out body never carries its own declaration, so it always gets one; a whole
         // document already starting with one is left alone.
         this.content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + this.content;
      }
      if (log.debug) log.debug("\n>>> Envelope content:\n&1\n", new Object[] {this.content});
   }

   /**
    * Extracts all namespaces defined for current document and whatever defined by
    * envelope definition.
    *
    * @param str Current header content.
    * @param envDef Envelope definition.
   */
   protected final void extractNamespaces(String str, EnvelopeDefinition envDef) {
      // Does nothing without content or definition, leaving placeholders unreplaced later.
      if (str == null || envDef == null) return;

      // Traverse known namespaces and record the prefix used for each in the document;
      // an empty prefix if it is a default namespace
      for (EnvelopeDefinition.Namespace ns : envDef.getNamespaces()) {
         final int ix = str.indexOf(ns.uri);
         // Skips URIs not found (-1) or too near the start to have '="' and a prefix in front.
         if (ix < 3) continue;
         if (foundXmlns(str, ix)) {
            // Found default namespace -> simply add name! '<(.*)xmlns=namespace'
            namespaces.add(new CurNamespace(ns.name, "", ns.uri));
         } // Check if namespace is prefixed with any name as '<(.*)xxx:namespace' -> find 'xxx'
          else if (str.charAt(ix - 2) == '=')
            for (int i = ix - 3;  i > 0;  i--)
               if (str.charAt(i) == ':') {
                  // The prefix is the text between the colon and '="', so 'xmlns:ns0="urn:a"'
                  // gives 'ns0'.
                  namespaces.add(new CurNamespace(ns.name, str.substring(i+1, ix-2), ns.uri));
                  break;
               }
      }
   }

   /**
    * Replaces any namespace part {ns} with the true namespace used in current
    * message. F/x for Json {ns} as a key is seen as 'ns' (in json terms) but in
    * reality it is 'ns0' in xml document; if so return 'ns0'. If namespace has no
    * aliased name f/x xmlns="" then return empty String.
    *
    * @param str String to examine.
    * @return Reformatted String.
    */
   final String replaceNamespaces(String str) {
      // Without '{' there is no placeholder, so null and plain names return unchanged; a default
      // namespace maps '{name}Body' to 'Body'.
      if (str == null || !str.contains("{")) return str;
      // Namespace is prepared in the envelope definition as '{name}'
      for (CurNamespace cns : namespaces) str = str.replace('{' + cns.defName + '}', cns.curName);
      return str;
   }

   /**
    * Returns header that came with the envelope content.
    */
   Element getDocumentElement() {
      return headerDoc;
   }

   /**
    * Returns envelope content.
    */
   public String getContent() {
      return this.content;
   }

}
