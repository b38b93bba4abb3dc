/*
 * Builds the bytes for outgoing, response and error messages from envelope definitions that
 * ConfigCache supplies, and keeps one shared instance that getFactory creates lazily and clear
 * discards. Each of the three public put methods checks its input, packs it into an EnvelopeData
 * and passes it to putIntoEnvelope. That method picks a configured envelope text or a built-in
 * SOAP envelope, fills its {...} placeholders from header records, the request document or error
 * texts, and splices the payload in at {DATA}. The request and response envelope classes read the
 * loaded definitions through getEnvelopeDefinitions to identify messages.
 */
package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * <p> Creates envelopes. </p>
 */
public class EnvelopeFactory {
    /**
     * Non-XML outbound payloads are wrapped in a CDATA section so their characters are not read as
     * markup.
     */
    private static final String CDATA_TAG_START = "<![CDATA[";
    private static final String CDATA_TAG_END = "]]>";

    /**
     * Non-XML response payloads are wrapped in this RESPONSE element.
     */
    private static final String RESP_TAG_START = "<RESPONSE xmlns=\"urn:ifsworld-com:schemas:info_response\">";
    private static final String RESP_TAG_END = "</RESPONSE>";

    /**
     * Used when a response or error has no configured envelope; SOAP_ENV_END closes it.
     */
    private static final String SOAP_ENV_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<SOAP-ENV:Body>\n";

    /**
     * stdSOAPError joins the fault pieces in this order: start, escaped error text, optional
     * detail block, end.
     */
    private static final String SOAP_ERR_START = "<SOAP-ENV:Fault>\n" +
            "<faultcode>SOAP-ENV:Server</faultcode>\n" +
            "<faultstring>";

    private static final String SOAP_ERR_DET_START = "<detail>\n" +
            "<ifserr:error xmlns:ifserr=\"urn:ifsworld-com:schemas:error\">\n" +
            "<ifserr:errordetail>";

    private static final String SOAP_ERR_DET_END = "</ifserr:errordetail>\n" +
            "</ifserr:error>\n</detail>\n";

    private static final String SOAP_ERR_END = "</SOAP-ENV:Fault>\n";

    private static final String SOAP_ENV_END = "</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>";

    /**
     * Shared instance. It is read and written only while the ConfigCache class lock is held, and
     * it is null until the first getFactory call or after clear.
     */
    private static volatile EnvelopeFactory factory = null;

    private final List<EnvelopeDefinition> envelopeDefinitions;

    /**
     * The instance is created on first use, and the definitions are loaded then. Because this
     * method and clear both lock ConfigCache.class, two callers cannot build two instances.
     */
    public static EnvelopeFactory getFactory() throws IfsException {
        synchronized (ConfigCache.class) {
            if (factory == null)
                factory = new EnvelopeFactory();
            return factory;
        }
    }

    /**
     * Drops the instance so the next getFactory loads the definitions again; callers that still
     * hold the old instance keep using its list.
     */
    public static void clear() {
        synchronized (ConfigCache.class) {
            factory = null;
        }
    }

    private EnvelopeFactory() throws IfsException {
        envelopeDefinitions = load();
    }

    /**
     * Loads available envelope definitions.
     */
    private List<EnvelopeDefinition> load() throws IfsException {
        List<EnvelopeDefinition> envelopes = ConfigCache.forceInstance().getEnvelopeDefinitions();

        Logger log = LogMgr.getIntegrationLogger();
        if (log.info)
            log.info("&1 envelopes are loaded", envelopes.size());
        return envelopes;
    }

    /**
     * Puts binary data into an OUTBOUND envelope.
     *
     * @param envelopeName Envelope's name
     * @param mess         Main message header record
     * @param addr         Addressing header record
     * @param data         Binary data
     */
    public byte[] putIntoAnEnvelope(final String envelopeName, FndAbstractRecord mess,
                                    FndAbstractRecord addr,
                                    final byte[] data) throws SystemException, IOException {
        // Only the envelope name is checked here. Null records leave their placeholder groups
        // untouched, and null data becomes an empty payload.
        if (Str.isEmpty(envelopeName))
            throw new SystemException("Envelope name is mandatory");

        return putIntoEnvelope(new EnvelopeData(null, envelopeName, MessageType.OUTBOUND, data, null, null),
                mess, addr);
    }

    /**
     * Wraps the data as a reply to the given request; the request decides which definition, if
     * any, is used.
     */
    public byte[] putResponseIntoAnEnvelope(final RequestEnvelope env, final byte[] data)
            throws SystemException, IOException {
        if (env == null)
            throw new SystemException("Request Envelope is mandatory");

        return putIntoEnvelope(new EnvelopeData(env, null, MessageType.RESPONSE, data, null,
                null), null, null);
    }

