/*
 * Turns an attachment specification into DataSource attachments, or into a filled DocDesc when no
 * list is given. createAttachments splits the string on tab, comma and semicolon, and
 * createAttachment reads each token's prefix. "###" marks a PDF from the PDF archive table, "$$$"
 * a stored report fetched as PDF or Excel depending on its name, and anything else a file path
 * whose placeholders the ProcessingContext replaces. Prefixed tokens are split by parseDocDesc,
 * and addAttachment fetches the bytes, sets MIME type and file name, and appends the result.
 * Database failures and unreadable files surface as PermanentFailureException.
 */
package ifs.fnd.connect.process;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.senders.ConnectSender;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;
import ifs.fnd.services.plsqlserver.FndAbstractPlsqlWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

class PrintAttachments
{
    /**
     * Parsed form of one attachment token: attachmentType decides in addAttachment where the bytes
     * come from, and data, mime and fileName are the outputs it fills.
     */
    static class DocDesc
    {
        private String id = null;
        private String printJobId = null;
        private String resultKey = null;
        private String docName = null;
        ConnectMessage.Type attachmentType = ConnectMessage.Type.UNKNOWN;
        byte[] data;
        String mime;
        String fileName;
    }

    /**
     * Used when a print job id is given; the parameters are added to the record in the same order
     * as these markers.
     */
    private static final String PDF_STMT1 = "select pdf " +
            "  from &AO.PDF_ARCHIVE_TAB " +
            " where print_job_id = ? " +
            "   and result_key = ? " +
            "   and id = ?";
    /**
     * Used when the print job id is a single space, matching on result key and id only.
     */
    private static final String PDF_STMT2 = "select pdf " +
            "  from &AO.PDF_ARCHIVE_TAB " +
            " where result_key = ? " +
            "   and id = ?";
    /**
     * Binds the file returned by Archive_API.Get_Excel_Report_File to the REPORT_FILE out
     * parameter.
     */
    private static final String EXCEL_STMT = "BEGIN \n" +
            "  :REPORT_FILE := &AO.Archive_API.Get_Excel_Report_File (:REPORT_ID, :RESULT_KEY);\n" +
            "END;";

