/*
 * Writes two PL/SQL scripts into a given directory. One refills jsf_encoding_tab from the JVM's
 * available charsets and their aliases, and the other refills jsf_locale_tab from its available
 * locales. main passes the directory to generate, which builds one JsfEntity subclass per table
 * and calls generateInsFile on it. That method spools a common header, lets the subclass write a
 * DECLARE block with an Ins procedure, a DELETE of the table and one Ins call per row, then writes
 * a common footer that closes the block and commits. Each writer is closed by try-with-resources
 * before the next file is started.
 */
package ifs.fnd.connect.gen;

import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Generates SQL files containing JSF encoding and locale data.
 * The purpose of the files is to pass the JSF data to the database
 * with the objective to initialize <b>jsf_encoding_tab</b> and <b>jsf_locale_tab</b> tables.
 * The tables can have different content in different runtimes, depending on the underlying JVM.
 */
public class GenerateJsfEntityIns
{
   /**
    * Base for one generated script: owns the output file writer, keeps the per-file row count and
    * the set of keys already written, and supplies the header, footer and value quoting used for
    * both tables.
    */
   private abstract class JsfEntity implements AutoCloseable
   {
      /**
       * Locale.US keeps the Generated timestamp in the header independent of the JVM default
       * locale.
       */
      private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      private final File file;
      private final String tableName;
      private final BufferedWriter writer;

      /**
       * Counts rows actually written, excluding skipped duplicates; it is only printed to the
       * console, while the script counts its own inserts in count_ when it runs.
       */
      protected int rowCount = 0;
      /**
       * Keys already spooled in this file; a repeated add returns false and the row is skipped
       * instead of producing a second INSERT for the same key.
       */
      protected final Set keys = new HashSet();

      /**
       * The writer is opened here, so the file is created as soon as the object is built and
       * callers must close it, which generate does through try-with-resources.
       */
      JsfEntity(String dir, String fileName, String tableName) throws IOException
      {
         this.file = new File(dir, fileName);
         this.writer = IoUtil.newBufferedWriter(file);
         this.tableName = tableName;
      }

      @Override
      public void close() throws IOException
      {
         if (writer != null)
            writer.close();
      }

      protected void spool(String text) throws IOException
      {
         writer.write(text);
      }

      protected void spoolLine(String line) throws IOException
      {
         spool(line);
         writer.newLine();
      }

      /**
       * The header is plain SQL comments plus SET SERVEROUTPUT ON, which lets the Dbms_Output line
       * from the footer be shown when the script runs.
       */
      private void spoolFileHeader() throws IOException
      {
         System.out.println("Generating file " + file.getCanonicalPath());
         spoolLine("--");
         spoolLine("-- File:         " + file.getName());
         spoolLine("-- Generated:    " + fmt.format(new Date()));
         spoolLine("-- Java Version: " + System.getProperty("java.version"));
         spoolLine("--");
         spoolLine("SET SERVEROUTPUT ON");
         spoolLine("");
      }

      /**
       * Must follow spoolRows, since it ends the PL/SQL block that spoolRows opened with DECLARE
       * and BEGIN; the lone slashes execute the block and then the COMMIT.
       */
      private void spoolFileFooter() throws IOException
      {
         spoolLine("");
         spoolLine("   Dbms_Output.Put_Line('" + file.getName() + ": Created ' || count_ || ' rows in table " + tableName + ".');");
         spoolLine("END;");
         spoolLine("/");
         spoolLine("COMMIT;");
         spoolLine("/");

         System.out.println("   generated " + rowCount + " rows.");
      }

      /**
       * Writes one argument of an Ins call, preceded by a comma unless it is the first; values
       * Str.isEmpty reports as empty become NULL, others are quoted, e.g. O'Brien becomes
       * 'O''Brien'.
       */
      private void spoolValue(String value, boolean first) throws IOException
      {
         if (!first)
            spool(", ");
         // single quotes are doubled to keep the SQL literal intact
         spool(Str.isEmpty(value) ? "NULL" : "'" + value.replace("'", "''") + "'");
      }

      protected void spoolFirstValue(String value) throws IOException
      {
         spoolValue(value, true);
      }

      protected void spoolValue(String value) throws IOException
      {
         spoolValue(value, false);
      }

      abstract void spoolRows() throws IOException;

      /**
       * Header, rows and footer must come in this order, since the footer closes the block that
       * spoolRows opens.
       */
      void generateInsFile() throws IOException
      {
         spoolFileHeader();
         spoolRows();
         spoolFileFooter();
      }
   }

   private class JsfEncoding extends JsfEntity
   {
      JsfEncoding(String dir, String fileName, String tableName) throws IOException
      {
         super(dir, fileName, tableName);
      }

