// Stand-in for the IFS vendor framework class ifs.fnd.log.Logger, written from its callers in IFS Connect.
package ifs.fnd.log;

import ifs.fnd.util.Str;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Logger with public level flags (callers test "if (log.debug) ..."). Messages hold placeholders &1..&n
 * filled with String.valueOf of the parameters; a surplus Throwable parameter is printed with its stack.
 * Output goes through java.util.logging (logger "ifs.fnd.log.&lt;name&gt;", written to System.err).
 * The logger belongs to the thread that created it; while the thread check is on, use from another
 * thread is reported once (at trace level).
 */
public class Logger
{
   private static final java.util.logging.Logger ROOT = createRoot();

   public boolean debug;
   public boolean trace;
   public boolean info;
   public boolean warning;

   private final String name;
   private final java.util.logging.Logger out;
   private final Thread owner = Thread.currentThread();
   private volatile boolean threadCheck = true;
   private volatile boolean foreignUseReported;
   private volatile UUID lastErrorId;

   Logger(String name, boolean classLogger, int level)
   {
      this.name = name;
      this.out = java.util.logging.Logger.getLogger(ROOT.getName() + "." + (classLogger ? "class." : "") + name);
      setLevel(level);
   }

   final void setLevel(int level)
   {
      warning = level >= LogMgr.WARNING;
      info = level >= LogMgr.INFO;
      trace = level >= LogMgr.TRACE;
      debug = level >= LogMgr.DEBUG;
   }

   public void performThreadCheck(boolean check)
   {
      threadCheck = check;
      if (check)
         foreignUseReported = false;
   }

   public UUID getLastErrorId()
   {
      return lastErrorId;
   }

   public void error(String msg, Object... params)
   {
      write(LogMgr.ERROR, null, null, msg, params);
   }

   public void error(Throwable t, String msg, Object... params)
   {
      write(LogMgr.ERROR, t, null, msg, params);
   }

   public void error(Throwable t)
   {
      write(LogMgr.ERROR, t, null, String.valueOf(t));
   }

   public void warning(String msg, Object... params)
   {
      if (warning)
         write(LogMgr.WARNING, null, null, msg, params);
   }

   public void warning(Throwable t, String msg, Object... params)
   {
      if (warning)
         write(LogMgr.WARNING, t, null, msg, params);
   }

   public void info(String msg, Object... params)
   {
      if (info)
         write(LogMgr.INFO, null, null, msg, params);
   }

   public void info(Throwable t, String msg, Object... params)
   {
      if (info)
         write(LogMgr.INFO, t, null, msg, params);
   }

   public void trace(String msg, Object... params)
   {
      if (trace)
         write(LogMgr.TRACE, null, null, msg, params);
   }

   public void trace(Throwable t, String msg, Object... params)
   {
      if (trace)
         write(LogMgr.TRACE, t, null, msg, params);
   }

   public void debug(String msg, Object... params)
   {
      if (debug)
         write(LogMgr.DEBUG, null, null, msg, params);
   }

   public void debug(Throwable t, String msg, Object... params)
   {
      if (debug)
         write(LogMgr.DEBUG, t, null, msg, params);
   }

   public void debug(Tags tags, String msg, Object... params)
   {
      if (debug && LogMgr.getConfig().isTagEnabled(tags))
         write(LogMgr.DEBUG, null, tags, msg, params);
   }

   public void debug(Throwable t, Tags tags, String msg, Object... params)
   {
      if (debug && LogMgr.getConfig().isTagEnabled(tags))
         write(LogMgr.DEBUG, t, tags, msg, params);
   }

   /** Raw text (protocol traces), written at debug level without placeholder processing. */
   public void log(String text)
   {
      if (debug)
         publish(LogMgr.DEBUG, text, null);
   }

   private void write(int level, Throwable t, Tags tags, String msg, Object... params)
   {
      int count = params == null ? 0 : params.length;
      String[] strParams = new String[count];
      Throwable thrown = t;
      for (int i = 0; i < count; i++)
      {
         Object p = params[i];
         strParams[i] = String.valueOf(p);
         if (thrown == null && p instanceof Throwable && (msg == null || !msg.contains("&" + (i + 1))))
            thrown = (Throwable) p;
      }
      StringBuilder text = new StringBuilder();
      if (tags != null)
         text.append('[').append(tags).append("] ");
      text.append(Str.formatMessage(msg, strParams));
      if (level == LogMgr.ERROR)
      {
         UUID id = UUID.randomUUID();
         lastErrorId = id;
         text.append(" [Error ID: ").append(id).append(']');
      }
      publish(level, text.toString(), thrown);
   }

   private void publish(int level, String text, Throwable thrown)
   {
      Thread current = Thread.currentThread();
      if (threadCheck && trace && current != owner && !foreignUseReported)
      {
         foreignUseReported = true;
         publish(LogMgr.TRACE, "Logger '" + name + "' of thread [" + owner.getName() + "] is used by thread ["
               + current.getName() + "] without performThreadCheck(false)", null);
      }
      LogRecord rec = new LogRecord(toJulLevel(level), text);
      rec.setLoggerName(out.getName());
      rec.setThrown(thrown);
      rec.setParameters(new Object[]{LogMgr.levelName(level), name, current.getName()});
      out.log(rec);
   }

   private static Level toJulLevel(int level)
   {
      switch (level)
      {
         case LogMgr.ERROR:   return Level.SEVERE;
         case LogMgr.WARNING: return Level.WARNING;
         case LogMgr.INFO:    return Level.INFO;
         case LogMgr.TRACE:   return Level.FINE;
         default:             return Level.FINEST;
      }
   }

   private static java.util.logging.Logger createRoot()
   {
      java.util.logging.Logger root = java.util.logging.Logger.getLogger("ifs.fnd.log");
      root.setUseParentHandlers(false);
      root.setLevel(Level.ALL);
      Handler handler = new ConsoleHandler();
      handler.setLevel(Level.ALL);
      handler.setFormatter(new Formatter()
      {
         @Override
         public String format(LogRecord rec)
         {
            Object[] p = rec.getParameters();
            StringBuilder buf = new StringBuilder(128);
            buf.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(rec.getMillis()))).append(' ');
            if (p != null && p.length == 3)
               buf.append(p[0]).append(" [").append(p[2]).append("] ").append(p[1]).append(": ").append(rec.getMessage());
            else
               buf.append(rec.getLevel()).append(' ').append(rec.getLoggerName()).append(": ").append(formatMessage(rec));
            buf.append(System.lineSeparator());
            if (rec.getThrown() != null)
            {
               StringWriter sw = new StringWriter();
               rec.getThrown().printStackTrace(new PrintWriter(sw));
               buf.append(sw);
            }
            return buf.toString();
         }
      });
      root.addHandler(handler);
      return root;
   }
}
