// Stand-in for the IFS vendor framework class ifs.fnd.record.FndAbstractArray, written from its callers in IFS Connect.
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndXmlUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.stream.XMLStreamConstants;

/**
 * An array attribute holding records (ArrayList semantics). A detail array knows the key of its
 * parent record (parentKeyInParent) and copies it into every record added (connectElementToParent).
 */
public abstract class FndAbstractArray extends FndAttribute
{
   private final List<FndAbstractRecord> records = new ArrayList<>();
   private final FndCompoundReference parentKeyInParent;

   public FndAbstractArray()
   {
      this(null, null);
   }

   public FndAbstractArray(FndAttributeMeta meta)
   {
      this(meta, null);
   }

   public FndAbstractArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
   {
      super(meta);
      this.parentKeyInParent = parentKeyInParent;
   }

   FndAbstractArray(String name)
   {
      super(name);
      this.parentKeyInParent = null;
   }

   public abstract FndAbstractRecord newRecord();

   protected abstract FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException;

   protected abstract FndAttribute newAttribute(FndAttributeMeta meta);

   /** The key of the parent record of a detail array, null for other arrays. */
   public FndCompoundReference getParentKeyInParent()
   {
      return parentKeyInParent;
   }

   public int size()
   {
      return records.size();
   }

   public boolean internalAdd(FndAbstractRecord record)
   {
      records.add(record);
      connectElementToParent(record);
      return true;
   }

   protected void internalAdd(int index, FndAbstractRecord record)
   {
      records.add(index, record);
      connectElementToParent(record);
   }

   protected void internalAdd(FndAbstractArray array)
   {
      for (FndAbstractRecord r : new ArrayList<>(array.records))
         internalAdd(r);
   }

   public FndAbstractRecord internalGet(int index)
   {
      return records.get(index);
   }

   protected FndAbstractRecord internalSet(int index, FndAbstractRecord record)
   {
      FndAbstractRecord old = records.set(index, record);
      connectElementToParent(record);
      return old;
   }

   protected FndAbstractRecord internalRemove(int index)
   {
      return records.remove(index);
   }

   protected boolean internalContains(FndAbstractRecord record)
   {
      return records.contains(record);
   }

   protected int internalIndexOf(FndAbstractRecord record)
   {
      return records.indexOf(record);
   }

   protected int internalLastIndexOf(FndAbstractRecord record)
   {
      return records.lastIndexOf(record);
   }

   protected FndAbstractRecord internalFirstElement()
   {
      return records.isEmpty() ? null : records.get(0);
   }

   protected FndAbstractRecord internalLastElement()
   {
      return records.isEmpty() ? null : records.get(records.size() - 1);
   }

   /** Replaces the records of this array by those of from (copies of them when deep). */
   protected void assign(FndAbstractArray from, boolean deep) throws SystemException
   {
      List<FndAbstractRecord> source = new ArrayList<>(from.records);
      records.clear();
      for (FndAbstractRecord r : source)
      {
         if (deep)
         {
            FndAbstractRecord copy = r.newInstance();
            copy.assign(r);
            internalAdd(copy);
         }
         else
            internalAdd(r);
      }
   }

   protected FndDetailCondition createCondition(FndAbstractRecord record, FndQueryReferenceCategory category)
   {
      return new FndDetailCondition();
   }

   /** Hook called for every record put into the array: copies the parent key into the element's parent key reference. */
   protected void connectElementToParent(FndAbstractRecord element)
   {
      if (parentKeyInParent == null || !(getMeta() instanceof FndCompoundAttributeMeta))
         return;
      FndCompoundReferenceMeta keyMeta = ((FndCompoundAttributeMeta)getMeta()).getParentKeyInElement();
      for (int i = 0; i < element.getAttributeCount(); i++)
      {
         FndAttribute a = element.getAttribute(i);
         if (a instanceof FndCompoundReference && ((FndCompoundReference)a).getReferenceMeta() == keyMeta)
            setParentKeyInElement(element, (FndCompoundReference)a);
      }
   }

   protected void setParentKeyInElement(FndAbstractRecord element, FndCompoundReference parentKeyInElement)
   {
      if (parentKeyInParent != null)
         parentKeyInElement.copyKeyFrom(parentKeyInParent);
   }

   /** Sorts the records in place, ascending, by the comma separated attribute names (nulls first). */
   public void sort(String attributeNames) throws SystemException
   {
      String[] names = attributeNames.split(",");
      for (int i = 0; i < names.length; i++)
         names[i] = names[i].trim();
      for (FndAbstractRecord r : records)
      {
         for (String n : names)
         {
            if (r.getAttribute(n) == null)
               throw new SystemException("Cannot sort by &1: no such attribute in &2", n, r.getName());
         }
      }
      records.sort((r1, r2) ->
      {
         for (String n : names)
         {
            int c = compareValues(r1.getAttribute(n).internalGetValue(), r2.getAttribute(n).internalGetValue());
            if (c != 0)
               return c;
         }
         return 0;
      });
   }

   @SuppressWarnings("unchecked")
   private static int compareValues(Object v1, Object v2)
   {
      if (v1 == null || v2 == null)
         return v1 == null ? (v2 == null ? 0 : -1) : 1;
      if (v1 instanceof Comparable && v1.getClass() == v2.getClass())
         return ((Comparable<Object>)v1).compareTo(v2);
      return v1.toString().compareTo(v2.toString());
   }

   /** Size in bytes of the records in the XML form of FndXmlUtil. */
   public int serializedSize()
   {
      int size = 0;
      for (FndAbstractRecord r : records)
         size += FndXmlUtil.formatRecord(r, false).length;
      return size;
   }

   /**
    * Reads records into this array: the stream stands on the array's start tag, or (started)
    * already on the start tag of the first record; reads up to the array's end tag.
    */
   void parseRecords(FndTokenReader stream, boolean started) throws ParseException
   {
      int ev = started ? XMLStreamConstants.START_ELEMENT : stream.next();
      while (ev == XMLStreamConstants.START_ELEMENT)
      {
         internalAdd(newRecord(stream));
         ev = stream.next();
      }
      if (ev != XMLStreamConstants.END_ELEMENT)
         throw new ParseException("Unexpected end of data in array &1", getName());
   }

   @Override
   public boolean isCompound()
   {
      return true;
   }

   /** The records (a copy), or null when the array is empty. */
   @Override
   public Object internalGetValue()
   {
      return records.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(records));
   }

   /** Takes the records of another array or of a list. */
   @Override
   public void internalSetValue(Object value)
   {
      List<?> source = value instanceof FndAbstractArray ? new ArrayList<>(((FndAbstractArray)value).records) : value == null ? Collections.emptyList() : (List<?>)value;
      records.clear();
      for (Object r : source)
         internalAdd((FndAbstractRecord)r);
   }

   @Override
   public String toString()
   {
      return getName() + "[" + records.size() + " records]";
   }
}
