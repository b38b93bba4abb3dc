// Stand-in for the IFS vendor framework class ifs.fnd.record.FndEnumeration, written from its callers in IFS Connect.
package ifs.fnd.record;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Base of the generated enumeration attributes. A generated subclass declares a nested Java
 * {@code enum Enum} whose constants may have {@code getDatabaseValue()} and {@code getValue()};
 * the attribute value is such a constant. Strings (database value, client value or constant name)
 * are converted to the constant, the string form (toString, XML, database) is the database value.
 */
public class FndEnumeration extends FndAttribute implements FndSortField
{
   public FndEnumeration(FndAttributeMeta meta)
   {
      super(meta);
   }

   /** For generated createInCondition/createNotInCondition: operator FndSimpleCondition.IN or NOT_IN. */
   protected FndSimpleCondition createListCondition(String operator, List<?> values)
   {
      return new FndSimpleCondition(this, operator, values);
   }

   @Override
   protected Object toValue(Object value)
   {
      if (value instanceof Enum)
         return value;
      Class<?> enumClass = findEnumClass();
      String s = value.toString().trim();
      if (enumClass == null || s.length() == 0)
         return s.length() == 0 ? null : s;
      for (Object c : enumClass.getEnumConstants())
      {
         if (s.equals(databaseValue(c)) || s.equals(((Enum<?>)c).name()) || s.equals(invoke(c, "getValue")))
            return c;
      }
      throw new IllegalArgumentException("Value '" + s + "' is not valid for enumeration " + enumClass.getName());
   }

   @Override
   protected String formatValue(Object value)
   {
      return databaseValue(value);
   }

   /** The database form of an enumeration value (a nested enum constant or a plain string). */
   static String databaseValue(Object value)
   {
      if (!(value instanceof Enum))
         return String.valueOf(value);
      Object db = invoke(value, "getDatabaseValue");
      return db != null ? db.toString() : ((Enum<?>)value).name();
   }

   private static Object invoke(Object target, String method)
   {
      try
      {
         Method m = target.getClass().getMethod(method);
         m.setAccessible(true);
         return m.getReturnType() == String.class ? m.invoke(target) : null;
      }
      catch (ReflectiveOperationException | RuntimeException e)
      {
         return null;
      }
   }

   private Class<?> findEnumClass()
   {
      for (Class<?> c = getClass(); c != FndEnumeration.class; c = c.getSuperclass())
      {
         for (Class<?> nested : c.getDeclaredClasses())
         {
            if (nested.isEnum())
               return nested;
         }
      }
      return null;
   }
}
