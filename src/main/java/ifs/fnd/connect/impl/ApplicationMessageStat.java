/*
 * Gathers timing entries for application message processing in memory and hands them to storage in
 * batches. Callers check isEnabled, whose value is read once from configuration and cached until
 * clearEnabled. They then pass Entry objects to add, which fills a missing end time and inserts
 * into a sorted concurrent set. spool atomically swaps in an empty set and writes the old one
 * through ConnectFrameworkStorage. A size counter triggers a full clear when add is called far
 * more often than spool empties the set.
 */
package ifs.fnd.connect.impl;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks statistics of Application Message processing.
 * The data collection can be enabled by setting an internal Configuration Property
 * named <code>ifs.enableApplicationMessageStat=true</code>.
 * <p>
 * The value of <code>enabled</code> is cached on first use until {@link #clearEnabled()} is called.
 * </p>
 */
public final class ApplicationMessageStat
{
   public enum Type
   {
      FORWARD_MDB,
      INVOKE_MDB,
      PROCESS,
      SEND,
   }

   public enum Category
   {
      INT,
      MAIN,
   }

   /**
    * Null means not yet read; volatile so a value set or cleared by one thread is seen by others.
    */
   private static volatile Boolean enabled = null;

   /**
    * Held in an AtomicReference so spool can replace the whole set in one step while add keeps
    * writing to whichever set is current.
    */
   private static final AtomicReference<ConcurrentSkipListSet<Entry>> set = new AtomicReference<>(new ConcurrentSkipListSet<>());
   /**
    * Counts add calls since the last reset, not set members: an entry equal to a stored one under
    * compareTo is not stored but still increments it.
    */
   private static final AtomicInteger setSize = new AtomicInteger();
   private static final int MAX_SET_SIZE = 1_000_000;

   public static class Entry implements Comparable<Entry>
   {
      private final long startTime;
      /**
       * Zero means not set; add replaces it with the current time.
       */
      private long endTime;
      private final String type;
      private final String category;
      private final long appMsgId;

      public Entry(long appMsgId, String type, String category, long startTime)
      {
         this.appMsgId = appMsgId;
         this.type = type;
         this.category = category;
         this.startTime = startTime;
      }

      public Entry(long appMsgId, String type, String category, long startTime, long endTime)
      {
         this(appMsgId, type, category, startTime);
         this.endTime = endTime;
      }

      private void setEndTime(long endTime)
      {
         this.endTime = endTime;
      }

      /**
       * Adds the time elapsed since the given start to endTime, e.g. endTime 1000, startTime 5000
       * and a clock of 5200 give 1200.
       */
      public void update(long startTime)
      {
         this.endTime += (System.currentTimeMillis() - startTime);
      }

      public long getStartTime() { return startTime; }

      public long getEndTime() { return endTime; }

      public String getType() { return type; }

      public String getCategory() { return category; }

      public long getAppMsgId() { return appMsgId; }

      /**
       * Entries sort by message ID, then type, then start time; two entries equal in all three are
       * treated as one by the set.
       */
      @Override
      public int compareTo(Entry x)
      {
         int r = Long.compare(this.appMsgId, x.appMsgId);
         if (r != 0) return r;

         r = this.type.compareTo(x.type);
         if (r != 0) return r;

         return Long.compare(this.startTime, x.startTime);
      }

      @Override
      public String toString()
      {
         return "Entry{startTime=" + startTime + ", endTime=" + endTime + ", type=" + type + ", category=" + category + ", appMsgId=" + appMsgId + '}';
      }
   }

   public static boolean isEnabled()
   {
      if (enabled == null)
         enabled = ConfigCache.getProperty("ifs.enableApplicationMessageStat", false);
      return enabled;
   }

   public static void clearEnabled()
   {
      enabled = null;
   }

   /**
    * Synchronized so concurrent overflowing adds do not interleave their clears; the entries are
    * dropped, not spooled.
    */
   private synchronized static void clear()
   {
      Logger log = LogMgr.getIntegrationLogger();
      if (log.info) log.info("Clearing ApplicationMessageStat list of size [&1]", setSize.get());
      set.get().clear();
      setSize.set(0);
   }

   public static void add(Entry e)
   {
      if (e.getEndTime() == 0)
         e.setEndTime(System.currentTimeMillis());
      set.get().add(e);

      // The counter value before the increment is compared, so the clear happens on the
      // 1,000,002nd add since the last reset and also discards the entry just added.
      if (setSize.getAndIncrement() > MAX_SET_SIZE)
         clear();
   }

   public static void spool(Logger log)
   {
      // Adds that arrive after the swap go to the new set and are kept for the next spool.
      ConcurrentSkipListSet<Entry> old = set.getAndSet(new ConcurrentSkipListSet<>());
      setSize.set(0);
      if (log.info)
      {
         log.info("Spooling ApplicationMessageStat list of size [&1]", old.size());
         if (log.debug)
            log.debug("Spooling ApplicationMessageStat list: &1", old.toString());
      }

      try
      {
         ConnectFrameworkStorage.spoolApplicationMessageStat(old.iterator());
      }
      catch (IfsException e)
      {
         // Storage failures are rethrown unchecked with the original as cause; the swapped-out
         // entries are not put back.
         throw new IfsRuntimeException(e, "Error when spooling Application Message Statistics: &1", e.getMessage());
      }
   }
}
