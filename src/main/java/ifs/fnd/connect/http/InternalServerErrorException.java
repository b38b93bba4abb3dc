/*
 * Turns the text of a SOAP 1.1 fault into a readable exception message, computed once at
 * construction. The constructors store the raw XML, then fetchMessage runs parseMessage. That
 * method is a StAX event loop that collects text from faultstring, from detail and from an
 * errordetail after an error element in ERROR_NAMESPACE, then picks one by precedence. If parsing
 * yields nothing, the raw XML cut to 500 characters is used; if parsing throws, the error is
 * logged and the raw XML is prefixed with the class name. getMessage and toString return the
 * computed text, while getSOAPFault returns the raw XML.
 */
package ifs.fnd.connect.http;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Represents Internal Server Error (HTTP status code 500).
 * <p>
 * The message is extracted from a SOAP 1.1 fault: the text of <code>errordetail</code>
 * of an error in the ERROR_NAMESPACE, otherwise the content of <code>detail</code>,
 * otherwise the text of <code>faultstring</code>.
 * <p>
 * Examples:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"&gt;
 *    &lt;SOAP-ENV:Body&gt;
 *       &lt;SOAP-ENV:Fault&gt;
 *          &lt;faultcode&gt;SOAP-ENV:Server&lt;/faultcode&gt;
 *          &lt;faultstring&gt;Application Code Exception&lt;/faultstring&gt;
 *          &lt;detail&gt;
 *             &lt;ApplicationException&gt;EntityNotFound&lt;/ApplicationException&gt;
 *             &lt;ExceptionDetail&gt;'entity100' was not found&lt;/ExceptionDetail&gt;
 *          &lt;/detail&gt;
 *       &lt;/SOAP-ENV:Fault&gt;
 *    &lt;/SOAP-ENV:Body&gt;
 * &lt;/SOAP-ENV:Envelope&gt;
 * </pre>
 * or with an error element:
 * <pre>
 *  &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 *  &lt;soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"&gt;
 *    &lt;soapenv:Body&gt;
 *       &lt;soapenv:Fault&gt;
 *          &lt;faultcode&gt;soapenv:Server&lt;/faultcode&gt;
 *          &lt;error xmlns="urn:ifsworld-com:schemas:error"&gt;
 *             &lt;description&gt;Company XYZ doesn't exist&lt;/description&gt;
 *             &lt;errordetail&gt;Company XYZ doesn't exist&lt;/errordetail&gt;
 *          &lt;/error&gt;
 *       &lt;/soapenv:Fault&gt;
 *    &lt;/soapenv:Body&gt;
 *  &lt;/soapenv:Envelope&gt;
 * </pre>
 */
public class InternalServerErrorException extends Exception
{
   private static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
   private static final String ERROR_NAMESPACE = "urn:ifsworld-com:schemas:error";

   private String errMessage;
   /**
    * Cached result of fetchMessage, returned by getMessage and toString.
    */
   private String message;

   /**
    * Constructor.
    *
    * @param msg SOAP fault XML
    */
   public InternalServerErrorException(String msg)
   {
      super(msg);
      this.errMessage = msg;
      // Must run after errMessage is set, because fetchMessage parses that field.
      this.message = fetchMessage();
   }

   /**
    * Constructor.
    *
    * @param msg SOAP fault XML
    */
   public InternalServerErrorException(byte[] msg)
   {
      // The bytes are decoded with the platform default charset before being stored and parsed.
      this(new String(msg));
      this.message = fetchMessage();
   }

   /**
    * <p>
    * Fetch message from the errMessage.
    * </p>
    */
   private String fetchMessage()
   {
      Logger log = LogMgr.getClassLogger(this.getClass());
      try
      {
         String msg = parseMessage(log);

         if (!Str.isEmpty(msg))
            return msg;

         // A null or empty parse result, including the null returned for a non-SOAP envelope,
         // falls back to the raw XML, cut when longer than 500 characters, e.g. an 800-character
         // body keeps characters 0 to 499.
         return (errMessage.length() > 500) ? errMessage.substring(0, 500) : errMessage;
      }
      catch (Exception e)
      {
         // Any parse failure, such as malformed XML, is logged and turned into a message here
         // instead of propagating out of the constructor.
         log.error(e);
         return "InternalServerErrorException: " + errMessage;
      }
   }

   @Override
   public String getMessage()
   {
      return this.message;
   }