    /**
     * Puts error message into an ERROR envelope.
     *
     * @param env          Request envelope
     * @param errText      Error message
     * @param detailErrText Detailed error message
     */
    public byte[] putErrorIntoAnEnvelope(final RequestEnvelope env, final String errText,
                                         final String detailErrText)
            throws SystemException, IOException {
        if (env == null)
            throw new SystemException("Request Envelope is mandatory");

        // Error envelopes carry no payload; EnvelopeData XML-escapes both texts before any
        // substitution.
        return putIntoEnvelope(new EnvelopeData(env, null, MessageType.ERROR, null,
                errText, detailErrText), null, null);
    }

    /**
     * An unknown or null name gives false rather than an error.
     */
    public boolean isSOAP(String envelopeName) {
        EnvelopeDefinition envDef = findEnvelope(envelopeName);
        if (envDef == null)
            return false;
        return envDef.isSOAP();
    }

    /**
     * Returns the factory's own list, not a copy, so any change made through it affects every
     * later lookup.
     */
    List<EnvelopeDefinition> getEnvelopeDefinitions() {
        return envelopeDefinitions;
    }
    /**
     * Message type. 
     */
    static enum MessageType {
        OUTBOUND, RESPONSE, ERROR
    }

    /**
     * Immutable bundle describing one message to put into an envelope; fields that a message type
     * does not use are null.
     */
    private static class EnvelopeData {
        private final byte[] binData;
        private final String errText;
        private final String detErrText;
        private final boolean isXml;
        private final MessageType msgType;
        private final String startTag;
        private final String endTag;
        private final RequestEnvelope reqEnv;
        private final String envName;

        private EnvelopeData(final RequestEnvelope reqEnv, String envName,
                             final MessageType type, final byte[] data,
                             final String errText, final String detErrText) {
            msgType = type;
            // Errors never have a payload. For the other types a missing payload becomes an empty
            // array, so the writes in putIntoEnvelope always have bytes to copy.
            binData = (type == MessageType.ERROR) ? null : (data == null ? new byte[0] : data);
            // Only error messages keep texts. A null error text becomes the literal ERROR, while a
            // null detail text stays null.
            this.errText = (type != MessageType.ERROR) ? null : ((errText == null) ?
                    "ERROR" : escapeXml(errText));
            this.detErrText = (type != MessageType.ERROR) ? null : escapeXml(detErrText);
            isXml = (type == MessageType.ERROR) ? true : XMLUtil.isXML(data);
            // Non-XML payloads are wrapped: a RESPONSE gets the RESPONSE element and an OUTBOUND
            // gets a CDATA section.
            startTag = (type == MessageType.ERROR) ? null :
                    (type == MessageType.RESPONSE ? RESP_TAG_START : CDATA_TAG_START);
            endTag = (type == MessageType.ERROR) ? null :
                    (type == MessageType.RESPONSE ? RESP_TAG_END : CDATA_TAG_END);
            this.reqEnv = reqEnv;
            this.envName = envName;
        }

        @Override
        public String toString() {
            return "EnvelopeData{" +
                    "msgType=" + msgType +
                    ", reqEnv=" + (reqEnv == null ? null : reqEnv.getEnvelopeName()) +
                    ", envName=" + envName +
                    ", isXml=" + isXml +
                    ", errText=" + errText +
                    ", detErrText=" + detErrText +
                    '}';
        }
    }

    /**
     * Writes the part of the envelope before {DATA}, then the payload, then the part after it.
     * Example: an outbound definition <a>{DATA}</a> with the non-XML payload abc gives
     * <a><![CDATA[abc]]></a>.
     */
    private byte[] putIntoEnvelope(final EnvelopeData data, FndAbstractRecord mess,
                                   FndAbstractRecord addr)
            throws SystemException, IOException {
        Logger log = LogMgr.getIntegrationLogger();
        if (log.debug)
            log.debug("&1, with data:\n&2", data.toString(), data.binData);
        String envDef = null;

        // A configured envelope is used for every outbound message and for replies to recognised
        // requests. The OUTBOUND test comes first because outbound data has no request envelope.
        if (data.msgType == MessageType.OUTBOUND || data.reqEnv.isKnownEnv()) {
            if (log.debug)
                log.debug("Creating regular envelope...");
            envDef = getEnvelope(data);
            // Header records are null for responses and errors, so this call leaves their text
            // unchanged.
            envDef = replaceTags(envDef, mess, addr);
        }

        // An error is complete once its tags are filled and needs no {DATA}. When no known
        // envelope applies, a standard SOAP fault is built instead.
        if (data.msgType == MessageType.ERROR)
            return envDef == null ? stdSOAPError(data.errText, data.detErrText, log) :
                    Str.getUtf8Bytes(envDef);

        // The index is -1 when no envelope was chosen; it is then never used, because both writes
        // below take the standard SOAP pieces.
        int index = getDataPlaceholderIndex(envDef);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(Str.getUtf8Bytes(envDef == null ? SOAP_ENV_START :
                envDef.substring(0, index)));

        if (!data.isXml) {
            os.write(Str.getUtf8Bytes(data.startTag));
            os.write(data.binData);
            os.write(Str.getUtf8Bytes(data.endTag));
        }
        else {
            // For an XML payload, copying starts at the index getRootNodeStartIndex returns, so a
            // leading declaration it detects is left out.
            int ix = getRootNodeStartIndex(data.binData);
            os.write(data.binData, ix, data.binData.length - ix);
        }
        os.write(Str.getUtf8Bytes(envDef == null ? SOAP_ENV_END :
                envDef.substring(index + "{DATA}".length())));

        return os.toByteArray();
    }

