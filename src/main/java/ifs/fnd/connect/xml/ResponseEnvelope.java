/*
 * Turns a reply's bytes into response content. If the named envelope definition exists and its
 * response identification pattern, after namespace adjustment, occurs in the decoded text, the
 * text is parsed with that definition; otherwise the whole text becomes the content.
 */
package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.IOException;

/**
 * <p> Represents a RESPONSE envelope. </p>
 */
public final class ResponseEnvelope extends Envelope {
    private EnvelopeDefinition envDef = null;

    public ResponseEnvelope(final String envelopeName, final byte[] data, final Logger log)
    throws IfsException, IOException {
        super(log);
        createEnvelope(envelopeName, data);
    }

    private void createEnvelope(final String envelopeName, final byte[] data)
    throws IfsException, IOException {
        String xmlStr = Str.bytesUtf8ToString(data);
        // An empty reply is an error rather than empty content.
        if (Str.isEmpty(xmlStr))
            throw new SystemException("No response data received");

        envDef = getEnvelopeDefinition(envelopeName);
        if (envDef != null) {
            extractNamespaces(xmlStr, envDef);
            String okPattern = replaceNamespaces(envDef.getResponseIdentificationPattern());
            // An empty pattern never matches, so such definitions always fall back to the raw
            // text.
            if (!Str.isEmpty(okPattern) && xmlStr.contains(okPattern)) {
                parse(xmlStr, envDef, true);
                return;
            }
        }
        // Assume that the response text does not have any SOAP elements,
        // so the whole text is assumed to be the response content
        content = xmlStr;
    }

    private EnvelopeDefinition getEnvelopeDefinition(final String envelopeName) throws IfsException {
        // An empty name or NONE means no envelope. Other names must match exactly, and the first
        // match wins.
        if (Str.isEmpty(envelopeName) || "NONE".equals(envelopeName))
            return null;
        for (EnvelopeDefinition eDef : EnvelopeFactory.getFactory().getEnvelopeDefinitions()) {
            if (envelopeName.equals(eDef.getName()))
                return eDef;
        }
        return null;
    }
}
