// Stand-in for the IFS vendor framework class ifs.fnd.record.FndArray, written from its callers in IFS Connect.
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndTokenReader;

/**
 * Untyped array of records (FndRecord elements by default).
 */
public class FndArray extends FndAbstractArray
{
   public FndArray()
   {
      super();
   }

   public FndArray(FndAttributeMeta meta)
   {
      super(meta);
   }

   FndArray(String name)
   {
      super(name);
   }

   public FndAbstractRecord firstElement()
   {
      return internalFirstElement();
   }

   @Override
   public FndAbstractRecord newRecord()
   {
      return new FndRecord();
   }

   @Override
   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
   {
      FndAbstractRecord record = newRecord();
      record.parse(stream);
      return record;
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      return new FndArray(meta);
   }
}