    /**
     * A chosen envelope without {DATA} is treated as a configuration error; the data is not
     * appended anywhere else.
     */
    private int getDataPlaceholderIndex(final String envelope) throws SystemException {
        if (envelope == null)
            return -1;
        int index = envelope.indexOf("{DATA}");

        if (index < 0)
            throw new SystemException("Corrupt envelope definition; {DATA} placeholder is missing");

        return index;
    }

    /**
     * The detail block is left out when there is no detail text; both texts arrive already
     * escaped.
     */
    private static byte[] stdSOAPError(final String errText, final String detailErrText,
                                       final Logger log)
            throws SystemException, IOException {
        if (log.debug)
            log.debug("Creating standard SOAP envelope for ERROR...");
        StringBuilder buf = new StringBuilder();
        buf.append(SOAP_ENV_START)
                .append(SOAP_ERR_START).append(errText).append("</faultstring>\n");
        if (detailErrText != null)
            buf.append(SOAP_ERR_DET_START).append(detailErrText).append(SOAP_ERR_DET_END);
        buf.append(SOAP_ERR_END).append(SOAP_ENV_END);

        return Str.getUtf8Bytes(buf.toString());
    }

    /**
     * Returns either OUTBOUND, RESPONSE or ERROR envelope contents, depending on message type.
     */
    private String getEnvelope(final EnvelopeData envData) throws SystemException {
        // A request's own matched definition takes precedence; the name is only looked up for
        // outbound messages, which have no request.
        EnvelopeDefinition envDef = (envData.reqEnv != null) ? envData.reqEnv.getDefinition() :
                findEnvelope(envData.envName);
        if (envDef == null)
            throw new SystemException("Envelope definition is missing for [&1]", envData.envName);

        switch (envData.msgType) {
        case OUTBOUND:
            return envDef.getOutboundEnvelope();

        case RESPONSE:
            // Response envelopes first get the request's namespace prefixes, then their {name}
            // placeholders are filled from the request document.
            String env = envData.reqEnv.replaceNamespaces(envDef.getResponseEnvelope());
            return replaceTags(env, envData.reqEnv.getDocumentElement());

        case ERROR:
            // Error envelopes also get the namespaces first, then {ERROR} and {DETAIL_ERROR}.
            env = envData.reqEnv.replaceNamespaces(envDef.getErrorEnvelope());
            return replaceTags(env, envData.errText, envData.detErrText);
        }
        return null;
    }

    /**
     * Names match exactly and case-sensitively; the first definition with that name wins.
     */
    private EnvelopeDefinition findEnvelope(final String envelopeName) {
        if (envelopeName == null)
            return null;
        for (EnvelopeDefinition env : envelopeDefinitions) {
            if (env.getName().equals(envelopeName))
                return env;
        }
        return null;
    }

    private String replaceTags(String envelopeData, final FndAbstractRecord mess,
                               final FndAbstractRecord addr)
            throws SystemException {
        // Message tags ({head-...}) are replaced before address tags ({addr-...}).
        return replaceAddrTags(replaceMsgTags(envelopeData, mess), addr);
    }

    private String replaceMsgTags(String envelopeData, final FndAbstractRecord mess)
            throws SystemException {
        if (envelopeData == null || mess == null)
            return envelopeData;

        // Each placeholder takes the record attribute or a default. SENDER falls back to the
        // user.name system property, EXTERNAL_MESSAGE_ID to the current time in milliseconds, and
        // the rest to an empty string.
        envelopeData = replace(envelopeData, "head-SENDER", mess, "SENDER",
                System.getProperty("user.name"));
        envelopeData = replace(envelopeData, "head-RECEIVER", mess, "RECEIVER", "");

        envelopeData = replace(envelopeData, "head-MESSAGE_TYPE", mess, "MESSAGE_TYPE", "");
        envelopeData = replace(envelopeData, "head-MESSAGE_FUNCTION", mess, "MESSAGE_FUNCTION", "");
        envelopeData = replace(envelopeData, "head-SUBJECT", mess, "SUBJECT", "");
        envelopeData = replace(envelopeData, "head-OPTIONS", mess, "OPTIONS", "");
        envelopeData = replace(envelopeData, "head-EXTERNAL_MESSAGE_ID", mess,
                "EXTERNAL_MESSAGE_ID", String.valueOf(new Date().getTime()));
        return envelopeData;
    }

