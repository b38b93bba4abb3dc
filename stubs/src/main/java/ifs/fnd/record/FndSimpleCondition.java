// Stand-in for the IFS vendor framework class ifs.fnd.record.FndSimpleCondition, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Condition "attribute operator (values)", e.g. GROUP_NAME_DB IN ('ROUTING','ENVELOPES').
 * The values are kept in database form (enumeration constants become their database values).
 */
public class FndSimpleCondition extends FndCondition
{
   public static final String IN = "IN";
   public static final String NOT_IN = "NOT IN";

   private final FndAttribute attribute;
   private final String operator;
   private final List<Object> values = new ArrayList<>();

   public FndSimpleCondition(FndAttribute attribute, String operator, List<?> values)
   {
      this.attribute = attribute;
      this.operator = operator;
      for (Object v : values)
         this.values.add(attribute instanceof FndEnumeration ? FndEnumeration.databaseValue(v) : v);
   }

   public FndAttribute getAttribute()
   {
      return attribute;
   }

   public String getOperator()
   {
      return operator;
   }

   public List<Object> getValues()
   {
      return Collections.unmodifiableList(values);
   }

   @Override
   public String toString()
   {
      return attribute.getName() + " " + operator + " " + values;
   }
}
