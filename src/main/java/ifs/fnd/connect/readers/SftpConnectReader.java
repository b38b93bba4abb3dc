/*
 * Reads files from one SFTP inbound directory and turns each into a Message. nativeInitReader must
 * run first: it writes the known-hosts file, and for key authentication the private-key file, from
 * stored Base64 blobs to local disk, then builds the client. nativeList returns one
 * "<mtime>#<name>" ID per accepted file. nativeInitMessage parses one such ID into the shared
 * fileName field, which nativeRead and nativeDelete then use. nativeClose releases the client.
 */
package ifs.fnd.connect.readers;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import ifs.fnd.connect.config.SftpConnectorReadersConfig;
import ifs.fnd.connect.ftp.SftpClient;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.service.IfsConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A reader specifically for readers having "SFTP" as reader_type.
 */
public class SftpConnectReader extends ConnectReader<SftpConnectorReadersConfig>
{
   /**
    * Created in nativeInitReader and cleared in nativeClose; every server call goes through it.
    */
   private transient SftpClient sftp;
   /**
    * Set by nativeInitMessage; nativeRead and nativeDelete act on whichever file was initialised
    * last.
    */
   private transient String     fileName;
   
   //===============================================================
   // Reader implementation
   //===============================================================
   
   @Override
   public void nativeInitReader() throws ReaderFailureException
   {
      if (log.debug) log.debug("Initializating SFTP Reader [&1]...", config.instance);
      if (log.debug) log.debug("Building SftpClient at [&1:&2]", config.host, config.port);
           
      try
      {
         SftpClient.Builder builder = new SftpClient.Builder(config.host, config.port);
         
         builder.setInstance(config.instance);
         // The client takes a local file path, so the stored known-hosts blob is written to disk
         // before the builder sees it.
         builder.setKnownHosts(generateKnownHostFileForSftpReader(config.instance, config.knownHosts));
         builder.setPasswordAuthentication(config.passwdAuth);
         builder.setUser(config.username, config.password);
         
         builder.setTargetDir(config.inDir);
         builder.setArchiveDir(config.archDir);
         
         // The block runs only for key authentication, when passwdAuth is false; with password
         // authentication no private-key file is written.
         if (config.passwdAuth) ; else
         {
            builder.setPrvKeyFile(generatePrvKeyFileForSftpReader(config.instance, config.prvKeyFile));
            builder.setPassPhrase(config.passPhrase);
         }
         
         sftp = builder.newSftpClient(log);
      }
      catch (JSchException | SftpException e)
      {
         throw new PermanentFailureException(e, "Error during reader initialization");
      }
   }
   
   @Override
   public void nativeInitMessage(String messageId) throws ReaderFailureException
   {
      if (log.debug) log.debug("Message ID: [&1]", messageId);
      
      // The messageId is composed as follows: <file_modification_time>#<file_name>
      int hashIndex = messageId.indexOf('#');
      // Example: "123#in/order.v1.xml" gives filePath "in/order.v1.xml". With no '#', indexOf
      // returns -1 and the whole ID is kept.
      String filePath = messageId.substring(hashIndex + 1);
      // Uses the local platform separator, so on a '/' system the name from the example is
      // "order.v1.xml".
      int separatorIndex = filePath.lastIndexOf(File.separatorChar);
      fileName = filePath.substring(separatorIndex + 1);
      if (log.debug) log.debug("Decoded file name [&1]...", fileName);
      int dotIndex = fileName.indexOf('.');
      
      // Origin is the text before the first dot ("order" in the example); a name with no dot, or
      // one starting with a dot, is used whole.
      setOrigin(dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName);
   } 
   
   @Override
   public List<String> nativeList() throws ReaderFailureException
   {
      if (log.debug) log.debug("Listing directory [&1]...", config.inDir);
      
      try
      {
         // Only names accepted by selectMessage are listed.
         List<ChannelSftp.LsEntry> files = sftp.listFiles(config.inDir, new SftpClient.FileNameFilter()
         {
            @Override
            protected boolean doAccept(String fileName)
            {
               return selectMessage(fileName);
            }
         });
         
         if (log.debug) log.debug("Number entries in directory [&1]: #&2", config.inDir, files.size());
         
         // The IDs are sorted as strings, so files with the same modification time fall back to
         // file-name order.
         SortedSet<String> set = new TreeSet<>();
         
         for (ChannelSftp.LsEntry file : files)
         {
            String filename = file.getFilename();
            if (log.debug) log.debug("Found file [&1]; adding to message list...", filename);
            // NOTE we will be sorting on FILE MODIFICATION TIME (if that only were nanosecond precision...)
            set.add(file.getAttrs().getMTime() + "#" + filename);
         }
         
         return new ArrayList<>(set);
      }
      catch (SftpException ex)
      {
         throw new PermanentFailureException(ex, ex.getMessage());
      }
   }
   
