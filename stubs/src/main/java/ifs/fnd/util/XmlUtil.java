// Stand-in for the IFS vendor framework class ifs.fnd.util.XmlUtil, written from its callers in IFS Connect.
package ifs.fnd.util;

import java.io.IOException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Factories for XML parsers and transformers that do not resolve external entities/DTDs.
 */
public final class XmlUtil
{
   private XmlUtil()
   {
   }

   public static TransformerFactory newTransformerFactory()
   {
      TransformerFactory f = TransformerFactory.newInstance();
      try
      {
         // no DTD fetched from outside; style sheets keep their extension functions and includes
         f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      }
      catch (IllegalArgumentException e)
      {
         // the factory does not know the attribute: keep its defaults
      }
      return f;
   }

   public static XMLInputFactory newXMLInputFactory()
   {
      XMLInputFactory f = XMLInputFactory.newInstance();
      f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      return f;
   }

   /** Parses a namespace-aware DOM document; parser errors are reported as IOException. */
   public static Document parseDocument(InputSource source) throws IOException
   {
      try
      {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         f.setFeature("http://xml.org/sax/features/external-general-entities", false);
         f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         f.setExpandEntityReferences(false);
         DocumentBuilder builder = f.newDocumentBuilder();
         builder.setErrorHandler(new DefaultHandler()
         {
            @Override
            public void error(SAXParseException e) throws SAXException
            {
               throw e;
            }
         });
         return builder.parse(source);
      }
      catch (ParserConfigurationException | SAXException e)
      {
         throw new IOException("Cannot parse XML document: " + e.getMessage(), e);
      }
   }
}
