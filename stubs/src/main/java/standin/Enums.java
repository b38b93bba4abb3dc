/*
 * Stand-in for the Oracle database of IFS: the client and database values of the IFS enumerations (the *_API
 * packages behind the X / X_DB column pairs of the views), read from the project's ifs.enumeration classes.
 */
package standin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps client values to database values and back for an enumeration class ifs.enumeration.&lt;name&gt;
 * (its nested enum Enum with getValue() and getDatabaseValue()). When the class is missing, values map to themselves.
 */
final class Enums
{
   static final String CONFIG_INSTANCE_GROUP = "ConfigInstanceGroupEnumeration";
   static final String MESSAGE_STATE_TYPES = "MessageStateTypesEnumeration";
   static final String EXECUTE_AS = "ExecuteAsEnumeration";
   static final String ADDRESS_LABEL_STATE = "AddressLabelStateEnumeration";
   static final String BODY_TYPES = "BodyTypesEnumeration";
   static final String CONNECT_READER_MSG_STATE = "ConnectReaderMsgStateEnumeration";

   private static final Map<String, Enums> CACHE = new ConcurrentHashMap<>();

   private final Map<String, String> toDb = new HashMap<>();
   private final Map<String, String> toClient = new HashMap<>();
   private final Map<String, String> byConstant = new HashMap<>();

   private Enums(String name)
   {
      try
      {
         Class<?> cls = Class.forName("ifs.enumeration." + name + "$Enum", true, Enums.class.getClassLoader());
         Method value = cls.getMethod("getValue");
         Method dbValue = cls.getMethod("getDatabaseValue");
         for (Object e : cls.getEnumConstants())
         {
            String client = (String) value.invoke(e);
            String db = (String) dbValue.invoke(e);
            toDb.put(client, db);
            toClient.put(db, client);
            byConstant.put(((Enum<?>) e).name(), db);
         }
      }
      catch (ReflectiveOperationException | RuntimeException | LinkageError e)
      {
         // no enumeration class: identity mapping
      }
   }

   static Enums of(String name)
   {
      return CACHE.computeIfAbsent(name, Enums::new);
   }

   /** The database value for a client (or already database) value. */
   String db(String value)
   {
      if (value == null || toClient.containsKey(value))
         return value;
      return toDb.getOrDefault(value, value);
   }

   /** The client value for a database (or already client) value. */
   String client(String value)
   {
      if (value == null || toDb.containsKey(value))
         return value;
      return toClient.getOrDefault(value, value);
   }

   /** Database value of the MessageQueues config group (group_name_db of the queue config instances). */
   static String queueGroupDb()
   {
      return of(CONFIG_INSTANCE_GROUP).db("MessageQueues");
   }

   /** Database value of a message state given by its constant name (RELEASED, FAILED, ...). */
   static String messageState(String name)
   {
      return of(MESSAGE_STATE_TYPES).dbOfConstant(name);
   }

   /** Database value of the enum constant with this name (the name itself when the class is missing). */
   String dbOfConstant(String constant)
   {
      return byConstant.getOrDefault(constant, constant);
   }
}