   @Override
   public Message nativeRead() throws ReaderFailureException
   {
      if (log.debug) log.debug("Reading file [&1]...", fileName);
      
      try
      {
         Message msg = new Message(fileName);
         byte[] data = sftp.readFile(config.inDir, fileName);
         
         if (log.debug) log.debug("Downloaded file size: #&1", data.length);
         msg.setData(data, config.defEncoding);
         
         return msg;
      }
      catch (FileNotFoundException e)
      {
         if (config.ignoreIfNotFound)
         {
            if (log.info) log.info(e, "File [&1] not found; Skipping...", fileName);
            return null;
         }
         else
         {
            throw new PermanentFailureException(e, "File [&1] not found", fileName);
         }
      }
      catch (SftpException | IOException e)
      {
         // Other read errors are reported as temporary, unlike a missing file, which is permanent
         // unless ignored.
         throw new TemporaryFailureException(e, "Error while reading file");
      }
   }
   
   @Override
   public void nativeDelete() throws ReaderFailureException
   {
      if (log.debug) log.debug("Deleting file [&1]...", fileName);
      
      try
      {
         sftp.deleteFile(config.inDir, fileName);
      }
      catch (SftpException e)
      {
         throw new TemporaryFailureException(e, "Error while deleting file");
      }
   }
   
   @Override
   public void nativeClose()
   {
      if (log.debug) log.debug("Closing connection to SFTP server [&1:&2].", config.host, config.port);
      
      // Nulling the client makes a repeated close do nothing.
      if (sftp != null)
      {
         sftp.close();
         sftp = null;
      }
   }
   
   private String generateKnownHostFileForSftpReader(String instance,String fileName) throws com.jcraft.jsch.SftpException
   {
      // The local target is conf/sftp/knownhostfiles/<fileName> under the instance directory. That
      // directory must already exist, because FileOutputStream does not create it.
      String fileDirectory = IfsConstants.IFS_HOME+"/instance/"+IfsConstants.IFS_INSTANCE+"/conf/"+"sftp"+"/"+"knownhostfiles"+"/"+fileName;

      try {
            // The blob is looked up by reader instance, not by file name; fileName only names the
            // local copy.
            byte[] blobFile = ConnectFrameworkStorage.getKnownHostFileBlobForSftpReader(instance);
            createFileInContainer(blobFile, fileDirectory);
            return fileDirectory;
      } catch (Exception e) {
            // Wrapped as an SftpException so that nativeInitReader's catch turns it into a
            // PermanentFailureException.
            throw new com.jcraft.jsch.SftpException(1, "Error generating KnownHostFile for "+instance, e);
      }
   }
   private String generatePrvKeyFileForSftpReader(String instance, String fileName) throws com.jcraft.jsch.SftpException
   {
      // Same layout as the known-hosts file, under prvkeyfiles.
      String fileDirectory = IfsConstants.IFS_HOME+"/instance/"+IfsConstants.IFS_INSTANCE+"/conf/"+"sftp"+"/"+"prvkeyfiles"+"/"+fileName;

      try{
            byte[] blobFile = ConnectFrameworkStorage.getPrvKeyFileBlobForSftpReader(instance);
            createFileInContainer(blobFile, fileDirectory);
            return fileDirectory;
      } catch (Exception e) { 
         throw new com.jcraft.jsch.SftpException(1, "Error generating PrvKeyFile for " + instance, e);
      }
   }
   private void createFileInContainer(byte[] blobFile,String fileDirectory) throws com.jcraft.jsch.SftpException{
      // The stored bytes are Base64 text; the MIME decoder accepts line breaks in it. The decoded
      // raw bytes are what get written.
      blobFile = Base64.getMimeDecoder().decode(new String(blobFile, StandardCharsets.UTF_8));
      File textFile = new File(fileDirectory);

      // The file is created or overwritten on each initialisation.
      try ( OutputStream outputStream = new FileOutputStream(textFile)) {
            outputStream.write(blobFile);
      } catch (Exception e) {
            throw new com.jcraft.jsch.SftpException(1, "Error creating file from the BLOB", e);
      }
   }
}
