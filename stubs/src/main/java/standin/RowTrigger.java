/*
 * Stand-in for the Oracle database of IFS: the row-level work the IFS entity packages do on insert/update
 * (OBJID/OBJVERSION, client and DB value of enumerations), as an H2 BEFORE INSERT/UPDATE trigger.
 */
package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.h2.api.Trigger;

/**
 * BEFORE INSERT, UPDATE trigger for the entity tables:
 * <ul>
 * <li>OBJID: a new unique value on insert when none is given;</li>
 * <li>OBJVERSION: a timestamp value on insert when none is given (an update keeps what the statement wrote);</li>
 * <li>for each pair of columns X and X_DB (client and database value of an enumeration): the one that was written
 *     gives the other (X_DB wins when both changed), translated through the enumeration class of the column
 *     ({@link Enums}; a client value written into X_DB is turned into the database value, and the other way round).</li>
 * </ul>
 */
public class RowTrigger implements Trigger
{
   private int objid = -1;
   private int objversion = -1;
   /** pairs {client column index, db column index} */
   private final List<int[]> pairs = new ArrayList<>();
   /** the enumeration of each pair (null: values are copied as they are) */
   private final List<Enums> enums = new ArrayList<>();

   /** TABLE.COLUMN (client column) -> enumeration class name */
   private static final Map<String, String> ENUMERATIONS = new HashMap<>();
   static
   {
      ENUMERATIONS.put("CONFIG_INSTANCE.GROUP_NAME", Enums.CONFIG_INSTANCE_GROUP);
      ENUMERATIONS.put("CONFIG_INSTANCE_PARAM.GROUP_NAME", Enums.CONFIG_INSTANCE_GROUP);
      ENUMERATIONS.put("APPLICATION_MESSAGE.STATE", Enums.MESSAGE_STATE_TYPES);
      ENUMERATIONS.put("APPLICATION_MESSAGE.NEXT_STATE", Enums.MESSAGE_STATE_TYPES);
      ENUMERATIONS.put("APPLICATION_MESSAGE.EXECUTE_AS", Enums.EXECUTE_AS);
      ENUMERATIONS.put("ADDRESS_LABEL.STATE", Enums.ADDRESS_LABEL_STATE);
      ENUMERATIONS.put("MESSAGE_BODY.BODY_TYPE", Enums.BODY_TYPES);
      ENUMERATIONS.put("CONNECT_READER_QUEUE.STATE", Enums.CONNECT_READER_MSG_STATE);
   }

   @Override
   public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException
   {
      List<String> columns = columns(conn, schemaName, tableName);
      objid = columns.indexOf("OBJID");
      objversion = columns.indexOf("OBJVERSION");
      for (int i = 0; i < columns.size(); i++)
      {
         String name = columns.get(i);
         if (name.endsWith("_DB"))
         {
            String clientName = name.substring(0, name.length() - 3);
            int client = columns.indexOf(clientName);
            if (client >= 0)
            {
               pairs.add(new int[]{client, i});
               String e = ENUMERATIONS.get(tableName.toUpperCase() + "." + clientName);
               enums.add(e == null ? null : Enums.of(e));
            }
         }
      }
   }

   /** Column names of the table in ordinal order (upper case). */
   static List<String> columns(Connection conn, String schemaName, String tableName) throws SQLException
   {
      List<String> columns = new ArrayList<>();
      try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null))
      {
         while (rs.next())
            columns.add(rs.getString("COLUMN_NAME").toUpperCase());
      }
      return columns;
   }

   @Override
   public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
   {
      if (newRow == null)
         return;
      if (objid >= 0 && newRow[objid] == null)
         newRow[objid] = oldRow != null && oldRow[objid] != null ? oldRow[objid] : UUID.randomUUID().toString();
      if (objversion >= 0 && newRow[objversion] == null)
         newRow[objversion] = newObjversion();
      for (int p = 0; p < pairs.size(); p++)
      {
         int client = pairs.get(p)[0];
         int db = pairs.get(p)[1];
         boolean fromDb;
         if (oldRow == null)
            fromDb = newRow[db] != null;
         else
         {
            boolean clientChanged = !Objects.equals(oldRow[client], newRow[client]);
            boolean dbChanged = !Objects.equals(oldRow[db], newRow[db]);
            if (!clientChanged && !dbChanged)
               continue;
            fromDb = dbChanged;
         }
         Enums e = enums.get(p);
         String value = str(fromDb ? newRow[db] : newRow[client]);
         newRow[db] = e == null ? value : e.db(value);
         newRow[client] = e == null ? value : e.client(value);
      }
   }

   private static String str(Object value)
   {
      return value == null ? null : value.toString();
   }

   private static int counter;

   /** A new OBJVERSION value: yyyyMMddHHmmss and a running number. */
   static synchronized String newObjversion()
   {
      counter = (counter + 1) % 1000000;
      return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", counter);
   }
}
