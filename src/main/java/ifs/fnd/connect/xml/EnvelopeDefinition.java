/*
 * Turns an XML envelope definition, given as bytes, into settings for recognising inbound messages
 * and into envelope templates for responses, errors and outbound messages. The constructor decodes
 * the bytes as UTF-8 and calls parse. parse sends the root's children to the namespace, inbound
 * and outbound parsers, which fill the fields of this object. validate then notes anything still
 * missing. Apart from an empty name, null bytes or a parse failure, problems are gathered as
 * warnings rather than thrown, and callers read them through getWarnings; the package-private
 * getters return the parsed values and the internal lists themselves.
 */
package ifs.fnd.connect.xml;

import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Built once by the constructor; after that, nothing in this class changes its state, since only
 * the parse methods write the fields.
 */
public final class EnvelopeDefinition
{
    private final String name;

    /**
     * Set from the root's soap attribute, defaulting to true; it stays false only when the root
     * element is not EnvelopeDefinition.
     */
    private boolean soap;

    /**
     * One identification rule taken from an Id element: the value to look for, plus whether the op
     * attribute was exist.
     */
    static final class Id
    {
        boolean exist;

        String id;

        private Id(String id, String op)
        {
            this.id = id;
            // The op value is never null here: parseList skips elements that lack op, and the
            // fallback passes the literal exist, so any other op string leaves exist false.
            this.exist = op.equalsIgnoreCase("exist");
        }

        @Override
        public String toString()
        {
            return "Id{" + "exist=" + exist + ", id=" + id + '}';
        }
    }

    /**
     * Prefix-to-URI pair taken from an Ns element's name and uri attributes.
     */
    static final class Namespace
    {
        String name;

        String uri;

        private Namespace(String name, String uri)
        {
            this.name = name;
            this.uri = uri;
        }

        @Override
        public String toString()
        {
            return "Namespace{" + "name=" + name + ", uri=" + uri + '}';
        }
    }

    private final List<Namespace> namespaces = new ArrayList<Namespace>();

    /**
     * Stays 10 unless an Identification element is parsed, and then the priority attribute is read
     * with 10 as its default.
     */
    private int inPriority = 10;

    /**
     * Shared by every Identification element that is parsed, so a second one appends to the ids of
     * the first instead of replacing them.
     */
    private final List<Id> inIds = new ArrayList<Id>();

    private String inBodyTag;

    private String inMessType;

    private String inMessTypeDef;

    private String inMessFunction = null;

    private String inSender = null;

    private String inReceiver = null;

    /**
     * The three envelope templates start empty and are always set through replaceEncoding, so they
     * are never null, only empty when missing.
     */
    private String inRespEnvelope = "";

    private String inErrorEnvelope = "";

    private String outEnvelope = "";

    private String outRespId;

    private String outRespBodyTag;

    /**
     * Filled during parsing and validation, so it holds every problem found while this object was
     * built.
     */
    private final List<String> warnings = new ArrayList<String>();

    public EnvelopeDefinition(String name, byte[] definition)
       throws SystemException
    {
        Logger log = LogMgr.getIntegrationLogger();
        if (log.debug)
            log.debug("Creating envelope [&1] using definition:\n&2\n", new Object[]
            {     name, definition });

        if (Str.isEmpty(name))
            throw new SystemException("Empty envelope name is not allowed", new String[]{});
        this.name = name;

        if (definition == null)
            throw new SystemException("No envelope definition given for [&1]", new String[]
            {     name });

        // Decoding starts at the offset returned by XMLUtil.getTimestampOffset, so the bytes
        // before that offset are not part of the XML text.
        int offset = XMLUtil.getTimestampOffset(definition);
        String value = new String(definition, offset, definition.length - offset, StandardCharsets.UTF_8);

        try
        {
            // A root element with the wrong name does not throw; parse only records a warning and
            // returns, so validate then adds a warning for each missing setting.
            parse(value);
        }
        catch (IOException e)
        {
            // Only IOException is wrapped; a NumberFormatException from a non-numeric priority
            // attribute is not caught here and leaves the constructor unchanged.
            throw new SystemException(e, "Exception while parsing envelope definition for [&1]", new String[]
            {     name });
        }

        validate();
    }

