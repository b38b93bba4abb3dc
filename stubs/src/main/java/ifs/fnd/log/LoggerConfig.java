// Stand-in for the IFS vendor framework class ifs.fnd.log.LoggerConfig, written from its callers in IFS Connect.
package ifs.fnd.log;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Logging properties (java.util.Properties syntax):
 * <pre>
 * level=INFO                    default level of the named loggers (ERROR, WARNING, INFO, TRACE, DEBUG or 1..5)
 * logger.integration=DEBUG      level of a named logger: integration, batch_processor, security
 * class.a.b.Cls$Inner=DEBUG     level of a class logger; class loggers not named are at most INFO
 * tag.ROUTING=off               switches tagged debug output off (on/off)
 * </pre>
 */
public final class LoggerConfig
{
   static final List<String> LOGGER_NAMES = Collections.unmodifiableList(Arrays.asList(
         LogMgr.INTEGRATION, LogMgr.BATCH_PROCESSOR, LogMgr.SECURITY));

   private final int defaultLevel;
   private final Map<String, Integer> loggerLevels = new HashMap<>();
   private final Map<String, Integer> classLevels = new HashMap<>();
   private final Set<String> disabledTags = new HashSet<>();

   private LoggerConfig(int defaultLevel)
   {
      this.defaultLevel = defaultLevel;
   }

   /** Throws SystemException naming the first invalid entry of the given properties text. */
   public static void validateConfig(String properties) throws IfsException
   {
      parse(properties);
   }

   static LoggerConfig parse(String text) throws SystemException
   {
      Properties props = new Properties();
      try
      {
         props.load(new StringReader(text == null ? "" : text));
      }
      catch (IOException | IllegalArgumentException e)
      {
         throw new SystemException(e, "Invalid logging properties: &1", e.getMessage());
      }
      String level = props.getProperty("level");
      LoggerConfig cfg = new LoggerConfig(level == null ? LogMgr.INFO : parseLevel("level", level));
      for (String key : props.stringPropertyNames())
      {
         String value = props.getProperty(key);
         if (key.equals("level"))
            continue;
         if (key.startsWith("logger."))
         {
            String name = key.substring("logger.".length());
            if (!LOGGER_NAMES.contains(name))
               throw new SystemException("Invalid logging property '&1': unknown logger '&2' (known: &3)", key, name, String.join(", ", LOGGER_NAMES));
            cfg.loggerLevels.put(name, parseLevel(key, value));
         }
         else if (key.startsWith("class."))
         {
            String name = key.substring("class.".length());
            if (!isBinaryClassName(name))
               throw new SystemException("Invalid logging property '&1': '&2' is not a Java class name", key, name);
            cfg.classLevels.put(name, parseLevel(key, value));
         }
         else if (key.startsWith("tag.") && key.length() > 4)
         {
            String v = value.trim().toLowerCase();
            if (!v.equals("on") && !v.equals("off"))
               throw new SystemException("Invalid logging property '&1': value '&2' must be on or off", key, value);
            if (v.equals("off"))
               cfg.disabledTags.add(key.substring(4).toUpperCase());
         }
         else
            throw new SystemException("Invalid logging property '&1': unknown property", key);
      }
      return cfg;
   }

   private static int parseLevel(String key, String value) throws SystemException
   {
      int level = LogMgr.levelOf(value);
      if (level < 0)
         throw new SystemException("Invalid logging property '&1': unknown level '&2'", key, value);
      return level;
   }

   private static boolean isBinaryClassName(String name)
   {
      if (name.isEmpty())
         return false;
      for (String part : name.split("[.$]", -1))
      {
         if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
            return false;
         for (int i = 1; i < part.length(); i++)
            if (!Character.isJavaIdentifierPart(part.charAt(i)))
               return false;
      }
      return true;
   }

   static LoggerConfig defaults()
   {
      return new LoggerConfig(LogMgr.INFO);
   }

   int levelOf(String name, boolean classLogger)
   {
      Integer level = (classLogger ? classLevels : loggerLevels).get(name);
      if (level != null)
         return level;
      return classLogger ? Math.min(defaultLevel, LogMgr.INFO) : defaultLevel;
   }

   boolean isTagEnabled(Tags tags)
   {
      for (String name : tags.getNames())
         if (disabledTags.contains(name))
            return false;
      return true;
   }
}
