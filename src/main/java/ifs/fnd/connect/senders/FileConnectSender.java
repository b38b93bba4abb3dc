/*
 * Writes one main data source to a file on an SMB share through jcifs and returns a UTF-8
 * confirmation message. nativeSend builds an authenticated CIFS context and computes the final
 * path from config.outDir and addrCfg.outFileName. It then either writes straight to that path or
 * writes into a temp directory and moves the file afterwards. The fields lockFile, outFileNameStr
 * and cifsContext carry per-send state between the helpers, so the helpers work only after
 * nativeSend has set them. On a name clash a random UUID is inserted before the extension, unless
 * overwriting in place is allowed.
 */
package ifs.fnd.connect.senders;

import ifs.fnd.connect.config.FileConnectorSendersConfig;
import ifs.fnd.connect.senders.addrcfg.FileAddressSenderConfig;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataSource;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

class FileConnectSender extends ConnectSender<FileConnectorSendersConfig, FileAddressSenderConfig>
{
   /**
    * Path of the lock file for the current write, or null when none is pending; removeLockFile
    * deletes the file and clears this field.
    */
   private transient String lockFile;
   private transient String outFileNameStr;
   /**
    * Created anew for each send and closed in the finally block of nativeSend.
    */
   private transient CIFSContext cifsContext;

   @Override
   protected byte[] nativeSend(List<DataSource> inputSources) throws ConnectSender.SenderFailureException
   {
      try
      {
         // Must be set first because every SmbFile built by the helpers uses this context.
         cifsContext = getContextWithCredentials();
         // Reset so that a lock path left over from an earlier send is not deleted by
         // removeLockFile.
         lockFile = null;
         outFileNameStr = config.outDir + '/' + addrCfg.outFileName;
         byte[] inData = getMainInData(inputSources, 1);
         // With writeToDest the data goes directly to its final path; otherwise it goes to the
         // temp directory and is moved afterwards.
         String fileName = config.writeToDest ? outFileNameStr : getTempFileName();
         // The returned name may carry an inserted UUID, so it replaces fileName before the move.
         fileName = sendDataToFile(inData, fileName);
         if (!config.writeToDest)
         {
            moveToDestDir(fileName);
         }
         // The message names the configured file even when a UUID was added to the actual name.
         String returnMessage = "File '" + addrCfg.outFileName + "' has been created";
         if (log.debug)
         {
            log.debug(returnMessage);
         }
         return Str.getUtf8Bytes(returnMessage);
      }
      catch (CIFSException e)
      {
         // Only the context setup throws CIFSException here, because the helpers wrap their own IO
         // errors in TemporaryFailureException.
         throw new ConnectSender.TemporaryFailureException(e, "Failed to initialize CIFSContext with credentials");
      }
      finally
      {
         try
         {
            if (cifsContext != null)
            {
               cifsContext.close();
            }
         }
         catch (CIFSException e)
         {
            // Close errors are only logged, so they do not replace the result or the exception of
            // the send.
            log.error(e, e.getMessage());
         }
      }
   }

   private String sendDataToFile(byte[] inData, String fileName) throws TemporaryFailureException
   {
      try(SmbFile smbFile = new SmbFile(fileName, cifsContext))
      {
         // Renames when the file exists and either a temp file is being written or overwrite is
         // off. With writeToDest=true and overwrite=true the existing file is written in place.
         // With writeToDest=false, "a.xml" becomes "a_<uuid>.xml".
         boolean shouldChangeFileName = smbFile.exists() && (!config.writeToDest || !config.overwrite);
         if (shouldChangeFileName)
         {
            fileName = addGuid(fileName);
         }
         // The lock file exists while the data is written and is removed only after the write
         // succeeds.
         createLockFile(fileName);
         saveMessageToFile(inData, fileName);
         removeLockFile();
      }
      catch (IOException e)
      {
         throw new ConnectSender.TemporaryFailureException(e, "Error while sending data to file");
      }
      return fileName;
   }

   private void saveMessageToFile(byte[] inData, String fileName) throws IOException
   {
      try (SmbFile changedSmbFile = new SmbFile(fileName, cifsContext);
           OutputStream outputStream = changedSmbFile.getOutputStream())
      {
         if (log.debug)
            log.debug("Saving message to file: [&1]", changedSmbFile.getCanonicalPath());
         outputStream.write(inData);
      }
   }

   /**
    * Runs only when config.createLockFile is set; the lock name is the data file name plus
    * ".LOCK", for example "a.xml.LOCK".
    */
   private void createLockFile(String fileName) throws TemporaryFailureException
   {
      if (config.createLockFile)
      {
         lockFile = fileName + ".LOCK";

         // The local SmbFile shadows the field, so this.lockFile refers to the path string set
         // just above.
         try (SmbFile lockFile = new SmbFile(this.lockFile, cifsContext))
         {
            if (log.debug)
               log.debug("Creating lock file: [&1]", lockFile.getCanonicalPath());
            lockFile.createNewFile();
         }
         catch (IOException e)
         {
            throw new ConnectSender.TemporaryFailureException(e, "Error while creating lock file");
         }
      }
   }