      /**
       * Writes one Ins(name, description, parent) call unless the name was already written in this
       * file.
       */
      private void spoolEncodingRow(String name, String description, String parentName) throws IOException
      {
         if (keys.add(name))
         {
            spool("   Ins(");
            spoolFirstValue(name);
            spoolValue(description);
            spoolValue(parentName);
            spoolLine(");");
            rowCount++;
         }
         else
            System.out.println("   skipped duplicate: " + name);
      }

      @Override
      void spoolRows() throws IOException
      {
         spoolLine("DECLARE");
         spoolLine("   count_ INTEGER := 0;");
         spoolLine("");
         spoolLine("   PROCEDURE Ins(name_ VARCHAR2, description_ VARCHAR2, parent_name_ IN VARCHAR2) IS");
         spoolLine("   BEGIN");
         spoolLine("      INSERT INTO jsf_encoding_tab(name, description, parent_name)");
         spoolLine("      VALUES (name_, description_, parent_name_);");
         spoolLine("      count_ := count_ + 1;");
         spoolLine("   END;");
         spoolLine("BEGIN");
         spoolLine("   DELETE jsf_encoding_tab;");
         spoolLine("");

         // Each canonical name is spooled before its aliases, and each alias gets its canonical
         // name as parent; an alias equal to a name already written is skipped, so the first
         // occurrence wins.
         Map<String, Charset> map = Charset.availableCharsets();
         for (Map.Entry<String, Charset> entry : map.entrySet())
         {
            String key = entry.getKey();
            Charset charset = entry.getValue();

            spoolEncodingRow(key, charset.displayName(), null);

            for (String alias : charset.aliases())
               spoolEncodingRow(alias, "Alias for " + key, key);
         }
      }
   }

   private class JsfLocale extends JsfEntity
   {
      JsfLocale(String dir, String fileName, String tableName) throws IOException
      {
         super(dir, fileName, tableName);
      }

      /**
       * Skips the tag "und", which toLanguageTag returns for the root locale, then writes one Ins
       * call per distinct tag; empty country, language, variant or script parts are written as
       * NULL by spoolValue.
       */
      private void spoolLocaleRow(Locale locale) throws IOException
      {
         String tag = locale.toLanguageTag();

         if (tag.equals("und")) return;

         if (keys.add(tag))
         {
            spool("   Ins(");
            spoolFirstValue(tag);
            // The display name is taken in Locale.US so the description column does not depend on
            // the JVM default locale.
            spoolValue(locale.getDisplayName(Locale.US));
            spoolValue(locale.getCountry());
            spoolValue(locale.getLanguage());
            spoolValue(locale.getVariant());
            spoolValue(locale.getScript());
            spoolLine(");");
            rowCount++;
         }
         else
            System.out.println("   skipped duplicate: " + tag);
      }

      @Override
      void spoolRows() throws IOException
      {
         spoolLine("DECLARE");
         spoolLine("   count_ INTEGER := 0;");
         spoolLine("");
         spoolLine("   PROCEDURE Ins(locale_ VARCHAR2, description_ VARCHAR2, country_ IN VARCHAR2, language_ IN VARCHAR2, variant_ IN VARCHAR2, script_ IN VARCHAR2) IS");
         spoolLine("   BEGIN");
         spoolLine("      INSERT INTO jsf_locale_tab(locale, description, country, language, variant, script)");
         spoolLine("      VALUES (locale_, description_, country_, language_, variant_, script_);");
         spoolLine("      count_ := count_ + 1;");
         spoolLine("   END;");
         spoolLine("BEGIN");
         spoolLine("   DELETE jsf_locale_tab;");
         spoolLine("");

         for (Locale locale : Locale.getAvailableLocales())
            spoolLocaleRow(locale);
      }
   }

   /**
    * The encoding script is written and closed before the locale script is opened, so an
    * IOException in the first stops the second from being generated.
    */
   private void generate(String dir) throws IOException
   {
      try (JsfEncoding e = new JsfEncoding(dir, "JsfEncoding.ins", "JSF_ENCODING_TAB"))
      {
         e.generateInsFile();
      }

      try (JsfLocale l = new JsfLocale(dir, "JsfLocale.ins", "JSF_LOCALE_TAB"))
      {
         l.generateInsFile();
      }
   }

   /**
    * Expects exactly one argument, the output directory; any other argument count only prints the
    * usage text.
    */
   public static void main(String[] arg) throws IOException
   {
      if (arg.length == 1)
      {
         new GenerateJsfEntityIns().generate(arg[0]);
         return;
      }

      System.out.println("Usage:\n  java ifs.fnd.connect.gen.GenerateJsfEntityIns <dir>");
   }
}
