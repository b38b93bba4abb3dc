// Stand-in for the IFS vendor framework class ifs.fnd.record.FndAttribute, written from its callers in IFS Connect.
package ifs.fnd.record;

/**
 * An attribute of a record: a value plus the flags the query and save logic works with.
 * set = a value (maybe null) was assigned; dirty = changed since the record was last marked
 * QUERY_RECORD; exist = takes part in the record (setNonExistent clears it, setting a value sets it);
 * excluded = not wanted in query results.
 * Subclasses convert incoming values (also strings, as read from XML or the database) in toValue()
 * and render them in formatValue().
 */
public class FndAttribute
{
   private final FndAttributeMeta meta;
   private String name;
   private Object value;
   private boolean set;
   private boolean dirty;
   private boolean exist = true;
   private boolean excluded;
   FndAbstractRecord record;

   public FndAttribute(String name)
   {
      this.meta = null;
      this.name = name;
   }

   public FndAttribute(FndAttributeMeta meta)
   {
      this.meta = meta;
      this.name = meta == null ? null : meta.getName();
   }

   public String getName()
   {
      return name;
   }

   void setName(String name)
   {
      this.name = name;
   }

   public FndAttributeMeta getMeta()
   {
      return meta;
   }

   public Object internalGetValue()
   {
      return value;
   }

   public void internalSetValue(Object value)
   {
      this.value = value == null ? null : toValue(value);
      set = true;
      dirty = true;
      exist = true;
      if (record != null && record.getState() == FndRecordState.QUERY_RECORD)
         record.setState(FndRecordState.MODIFIED_RECORD);
   }

   /** Converts a value given from outside (Java object or its string form) to the value type of this attribute. */
   protected Object toValue(Object value)
   {
      return value;
   }

   /** Renders a non-null value (used by toString and the XML format). */
   protected String formatValue(Object value)
   {
      return String.valueOf(value);
   }

   public boolean isNull()
   {
      return internalGetValue() == null;
   }

   public boolean hasValue()
   {
      return internalGetValue() != null;
   }

   public void setNull()
   {
      internalSetValue(null);
   }

   public boolean isSet()
   {
      return set;
   }

   public boolean isDirty()
   {
      return dirty;
   }

   void setDirty(boolean dirty)
   {
      this.dirty = dirty;
   }

   public boolean exist()
   {
      return exist;
   }

   public void setNonExistent()
   {
      exist = false;
   }

   public void include()
   {
      excluded = false;
      exist = true;
   }

   public void exclude()
   {
      excluded = true;
   }

   public boolean isExcluded()
   {
      return excluded;
   }

   public boolean isCompound()
   {
      return false;
   }

   /** Copies value and flags of another attribute of the same kind. */
   void copyFrom(FndAttribute from)
   {
      value = from.value;
      set = from.set;
      dirty = from.dirty;
      exist = from.exist;
      excluded = from.excluded;
   }

   @Override
   public String toString()
   {
      Object v = internalGetValue();
      return v == null ? "" : formatValue(v);
   }
}