   /**
    * Builds a base context with SMB1 disabled and a minimum version of SMB 2.0.2, then derives a
    * context that carries NTLM credentials with an empty domain. The base context is closed in the
    * finally block after the derived context has been obtained.
    */
   private CIFSContext getContextWithCredentials() throws CIFSException
   {
      Properties properties = new Properties();
      properties.setProperty("jcifs.smb.client.disableSMB1", "true");
      properties.setProperty("jcifs.smb.client.minVersion", "SMB202");
      properties.setProperty("jcifs.smb.client.strictResourceLifecycle", "true");

      BaseContext context = null;
      try
      {
         context = new BaseContext(new PropertyConfiguration(properties));
         return context.withCredentials(new NtlmPasswordAuthenticator("",
                 config.userName, config.password));
      }
      finally
      {
         try
         {
            if (context != null)
            {
               context.close();
            }
         }
         catch (CIFSException e)
         {
            log.error(e, e.getMessage());
         }
      }
   }

   private String getTempFileName() throws TemporaryFailureException
   {
      try
      {
         String tempFileDirName = generateTempFileDirName();

         try (SmbFile tempSmbFile = new SmbFile(tempFileDirName, cifsContext))
         {
            if (!tempSmbFile.exists())
            {
               createDirectory(tempSmbFile);
            }
            return tempSmbFile.getCanonicalPath() + "/" + addrCfg.outFileName;
         }
      }
      catch (IOException e)
      {
         throw new ConnectSender.TemporaryFailureException(e, "Error while generating temp file name");
      }
   }

   private String generateTempFileDirName()
   {
      // Falls back to outDir when tempDir is empty.
      return (!Str.isEmpty(config.tempDir) ? config.tempDir : config.outDir) + "/temp/temp_filesender";
   }

   private void createDirectory(SmbFile smbFile) throws SmbException
   {
      if (log.debug)
         log.debug("Creating directory: [&1]", smbFile.getCanonicalPath());
      // mkdirs also creates any missing parent directories.
      smbFile.mkdirs();
   }

   private void removeLockFile() throws TemporaryFailureException
   {
      // Does nothing when lock files are disabled, because lockFile then stays null.
      if (Objects.nonNull(lockFile))
      {
         try (SmbFile lockSmbFile = new SmbFile(lockFile, cifsContext))
         {
            if (log.debug)
               log.debug("Deleting lock file: [&1]", lockSmbFile.getCanonicalPath());
            lockSmbFile.delete();
            // Cleared only after a successful delete; if the delete throws, the path is kept.
            lockFile = null;
         }
         catch (IOException e)
         {
            throw new ConnectSender.TemporaryFailureException(e, "Error while removing lock file");
         }
      }
   }

   /**
    * Moves the temp file to its final name in one of three ways. If the target is absent, the file
    * is copied there. If it exists and overwrite is on, the target is replaced. If it exists and
    * overwrite is off, the file is copied under a UUID name. In each case the temp file is deleted
    * after the copy.
    */
   private void moveToDestDir(String tempFileName) throws TemporaryFailureException
   {
      try
      {
         try (SmbFile outSmbFile = new SmbFile(outFileNameStr, cifsContext);
              SmbFile tempSmbFile = new SmbFile(tempFileName, cifsContext))
         {
            if (outSmbFile.exists())
            {
               moveWhenOutFileExists(tempFileName, outSmbFile, tempSmbFile);
            }
            else
            {
               moveTempFileToOutDirectory(tempFileName, tempSmbFile, outFileNameStr);
            }
            if (log.debug)
            {
               log.debug("Successfully moved temporary file to: [&1]", outSmbFile.getCanonicalPath());
            }
         }
      }
      catch (IOException e)
      {
         throw new ConnectSender.TemporaryFailureException(e,
                 "Error while moving temporary file [&1] to out directory", tempFileName);
      }
   }

   private void moveWhenOutFileExists(String tempFileName, SmbFile outSmbFile, SmbFile tempSmbFile) throws IOException
   {
      if (config.overwrite)
      {
         overwriteFile(tempFileName, outSmbFile, tempSmbFile);
      }
      else
      {
         moveTempFileToOutDirectory(tempFileName, tempSmbFile, addGuid(outFileNameStr));
      }
   }

   private void overwriteFile(String tempFileName, SmbFile outSmbFile, SmbFile tempSmbFile) throws SmbException
   {
      if (log.debug)
      {
         log.debug("Overwriting temp file [&1] to out directory", tempFileName);
      }
      // The target is deleted before the copy, so it is absent until copyTo completes; the temp
      // file is removed last.
      outSmbFile.delete();
      tempSmbFile.copyTo(outSmbFile);
      tempSmbFile.delete();
   }

   private void moveTempFileToOutDirectory(String tempFileName, SmbFile tempSmbFile, String outFileName) throws IOException
   {
      if (log.debug)
      {
         log.debug("Moving temp file [&1] to out directory", tempFileName);
      }
      try (SmbFile changedSmbFile = new SmbFile(outFileName, cifsContext))
      {
         tempSmbFile.copyTo(changedSmbFile);
         tempSmbFile.delete();
      }
   }

   /**
    * Inserts "_<uuid>" before the last dot in the whole path, for example "dir/a.xml" becomes
    * "dir/a_<uuid>.xml". Without any dot the UUID is appended at the end.
    */
   private String addGuid(String fileName)
   {
      int dotIndex = fileName.lastIndexOf('.');
      if (dotIndex < 0)
         dotIndex = fileName.length();
      return fileName.substring(0, dotIndex) + "_" + UUID.randomUUID().toString() + fileName.substring(dotIndex);
   }
}
