// Stand-in for the IFS vendor framework class ifs.fnd.log.LogMgr, written from its callers in IFS Connect.
package ifs.fnd.log;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.service.IfsProperties;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out loggers. As in IFS, a logger belongs to the thread that asked for it (one instance per
 * thread and name). The levels come from the logging properties (see LoggerConfig), read at start from
 * the file named by the system property "ifs.log.config".
 */
public final class LogMgr
{
   public static final int ERROR = 1;
   public static final int WARNING = 2;
   public static final int INFO = 3;
   public static final int TRACE = 4;
   public static final int DEBUG = 5;

   static final String INTEGRATION = "integration";
   static final String BATCH_PROCESSOR = "batch_processor";
   static final String SECURITY = "security";

   private static final String[] LEVEL_NAMES = {"NONE", "ERROR", "WARNING", "INFO", "TRACE", "DEBUG"};

   private static final ThreadLocal<Map<String, Logger>> THREAD_LOGGERS = ThreadLocal.withInitial(HashMap::new);
   private static final LoggerConfig config = initialConfig();

   private LogMgr()
   {
   }

   public static Logger getIntegrationLogger()
   {
      return getLogger(INTEGRATION, false);
   }

   public static Logger getBatchProcessorLogger()
   {
      return getLogger(BATCH_PROCESSOR, false);
   }

   public static Logger getSecurityLogger()
   {
      return getLogger(SECURITY, false);
   }

   /** Class loggers carry debug output of one class; they are not at debug level unless configured. */
   public static Logger getClassLogger(Class<?> cls)
   {
      return getLogger(cls.getName(), true);
   }

   /** Name of the deployed application (server property fnd.applicationName), null if not set. */
   public static String getApplicationName()
   {
      return IfsProperties.getSnapshot().getProperty("fnd.applicationName");
   }

   public static int translateLogLevel(String level) throws IfsException
   {
      int result = levelOf(level);
      if (result < 0)
         throw new SystemException("Unknown log level '&1'. Valid levels are ERROR, WARNING, INFO, TRACE and DEBUG.", level);
      return result;
   }

   static LoggerConfig getConfig()
   {
      return config;
   }

   static String levelName(int level)
   {
      return level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : String.valueOf(level);
   }

   /** The level of a name or number, -1 if unknown. */
   static int levelOf(String level)
   {
      if (level == null)
         return -1;
      String s = level.trim().toUpperCase();
      if (s.equals("WARN"))
         return WARNING;
      for (int i = ERROR; i < LEVEL_NAMES.length; i++)
         if (LEVEL_NAMES[i].equals(s) || String.valueOf(i).equals(s))
            return i;
      return -1;
   }

   private static Logger getLogger(String name, boolean classLogger)
   {
      Map<String, Logger> map = THREAD_LOGGERS.get();
      String key = (classLogger ? "class:" : "") + name;
      Logger logger = map.get(key);
      if (logger == null)
      {
         logger = new Logger(name, classLogger, config.levelOf(name, classLogger));
         map.put(key, logger);
      }
      return logger;
   }

   private static LoggerConfig initialConfig()
   {
      String file = System.getProperty("ifs.log.config");
      if (file == null)
         return LoggerConfig.defaults();
      try
      {
         return LoggerConfig.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
      }
      catch (IOException | SystemException e)
      {
         System.err.println("LogMgr: logging properties " + file + " not used: " + e.getMessage());
         return LoggerConfig.defaults();
      }
   }
}