    private String replaceAddrTags(String envelopeData, final FndAbstractRecord addr)
            throws SystemException {
        if (envelopeData == null || addr == null)
            return envelopeData;
        Date sendDate = (Date) FndRecordInternals.getAttributeValue(addr, "SENT");

        if (sendDate == null)
            sendDate = new Date();
        Date expiresDate = (Date) FndRecordInternals.getAttributeValue(addr, "EXPIRES");

        // EXPIRES defaults to SENT plus seven days: 3600000 ms per hour, times 24, times 7.
        if (expiresDate == null)
            expiresDate = new Date(sendDate.getTime() + (3600000L * 24 * 7));
        // Dates are written in the JVM default time zone with an offset such as +02:00, or Z for
        // UTC.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

        envelopeData = replace(envelopeData, "addr-SENDER", addr, "SENDER",
                System.getProperty("user.name"));
        envelopeData = replace(envelopeData, "addr-SENDER_ORGANIZATION", addr,
                "SENDER_ORGANIZATION", "");
        envelopeData = replace(envelopeData, "addr-RECEIVER", addr, "RECEIVER", "");
        envelopeData = replace(envelopeData, "addr-RECEIVER_ORGANIZATION", addr,
                "RECEIVER_ORGANIZATION", "");
        envelopeData = replace(envelopeData, "addr-OPTIONS", addr, "OPTIONS", "");

        // These two placeholders are replaced directly because their values are formatted dates,
        // not strings from the record.
        envelopeData = envelopeData.replace("{addr-SENT}", dateFmt.format(sendDate));
        envelopeData = envelopeData.replace("{addr-EXPIRES}", dateFmt.format(expiresDate));
        return envelopeData;
    }

    private String replaceTags(String envelopeData, final String errText,
                               final String detailErrText)
            throws SystemException {
        if (envelopeData == null)
            return null;
        // Null texts fall back to fixed text, so no {ERROR} or {DETAIL_ERROR} marker is left in
        // the output.
        envelopeData = envelopeData.replace("{ERROR}", errText == null ? "ERROR" : errText);
        envelopeData = envelopeData.replace("{DETAIL_ERROR}", detailErrText == null ?
                "Detailed error text" : detailErrText);
        return envelopeData;
    }

    /**
     * Replaces each {name} marker with the value XMLUtil finds under that name in the request
     * document, and keeps markers it cannot resolve. Example: {A}-{B}, where A resolves to 1 and B
     * is missing, gives 1-{B}.
     */
    private String replaceTags(final String data, final Element element) throws SystemException {
        if (data == null || element == null)
            return data;
        StringBuilder buf = new StringBuilder();
        int index = 0;

        while (true) {
            int start = data.indexOf('{', index);
            int end = (start < 0) ? -1 : data.indexOf('}', start + 1);

            // The scan ends when there is no further marker, or an opening brace has no closing
            // one, and the rest of the text is copied as is.
            if (end < 0) {
                buf.append(data.substring(index));
                break;
            }
            buf.append(data.substring(index, start));

            String substVar = data.substring(start + 1, end);
            String value = XMLUtil.findElementValue(element, substVar);
            buf.append(value != null ? value : "{" + substVar + "}");
            index = end + 1;
        }
        return buf.toString();
    }

    private String replace(final String envData, final String substVar, final FndAbstractRecord rec,
                           final String attrName, final String defVal)
            throws SystemException {
        // The attribute must hold a String. A null value is replaced by the default, and every
        // occurrence of the placeholder is replaced.
        String value = (String) FndRecordInternals.getAttributeValue(rec, attrName);
        return envData.replace("{" + substVar + "}", value != null ? value : defVal);
    }

    private static String escapeXml(final String text) {
        // & is replaced first so the ampersands of the entities added afterwards are not escaped
        // again; for example, a<b&c becomes a&lt;b&amp;c.
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * When XMLUtil reports a header at the start, returns the position of the first '<' found from
     * position 5 up to 49. Otherwise returns 0, so the whole payload is copied.
     */
    private int getRootNodeStartIndex(final byte[] data) {
        if (XMLUtil.foundXmlHeader(data, 0, 1)) {
            for (int i = 5; i < data.length && i < 50; i++) {
                final char c = (char) data[i];
                if (c == '<')
                    return i;
            }
        }
        return 0;
    }
}
