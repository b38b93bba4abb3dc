/*
 * Stand-in for the Oracle database of IFS: PL/SQL package Connect_Node_API as H2 aliases
 * (schema Connect_Node_API, see standin/schema.sql).
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connect_Node_API: the registry of the Connect nodes (table connect_node) and the wait for batch_processor_queue posts.
 */
public final class ConnectNodeApi
{
   private static final Object MONITOR = new Object();
   private static long posts;

   private ConnectNodeApi()
   {
   }

   /** Register_Node_(node_id_, cluster_name_, load_factor_). */
   public static void registerNode(Connection c, String nodeId, String clusterName, double loadFactor) throws SQLException
   {
      Database.update(c, "MERGE INTO connect_node(node_id, cluster_name, load_factor, registered, last_update) KEY(node_id) "
            + "VALUES (?, ?, ?, LOCALTIMESTAMP, LOCALTIMESTAMP)", nodeId, clusterName, loadFactor);
   }

   /** Update_Node_(node_id_, cluster_name_, load_factor_): new load factor and last_update (registers an unknown node). */
   public static void updateNode(Connection c, String nodeId, String clusterName, double loadFactor) throws SQLException
   {
      if (Database.update(c, "UPDATE connect_node SET cluster_name = ?, load_factor = ?, last_update = LOCALTIMESTAMP WHERE node_id = ?",
            clusterName, loadFactor, nodeId) == 0)
         registerNode(c, nodeId, clusterName, loadFactor);
   }

   /** Unregister_Node_(node_id_): removes the node and its sent rows; its pending messages stay for another node. */
   public static void unregisterNode(Connection c, String nodeId) throws SQLException
   {
      Database.update(c, "DELETE FROM batch_processor_queue_sent WHERE node_id = ?", nodeId);
      Database.update(c, "DELETE FROM connect_node WHERE node_id = ?", nodeId);
   }

   /** Cleanup_Nodes_(age_): removes the nodes not updated for age_ seconds. */
   public static void cleanupNodes(Connection c, long age) throws SQLException
   {
      Database.update(c, "DELETE FROM batch_processor_queue_sent s WHERE s.node_id IN (SELECT node_id FROM connect_node "
            + "WHERE last_update < DATEADD('SECOND', ?, LOCALTIMESTAMP))", -age);
      Database.update(c, "DELETE FROM connect_node WHERE last_update < DATEADD('SECOND', ?, LOCALTIMESTAMP)", -age);
   }

   /**
    * Wait_For_Notification_(node_id_, invoke_, timeout_): returns as soon as batch_processor_queue holds a message the
    * node has still to forward (invoke_ 'TRUE': execution_mode 'Invoke' for this node; else any other for this node
    * or '*', not yet sent by it), or after timeout_ seconds.
    */
   public static void waitForNotification(Connection c, String nodeId, String invoke, long timeout) throws SQLException
   {
      boolean isInvoke = Database.isTrue(invoke);
      long end = System.currentTimeMillis() + Math.max(0, timeout) * 1000;
      while (true)
      {
         long seen;
         synchronized (MONITOR)
         {
            seen = posts;
         }
         if (pending(c, nodeId, isInvoke))
            return;
         long left = end - System.currentTimeMillis();
         if (left <= 0)
            return;
         synchronized (MONITOR)
         {
            if (posts == seen)
            {
               try
               {
                  MONITOR.wait(Math.min(left, 500));
               }
               catch (InterruptedException e)
               {
                  Thread.currentThread().interrupt();
                  return;
               }
            }
         }
      }
   }

   private static boolean pending(Connection c, String nodeId, boolean isInvoke) throws SQLException
   {
      String sql = isInvoke
            ? "SELECT COUNT(*) FROM batch_processor_queue_tab q WHERE q.node_id = ? AND q.execution_mode = 'Invoke' "
            : "SELECT COUNT(*) FROM batch_processor_queue_tab q WHERE q.node_id IN (?, '*') "
              + "AND (q.execution_mode IS NULL OR q.execution_mode <> 'Invoke') ";
      sql += "AND NOT EXISTS (SELECT 1 FROM batch_processor_queue_sent s WHERE s.message_seq_no = q.message_seq_no AND s.node_id = ?)";
      return !"0".equals(Database.queryString(c, sql, nodeId, nodeId));
   }

   /** Wakes the waiting Wait_For_Notification_ calls (called after each batch_processor_queue insert). */
   static void notifyWaiters()
   {
      synchronized (MONITOR)
      {
         posts++;
         MONITOR.notifyAll();
      }
   }
}
