/*
 * Reads files from an SMB share as messages through jcifs. nativeInitReader builds one
 * authenticated CIFSContext and makes sure the input directory and the optional archive directory
 * exist, and every later SMB call reuses that context. nativeList returns the input directory's
 * files as "timestamp#canonical-path" ids in sorted order. nativeInitMessage splits one id into
 * the shared filePath and fileName fields, and nativeRead and nativeDelete then act on that file,
 * so nativeInitMessage must run before them. nativeDelete copies the file to the archive
 * directory, when one is set, before deleting it, and nativeClose releases the context.
 */
package ifs.fnd.connect.readers;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.FileConnectorReadersConfig;
import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.jetbrains.annotations.Nullable;

/**
 * FILE Connect reader.
 */
public class FileConnectReader extends ConnectReader<FileConnectorReadersConfig> {

   // set at init-message
   private transient String filePath;
   /**
    * Simple name after the last '/' of filePath; it names the Message and drives the origin.
    */
   private transient String fileName;
   /**
    * Context built once in nativeInitReader; it carries the credentials that every SmbFile in this
    * reader opens with.
    */
   private transient CIFSContext cifsContext;

   @Override
   public void nativeInitReader() throws ReaderFailureException {
      if (log.debug) {
         log.debug("Initializing File Reader [&1]...", config.instance);
      }

      try {
         // A failure to build the context is reported as temporary, so it can be retried, unlike a
         // directory failure below.
         cifsContext = getContextWithCredentials();
      } catch (CIFSException e) {
         throw new TemporaryFailureException(e, "Failed to initialize CIFSContext with credentials");
      }
      // The context must exist before these calls, since both open SmbFile objects with it.
      createInFileDirectory();
      createArchiveDirectory();
   }

   /**
    * Creates the input directory only when it is missing; any IO error, including one from the
    * existence check, becomes a permanent failure.
    */
   private void createInFileDirectory() throws PermanentFailureException {
      try (SmbFile smbFile = new SmbFile(config.inDir, cifsContext)) {
         if (!smbFile.exists()) {
            smbFile.mkdir();
         }
      } catch (IOException e) {
         throw new PermanentFailureException(e, "Error while creating input directory [&1]", config.inDir);
      }
   }

   private void createArchiveDirectory() throws PermanentFailureException {
      // A null or empty archive directory turns archiving off, so nothing is created here and
      // nativeDelete skips the copy.
      if (!Str.isEmpty(config.archDir)) {
         try (SmbFile smbFile = new SmbFile(config.archDir, cifsContext)) {
            if (!smbFile.exists()) {
               smbFile.mkdir();
            }
         } catch (IOException e) {
            throw new PermanentFailureException(e, "Error while creating archive directory [&1]", config.archDir);
         }
      }
   }

   /**
    * @param messageId
    *           The message id back from nativeList in format "timestamp#file-path".
    *           The full path to the file is kept internally,
    *           the simple file name is used for the message.
    */
   @Override
   public void nativeInitMessage(String messageId) {
      if (log.debug) {
         log.debug("Message ID: [&1]", messageId);
      }
      int ix = messageId.indexOf('#');
      filePath = messageId.substring(ix + 1);
      ix = filePath.lastIndexOf('/');
      // Continuing the example, fileName becomes "Notification1.txt"; a path with no '/' is used
      // whole.
      fileName = (ix < 0) ? filePath : filePath.substring(ix + 1);
      if (log.debug) {
         log.debug("Decoded file name [&1]...", fileName);
      }

      // use filename up to any dot, e.g. Notification1 from Notification1.txt
      ix = fileName.indexOf('.');
      // The test is ix > 0 rather than ix >= 0, so a name starting with a dot, such as ".cfg",
      // keeps its full name as origin instead of an empty one.
      setOrigin((ix > 0) ? fileName.substring(0, ix) : fileName);
   }

