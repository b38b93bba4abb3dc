/*
 * Resolves named transformers from configuration, builds and caches them, and runs them over text
 * or byte payloads. Each public transform call goes through getTransformerObject, which returns a
 * cached TransformerObject or reads the TransformersConfig. For an XSL type it keeps the
 * stylesheet bytes found after the offset returned by XMLUtil.getTimestampOffset; for a Java type
 * it loads the class from a class file or JAR through a private ClassLoader, instantiates it,
 * calls init and looks up its transform method. The cache is a concurrent map keyed by transformer
 * name and shared by every caller of the singleton, and removeAll empties it. Static helpers
 * convert names between underscore-separated upper case and mixed case.
 */
package ifs.fnd.connect.xml;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.TransformersConfig;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TransformerFactory
{
   private static final String                             CLASS_EXT     = ".class";
   private static final int                                CLASS_EXT_LEN = CLASS_EXT.length();
   /**
    * Lazily created singleton, set only inside getTransformerFactory while holding the ConfigCache
    * class lock.
    */
   private static TransformerFactory                       transformerFactory = null;
   /**
    * Built transformers keyed by transformer name; an entry stays until removeAll, so
    * configuration changes take effect only after the cache is cleared.
    */
   private final        ConcurrentMap<String, TransformerObject> transformerObjects = new ConcurrentHashMap<>();
   /**
    * One JAXP factory shared by every XSL TransformerObject, which asks it for a new Transformer
    * on each invocation.
    */
   private final        javax.xml.transform.TransformerFactory  javaTrFactory      = XmlUtil.newTransformerFactory();

   protected TransformerFactory()
   {
   }
   /**
    * The next transform of each name re-reads configuration and rebuilds the transformer; objects
    * already fetched by running calls keep working.
    */
   public void removeAll()
   {
      transformerObjects.clear();
   }
   /**
    * An empty transformer name returns the input string unchanged, because the shared path hands
    * the payload back without lookup.
    */
   public String transform(String text, String transformerName, Logger log) throws IfsException, IOException
   {
      TransformerData result = transform(new TransformerData(text), transformerName, true, log);
      return result.text;
   }
   public byte[] transform(byte[] data, String transformerName, Logger log) throws IfsException, IOException
   {
      TransformerData result = transform(new TransformerData(data), transformerName, false, log);
      return result.bytes;
   }
   /**
    * isText tells invokeTransformer which field of data holds the payload and which kind of
    * transformer is allowed to run on it.
    */
   private TransformerData transform(TransformerData data, String transformerName, boolean isText, Logger log) throws IfsException, IOException
   {
      if (log.trace)
      {
         log.trace("Transforming &1 using transformer: &2", new Object[]{isText ? "string" : "bytes", transformerName});
      }

      if (Str.isEmpty(transformerName))
      {
         return data;
      }
      TransformerObject trObj = getTransformerObject(transformerName, log);

      if (trObj == null)
      {
         throw new SystemException("Transformer [&1] is not defined", new String[]{transformerName});
      }

      if (log.debug)
      {
         log.debug("Transformer object fetched");
      }
      return trObj.invokeTransformer(data, isText, log);
   }
   
   private TransformerObject getTransformerObject(String trName, Logger log) throws IfsException
   {
      if (log.trace)
      {
         log.trace("Get transformer = &1", new Object[]{trName});
      }
      // Cache hits return without building anything or touching configuration.
      TransformerObject trObj = transformerObjects.get(trName);

      if (trObj != null)
      {
         return trObj;
      }
      
      if (log.debug)
      {
         log.debug("Instantiate a new transformer from the repository");
      }
      TransformerObject oldObj;
      try
      {
         // Configuration is read only on a cache miss.
         TransformersConfig cfg = ConfigCache.forceInstance().getTransformersConfig(trName);

         if (log.debug)
         {
            log.debug("Configuration of [&1]: TRANSFORMER_FILE (blob) [&2] of size #&3", new Object[]{cfg.type,cfg.fileName,cfg.file.length});
         }
         boolean isXsl;
         // The type string chooses the loading path; it is matched exactly, case included, and any
         // other value fails.
         switch(cfg.type)
         {
           case "XslTransformer":
               isXsl = true;
               break;
            case "JavaTransformer":
               isXsl = false;
               break;
            default:
               if (log.trace)
               {
                  log.trace("Not recognized transformer type '&1'", new Object[]{cfg.type});
               }
               throw new SystemException("Not recognized transformer type '&1'", new String[]{cfg.type});

         }
         trObj = newTransformerObject(cfg.fileName, cfg.file, trName, isXsl, log);
         // Two threads missing at once may both build an object; putIfAbsent keeps whichever was
         // stored first and the return below hands that one to both, so the other is discarded
         // after its init already ran.
         oldObj = transformerObjects.putIfAbsent(trName, trObj);

         if (log.debug)
         {
            log.debug("Transformer added to cache.");
         }

      }
      catch (SystemException|RuntimeException e)
      {
         // Only SystemException and RuntimeException are logged here; both are rethrown unchanged.
         log.error(e, "&1", new Object[] { e.getClass().getSimpleName() });
         throw e;
      }
      return (oldObj == null ? trObj : oldObj);
   }
   private TransformerObject newTransformerObject(String fileName, byte[] file, String trName, boolean isXsl, Logger log) throws SystemException
   {
      if (isXsl)
      {
         if (log.trace)
         {
            log.trace("Stylesheet loaded from database");
         }
         // A zero offset uses the array as is; otherwise the tail is copied, e.g. a 100-byte file
         // with offset 12 gives an 88-byte stylesheet starting at index 12.
         int offset = XMLUtil.getTimestampOffset(file);
         byte[] xsl;

         if (offset == 0)
         {
            xsl = file;
         }
         else
         {
            int len = file.length - offset;
            xsl = new byte[len];
            System.arraycopy(file, offset, xsl, 0, len);
         }

         if (log.debug)
         {
            log.debug("Creating new Transformer using XSL:\n&1\n", new Object[]{xsl});
         }
         // Only the stylesheet bytes are kept; they are compiled again on every invocation.
         return new TransformerObject(trName, xsl, javaTrFactory);
      }

      if (log.trace)
      {
         log.trace("Java transformer loaded from database");
      }
      // Extension examples: "Tr.JAR" gives "jar", "Tr." and a null fileName give null; anything
      // other than "jar" is loaded as a single class file, with a warning unless it is "class".
      int ix = (fileName == null ? -1 : fileName.lastIndexOf('.'));
      String extension = (ix>=0 && ix<fileName.length()-1 ? fileName.substring(ix+1).toLowerCase() : null);
      TransformerLoader trLoader;

      if ("jar".equals(extension))
      {
         trLoader = new TransformerJarLoader(file, trName);
         if (log.debug)
         {
            log.debug("TransformJarLoader created");
         }
      }
      else
      {
         if (log.warning && !"class".equals(extension))
         {
            log.warning("Not recognized extension '&1'. Assuming .class", new Object[]{extension});
         }
         trLoader = new TransformerClassLoader(file, trName);
         if (log.debug)
         {
            log.debug("TransformClassLoader is created");
         }
      }

      try
      {
         // The transformer name doubles as the class name; findClass tries the normal class path
         // first and only then the stored bytes.
         Class clTransform = trLoader.findClass(trName);

         if (log.debug)
         {
            log.debug("Transformer class created");
         }

         // The type is checked before any instance is created, so a wrong class runs none of its
         // code through this path.
         if (!(JavaTransformer.class.isAssignableFrom(clTransform)))
         {
            throw new SystemException("Class &1 doesn't implement subinterface of JavaTransformer interface", new String[]{clTransform.getName()});
         }

         // A public no-argument constructor and a public no-argument init are required; a missing
         // one surfaces as NoSuchMethodException, wrapped below.
         Constructor<JavaTransformer> con = clTransform.getConstructor();
         JavaTransformer tr = con.newInstance();
         Method initMethod = clTransform.getMethod("init");

         initMethod.invoke(tr);

         if (log.debug)
         {
            log.debug("Transformer initiated.");
         }

         // The transform parameter type follows the interface: String for Transformer, byte[]
         // ("[B") for BinaryTransformer; Transformer is tested first, so a class implementing both
         // is treated as text.
         Class[] cl = new Class[1];
         if (tr instanceof Transformer)
         {
             cl[0] = Class.forName("java.lang.String");
         }
         else if (tr instanceof BinaryTransformer)
         {
             cl[0] = Class.forName("[B");
         }
         else
         {
            throw new SystemException("Not supported JavaTransformer type [&1]", new String[]{clTransform.getName()});
         }

         Method trMethod = clTransform.getMethod("transform", cl);
         return new TransformerObject(trName, tr, trMethod);
      }
      catch (ClassNotFoundException|NoSuchMethodException|InstantiationException|IllegalAccessException|InvocationTargetException e)
      {
         log.error(e);
         throw new SystemException(e, "Exception &1 for transformer &2", new String[] {e.getClass().getSimpleName(), trName});
      }
   }
   public static TransformerFactory getTransformerFactory()
   {
      // Locks on ConfigCache.class, so creation shares a monitor with any other code synchronizing
      // on that class.
      synchronized(ConfigCache.class)
      {
         if (TransformerFactory.transformerFactory == null)
         {
            TransformerFactory.transformerFactory = new TransformerFactory();
         }
         return TransformerFactory.transformerFactory;
      }
   }
   public static String toLower(String value)
   {
      return (value != null ? value.toLowerCase() : "");
   }
   /**
    * Example: "ORDER_LINE_NO" becomes "OrderLineNo"; StringTokenizer skips empty tokens, so
    * leading or doubled underscores add nothing, and an empty string gives "".
    */
   public static String toMixedCase(String value)
   {
      if (value == null)
      {
         return "";
      }
      StringBuilder returnValue = new StringBuilder();
      StringTokenizer nameArray = new StringTokenizer(value, "_");
      while (nameArray.hasMoreTokens())
      {
         String tmpValue = nameArray.nextToken().toLowerCase();
         returnValue.append(Character.toUpperCase(tmpValue.charAt(0)))
         .append(tmpValue.substring(1, tmpValue.length()));
      }
      return returnValue.toString();
   }
   /**
    * Example: "ns:orderLineNo" drops the text up to the first colon, inserts "_" before each
    * capital not already after "_", giving "order_Line_No", then upper-cases to "ORDER_LINE_NO";
    * all-upper input, including "", is returned unchanged.
    */
   public static String toIFSXMLCase(String value)
   {
      if (value == null)
      {
         return "";
      }
      if (value.equals(value.toUpperCase()))
      {
         return value;
      }
      StringBuilder outStr = new StringBuilder();
      int startIndex = value.indexOf(":") + 1;

      outStr.append(String.valueOf(value.charAt(startIndex)));
      for (int i = startIndex + 1; i < value.length(); i++)
      {
         if (Character.isUpperCase(value.charAt(i)))
         {
            if (!String.valueOf(value.charAt(i - 1)).equals("_"))
            {
               outStr.append(String.valueOf('_'));
               outStr.append(String.valueOf(value.charAt(i)));
            }
            else
            {
               outStr.append(String.valueOf(value.charAt(i)));
            }
         }
         else
         {
            outStr.append(String.valueOf(value.charAt(i)));
         }
      }
      return outStr.toString().toUpperCase();
   }
   /**
    * Carries one payload: the chosen constructor sets either bytes or text and leaves the other
    * null.
    */
   private static final class TransformerData
   {
      private final byte[] bytes;
      private final String text;

      private TransformerData(byte[] data) {
         this.bytes = data;
         this.text = null;
      }
      private TransformerData(String data) {
         this.text = data;
         this.bytes = null;
      }
   }
   /**
    * Holds either an XSL stylesheet (xslData non-null) or a Java transformer with its reflected
    * transform method; with neither set, invokeTransformer returns the input unchanged.
    */
   private static class TransformerObject
   {
      private final String                   name;
      private final Method                   method;
      private final JavaTransformer          javaTransformer;
      private final byte[]                   xslData;
      private final javax.xml.transform.TransformerFactory javaTrFactory;

      private TransformerObject(String name, byte[] xsl, javax.xml.transform.TransformerFactory factory) 
      {
         this.name = name;
         this.xslData = xsl;
         this.method = null;
         this.javaTransformer = null;
         this.javaTrFactory = factory;
      }
      
      private TransformerObject(String name, JavaTransformer tr, Method method) 
      {
         this.name = name;
         this.javaTransformer = tr;
         this.method = method;
         this.xslData = null;
         this.javaTrFactory = null;
      }
      private TransformerData invokeTransformer(TransformerData data, boolean isText, Logger log) throws IfsException, IOException
      {
         if (xslData == null)
         {
            if (javaTransformer == null)
            {
               return data;
            }
            else
            {
               if (log.debug)
               {
                  log.debug("Performing transformation by using Java class");
               }
               try
               {
                  // Payload kind is checked against the transformer interface before invoking, so
                  // a text transformer never receives bytes and vice versa.
                  if ((javaTransformer instanceof Transformer) && !isText)
                  {
                     throw new SystemException("Attempt to use text transformer (&1) on binary data", new String[]{name});
                  }
                  if ((javaTransformer instanceof BinaryTransformer) && isText)
                  {
                     throw new SystemException("Attempt to use binary transformer (&1) on text data", new String[]{name});
                  }
                  // The payload goes in an explicit Object array so the String or byte[] reaches
                  // transform as its single argument.
                  Object result = method.invoke(javaTransformer, new Object[] {isText ? data.text : data.bytes});
                  // The result is cast to the payload kind of the input; a null return is wrapped
                  // as a null payload.
                  if (isText)
                  {
                     data = new TransformerData((String)result);
                  }
                  else
                  {
                     data = new TransformerData((byte[])result);
                  }
                  if (log.debug)
                  {
                     log.debug("Successfully transformed!");
                  }
                  return data;
               }
               catch (InvocationTargetException ite)
               {
                  // An IfsException thrown by the transformer propagates as is; any other
                  // exception is wrapped with its own message.
                  Throwable t = ite.getTargetException();
                  throw t instanceof IfsException ? (IfsException)t : new SystemException(ite, t.getMessage(), new String[0]);
               }
               catch (IllegalAccessException | IllegalArgumentException e)
               {
                  LogMgr.getIntegrationLogger().error(e);
                  throw new SystemException(e, "Exception &1 for transformer &2", new String[] {e.getClass().getSimpleName(), name});
               }
            }
         }
         else
         {
            if (!isText)
            {
               throw new SystemException("Attempt to use an XSL transformer (&1) on binary data", new String[]{name});
            }
            try {
               ByteArrayInputStream bis = new ByteArrayInputStream(xslData);
               // A fresh Transformer is built from the stylesheet on every call, since JAXP
               // Transformer objects are not meant for concurrent use and none is cached.
               javax.xml.transform.Transformer tr = javaTrFactory.newTransformer(new StreamSource(bis));
               if (log.debug)
               {
                  log.debug("Transforming document using XML stylesheet:\n&1\n", new Object[]{data.text});
               }
               // The result document is collected as a string; only text payloads reach this
               // point.
               try (StringWriter sw = new StringWriter();
                  StringReader sr = new StringReader(data.text)) 
               {
                  tr.transform(new StreamSource(sr), new StreamResult(sw));
                  return new TransformerData(sw.toString());
               }
            }
            catch (TransformerException te)
            {
               log.error(te, "Exception while XSL transforming using transformer [&1]", new Object[]{name});
               throw new SystemException(te, "Transformer error: &1", new String[]{te.getMessageAndLocation()});
            }
         }
      }
   }

   /**
    * Base loader: a class reachable by Class.forName wins, and only otherwise do subclasses define
    * it from stored bytes.
    */
   private static abstract class TransformerLoader extends ClassLoader
   {
      protected String transformerName;
      protected String className;

      public Class findClass(String trName) throws ClassNotFoundException
      {
         try
         {
            return Class.forName(trName);
         }
         catch (ClassNotFoundException ex)
         {
            // Load failures from the stored bytes, including LinkageError from malformed class
            // data, are logged and rethrown.
            Logger log = LogMgr.getIntegrationLogger();
            try
            {
               return doFindClass(trName);
            }
            catch (ClassNotFoundException|LinkageError e)
            {
               log.error(e, "Caught &1 for class '&2'.", new Object[]{e.getClass().getSimpleName(),trName});
               throw e;
            }
         }
      }
      protected abstract Class doFindClass(String name) throws ClassNotFoundException;
   }

   private static class TransformerClassLoader extends TransformerLoader
   {
      /**
       * Raw class-file bytes as stored; defineClass reads them from offset onward.
       */
      private final byte[] javaClass;
      private final int offset;

      private TransformerClassLoader(byte[] in, String trName) throws SystemException
      {
         this.javaClass = in;
         this.transformerName = trName;
         this.className = null;
         this.offset = XMLUtil.getTimestampOffset(in);
      }
      protected Class doFindClass(String name) throws ClassNotFoundException
      {
         // Only the transformer's own name resolves; any other class it asks for that the parent
         // loaders lack fails here.
         if (!transformerName.equals(name))
         {
            throw new ClassNotFoundException("Cannot find class '" + name
                  + "' for transformer '" + transformerName + "'");
         }
         int len = javaClass.length - offset;
         // Passing a null name lets defineClass take the name from the bytes; className records
         // it.
         Class cl = defineClass(null, javaClass, offset, len);
         className = cl.getName();
         return cl;
      }
   }
   private static class TransformerJarLoader extends TransformerLoader
   {
      /**
       * Bytes of every class in the JAR, nested JARs included, keyed by dotted class name.
       */
      private final Map<String, byte[]> transformerClasses = new HashMap<>();

      private TransformerJarLoader(byte[] in, String trName) throws SystemException
      {
         this.transformerName = trName;
         try (
            JarInputStream jis = new JarInputStream(new ByteArrayInputStream(in)))
         {
            Manifest manifest = jis.getManifest();
            Attributes attribs = (manifest==null ? null : manifest.getMainAttributes());
            // The manifest attribute Transformer-class names the class that the transformer name
            // maps to; a JAR without it is rejected before any entry is read.
            className = (attribs==null ? null : attribs.getValue("Transformer-class"));
            if (className==null || className.length()==0)
            {
               throw new SystemException("No main class defined for JAR transformer '&1'.", new String[]{trName});
            }
            loadJar(jis);
         }
         catch (IOException e)
         {
            Logger log = LogMgr.getIntegrationLogger();
            log.error(e, "IOException when loading JAR transformer '&1'.", new Object[]{trName});
            throw new SystemException(e,  "IOException when loading JAR transformer '&1': &2",
                  new String[]{trName, e.toString()});
         }
      }
      private void loadJar(JarInputStream jis) throws IOException
      {
         ZipEntry zip;
         // Nested JARs are read recursively; a later entry with the same class name overwrites an
         // earlier one.
         while((zip = jis.getNextEntry()) != null)
         {
            String name = zip.getName();
            if (name.endsWith(CLASS_EXT))
            {
               transformerClasses.put(convert(name), getContent(jis));
            }
            else if (name.endsWith(".jar"))
            {
               byte[] b = getContent(jis);
               try (JarInputStream jiis = new JarInputStream(new ByteArrayInputStream(b)))
               {
                  loadJar(jiis);
               }
            }
         }
      }
      private byte[] getContent(JarInputStream jis) throws IOException
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte[] data = new byte[1024];
         int c;
         // Reads the current entry only; read returns -1 at the end of that entry, not of the
         // whole JAR.
         while((c = jis.read(data, 0, data.length)) != -1)
         {
            baos.write(data, 0, c);
         }
         return baos.toByteArray();
      }
      private String convert(String path)
      {
         // Example: "com/x/Tr.class" becomes "com.x.Tr".
         String dotted = path.replace('/', '.');
         return dotted.substring(0, dotted.length()-CLASS_EXT_LEN);
      }
      protected Class doFindClass(String name) throws ClassNotFoundException
      {
         // The transformer name maps to the manifest class, e.g. "MyTr" looks up "com.x.Tr"; other
         // names are looked up directly, so classes the transformer refers to load from the same
         // JAR.
         String sName = (transformerName.equals(name) ? className : name);
         byte[] data = transformerClasses.get(sName);
         if (data==null || data.length==0)
         {
            throw new ClassNotFoundException("Cannot find class '" + name
                  + "' for JAR transformer '" + transformerName + "'");
         }
         return defineClass(null, data, 0, data.length);
      }
   }
}
