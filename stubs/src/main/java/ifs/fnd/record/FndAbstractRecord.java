// Stand-in for the IFS vendor framework class ifs.fnd.record.FndAbstractRecord, written from its callers in IFS Connect.
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndTokenReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.stream.XMLStreamConstants;

/**
 * Root of all records: attributes in add() order, found by index or name, a state and conditions.
 * Query by example: attributes that exist and are set are conditions, excluded attributes are not fetched.
 */
public abstract class FndAbstractRecord
{
   private final FndRecordMeta meta;
   private String name;
   private final List<FndAttribute> attributes = new ArrayList<>();
   private final List<FndCondition> conditions = new ArrayList<>();
   private FndRecordState state = FndRecordState.NEW_RECORD;

   protected FndAbstractRecord()
   {
      this.meta = null;
   }

   protected FndAbstractRecord(FndRecordMeta meta)
   {
      this.meta = meta;
   }

   protected FndAbstractRecord(String name)
   {
      this.meta = null;
      this.name = name;
   }

   public FndRecordMeta getMeta()
   {
      return meta;
   }

   /** Record name: the given name, else the name in the meta (the view name), else null. */
   public String getName()
   {
      if (name != null)
         return name;
      return meta == null ? null : meta.getName();
   }

   public void add(FndAttribute attr)
   {
      attributes.add(attr);
      attr.record = this;
   }

   public void removeAttribute(FndAttribute attr)
   {
      for (int i = 0; i < attributes.size(); i++)
      {
         if (attributes.get(i) == attr)
         {
            attributes.remove(i);
            if (attr.record == this)
               attr.record = null;
            return;
         }
      }
   }

   /** Puts attr in the place of the attribute with the same name, or at the end. */
   void replaceAttribute(FndAttribute attr)
   {
      FndAttribute old = getAttribute(attr.getName());
      if (old == null)
      {
         add(attr);
         return;
      }
      attributes.set(attributes.indexOf(old), attr);
      old.record = null;
      attr.record = this;
   }

   public int getAttributeCount()
   {
      return attributes.size();
   }

   public FndAttribute getAttribute(int index)
   {
      return attributes.get(index);
   }

   public FndAttribute getAttribute(String name)
   {
      for (FndAttribute a : attributes)
      {
         if (name.equals(a.getName()))
            return a;
      }
      return null;
   }

   public void addCondition(FndCondition condition)
   {
      conditions.add(condition);
   }

   public List<FndCondition> getConditions()
   {
      return Collections.unmodifiableList(conditions);
   }

   public FndRecordState getState()
   {
      return state;
   }

   /** Setting QUERY_RECORD (as after a fetch) also marks every simple attribute as not dirty. */
   public void setState(FndRecordState state)
   {
      this.state = state;
      if (state == FndRecordState.QUERY_RECORD)
      {
         for (FndAttribute a : attributes)
            a.setDirty(false);
      }
   }

   public void setNonExistent()
   {
      for (FndAttribute a : attributes)
         a.setNonExistent();
   }

   public void excludeQueryResults()
   {
      for (FndAttribute a : attributes)
         a.exclude();
   }

   /** An empty record of the same class (subclasses override). */
   public FndAbstractRecord newInstance()
   {
      try
      {
         Constructor<? extends FndAbstractRecord> c = getClass().getDeclaredConstructor();
         c.setAccessible(true);
         return c.newInstance();
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException("Cannot create a new instance of " + getClass().getName(), e);
      }
   }

   /** An empty array for records of this kind (subclasses override). */
   public FndAbstractArray newArrayInstance()
   {
      return new FndArray();
   }

   /** Copies state, conditions and all attribute values (details deep) of a record of the same class. */
   protected void assign(FndAbstractRecord from) throws SystemException
   {
      if (from.getClass() != getClass() || from.attributes.size() != attributes.size())
         throw new SystemException("Cannot assign a record of type &1 to a record of type &2", from.getClass().getName(), getClass().getName());
      for (int i = 0; i < attributes.size(); i++)
         copyAttribute(from.attributes.get(i), attributes.get(i));
      state = from.state;
      conditions.clear();
      conditions.addAll(from.conditions);
   }

   /** Copies the values of this view's attributes into the attributes of the same name of target. */
   protected void transformView(FndAbstractRecord target) throws SystemException
   {
      for (FndAttribute a : attributes)
      {
         FndAttribute t = target.getAttribute(a.getName());
         if (t != null)
            copyAttribute(a, t);
      }
   }

   private static void copyAttribute(FndAttribute from, FndAttribute to) throws SystemException
   {
      if (from instanceof FndAbstractArray && to instanceof FndAbstractArray)
         ((FndAbstractArray)to).assign((FndAbstractArray)from, true);
      else if (from.isCompound() || to.isCompound())
         return;
      else if (from.getClass() == to.getClass())
         to.copyFrom(from);
      else if (from.isSet())
      {
         try
         {
            to.internalSetValue(from.internalGetValue());
         }
         catch (RuntimeException e)
         {
            throw new SystemException(e, "Cannot copy the value of &1: &2", from.getName(), e.getMessage());
         }
      }
   }

   /**
    * Reads the record from the stream, which stands on the start tag of the record element,
    * up to and including its end tag. Elements are matched to attributes by name.
    */
   public void parse(FndTokenReader stream) throws ParseException
   {
      if (getName() == null)
         name = stream.getName();
      while (true)
      {
         int ev = stream.next();
         if (ev == XMLStreamConstants.END_ELEMENT)
            return;
         if (ev != XMLStreamConstants.START_ELEMENT)
            throw new ParseException("Unexpected end of data in record &1", getName());
         String attrName = stream.getName();
         FndAttribute attr = getAttribute(attrName);
         if (attr instanceof FndAbstractArray)
            ((FndAbstractArray)attr).parseRecords(stream, false);
         else if (attr != null && !attr.isCompound())
            parseValue(attr, stream);
         else if (attr == null && this instanceof FndRecord)
            parseDynamic(attrName, stream);
         else
            skipElement(stream);
      }
   }

   private static void parseValue(FndAttribute attr, FndTokenReader stream) throws ParseException
   {
      if (stream.next() != XMLStreamConstants.END_ELEMENT)
         throw new ParseException("Element &1 must hold a simple value", attr.getName());
      try
      {
         attr.internalSetValue(stream.getText());
      }
      catch (RuntimeException e)
      {
         throw new ParseException("Invalid value for &1: &2", attr.getName(), e.getMessage());
      }
   }

   /** A record without meta data takes unknown leaf elements as text attributes, others as arrays of records. */
   private void parseDynamic(String attrName, FndTokenReader stream) throws ParseException
   {
      int ev = stream.next();
      if (ev == XMLStreamConstants.END_ELEMENT)
         add(new FndText(attrName, stream.getText()));
      else if (ev == XMLStreamConstants.START_ELEMENT)
      {
         FndArray array = new FndArray(attrName);
         add(array);
         array.parseRecords(stream, true);
      }
      else
         throw new ParseException("Unexpected end of data in element &1", attrName);
   }

   private static void skipElement(FndTokenReader stream) throws ParseException
   {
      int depth = 1;
      while (depth > 0)
      {
         int ev = stream.next();
         if (ev == XMLStreamConstants.START_ELEMENT)
            depth++;
         else if (ev == XMLStreamConstants.END_ELEMENT)
            depth--;
         else
            throw new ParseException("Unexpected end of data");
      }
   }
}
