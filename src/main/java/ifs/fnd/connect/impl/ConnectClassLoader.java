package ifs.fnd.connect.impl;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Class loader defining Java classes from JAR libraries held in memory.
 */
public class ConnectClassLoader extends ClassLoader
{
   private static final String CLASS_EXT = ".class";
   private static final int CLASS_EXT_LEN = CLASS_EXT.length();

   /**
    * One instance holds the bytecode of every loaded JAR for this JVM.
    */
   private static final ConnectClassLoader loader = new ConnectClassLoader();

   /**
    * Get instance.
    * @return instance of this class loader.
    */
   public static ConnectClassLoader getInstance()
   {
      return loader;
   }

   /**
    * Maps binary class name to bytecode. The first JAR that supplies a name wins, and later copies
    * are ignored.
    */
   private final Map<String, byte[]> classes;
   /**
    * Maps JAR name to resolved class name, or "*" when none was resolved, so a loaded JAR without
    * a class is still found.
    */
   private final Map<String, String> jars;


   /**
    * Private constructor to force use of static method
    * <pre>
    * getInstance()
    * </pre>
    * to get an instance of this class loader.
    */
   private ConnectClassLoader()
   {
      super();

      classes = new HashMap<>();
      jars = new HashMap<>();
   }


   /**
    * Dynamically define class based on given name;
    * used only in conjunction with ClassLoader directly.
    * @param name dynamically defined class name.
    * @return class with given name.
    * @throws ClassNotFoundException in case there is no class based on given name.
    */
   @Override
   protected Class findClass(String name) throws ClassNotFoundException
   {
      Logger log = LogMgr.getIntegrationLogger();

      if (log.debug) log.debug("Trying to define class [&1]", name);

      try
      {
         // Class.forName uses the loader of this class, so classes it can see take precedence over
         // bytes from the JARs.
         return Class.forName(name);
      }
      catch (ClassNotFoundException ex)
      {
         if (log.debug) log.debug("Class [&1] couldn't be loaded by System Class Loader; loading from internal map", name);
      }

      try
      {
         byte[] data = classes.get(name);
         if (data == null || data.length == 0)
            throw new ClassNotFoundException("Cannot find class '" + name + "'");

         // A null name lets defineClass take the class name from the bytecode itself.
         return defineClass(null, data, 0, data.length);
      }
      catch (ClassNotFoundException | LinkageError e)
      {
         log.error(e, "Caught &1 for class '&2'.", e.getClass().getSimpleName(), name);
         throw e;
      }
   }

   /**
    * Load class only.
    * @param name name of the class to load
    * @return class with given name.
    * @throws ClassNotFoundException in case there is no class based on given name.
    */
   @Override
   public Class<?> loadClass(String name) throws ClassNotFoundException
   {
      Logger log = LogMgr.getIntegrationLogger();
      if (log.debug) log.debug("Loading class [&1]...", name);

      // super.loadClass asks the parent first and calls findClass only when the class is not yet
      // loaded.
      return super.loadClass(name);
   }


   /**
    * Check whether the given JAR library has been loaded.
    * @param jarName JAR library name
    * @return true for the loaded JAR library;
    *    false otherwise.
    */
   public boolean isJarLoaded(String jarName)
   {
      return jars.containsKey(jarName);
   }

   /**
    * Load JAR library identified by given name.
    * @param jar byte stream of the JAR library content
    * @param jarName JAR library name
    * @param manifestEntry manifest attribute name to resolve the class name
    * @return name of the resolved class
    * @throws IfsException if the JAR library is empty or cannot be read
    */
   public String loadJarFile(byte[] jar, String jarName, String manifestEntry) throws IfsException
   {
      // This check runs before the cache lookup, so empty bytes fail even for a JAR name already
      // loaded.
      if (jar == null || jar.length == 0)
         throw new SystemException("JAR library [&1] is empty", jarName);

      String className = jars.get(jarName);
      // A repeated name returns the cached result without reading the bytes. New content under the
      // same name is ignored.
      if (className != null)
         return "*".equals(className) ? null : className;

      try (JarInputStream jis = new JarInputStream(new ByteArrayInputStream(jar)))
      {
         if (!Str.isEmpty(manifestEntry))
         {
            Manifest manifest = jis.getManifest();
            Attributes attribs = (manifest == null) ? null : manifest.getMainAttributes();
            // With no manifest, no main attributes or no such attribute, className stays null.
            className = (attribs == null) ? null : attribs.getValue(manifestEntry);
         }

         loadJar(jis);
      }
      catch (IOException e)
      {
         Logger log = LogMgr.getIntegrationLogger();
         log.error(e, "IOException when loading JAR file '&1'.", jarName);
         throw new SystemException(e, "IOException when loading JAR file '&1': &2", jarName, e.toString());
      }

      // The JAR is recorded only after all entries are read. After an IOException a retry parses
      // it again, keeping classes stored before the failure.
      jars.put(jarName, className == null ? "*" : className);

      return className;
   }

   /**
    * Recursively process JAR entries in order to create classes based on them.
    */
   private void loadJar(JarInputStream jis) throws IOException
   {
      while (true)
      {
         ZipEntry zip = jis.getNextEntry();
         if (zip == null)
            break;

         String entryName = zip.getName();

         if (entryName.endsWith(CLASS_EXT))
         {
            // For example, "a/b/C.class" becomes "a.b.C".
            String clsName = entryName.replace('/', '.').substring(0, entryName.length() - CLASS_EXT_LEN);
            if (!classes.containsKey(clsName))
               classes.put(clsName, getContent(jis));
         }
         else if (entryName.endsWith(".jar"))
         {
            // Nested JARs are read fully into memory and processed recursively at any depth.
            byte[] b = getContent(jis);
            try (JarInputStream jiis = new JarInputStream(new ByteArrayInputStream(b)))
            {
               loadJar(jiis);
            }
         }
      }
   }

   /**
    * Convert given JAR stream into byte-array object.
    */
   private byte[] getContent(JarInputStream jis) throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      byte[] data = new byte[1024];

      while (true)
      {
         // Returns -1 at the end of the current entry, not the end of the whole stream.
         int c = jis.read(data, 0, data.length);
         if (c == -1)
            break;

         baos.write(data, 0, c);
      }

      return baos.toByteArray();
   }
}
