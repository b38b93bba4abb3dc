// Stand-in for the IFS vendor framework class ifs.fnd.record.serialization.FndXmlReader, written from its callers in IFS Connect.
package ifs.fnd.record.serialization;

import ifs.fnd.base.SystemException;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Pull reader over an XML document (StAX events). Unlike StAX, getElementText() may also be called
 * on the END_ELEMENT of a leaf element: it returns the text of the element just closed.
 */
public class FndXmlReader
{
   private final XMLStreamReader reader;
   private final Closeable source;
   private final StringBuilder text = new StringBuilder();
   private String elementText = "";
   private int eventType = XMLStreamConstants.START_DOCUMENT;

   public FndXmlReader(InputStream in) throws SystemException
   {
      try
      {
         reader = factory().createXMLStreamReader(in);
         source = in;
      }
      catch (XMLStreamException e)
      {
         throw new SystemException(e, "Cannot read XML: &1", e.getMessage());
      }
   }

   public FndXmlReader(Reader in) throws SystemException
   {
      try
      {
         reader = factory().createXMLStreamReader(in);
         source = in;
      }
      catch (XMLStreamException e)
      {
         throw new SystemException(e, "Cannot read XML: &1", e.getMessage());
      }
   }

   private static XMLInputFactory factory()
   {
      XMLInputFactory f = XMLInputFactory.newInstance();
      f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
      f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      return f;
   }

   /**
    * Moves to the next event and returns its XMLStreamConstants code. With skipText, character data,
    * comments and processing instructions are not returned (the text is still collected for getElementText).
    */
   public int next(boolean skipText) throws SystemException
   {
      try
      {
         while (true)
         {
            if (!reader.hasNext())
            {
               eventType = XMLStreamConstants.END_DOCUMENT;
               return eventType;
            }
            int ev = reader.next();
            switch (ev)
            {
               case XMLStreamConstants.START_ELEMENT:
                  text.setLength(0);
                  break;
               case XMLStreamConstants.END_ELEMENT:
                  elementText = text.toString();
                  text.setLength(0);
                  break;
               case XMLStreamConstants.CHARACTERS:
               case XMLStreamConstants.CDATA:
               case XMLStreamConstants.SPACE:
               case XMLStreamConstants.ENTITY_REFERENCE:
                  text.append(reader.getText());
                  if (skipText)
                     continue;
                  break;
               case XMLStreamConstants.COMMENT:
               case XMLStreamConstants.PROCESSING_INSTRUCTION:
               case XMLStreamConstants.DTD:
                  if (skipText)
                     continue;
                  break;
               default:
                  break;
            }
            eventType = ev;
            return ev;
         }
      }
      catch (XMLStreamException e)
      {
         throw new SystemException(e, "Error in XML document: &1", e.getMessage());
      }
   }

   public int getEventType()
   {
      return eventType;
   }

   /** The element name at START_ELEMENT / END_ELEMENT. */
   public QName getName() throws SystemException
   {
      checkElement(eventType == XMLStreamConstants.START_ELEMENT || eventType == XMLStreamConstants.END_ELEMENT, "getName");
      return reader.getName();
   }

   /**
    * At END_ELEMENT: the text of the element just closed. At START_ELEMENT: reads to the end of
    * the (leaf) element and returns its text, as StAX does.
    */
   public String getElementText() throws SystemException
   {
      if (eventType == XMLStreamConstants.START_ELEMENT)
      {
         int ev;
         while ((ev = next(true)) != XMLStreamConstants.END_ELEMENT)
         {
            if (ev == XMLStreamConstants.START_ELEMENT || ev == XMLStreamConstants.END_DOCUMENT)
               throw new SystemException("Element text requested for an element that has child elements");
         }
      }
      checkElement(eventType == XMLStreamConstants.END_ELEMENT, "getElementText");
      return elementText;
   }

   public int getAttributeCount() throws SystemException
   {
      checkElement(eventType == XMLStreamConstants.START_ELEMENT, "getAttributeCount");
      return reader.getAttributeCount();
   }

   public String getAttributeLocalName(int index) throws SystemException
   {
      checkElement(eventType == XMLStreamConstants.START_ELEMENT, "getAttributeLocalName");
      return reader.getAttributeLocalName(index);
   }

   public String getAttributeValue(int index) throws SystemException
   {
      checkElement(eventType == XMLStreamConstants.START_ELEMENT, "getAttributeValue");
      return reader.getAttributeValue(index);
   }

   private void checkElement(boolean ok, String method) throws SystemException
   {
      if (!ok)
         throw new SystemException("&1 is not allowed at event &2", method, FndXmlStreamUtil.getEventTypeName(eventType));
   }

   public void close() throws SystemException
   {
      try
      {
         reader.close();
         source.close();
      }
      catch (XMLStreamException | IOException e)
      {
         throw new SystemException(e, "Cannot close XML reader: &1", e.getMessage());
      }
   }
}
