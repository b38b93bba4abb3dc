/*
 * Tests the transformer factory. Small transformer classes are compiled at run time with the
 * system Java compiler, some are packed into in-memory jars, and XSL stylesheets are added; all
 * are stored as TRANSFORMERS configurations with file content in a test database. After db.load(),
 * text and byte data are run through the factory by instance name. Each test must do every store
 * call before load and every transform after it. The per-test temp directory holds the sources and
 * classes, so a class compiled earlier can be referred to by a later compile.
 */
package ifs.fnd.connect.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.ConnectDb;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformerFactoryTest
{
   private static final Logger LOG = LogMgr.getIntegrationLogger();

   /**
    * JUnit gives each test method a new directory, so both tests can compile a class named Upper
    * without clashing.
    */
   @TempDir
   Path dir;

   /** Compiles one source file against the project classes and returns the class file. */
   private byte[] compile(String className, String source) throws Exception
   {
      // A dotted name maps to folders, so "bin.Util" becomes bin/Util.java and later
      // bin/Util.class.
      Path src = dir.resolve(className.replace('.', '/') + ".java");
      Files.createDirectories(src.getParent());
      Files.writeString(src, source);
      // The classpath is the directory or jar that Transformer was loaded from, so the sources can
      // implement the project's transformer interfaces.
      String cp = new File(Transformer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      // The directory is also on the classpath, which is how bin.Reverse compiles against the
      // earlier bin.Util. A non-zero result fails the test here rather than at the file read.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp + File.pathSeparator + dir, "-d", dir.toString(), src.toString()));
      // Only the top-level class file is returned, so sources must not declare nested or extra
      // classes.
      return Files.readAllBytes(dir.resolve(className.replace('.', '/') + ".class"));
   }

   /**
    * The manifest attribute Transformer-class names the class the factory loads from the jar. A
    * null main class leaves it out, as for the nested library jar and the NO_MAIN case.
    */
   private static byte[] jar(String mainClass, Map<String, byte[]> entries) throws Exception
   {
      Manifest mf = new Manifest();
      mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      if (mainClass != null)
         mf.getMainAttributes().putValue("Transformer-class", mainClass);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (JarOutputStream jar = new JarOutputStream(out, mf))
      {
         for (Map.Entry<String, byte[]> e : entries.entrySet())
         {
            jar.putNextEntry(new JarEntry(e.getKey()));
            jar.write(e.getValue());
         }
      }
      return out.toByteArray();
   }

   private static String text(String transformer, String in) throws Exception
   {
      return TransformerFactory.getTransformerFactory().transform(in, transformer, LOG);
   }

   /**
    * The conditional alone is not a statement expression, so a lambda made only of it could not be
    * a void Executable. Wrapping it in Object.class.cast makes it a method call that works for
    * both the byte[] and the String result. Any exception other than IfsException fails the test.
    */
   private static String error(String transformer, boolean binary)
   {
      TransformerFactory f = TransformerFactory.getTransformerFactory();
      return assertThrows(IfsException.class, () -> Object.class.cast(binary ? f.transform(new byte[1], transformer, LOG) : text(transformer, "<A/>"))).getMessage();
   }

   /**
    * The class sits in the default package unless the caller prefixes a package line. Callers give
    * init a body by replacing "{}", and String.replace changes every occurrence, so a body passed
    * in must not contain "{}".
    */
   private static String transformer(String cls, String iface, String body)
   {
      return "public class " + cls + " implements " + iface + " {\n public void init() throws ifs.fnd.base.IfsException {}\n " + body + "\n}\n";
   }

   /** A TRANSFORMERS instance with its file in connect_transformer. */
   private static void store(ConnectDb db, String name, String type, String fileName, byte[] file) throws Exception
   {
      db.config("TRANSFORMERS", name, type, "TRANSFORMER_FILE", fileName);
      db.sql("INSERT INTO connect_transformer(instance_name, file_name, trans_file_content) VALUES (?, ?, ?)", name, fileName, file);
   }

   @Test
   void xslAndJavaTransformersFromClassAndJarTransformTheData() throws Exception
   {
      // omit-xml-declaration keeps an XML header out of the result, so it can be compared as an
      // exact string.
      String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output omit-xml-declaration=\"yes\"/>"
                   + "<xsl:template match=\"/ORDER\"><INVOICE id=\"{ID}\"/></xsl:template></xsl:stylesheet>";
      // The header is encoded as UTF-16LE, and each byte is read back as one ISO-8859-1 char; for
      // example 'I' becomes the two chars 0x49 and 0x00. When stored with ISO_8859_1 at 108, the
      // file is those UTF-16LE bytes followed by the stylesheet, and test 116 expects the factory
      // to still apply it.
      String stamped = new String("IFS_BINARY_TIMESTAMP2024-01-01 10:00:00#".getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1) + xsl;
      byte[] upper = compile("Upper", transformer("Upper", "ifs.fnd.connect.xml.Transformer",
                             "public String transform(String s) { return s.toUpperCase(); }"));
      byte[] legacy = compile("Legacy", transformer("Legacy", "ifs.fnd.tc.framework.xml.Transformer",
                              "public String transform(String s) { return \"[\" + s + \"]\"; }"));
      byte[] prefix = compile("Prefix", transformer("Prefix", "ifs.fnd.connect.xml.Transformer",
                              "String p; public String transform(String s) { return p + s; }").replace("{}", "{ p = \">\"; }"));
      byte[] util = compile("bin.Util", "package bin; class Util { static byte[] reverse(byte[] b) { byte[] r = new byte[b.length];"
                            + " for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i]; return r; } }");
      byte[] reverse = compile("bin.Reverse", "package bin;\n" + transformer("Reverse", "ifs.fnd.connect.xml.BinaryTransformer",
                               "public byte[] transform(byte[] b) { return Util.reverse(b); }"));
      ConnectDb db = new ConnectDb();
      store(db, "TO_INVOICE", "XslTransformer", "invoice.xsl", xsl.getBytes(StandardCharsets.UTF_8));
      store(db, "STAMPED", "XslTransformer", "invoice.xsl", stamped.getBytes(StandardCharsets.ISO_8859_1));
      store(db, "UPPER", "JavaTransformer", "Upper.class", upper);
      store(db, "LEGACY", "JavaTransformer", "Legacy.class", legacy);
      store(db, "PREFIX", "JavaTransformer", "Prefix.class", prefix);
      // Reverse is at the jar's top level, but Util exists only inside the nested lib/util.jar.
      // Test 120 passing therefore shows that classes are loaded from jars inside the transformer
      // jar.
      store(db, "REVERSE", "JavaTransformer", "reverse.jar",
                     jar("bin.Reverse", Map.of("bin/Reverse.class", reverse, "lib/util.jar", jar(null, Map.of("bin/Util.class", util)))));
      db.load();
      assertEquals("<INVOICE id=\"42\"/>", text("TO_INVOICE", "<ORDER><ID>42</ID></ORDER>"));
      assertEquals("<INVOICE id=\"7\"/>", text("STAMPED", "<ORDER><ID>7</ID></ORDER>"));
      assertEquals("<ORDER/>", text("UPPER", "<order/>"));
      // LEGACY implements the interface from ifs.fnd.tc.framework.xml and is still accepted as a
      // text transformer.
      assertEquals("[a]", text("LEGACY", "a"));
      assertEquals(">a", text("PREFIX", "a"), "the instance that init prepared");
      assertArrayEquals(new byte[] {3, 2, 1}, TransformerFactory.getTransformerFactory().transform(new byte[] {1, 2, 3}, "REVERSE", LOG));
      // A null instance name returns the input unchanged.
      assertEquals("as is", text(null, "as is"));
      RuntimeException e = assertThrows(RuntimeException.class, () -> new ifs.fnd.tc.framework.xml.TransformerFactory(true));
      assertTrue(e.getMessage().startsWith("Class 'ifs.fnd.tc.framework.xml.TransformerFactory' is deprecated"));
   }

   @Test
   void misconfiguredOrMisusedTransformersFail() throws Exception
   {
      byte[] upper = compile("Upper", transformer("Upper", "ifs.fnd.connect.xml.Transformer", "public String transform(String s) { return s; }"));
      byte[] failing = compile("Failing", transformer("Failing", "ifs.fnd.connect.xml.BinaryTransformer",
                               "public byte[] transform(byte[] b) throws ifs.fnd.base.IfsException { throw new ifs.fnd.base.SystemException(\"Bad input\"); }"));
      byte[] noInit = compile("NoInit", transformer("NoInit", "ifs.fnd.connect.xml.Transformer",
                              "public String transform(String s) { return s; }").replace("{}", "{ throw new ifs.fnd.base.SystemException(\"init\"); }"));
      byte[] plain = compile("Plain", "public class Plain { }");
      ConnectDb db = new ConnectDb();
      // The stylesheet is cut off, so only the prefix "Transformer error: " is checked at 144, not
      // the parser's own message.
      store(db, "XSL", "XslTransformer", "a.xsl", "<xsl:stylesheet".getBytes(StandardCharsets.UTF_8));
      store(db, "UPPER", "JavaTransformer", "Upper.class", upper);
      store(db, "FAILING", "JavaTransformer", "Failing.class", failing);
      store(db, "NO_INIT", "JavaTransformer", "NoInit.class", noInit);
      store(db, "PLAIN", "JavaTransformer", "Plain.class", plain);
      store(db, "NO_MAIN", "JavaTransformer", "x.jar", jar(null, Map.of("Upper.class", upper)));
      store(db, "PERL", "PerlTransformer", "a.pl", new byte[] {1});
      db.load();
      assertTrue(error("XSL", false).startsWith("Transformer error: "));
      assertEquals("Attempt to use an XSL transformer (XSL) on binary data", error("XSL", true));
      assertEquals("Attempt to use text transformer (UPPER) on binary data", error("UPPER", true));
      assertEquals("Attempt to use binary transformer (FAILING) on text data", error("FAILING", false));
      // An IfsException thrown by transform itself reaches the caller with its own message.
      assertEquals("Bad input", error("FAILING", true));
      // The "init" message from NoInit does not appear; the expected text names only
      // InvocationTargetException.
      assertEquals("Exception InvocationTargetException for transformer NO_INIT", error("NO_INIT", false));
      assertEquals("Class Plain doesn't implement subinterface of JavaTransformer interface", error("PLAIN", false));
      assertEquals("No main class defined for JAR transformer 'NO_MAIN'.", error("NO_MAIN", false));
      assertEquals("Not recognized transformer type 'PerlTransformer'", error("PERL", false));
      // An instance with no configuration fails with MissingConfigException rather than an
      // IfsException.
      assertThrows(ConfigCache.MissingConfigException.class, () -> text("MISSING", "<A/>"));
   }
}