   @Override
   public List<String> nativeList() throws ReaderFailureException {
      if (log.debug) {
         log.debug("Listing directory [&1]", config.inDir);
      }

      // The TreeSet orders ids as strings, so timestamps of equal digit count sort oldest first,
      // and ties on time fall back to the path.
      final SortedSet<String> fileSet = new TreeSet<>();

      // jcifs treats a URL as a directory only when it ends in '/', so the slash is appended for
      // listing.
      try (SmbFile smbFile = new SmbFile(config.inDir + '/', cifsContext)) {
         String[] list = smbFile.list();
         if (log.debug) {
            log.debug("File List : " + Arrays.toString(list));
         }
         // Each returned SmbFile is closed in addFilesToSet, including subdirectories, which are
         // skipped.
         final SmbFile[] smbFiles = smbFile.listFiles();
         addFilesToSet(fileSet, smbFiles);
      } catch (IOException e) {
         throw new PermanentFailureException(e,"Error while listing directory [&1]", config.inDir);
      }
      return new ArrayList<>(fileSet);
   }

   private void addFilesToSet(SortedSet<String> fileSet, SmbFile[] smbFiles) throws SmbException {
      for (SmbFile file : smbFiles) {
         if (file.isFile()) {
            addFileToMessageList(fileSet, file);
         }
         // Closed for every entry, including ones that are not added.
         file.close();
      }
   }

   private void addFileToMessageList(SortedSet<String> set, SmbFile file) throws SmbException {
      // Read once per file, so a change to this property takes effect on the next listing; it
      // defaults to false, meaning last-modified time.
      final boolean sortByCreatedDate = ConfigCache.getProperty("ifs.fileReaderPickByDateCreated", false);
      if (log.debug) {
         log.debug("Found file [&1]; adding to message list...", file.getName());
      }
         //Change sorting accordingly
         if (sortByCreatedDate) {
            // The canonical path is the full SMB URL, which nativeInitMessage later takes back as
            // filePath.
            set.add(file.createTime() + "#" + file.getCanonicalPath());
         } else {
            set.add(file.lastModified() + "#" + file.getCanonicalPath());
         }
   }

   @Override
   public Message nativeRead() throws ReaderFailureException {
      if (log.debug) {
         log.debug("Reading file [&1]...", fileName);
      }

      // filePath holds the full URL from the id, so the file is opened directly rather than
      // resolved against inDir.
      try (SmbFile smbFile = new SmbFile(filePath, cifsContext)) {
         return readFile(smbFile);
      } catch (FileNotFoundException | NoSuchFileException e) {
         return handleFileNotFoundError(e);
      } catch (InvalidPathException e) {
         throw new PermanentFailureException(e, "Invalid file path: [&1]", filePath);
      } catch (IOException e) {
         // A missing file from jcifs shows up as this NT status, so it gets the same skip-or-fail
         // handling as the two exception types above.
         if (e instanceof SmbException && ((SmbException) e).getNtStatus() == jcifs.smb.NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND)
            return handleFileNotFoundError(e); // jcifs reports a missing file so, never as FileNotFoundException
         throw new TemporaryFailureException(e, "Cannot read the file [&1]", filePath);
      }
   }

   @Nullable
   private Message handleFileNotFoundError(IOException e) throws PermanentFailureException {
      // With ignoreIfNotFound set, null is returned instead of a Message, and deleteFile tolerates
      // the same missing file later.
      if (config.ignoreIfNotFound) {
         if (log.info) {
            log.info(e,"File [&1] not found; Skipping...", filePath);
         }
         return null;
      } else {
         throw new PermanentFailureException(e, "File [&1] not found", filePath);
      }
   }

