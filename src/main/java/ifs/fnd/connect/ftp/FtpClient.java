package ifs.fnd.connect.ftp;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpClient implements AutoCloseable {

   private static final long KEEP_ALIVE_TIMEOUT = 300;

   private transient int timeout = ConfigCache.getProperty("ifs.ftpClientTimeout", 500) * 1000;
   private final transient FTPClient ftp;
   private final transient String host;
   private final transient int port;
   private transient String archDir;
   private transient String tempDir;

   private FtpClient(Builder builder, Logger log) throws FTPConnectionClosedException, IOException {

      if (log == null) log = LogMgr.getIntegrationLogger();

      this.host = builder.host;
      this.port = builder.port;
      this.ftp = newFTPClient(builder.protocol, builder.tlsSessionResumption, log);
      if (log.debug) ftp.addProtocolCommandListener(new LoggerCommandListener());

      ftp.setControlKeepAliveTimeout(KEEP_ALIVE_TIMEOUT);
      ftp.setDataTimeout(timeout);
      ftp.setConnectTimeout(timeout);
      ftp.setDefaultTimeout(timeout);

      if (!Str.isEmpty(builder.encoding)) ftp.setControlEncoding(builder.encoding);

      if (port > 0) ftp.connect(host, port);
      else ftp.connect(host);

      int reply = ftp.getReplyCode();
      if (!FTPReply.isPositiveCompletion(reply)) {
         ftp.disconnect();
         throw new IOException("FTP(S) '" + host + "' server refused connection.");
      }

      try {
      if (log.debug) log.debug("Connected to FTP(S) server at [&1:&2].", host, port);
      ftp.setSoTimeout(timeout);
      ftp.setBufferSize(1000);

      if (!ftp.login(builder.username, builder.passwd)) {
         if (log.debug) log.debug("Could not login as '&1'", builder.username);
         throw new IOException("Could not login to FTP(S) server: " + host);
      }

      if (log.debug) {
         String sysType;
         try { sysType = ftp.getSystemType(); } catch (IOException e) { sysType = "<unknown>"; } // NOSONAR
         log.debug("Logged on to remote system: [&1]", sysType);
      }

      // Set binary transfer mode
      if (!ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
         throw new IOException("Could not set file type");
      }

      if (this.ftp instanceof FTPSClient) {
         ((FTPSClient)this.ftp).execPBSZ(0);
         ((FTPSClient)this.ftp).execPROT("P");
      }

      // Passive mode
      if (builder.passive) {
         ftp.enterLocalPassiveMode();
      } else {
         ftp.enterLocalActiveMode();
      }

      ftp.setUseEPSVwithIPv4(builder.useEpsv);

      // Check FTP folders
      if (!Str.isEmpty(builder.targetDir)) {
         createTargetDir(builder.targetDir);
      }

      if (!Str.isEmpty(builder.archDir)) {
         createTargetDir(builder.archDir);
         this.archDir = builder.archDir;
      }

      if (!Str.isEmpty(builder.tempDir)) {
         createTargetDir(builder.tempDir);
         this.tempDir = builder.tempDir;
      }
      } catch (IOException e) {
         ftp.disconnect();
         throw e;
      }
   }


   public FTPFile[] listFiles(String dir, FileNameFilter filter) throws FTPConnectionClosedException, IOException {
      FTPFile[] files = ftp.listFiles(dir, filter);
      int reply = ftp.getReplyCode();
      if (!FTPReply.isPositiveCompletion(reply))
         throw new IOException("Gor error  code #" + reply + " when trying to list files.");
      return files;
   }

   public byte[] readFile(String dir, String file) throws FTPConnectionClosedException, IOException {
      String path = dir + "/" + file;

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (ftp.retrieveFile(path, bos)) return bos.toByteArray();

      if (ftp.listFiles(path).length == 0)
         throw new FileNotFoundException("Could not find file [" + file + "]");

      throw new IOException("The file [" + file + "] could not be retrieved. Reply code: #" + ftp.getReplyCode());
   }

   public void writeFile(String dir, String file, byte[] data) throws FTPConnectionClosedException, IOException {
      String tmpFile = (tempDir != null ? tempDir : dir) + "/" + file + ".part";
      ByteArrayInputStream is = new ByteArrayInputStream(data);
      if (!ftp.storeFile(tmpFile, is))
         throw new IOException("Error while writing to file [" + file + "]");
      if (!ftp.rename(tmpFile, dir + "/" + file))
         throw new IOException("Error while renaming file [" + file + "]");
   }

   public void deleteFile(String dir, String file) throws FTPConnectionClosedException, IOException {
      String path = dir + "/" + file;
      if (archDir != null) {
         if (!ftp.rename(path, archDir + "/" + file + "." + UUID.randomUUID()))
            throw new IOException("Error while renaming file [" + file + "]");
      } else {
         if (!ftp.deleteFile(path) && ftp.listFiles(path).length > 0)
            throw new IOException("Could not delete file [" + file + "]");
      }
   }

   @Override
   public void close() throws IOException {
      if (ftp != null && ftp.isConnected()) {
         try {
            ftp.logout();
         } finally {
            ftp.disconnect();
         }
      }
   }

   private FTPClient newFTPClient(String protocol, boolean tlsSessionResumption, Logger log) throws IOException {
      FTPClient client;
      if (Str.isEmpty(protocol)) {
         if (log.debug) log.debug("Creating new FTPClient");
         client = new FTPClient();
      } else {
         if (log.debug) log.debug("Creating new FTPSClient for protocol [&1]", protocol);
         if(tlsSessionResumption) {
            client = new PatchedFtpsClient();
         } else {
            client = new FTPSClient(protocol);
         }
      }
      return client;
   }

   private void createTargetDir(String dir) throws IOException {
      String pwd = ftp.printWorkingDirectory();
      if (dir.startsWith("/") && !ftp.changeWorkingDirectory("/"))
         throw new IOException("Could not change directory to /");
      StringTokenizer st = new StringTokenizer(dir, "/\\");
      while (st.hasMoreTokens()) {
         String subdir = st.nextToken();
         if (!ftp.changeWorkingDirectory(subdir)) {
            if (!ftp.makeDirectory(subdir))
               throw new IOException("Could not create directory [" + subdir + "]");
            if (!ftp.changeWorkingDirectory(subdir))
               throw new IOException("Could not change directory to [" + subdir + "]");
         }
      }
      if (!ftp.changeWorkingDirectory(pwd))
         throw new IOException("Could not change directory to " + pwd);
   }

   public static class Builder {
      private final transient String host;
      private final transient int port;
      private transient String protocol;
      private transient String username;
      private transient String passwd;
      private transient String encoding;
      private transient boolean passive = true;
      private transient boolean useEpsv;
      private transient String targetDir;
      private transient String archDir;
      private transient String tempDir;

      private transient boolean tlsSessionResumption = false;

      public Builder(String host, int port) {
         if (host == null) throw new IllegalArgumentException("Missing mandatory 'host' argument");
         this.host = host;
         this.port = port;
      }

      public Builder(String host) {
         this(host, 0);
      }

      public void setProtocol(String protocol) {
         this.protocol = protocol;
      }

      public void setUser(String username, String passwd) {
         this.username = username;
         this.passwd = passwd;
      }

      public void setEncoding(String encoding) {
         this.encoding = encoding;
      }

      public void setPassiveMode(boolean passive) {
         this.passive = passive;
      }

      public void useEpsvWithIpv4(boolean useEpsv) {
         this.useEpsv = useEpsv;
      }

      public void setTargetDir(String targetDir) {
         this.targetDir = targetDir;
      }

      public void setArchiveDir(String archDir) {
         this.archDir = archDir;
      }

      public void setTempDir(String tempDir) {
         this.tempDir = tempDir;
      }

      public void setTlsSessionResumption(boolean tlsSessionResumption) { this.tlsSessionResumption = tlsSessionResumption; }

      public FtpClient newFtpClient(Logger log) throws IOException {
         return new FtpClient(this, log);
      }

      public FtpClient newFtpClient() throws IOException {
         return newFtpClient(LogMgr.getIntegrationLogger());
      }
   }

   public static class RemoteFile extends FTPFile {
      public long lastModified() {
         return getTimestamp().getTimeInMillis();
      }
   }

   public static abstract class FileNameFilter implements FTPFileFilter {

      @Override
      public final boolean accept(FTPFile file) {
         if (file == null || !file.isFile()) return false;
         return doAccept(file.getName());
      }

      protected abstract boolean doAccept(String name);
   }

   private static class LoggerCommandListener implements ProtocolCommandListener {
      private final char eolMarker;
      private final boolean directionMarker;

      private LoggerCommandListener(char eolMarker, boolean directionMarker) {
         this.eolMarker = eolMarker;
         this.directionMarker = directionMarker;
      }

      private LoggerCommandListener() {
         this('\u0000', false);
      }

      @Override
      public void protocolCommandSent(ProtocolCommandEvent event) {
         // hide PASS commands
         if (!event.getMessage().contains("PASS")) {
            LogMgr.getIntegrationLogger().log(directionMarker ? "\n< " : "" + event.getMessage());
         } else {
            LogMgr.getIntegrationLogger().log(directionMarker ? "\n< " : "PASS ********");
         }
      }

      @Override
      public void protocolReplyReceived(ProtocolCommandEvent event) {
         LogMgr.getIntegrationLogger().log(directionMarker ? "\n< " : "" + event.getMessage());
      }

      private String getPrintableString(String msg) {
         if (eolMarker == '\u0000') return msg;
         int pos = msg.indexOf("\r\n");
         if (pos > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(msg.substring(0, pos));
            sb.append(eolMarker);
            sb.append(msg.substring(pos));
            return sb.toString();  // NOSONAR
         } else {
            return msg;
         }
      }
   }
}
