/*
 * Checks that GenerateJsfEntityIns, given a directory, writes the PL/SQL insert scripts
 * JsfEncoding.ins and JsfLocale.ins with charset, alias and locale rows. It also checks that
 * without an argument it prints its usage line. During that call System.out is swapped for an
 * in-memory buffer and restored in a finally block.
 */
package ifs.fnd.connect.gen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateJsfEntityInsTest
{
   @Test
   void writesEncodingAndLocaleFilesAndPrintsUsageWithoutArgument(@TempDir Path dir) throws Exception
   {
      GenerateJsfEntityIns.main(new String[] {dir.toString()});

      String enc = Files.readString(dir.resolve("JsfEncoding.ins"), StandardCharsets.UTF_8);
      assertTrue(enc.contains("INSERT INTO jsf_encoding_tab(name, description, parent_name)"));
      assertTrue(enc.contains("   Ins('UTF-8', 'UTF-8', NULL);"), "a charset row with a NULL parent");
      assertTrue(enc.contains("'Alias for UTF-8', 'UTF-8');"), "an alias row names its charset");
      assertTrue(enc.contains("Created ' || count_ || ' rows in table JSF_ENCODING_TAB.');"));

      String loc = Files.readString(dir.resolve("JsfLocale.ins"), StandardCharsets.UTF_8);
      assertTrue(loc.contains("   Ins('en-US', 'English (United States)', 'US', 'en', NULL, NULL);"));
      assertTrue(!loc.contains("Ins('und'"), "the undetermined locale is skipped");

      // System.out is saved so it can be put back even if main throws; otherwise later output in
      // the JVM would go into the buffer.
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Autoflush and UTF-8 make the buffer hold every printed line, and it is decoded with the
      // same charset.
      System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
      try
      {
         GenerateJsfEntityIns.main(new String[0]);
      }
      finally
      {
         System.setOut(out);
      }
      assertTrue(buf.toString(StandardCharsets.UTF_8).contains("java ifs.fnd.connect.gen.GenerateJsfEntityIns <dir>"));
   }
}
