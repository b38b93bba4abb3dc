/*
 * Checks that a FILEPATH address option makes the REST sender attach files to a multipart request,
 * and that a PrintAgent task template loads its printer mappings. Each test opens an HttpPeer,
 * which supplies both a database (peer.db) and a local HTTP endpoint. A test seeds the archive
 * tables with plain SQL, routes a message type to a REST address on the peer and inspects the last
 * request the peer captured. The helper part cuts one file's content out of a captured multipart
 * body, so the assertions compare contents by file name rather than by position.
 */
package ifs.fnd.connect.senders;

import static ifs.fnd.connect.senders.HttpPeer.sent;
import static org.junit.jupiter.api.Assertions.*;

import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.PrintAgentTaskTemplatesConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J27 print attachments: the FILEPATH address option adds local files, PDFs of pdf_archive_tab (###...) and Excel
 * reports of Archive_API ($$$...) to a message the REST sender posts to a JDK HTTP server on 127.0.0.1;
 * PrintAgent task templates with their printer mappings.
 */
class PrintAttachmentsTest
{
   /**
    * JUnit creates a fresh directory for each test, and the local file in the FILEPATH option is
    * resolved inside it.
    */
   @TempDir
   Path tmp;

   /** The content of the multipart part of the request that carries the file name. */
   private static String part(String body, String fileName)
   {
      // indexOf gives -1 when no part has this file name, so the assertion then fails and prints
      // the whole body for diagnosis.
      int at = body.indexOf("filename=\"" + fileName + "\"");
      assertTrue(at > 0, fileName + " in\n" + body);
      // The content runs from the blank line that ends the part headers, skipping its four CR LF
      // bytes, up to the CR LF before the next boundary; for notes.txt that yields exactly 'see
      // attached'.
      return body.substring(body.indexOf("\r\n\r\n", at) + 4, body.indexOf("\r\n--", at));
   }

   @Test
   void filePathAttachesLocalFilesArchivedPdfsAndExcelReports() throws Exception
   {
      // The file is written under tmp/test, while FILEPATH names tmp/%INSTANCE%, so the assertion
      // on notes.txt passes only if the sender replaces that placeholder with 'test'.
      Path notes = Files.createDirectories(tmp.resolve("test")).resolve("notes.txt");
      Files.writeString(notes, "see attached");
      try (HttpPeer peer = new HttpPeer())
      {
         // Two rows share id DOC1 and result key 100 but differ in print job, so ###DOC1#6#100
         // must select the job 6 row and not the job 5 row.
         peer.db.sql("INSERT INTO pdf_archive_tab(print_job_id, result_key, id, pdf) VALUES (5, 100, 'DOC1', ?)", "%PDF-job5".getBytes(StandardCharsets.UTF_8));
         peer.db.sql("INSERT INTO pdf_archive_tab(print_job_id, result_key, id, pdf) VALUES (6, 100, 'DOC1', ?)", "%PDF-job6".getBytes(StandardCharsets.UTF_8));
         // A row with a NULL print job, which the blank job field in ###DOC2# #101 must reach.
         peer.db.sql("INSERT INTO pdf_archive_tab(print_job_id, result_key, id, pdf) VALUES (NULL, 101, 'DOC2', ?)", "%PDF-nojob".getBytes(StandardCharsets.UTF_8));
         peer.db.sql("INSERT INTO excel_report_archive_tab(report_id, result_key, report_file) VALUES ('REP1', 7, ?)", "XLS-7".getBytes(StandardCharsets.UTF_8));
         // REP2 is stored in the PDF archive, not in the Excel table, so its lookup has to go
         // there.
         peer.db.sql("INSERT INTO pdf_archive_tab(print_job_id, result_key, id, pdf) VALUES (1, 8, 'REP2', ?)", "%PDF-rep2".getBytes(StandardCharsets.UTF_8));
         // Entries are separated by a semicolon, a comma or a tab. A ### entry is id#job#key with
         // an optional file name, and a $$$ entry carries a report id, a second field, a result
         // key and an optional name. Entries without a name are called ResultKey_<key> with .pdf
         // or .xls.
         String filePath = tmp.resolve("%INSTANCE%").resolve("notes.txt") + ";###DOC1#6#100#invoice.pdf,###DOC2# #101\t$$$REP1$0$7;$$$REP2$1$8$rep2.PDF";
         // Registers a REST sender and a rule that routes message type PRINT to the peer's /print
         // path with the FILEPATH option.
         peer.sender("REST1", "REST").route("PRINT", "transport_connector", "REST", "address_data", peer.url + "/print", "options", "FILEPATH=" + filePath);

         sent("PRINT", HttpPeer.xml("<REPORT/>"));

         // ISO-8859-1 maps each byte to exactly one char, so the binary attachment bytes survive
         // the conversion unchanged.
         String type = peer.last().header("Content-Type"), body = new String(peer.last().body(), StandardCharsets.ISO_8859_1);
         assertTrue(type.startsWith("multipart/form-data"), type);
         assertTrue(body.contains("<REPORT/>"), "the message body goes first");
         assertEquals("see attached", part(body, "notes.txt"), "a local file, its path with placeholders replaced");
         assertEquals("%PDF-job6", part(body, "invoice.pdf"), "by id, print job and result key");
         // No name was given for DOC2, so the attachment is named after its result key.
         assertEquals("%PDF-nojob", part(body, "ResultKey_101.pdf"), "a blank print job: by id and result key");
         assertEquals("XLS-7", part(body, "ResultKey_7.xls"));
         assertEquals("%PDF-rep2", part(body, "rep2.PDF"), "a report named *PDF comes from the PDF archive");

         // Dropping the table and the alias makes both the PDF lookup and the Excel lookup fail on
         // the next send.
         peer.db.sql("DROP TABLE pdf_archive_tab");
         peer.db.sql("DROP ALIAS Archive_API.Get_Excel_Report_File");
         for (String doc : new String[] {"###DOC1#6#100", "$$$REP1$0$7"})
         {
            peer.route(doc, "transport_connector", "REST", "address_data", peer.url + "/print", "options", "FILEPATH=" + doc);
            // Each message must end FAILED instead of being delivered without its attachment.
            assertEquals(MessageStateTypesEnumeration.FAILED, HttpPeer.send(doc, HttpPeer.xml("<REPORT/>")).state.getValue(), "a failed query fails the message");
         }
      }
   }

   @Test
   void printAgentTemplateLoadsItsPrinterMappings() throws Exception
   {
      try (HttpPeer peer = new HttpPeer())
      {
         // The OTHER row belongs to another template, so it must not appear in the loaded map.
         peer.db.sql("INSERT INTO printer_mapping VALUES ('PRINT_AGENT', 'LP1', 'HP_FLOOR2'), ('PRINT_AGENT', 'LP2', 'XEROX'), ('OTHER', 'LP3', 'NONE')");
         peer.db.config("TASK_TEMPLATES", "PRINT_AGENT", "PrintAgent", "QUEUE", "PRINTING", "DEFAULT_LANGUAGE", "sv", "REPORT_FORMATTER_NAME", "RF1");

         PrintAgentTaskTemplatesConfig cfg = ConfigCache.forceInstance().getPrintAgentTaskTemplatesConfig("PRINT_AGENT");

         assertEquals(Map.of("LP1", "HP_FLOOR2", "LP2", "XEROX"), cfg.printers);
         // The language and the formatter come from the DEFAULT_LANGUAGE and REPORT_FORMATTER_NAME
         // parameters of the template row.
         assertEquals("sv RF1", cfg.defLanguage + " " + cfg.reportFormatterName);
      }
   }
}
