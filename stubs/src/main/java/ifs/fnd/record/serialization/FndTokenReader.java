// Stand-in for the IFS vendor framework class ifs.fnd.record.serialization.FndTokenReader, written from its callers in IFS Connect.
package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;

/**
 * The token stream records are parsed from (FndAbstractRecord.parse): element start/end tokens of an
 * FndXmlReader, text skipped, errors reported as ParseException.
 */
public class FndTokenReader
{
   private final FndXmlReader reader;

   public FndTokenReader(FndXmlReader reader)
   {
      this.reader = reader;
   }

   /** Next token: XMLStreamConstants START_ELEMENT, END_ELEMENT or END_DOCUMENT. */
   public int next() throws ParseException
   {
      try
      {
         return reader.next(true);
      }
      catch (IfsException e)
      {
         throw new ParseException(e.getMessage());
      }
   }

   /** Local name of the current element. */
   public String getName() throws ParseException
   {
      try
      {
         return reader.getName().getLocalPart();
      }
      catch (IfsException e)
      {
         throw new ParseException(e.getMessage());
      }
   }

   /** Text of the element just closed. */
   public String getText() throws ParseException
   {
      try
      {
         return reader.getElementText();
      }
      catch (IfsException e)
      {
         throw new ParseException(e.getMessage());
      }
   }
}