    static List<DataSource> createAttachments(final ProcessingContext ctx, String filePath, final Logger log) throws ConnectSender.PermanentFailureException {
        List<DataSource> attachments = new ArrayList<>();
        // Several attachments may be given, separated by tab, comma or semicolon
        StringTokenizer st = new StringTokenizer(filePath, "\t,;");
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            // Each token appends to the shared list; the DocDesc returned per token is not needed
            // here.
            createAttachment(ctx, attachments, token, log);
        }
        return attachments;
    }

    static DocDesc createAttachment(final ProcessingContext ctx, List<DataSource> attachments, String filePath, final Logger log) throws ConnectSender.PermanentFailureException
    {
        final DocDesc docDesc;
        // Example: "###R1#12#345#out.pdf" gives id R1, print job 12, result key 345 and name
        // out.pdf, fetched as PDF.
        if (filePath.startsWith("###")) {
            docDesc = parseDocDesc(filePath, "#");
            docDesc.attachmentType = ConnectMessage.Type.PDF;
            addAttachment(attachments, docDesc, ctx, log);
        }
        else if (filePath.startsWith("$$$")) {
            docDesc = parseDocDesc(filePath, "$");
            // Treated as PDF only when the name ends with PDF in any letter case, e.g.
            // "report.pdf"; a missing or other name means Excel.
            docDesc.attachmentType = (docDesc.docName != null && docDesc.docName.toUpperCase().endsWith(ConnectMessage.Type.PDF.toString())) ? ConnectMessage.Type.PDF : ConnectMessage.Type.XLS;
            addAttachment(attachments, docDesc, ctx, log);
        }
        else {
            // Without a prefix the whole token is a file path, left UNKNOWN so addAttachment takes
            // it from the file system.
            docDesc = new DocDesc();
            docDesc.docName = filePath;
            addAttachment(attachments, docDesc, ctx, log);
        }
        return docDesc;
    }

    private static void addAttachment(final List<DataSource> attachments, final DocDesc docDesc, final ProcessingContext ctx, final Logger log) throws ConnectSender.PermanentFailureException
    {
        // A null list means the caller wants the bytes and name in docDesc instead of a
        // DataSource.
        switch (docDesc.attachmentType) {
            case PDF:
                docDesc.data = getPdfFromTable(docDesc.id, docDesc.printJobId, docDesc.resultKey, log);
                docDesc.mime = "application/octet-stream";
                // Without a document name the file name is built from the result key, e.g. key 345
                // gives ResultKey_345.pdf.
                docDesc.fileName = docDesc.docName != null ? docDesc.docName : "ResultKey_" + docDesc.resultKey + ".pdf";
                if (attachments != null)
                    attachments.add(new AddressProcessor.Data(docDesc.attachmentType, docDesc.data, docDesc.mime, docDesc.fileName));
                break;
            case XLS:
                docDesc.data = getExcelFromTable(docDesc.id, docDesc.resultKey, log);
                docDesc.mime = "application/vnd.ms-excel";
                docDesc.fileName = docDesc.docName != null ? docDesc.docName : "ResultKey_" + docDesc.resultKey + ".xls";
                if (attachments != null)
                    attachments.add(new AddressProcessor.Data(docDesc.attachmentType, docDesc.data, docDesc.mime, docDesc.fileName));
                break;
            case UNKNOWN:
                docDesc.fileName = ctx.replacePlaceholders(docDesc.docName);
                if (attachments != null)
                    attachments.add(new FileDataSource(docDesc.fileName));
                else {
                    final Path path = Paths.get(docDesc.fileName);
                    try {
                        docDesc.data = Files.readAllBytes(path);
                    }
                    catch (IOException exc) {
                        throw new ConnectSender.PermanentFailureException(exc, "Error while reading file [&1]", docDesc.fileName);
                    }
                    // Only the base name is kept, e.g. dir/report.txt becomes report.txt.
                    docDesc.fileName = path.toFile().getName();
                }
                break;
            default:
                // createAttachment only ever sets PDF, XLS or UNKNOWN, so any other type ends
                // here.
                throw new AssertionError();
        }
    }

    /**
     * StringTokenizer skips empty tokens, so the leading delimiters and doubled ones yield no
     * fields; a field must be non-empty, such as a single space, to keep its position. Tokens
     * after the fourth are ignored, and missing ones stay null.
     */
    private static DocDesc parseDocDesc(String desc, String delim)
    {
        final DocDesc docDesc = new DocDesc();
        int ix = 0;
        StringTokenizer st = new StringTokenizer(desc, delim);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            switch (ix) {
                case 0: docDesc.id = token; break;
                case 1: docDesc.printJobId = token; break;
                case 2: docDesc.resultKey = token; break;
                case 3: docDesc.docName = token; break;
            }
            ++ix;
        }
        return docDesc;
    }

    /**
     * resultKey, and printJobId unless it is a single space, must be numeric strings, since both
     * are parsed as Long. Returns the PDF column of the first selected row.
     */
    private static byte[] getPdfFromTable(final String id, String printJobId, final String resultKey, final Logger log) throws ConnectSender.PermanentFailureException
    {
        FndArray arr = new FndArray();
        FndText idAttr = new FndText("ID", id);
        FndInteger keyAttr = new FndInteger("RESULT_KEY", new Long(resultKey));
        FndRecord params = new FndRecord();
        // A blank print job id means the document is looked up by result key and id only
        if(!" ".equals(printJobId)) {
            FndInteger jobId = new FndInteger("PRINT_JOB_ID", new Long(printJobId));
            params.add("PRINT_JOB_ID", jobId, "IN");
        }
        params.add("RESULT_KEY", keyAttr, "IN");
        params.add("ID", idAttr, "IN");
        try {
            // An empty anonymous subclass gives access to the wrapper's execution methods.
            FndAbstractPlsqlWrapper handler = new FndAbstractPlsqlWrapper() {};
            if(" ".equals(printJobId)) {
                handler.executePLSQLSelect(PDF_STMT2, params, arr);
            } else {
                handler.executePLSQLSelect(PDF_STMT1, params, arr);
            }
            FndBinary pdf = (FndBinary) arr.firstElement().getAttribute("PDF");
            return pdf.getValue();
        }
        catch (IfsException e) {
            if (log.debug)
                log.debug(e, "Failed to fetch PDF document: ID = &1, printJobID = &2, key = &3", new Object[] {id, printJobId, resultKey});
            // Any IfsException becomes a permanent failure that carries the id, print job id and
            // result key.
            throw new ConnectSender.PermanentFailureException(e, "Failed to fetch PDF document: ID = &1, printJobID = &2, key = &3", id, printJobId, resultKey);
        }
    }

    /**
     * Runs EXCEL_STMT with REPORT_ID and RESULT_KEY as inputs and returns the bytes left in the
     * REPORT_FILE out parameter; resultKey must be numeric.
     */
    private static byte[] getExcelFromTable(final String id, final String resultKey, final Logger log) throws ConnectSender.PermanentFailureException
    {
        FndText idAttr = new FndText("REPORT_ID", id);
        FndInteger keyAttr = new FndInteger("RESULT_KEY", new Long(resultKey));
        FndRecord params = new FndRecord();
        params.add("REPORT_ID", idAttr, "IN");
        params.add("RESULT_KEY", keyAttr, "IN");
        params.add("REPORT_FILE", new FndBinary(), "OUT");
        try {
            FndAbstractPlsqlWrapper handler = new FndAbstractPlsqlWrapper() {};
            handler.executeQueryMethod(EXCEL_STMT, params);
            FndBinary excel = (FndBinary) params.getAttribute("REPORT_FILE");
            return excel.getValue();
        }
        catch (Exception e) {
            if (log.debug)
                log.debug("Failed to fetch Excel document: ID = &1, key = &2", new Object[] {id, resultKey});
            throw new ConnectSender.PermanentFailureException(e, "Failed to fetch Excel document: ID = &1, key = &2", id, resultKey);
        }
    }
}