    /**
     * Reads a flag that is true only for "true" in any case or "1", so "TRUE" gives true while
     * "yes" or "0" gives false; a missing attribute gives defVal plus a warning.
     */
    private boolean getAttrValue(Element element, String attrName, boolean defVal)
    {
        String value = getAttrValue(element, attrName);
        if (value == null)
            addWarning("Value of attribute '" + attrName + "' not defined; using default '" + defVal + "'");
        return value == null ? defVal : "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * A missing attribute gives defVal plus a warning; a value that is present goes through
     * Integer.parseInt, so "abc" throws NumberFormatException.
     */
    private int getAttrValue(Element element, String attrName, int defVal)
    {
        String value = getAttrValue(element, attrName);
        if (value == null)
            addWarning("Value of attribute '" + attrName + "' not defined; using default '" + defVal + "'");
        return value == null ? defVal : Integer.parseInt(value);
    }

    private String getAttrValue(Element element, String attrName, String defVal)
    {
        Attr attr = element.getAttributeNode(attrName);
        String value = attr == null ? null : attr.getNodeValue();
        if (value == null)
            addWarning("Value of attribute '" + attrName + "' not defined; using default '" + defVal + "'");
        return value == null ? defVal : value;
    }

    /**
     * Base lookup shared by the typed overloads; it adds no warning, so parseList can decide for
     * itself how to report missing attributes.
     */
    private String getAttrValue(Element element, String attrName)
    {
        Attr attr = element.getAttributeNode(attrName);
        return attr == null ? null : attr.getNodeValue();
    }

    /**
     * Turns null or empty template text into "", which validate then reports as missing, and
     * writes UTF-8 in place of both encoding placeholders.
     */
    private String replaceEncoding(String envelopeData)
    {
        return Str.isEmpty(envelopeData) ? "" : envelopeData.replace("{encoding}", "UTF-8").replace("{addr-ENCODING}", "UTF-8");
    }

    private void addWarning(String error)
    {
        warnings.add(error);
    }

    private void parse(String definition)
       throws IOException, SystemException
    {
        // Reads from a String, so the text has already been decoded as UTF-8 and any encoding
        // stated in the XML declaration does not change how the bytes are read.
        Document doc = XmlUtil.parseDocument(new InputSource(new StringReader(definition)));
        Element root = doc.getDocumentElement();

        if (!"EnvelopeDefinition".equals(root.getNodeName()))
        {
            addWarning("'EnvelopeDefinition' tag not found; skipping envelope definition...");
            return;
        }

        // Read before the children are handled; any child element other than the three known
        // sections only adds a warning.
        soap = getAttrValue(root, "soap", true);

        NodeList list = root.getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                String nodeName = node.getNodeName();
                switch (nodeName)
                {
                    case "NamespaceDefinition":
                        parseList("Ns", node.getChildNodes(), true);
                        break;

                    case "InboundDefinition":
                        parseInbDef(node.getChildNodes());
                        break;

                    case "OutboundDefinition":
                        parseOutbDef(node.getChildNodes());
                        break;

                    default:
                        addWarning("Found unexpected element: '" + nodeName + "'");
                        break;
                }
            }
        }
    }

    /**
     * Handles both Ns and Id lists: with ns set, an element needs name and uri and goes into
     * namespaces, otherwise it needs value and op and goes into inIds.
     */
    private void parseList(String tagName, NodeList list, boolean ns)
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                String nodeName = node.getNodeName();
                if (tagName.equals(nodeName))
                {
                    String nameOrValue = getAttrValue((Element) node, ns ? "name" : "value");
                    String uriOrOp = getAttrValue((Element) node, ns ? "uri" : "op");

                    // Both attributes must be present; if either is missing the element is skipped
                    // with a syntax warning rather than stored half-filled.
                    if (nameOrValue != null && uriOrOp != null)
                    {
                        if (ns)
                            namespaces.add(new Namespace(nameOrValue, uriOrOp));
                        else
                            inIds.add(new Id(nameOrValue, uriOrOp));
                    }
                    else
                        addWarning("Syntax error in '" + tagName + "' definition");
                }
                else
                    addWarning("Found unexpected element: '" + nodeName + "'");
            }
        }
    }

    private void parseInbDef(NodeList list)
       throws SystemException
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                String nodeName = node.getNodeName();
                switch (nodeName)
                {
                    case "In":
                        parseInbInDef(node.getChildNodes());
                        break;

                    case "Response":
                        // Only the value of the first child node is used, so the template must be
                        // the element's first child as a text or CDATA node; an element as first
                        // child gives null and so an empty template.
                        inRespEnvelope = replaceEncoding(node.getFirstChild() == null ? null : node.getFirstChild().getNodeValue());
                        break;

                    case "Error":
                        inErrorEnvelope = replaceEncoding(node.getFirstChild() == null ? null : node.getFirstChild().getNodeValue());
                        break;

                    default:
                        addWarning("Found unexpected element: '" + nodeName + "'");
                        break;
                }
            }
        }
    }

    /**
     * For each child, nodeValue is the value of its first child node, which DOM gives as null when
     * that child is an element.
     */
    private void parseInbInDef(NodeList list)
       throws SystemException
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Node valNode = node.getFirstChild();
                String nodeValue = valNode == null ? null : valNode.getNodeValue();
                String nodeName = node.getNodeName();

                switch (nodeName)
                {
                    case "Identification":
                    {
                        inPriority = getAttrValue((Element) node, "priority", 10);
                        parseList("Id", node.getChildNodes(), false);
                        // Fallback for the short form: when no Id elements have been collected so
                        // far, the Identification element's own text becomes one exist rule, for
                        // example <Identification>Order</Identification> gives Id{exist=true,
                        // id=Order}.
                        if (inIds.isEmpty() && !Str.isEmpty(nodeValue))
                            inIds.add(new Id(nodeValue, "exist"));
                        break;
                    }

                    case "BodyTag":
                        inBodyTag = nodeValue;
                        break;

                    case "MessageType":
                        inMessType = nodeValue;
                        // Defaults to fixed, which isMessageTypeMapFixed compares without regard
                        // to case.
                        inMessTypeDef = getAttrValue((Element) node, "def", "fixed");
                        break;

                    case "MessageFunction":
                        inMessFunction = nodeValue;
                        break;

                    case "Sender":
                        inSender = nodeValue;
                        break;

                    case "Receiver":
                        inReceiver = nodeValue;
                        break;

                    case "EnvelopeTag":
                    case "HeaderTag":
                    case "SentAt":
                    case "ExpiresAt":
                        // accepted but ignored
                        break;

                    default:
                        addWarning("Found unexpected element: '" + nodeName + "'");
                        break;
                }
            }
        }
    }

    private void parseOutbDef(NodeList list)
       throws SystemException
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                String nodeName = node.getNodeName();
                switch (nodeName)
                {
                    case "Out":
                        // Treated like the inbound Response and Error templates: first child's
                        // value only, with encoding placeholders replaced.
                        outEnvelope = replaceEncoding(node.getFirstChild() == null ? null : node.getFirstChild().getNodeValue());
                        break;

                    case "Response":
                        parseOutbRespDef(node.getChildNodes());
                        break;

                    default:
                        addWarning("Found unexpected element: '" + nodeName + "'");
                        break;
                }
            }
        }
    }

    private void parseOutbRespDef(NodeList list)
       throws SystemException
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Node valNode = node.getFirstChild();
                String nodeValue = valNode == null ? null : valNode.getNodeValue();
                String nodeName = node.getNodeName();
                switch (nodeName)
                {
                    // Both tag names write the same field, so if both appear the one that comes
                    // later in the document wins.
                    case "Identification":
                    case "OKIdentification":
                        outRespId = nodeValue;
                        break;

                    case "BodyTag":
                        outRespBodyTag = nodeValue;
                        break;

                    case "EnvelopeTag":
                    case "HeaderTag":
                    case "ErrorIdentification":
                    case "ErrorText":
                    case "ErrorDetailText":
                        break;

                    default:
                        addWarning("Found unexpected element: '" + nodeName + "'");
                        break;
                }
            }
        }
    }

    /**
     * Only adds warnings and never throws, so a definition with every section missing still builds
     * and reports ten warnings.
     */
    private void validate()
    {
        if (namespaces.isEmpty())
            addWarning("No namespaces defined");

        if (inIds.isEmpty())
            addWarning("No identification ID's defined");

        if (inBodyTag == null)
            addWarning("'InboundDefinition/In/BodyTag' tag not defined");

        if (inMessType == null)
            addWarning("'InboundDefinition/In/MessageType' tag not defined");

        if (inMessFunction == null)
            addWarning("'InboundDefinition/In/MessageFunction' tag not defined");

        if (Str.isEmpty(inRespEnvelope))
            addWarning("'InboundDefinition/Response' tag not defined");

        if (Str.isEmpty(inErrorEnvelope))
            addWarning("'InboundDefinition/Error' tag not defined");

        if (Str.isEmpty(outEnvelope))
            addWarning("'OutboundDefinition/Out' tag not defined");

        if (outRespId == null)
            addWarning("'OutboundDefinition/Response/OKIdentification' tag not defined");

        if (outRespBodyTag == null)
            addWarning("'OutboundDefinition/Response/BodyTag' tag not defined");
    }

    public List<String> getWarnings()
    {
        // Returns null instead of an empty list, so callers must check for null; otherwise the
        // internal list itself is returned.
        return warnings.isEmpty() ? null : warnings;
    }

    public String getName()
    {
        return name;
    }

    boolean isSOAP()
    {
        return soap;
    }

    /**
     * Returns the internal list, so changes made by callers affect this definition.
     */
    List<Id> getIdentificationPattern()
    {
        return inIds;
    }

    int getPriority()
    {
        return inPriority;
    }

    List<Namespace> getNamespaces()
    {
        return namespaces;
    }

    String getBodyTag()
    {
        return inBodyTag;
    }

    String getMessageTypeMap()
    {
        // A missing MessageType element is reported as the text UNDEFINED instead of null, unlike
        // the other mapping getters.
        return inMessType == null ? "UNDEFINED" : inMessType;
    }

    boolean isMessageTypeMapFixed()
    {
        // False when MessageType was never parsed, because inMessTypeDef is then null; when it was
        // parsed without a def attribute, the default fixed makes this true.
        return inMessTypeDef != null && inMessTypeDef.equalsIgnoreCase("fixed");
    }

    String getMessageFunctionMap()
    {
        return inMessFunction;
    }

    String getMessageSenderMap()
    {
        return inSender;
    }

    String getMessageReceiverMap()
    {
        return inReceiver;
    }

    String getOutboundEnvelope()
    {
        return outEnvelope;
    }

    String getResponseEnvelope()
    {
        return inRespEnvelope;
    }

    String getErrorEnvelope()
    {
        return inErrorEnvelope;
    }

    /**
     * Null when the outbound Response section has neither Identification nor OKIdentification.
     */
    String getResponseIdentificationPattern()
    {
        return outRespId;
    }

    String getResponseBodyTag()
    {
        return outRespBodyTag;
    }

    @Override
    public String toString()
    {
        return "EnvelopeDefinition{" +
                "name=" + name +
                ", soap=" + soap +
                ", id=" + inIds +
                ", namespace=" + namespaces +
                ", priority=" + inPriority +
                ", bodyTag=" + inBodyTag +
                ", messTypeMap=" + inMessType +
                ", messTypeDef=" + inMessTypeDef +
                ", messFunctionMap=" + inMessFunction +
                ", messSenderMap=" + inSender +
                ", messReceiverMap=" + inReceiver +
                ", responseEnvelope=" + inRespEnvelope +
                ", errorEnvelope=" + inErrorEnvelope +
                ", outboundEnvelope=" + outEnvelope +
                '}';
    }
}
