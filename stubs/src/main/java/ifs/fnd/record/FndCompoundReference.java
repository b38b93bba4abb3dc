// Stand-in for the IFS vendor framework class ifs.fnd.record.FndCompoundReference, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A key: a group of attributes of the record (added to the record too) described by a reference meta.
 */
public class FndCompoundReference extends FndAttribute
{
   private final FndCompoundReferenceMeta referenceMeta;
   private final List<FndAttribute> attributes = new ArrayList<>();

   public FndCompoundReference(FndCompoundReferenceMeta referenceMeta)
   {
      super(referenceMeta == null ? null : referenceMeta.getName());
      this.referenceMeta = referenceMeta;
   }

   protected void add(FndAttribute attr)
   {
      attributes.add(attr);
   }

   public FndCompoundReferenceMeta getReferenceMeta()
   {
      return referenceMeta;
   }

   public int getAttributeCount()
   {
      return attributes.size();
   }

   public FndAttribute getAttribute(int index)
   {
      return attributes.get(index);
   }

   /** Copies the values of the other reference's attributes, pairwise in order. */
   protected void protectedAssign(FndCompoundReference ref)
   {
      checkSameShape(ref);
      for (int i = 0; i < attributes.size(); i++)
         attributes.get(i).internalSetValue(ref.attributes.get(i).internalGetValue());
   }

   /** True if all attributes are null or have the same value as in ref. */
   protected boolean protectedIsEqualTo(FndCompoundReference ref)
   {
      checkSameShape(ref);
      for (int i = 0; i < attributes.size(); i++)
      {
         if (!Objects.deepEquals(attributes.get(i).internalGetValue(), ref.attributes.get(i).internalGetValue()))
            return false;
      }
      return true;
   }

   /** Copies the key values that are set in parentKey (used by detail arrays). */
   void copyKeyFrom(FndCompoundReference parentKey)
   {
      checkSameShape(parentKey);
      for (int i = 0; i < attributes.size(); i++)
      {
         FndAttribute src = parentKey.attributes.get(i);
         if (src.isSet())
            attributes.get(i).internalSetValue(src.internalGetValue());
      }
   }

   private void checkSameShape(FndCompoundReference ref)
   {
      if (ref.attributes.size() != attributes.size())
         throw new IllegalArgumentException("Reference " + ref.getName() + " has " + ref.attributes.size() + " attributes, " + getName() + " has " + attributes.size());
   }

   @Override
   public boolean isCompound()
   {
      return true;
   }

   /** The key values in order, or null when all are null. */
   @Override
   public Object internalGetValue()
   {
      List<Object> values = new ArrayList<>();
      boolean any = false;
      for (FndAttribute a : attributes)
      {
         values.add(a.internalGetValue());
         any |= a.internalGetValue() != null;
      }
      return any ? values : null;
   }

   /** Takes the values of another reference of the same shape, or of a list of key values. */
   @Override
   public void internalSetValue(Object value)
   {
      if (value instanceof FndCompoundReference)
      {
         protectedAssign((FndCompoundReference)value);
         return;
      }
      List<?> values = value == null ? Arrays.asList(new Object[attributes.size()]) : (List<?>)value;
      if (values.size() != attributes.size())
         throw new IllegalArgumentException("Reference " + getName() + " needs " + attributes.size() + " values");
      for (int i = 0; i < attributes.size(); i++)
         attributes.get(i).internalSetValue(values.get(i));
   }

   @Override
   public String toString()
   {
      StringBuilder buf = new StringBuilder();
      for (FndAttribute a : attributes)
         buf.append(buf.length() == 0 ? "" : "^").append(a);
      return buf.toString();
   }
}