   private byte[] readSmbFileAsBytes(SmbFile smbFile) throws IOException {
      try (InputStream inputStream = smbFile.getInputStream()) {
         ByteArrayOutputStream bos = new ByteArrayOutputStream( );
         // Reads the whole file into memory in 8 KiB chunks until read returns -1; the try block
         // closes the stream even if a read fails.
         byte[] buffer = new byte[8192]; // 8k buffer
         int bytesRead;
         while ((bytesRead = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, bytesRead);
         }
         return bos.toByteArray();
      }
   }

   private Message readFile(SmbFile smbFile) throws IOException, ReaderFailureException {
      final byte[] fileContentBytes = readSmbFileAsBytes(smbFile);
      if (log.debug) {
         log.debug("File content length: " + fileContentBytes.length);
      }
      Message msg = new Message(fileName);
      // The raw bytes are stored together with the configured default encoding.
      msg.setData(fileContentBytes, config.defEncoding);
      return msg;
   }

   @Override
   public void nativeDelete() throws ReaderFailureException {
      if (log.debug) {
         log.debug("Deleting file [&1]", filePath);
      }
      //Archive copy directory
      if (!Str.isEmpty(config.archDir)) {
         // If the copy fails, the TemporaryFailureException skips the delete, so the file stays in
         // the input directory.
         copyFileToArchiveFolder();
      }
      // Runs after the copy, so an archived file is removed only once its copy succeeded.
      deleteFile();
   }

   @Override
   public void nativeClose() {
      try {
         if (cifsContext != null) {
            // A close error is only logged, so closing never fails the reader.
            cifsContext.close();
         }
      } catch (CIFSException e) {
         log.error(e, e.getMessage());
      }
   }

   private void copyFileToArchiveFolder() throws TemporaryFailureException {
      // A random UUID suffix keeps repeated files with the same name apart, e.g. "a.txt" is
      // archived as "a.txt." followed by a fresh UUID each time.
      try (SmbFile smbFile = new SmbFile(filePath,cifsContext);
           SmbFile archSmbFile = new SmbFile(config.archDir + '/' + smbFile.getName() +  "." + UUID.randomUUID(),cifsContext)) {
         if (log.debug) {
            log.debug("Copying file [&1] to archive directory", filePath);
         }
         smbFile.copyTo(archSmbFile);
      } catch (IOException e) {
         throw new TemporaryFailureException(e, "Could not move file [&1] to archive directory [&2]", filePath, config.archDir);
      }
   }

   private void deleteFile() throws TemporaryFailureException {
      try (SmbFile smbFile = new SmbFile(filePath,cifsContext)) {
         if (log.debug) {
            log.debug("Trying to delete the file...");
         }
         smbFile.delete();
      } catch (IOException e) {
         // Only when ignoreIfNotFound is set is a missing file treated as already gone; any other
         // delete error is temporary.
         if (config.ignoreIfNotFound && e instanceof SmbException && ((SmbException) e).getNtStatus() == jcifs.smb.NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND)
            return; // the file nativeRead skipped as not found
         throw new TemporaryFailureException("Could not delete file [&1]", filePath);
      }
   }

   private CIFSContext getContextWithCredentials() throws CIFSException {
       Properties properties = new Properties();
       // These settings refuse SMB1, require at least SMB 2.0.2, and turn on strict resource
       // lifecycle checks in jcifs.
       properties.setProperty("jcifs.smb.client.disableSMB1", "true");
       properties.setProperty("jcifs.smb.client.minVersion", "SMB202");
       properties.setProperty("jcifs.smb.client.strictResourceLifecycle", "true");
       BaseContext context = null;
       try {
           context = new BaseContext(new PropertyConfiguration(properties));
           // NTLM authentication uses an empty domain with the configured user name and password.
           return context.withCredentials(new NtlmPasswordAuthenticator("", config.userName, config.password));
       } finally {
           try {
               // The base context is closed in the finally block whether or not withCredentials
               // succeeded; a close error is only logged.
               if (context != null) {
                   context.close();
               }
           } catch (CIFSException e) {
               log.error(e, e.getMessage());
           }
       }
   }

}