   /**
    * <p>
    * Parse SOAP response message body and extract text message.
    * </p>
    */
   private String parseMessage(Logger log) throws XMLStreamException
   {
      // Namespace awareness is needed to read the envelope and error namespaces; coalescing
      // delivers each text run as one Characters event; entity references are replaced inline and
      // external entities are not resolved.
      XMLInputFactory inFactory = XmlUtil.newXMLInputFactory();
      inFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
      inFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
      inFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
      inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

      XMLEventReader xmlReader = inFactory.createXMLEventReader(new StringReader(errMessage));

      StringBuilder detail = new StringBuilder();
      StringBuilder faultString = new StringBuilder();
      StringBuilder errorDetail = new StringBuilder();
      // isIfsError is reassigned at each error start element and not at its end; the in* flags
      // mark which buffers the current character data belongs to.
      boolean isIfsError = false;
      boolean inFaultString = false;
      boolean inDetail = false;
      boolean inErrorDetail = false;
      // Set by the first character data inside detail, even indentation whitespace, so a detail
      // holding only child elements and whitespace still wins over faultstring.
      boolean detailExists = false;

      try
      {
         while (xmlReader.hasNext())
         {
            XMLEvent event = xmlReader.nextEvent();

            if (event.isStartElement())
            {
               StartElement se = (StartElement)event;
               QName elemQName = se.getName();
               String elemName = elemQName.getLocalPart();

               // Element names are compared by local part and case-insensitively, so any prefix is
               // accepted; only envelope and error also check the namespace.
               if (log.debug) log.debug("START <&1>", elemName);

               // An envelope outside the SOAP 1.1 namespace ends parsing with null, which
               // fetchMessage turns into the truncated raw XML.
               if ("envelope".equalsIgnoreCase(elemName))
               {
                  // Support SOAP namespace only
                  if (!ENVELOPE_NAMESPACE.equalsIgnoreCase(elemQName.getNamespaceURI()))
                  {
                     if (log.debug) log.debug("Not SOAP namespace; returning...");
                     return null;
                  }
               }
               else if ("faultstring".equalsIgnoreCase(elemName))
               {
                  inFaultString = true;
               }
               else if ("detail".equalsIgnoreCase(elemName))
               {
                  inDetail = true;
               }
               else if ("error".equalsIgnoreCase(elemName))
               {
                  isIfsError = ERROR_NAMESPACE.equalsIgnoreCase(elemQName.getNamespaceURI());
               }
               else if ("errordetail".equalsIgnoreCase(elemName))
               {
                  if (isIfsError)
                     inErrorDetail = true;
               }
               else if (inDetail)
               {
                  detail.append(elemName).append(":\n");
               }
            }
            else if (event.isEndElement())
            {
               EndElement ee = (EndElement)event;
               String elemName = ee.getName().getLocalPart();

               if (log.debug) log.debug("END <&1>", elemName);

               if ("faultstring".equalsIgnoreCase(elemName))
               {
                  inFaultString = false;
               }
               else if ("detail".equalsIgnoreCase(elemName))
               {
                  inDetail = false;
               }
               else if ("errordetail".equalsIgnoreCase(elemName))
               {
                  inErrorDetail = false;
               }
               else if (inDetail)
               {
                  detail.append('\n');
               }
            }
            else if (event.isCharacters())
            {
               Characters chars = (Characters)event;
               String data = chars.getData();

               if (log.debug) log.debug("Data: '&1'", data);

               // Character data goes to every buffer whose flag is set, so text of an errordetail
               // nested in detail lands in both buffers.
               if (inFaultString)
                  faultString.append(data);

               if (inErrorDetail)
                  errorDetail.append(data);

               if (inDetail)
               {
                  detail.append(data);
                  detailExists = true;
               }
            }
         } // event loop

         // Precedence is non-empty errordetail text, else detail if it saw any character data,
         // else faultstring text, which may be empty and then triggers the raw-XML fallback.
         return ((errorDetail.length() > 0)    ? errorDetail.toString() :
                (detailExists ? detail.toString() : faultString.toString()));
      }
      finally
      {
         // The reader is closed on every exit, including the early null return for a non-SOAP
         // envelope.
         xmlReader.close();
      }
   }

   /**
    * <p>
    * Return formatted message.
    * </p>
    */
   @Override
   public String toString()
   {
      // Gives the extracted text only, without the class name that Throwable.toString would
      // prepend.
      return getMessage();
   }

   /**
    * Getter (SOAP fault XML).
    */
   public String getSOAPFault()
   {
      // Raw fault XML as passed to the constructor, even when getMessage returns extracted or
      // truncated text.
      return errMessage;
   }
}
