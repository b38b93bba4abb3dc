/*
 * Wraps one JSch SSH session and a single SFTP channel to list, read, write and delete remote
 * files, and also offers a command-line tool that writes a known hosts file or a key pair identity
 * file. A Builder gathers the host, port, credentials and directories, and newSftpClient hands it
 * to the private constructor. The constructor connects the session and channel, creates any
 * missing target, archive and temp directories, and keeps the archive and temp paths. writeFile
 * uploads a ".part" file and renames it into place, and deleteFile moves files into the archive
 * directory when one is set. Every remote call shares the one channel and its current directory,
 * so an instance belongs to one thread and must be closed after use.
 */
package ifs.fnd.connect.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A SFTP client based on the JSch library.
 */
public class SftpClient implements AutoCloseable
{
   /**
    * The property is read in seconds and turned into milliseconds for both connect calls, so the
    * default 500 becomes 500000 ms.
    */
   private final transient int timeout = ConfigCache.getProperty("ifs.sftpClientTimeout", 500) * 1000;  // Default timeout: 500 seconds

   /**
    * The session owns the channel, and close disconnects the channel first and then the session.
    */
   private final transient Session session;
   /** This channel is not thread safe; there is only one channel per instance. */
   private final transient ChannelSftp channel;
   /**
    * Stays null unless the builder had a non-empty archive dir, and while null deleteFile removes
    * files instead of moving them.
    */
   private transient String archDir;
   /**
    * Stays null unless the builder had a non-empty temp dir, and while null writeFile stages the
    * ".part" file in the target dir.
    */
   private transient String tempDir;

   // Host key algorithms appended to the ones supported by default
   private static final String MANUALLY_ADDED_HOSTKEY_ALGORITHMS = "ssh-rsa,ssh-dss";

   /**
    * Collects connection settings through setters, where each call overwrites the previous value
    * and only the host is mandatory. Each newSftpClient call opens a separate connection from the
    * same settings.
    */
   public static class Builder
   {
      private final transient String host;
      private final transient int port;

      private transient String instance;
      private transient String knownhosts;
      /**
       * With the default false, the constructor authenticates with the private key file and its
       * passphrase rather than the password.
       */
      private transient boolean passwdAuth = false;
      private transient String username;
      private transient String passwd;
      private transient String prvKeyFile;
      private transient String passPhrase;
      private transient String targetDir;
      private transient String archDir;
      private transient String tempDir;


      /**
       * A port of zero or less makes the constructor call getSession without a port, so JSch picks
       * its own default.
       */
      public Builder(String host, int port)
      {
         if (host == null) throw new IllegalArgumentException("Missing mandatory 'host' argument");
         this.host = host;
         this.port = port;
      }

      public void setInstance(String instance)
      {
         this.instance = instance;
      }

      public void setKnownHosts(String knownhosts)
      {
         this.knownhosts = knownhosts;
      }

      public void setPasswordAuthentication(boolean passwdAuth)
      {
         this.passwdAuth = passwdAuth;
      }

      /**
       * The username is used in both modes, but the password is only handed to JSch when password
       * authentication is switched on.
       */
      public void setUser(String username, String passwd)
      {
         this.username = username;
         this.passwd   = passwd;
      }

      public void setPrvKeyFile(String keyFile)
      {
         this.prvKeyFile = keyFile;
      }

      /**
       * Only read when password authentication is off, to unlock the private key file.
       */
      public void setPassPhrase(String passPhrase)
      {
         this.passPhrase = passPhrase;
      }

      /**
       * This dir is only created at connect time and is not kept, since the file methods take
       * their directory as an argument.
       */
      public void setTargetDir(String targetDir)
      {
         this.targetDir = targetDir;
      }

      public void setArchiveDir(String archDir)
      {
         this.archDir = archDir;
      }

      public void setTempDir(String tempDir)
      {
         this.tempDir = tempDir;
      }

      /**
       * A null logger makes the client use the integration logger. The caller owns the returned
       * client and must close it.
       */
      public SftpClient newSftpClient(Logger log) throws JSchException, SftpException
      {
         return new SftpClient(this, log);
      }

   }


   /**
    * The known hosts file is set before connecting, and UserAuth declines every yes/no prompt, so
    * JSch gets no confirmation from it for anything it asks about, including host keys.
    */
   private SftpClient(final Builder builder, final Logger log) throws JSchException, SftpException
   {
      final Logger l = (log == null) ? LogMgr.getIntegrationLogger() : log;

      JSch jsch = new JSch();
      jsch.setKnownHosts(builder.knownhosts);
      UserAuth userAuth = new UserAuth(l);
      if (builder.passwdAuth)
      {
         if (l.debug) l.debug("Password based authentication");

         userAuth.password = builder.passwd;
      }
      else
      {
         if (l.debug) l.debug("PKI based authentication, using Identity file: &1", builder.prvKeyFile);
         jsch.addIdentity(builder.prvKeyFile);
         userAuth.passPhrase = builder.passPhrase;
      }
      // Zero or a negative port falls back to the overload without a port.
      if (builder.port > 0)
         session = jsch.getSession(builder.username, builder.host, builder.port);
      else
         session = jsch.getSession(builder.username, builder.host);

      session.setUserInfo(userAuth);


      // Specify the exact authentication methods to use, in the sequence specified
      session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
      // Keeps JSch's current host key algorithm list and appends the two extra ones at its end.
      session.setConfig("server_host_key", session.getConfig("server_host_key") + "," + MANUALLY_ADDED_HOSTKEY_ALGORITHMS);

      // The host key is only available after connect, which is why it is logged after this call.
      session.connect(timeout);

      HostKey hk = session.getHostKey();
      if (l.debug) l.debug("HostKey: &1 &2 &3", hk.getHost(), hk.getType(), hk.getFingerPrint(jsch));


      // If channel setup or directory creation fails, close releases the session. close checks the
      // channel for null because openChannel can fail before the field is set.
      try
      {
      channel = (ChannelSftp) session.openChannel("sftp");
      channel.connect(timeout);
      channel.cd(".");

      // Create the configured dirs if they do not exist
      if (!isEmpty(builder.targetDir))
         createRemoteDir(builder.targetDir, l);

      if (!isEmpty(builder.archDir))
      {
         createRemoteDir(builder.archDir, l);
         archDir = builder.archDir;
      }

      if (!isEmpty(builder.tempDir))
      {
         createRemoteDir(builder.tempDir, l);
         tempDir = builder.tempDir;
      }
      }
      catch (JSchException | SftpException e)
      {
         close();
         throw e;
      }
   }


   /**
    * The filter must not be null. The result is a new list holding only the entries the filter
    * accepts, and it may be empty.
    */
   public List<ChannelSftp.LsEntry> listFiles(String dir, FileNameFilter filter) throws SftpException
   {
      // First get the list of files, which also includes '.' '..' and sub dirs
      @SuppressWarnings("unchecked")
      List<ChannelSftp.LsEntry> entries = channel.ls(dir);

      // then filter out only the files we want
      List<ChannelSftp.LsEntry> files = new ArrayList<>();
      for (ChannelSftp.LsEntry file : entries)
      {
         if (filter.accept(file)) files.add(file);
      }

      return files;
   }

   /**
    * Buffers the whole file in memory, and the path is dir + "/" + file, e.g. "/in" and "a.xml"
    * give "/in/a.xml". A missing file becomes FileNotFoundException with the SftpException as its
    * cause, and any other SftpException is rethrown unchanged.
    */
   public byte[] readFile(String dir, String file) throws SftpException, IOException
   {
      String path = dir + "/" + file;

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try
      {
         channel.get(path, bos);
      }
      catch(SftpException e)
      {
         if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
         {
            FileNotFoundException ex = new FileNotFoundException("Could not find file [" + path + "]");
            ex.initCause(e);
            throw ex;
         }
         // Else, re-throw
         throw e;
      }

      return bos.toByteArray();
   }

   /**
    * With tempDir "/tmp", dir "/out" and file "a.xml", this uploads "/tmp/a.xml.part" and renames
    * it to "/out/a.xml". Without a temp dir the staging file is "/out/a.xml.part". OVERWRITE
    * replaces any leftover ".part" file from an earlier attempt.
    */
   public void writeFile(String dir, String file, byte [] data) throws SftpException
   {
      String tmpFile = (tempDir != null ? tempDir : dir) + "/" + file + ".part";
      // Upload to the temp dir using file.part extension
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      channel.put(bis, tmpFile, ChannelSftp.OVERWRITE);

      // Rename the file into its final name (note, same filesystem!!!)
      channel.rename(tmpFile, dir + "/" + file);
   }

   /**
    * With archDir "/arch", deleting "a.xml" renames it to "/arch/a.xml.<random UUID>", so
    * archiving the same name twice gives two different targets.
    */
   public void deleteFile(String dir, String file) throws SftpException
   {
      String path = dir + "/" + file;
      if (archDir != null)
      {
         // Move the file to the archive directory with a unique suffix ".uuid"
         channel.rename(path, archDir + "/" + file + "." + UUID.randomUUID());
      }
      else
         channel.rm(path);
   }

   /**
    * Safe to reach with a null channel from the constructor's failure path, and the channel is
    * only disconnected while it is still open.
    */
   @Override
   public void close()
   {
      if (channel != null && !channel.isClosed())
         channel.disconnect();
      if (session != null)
         session.disconnect();
   }

   /**
    * Uses cd as a probe, so any SftpException from it, not only a missing directory, counts as not
    * existing. On success it changes back to the saved directory so later relative paths are
    * unaffected.
    */
   private boolean dirExists(String dir, Logger l) throws SftpException
   {
      String currDir = channel.pwd();
      if (l.debug) l.debug("Current dir: &1", currDir);

      try
      {
         channel.cd(dir);
         if (l.debug) l.debug("Directory [&1] exists", channel.pwd());
      }
      catch (SftpException e)
      {
         if (l.debug) l.debug("Directory [&1] does NOT exists", dir);
         return false;
      }

      // We dont know if the dir and the passed in dir are equal, so cd back to original dir
      channel.cd(currDir);

      return true;
   }

   /**
    * Creates only the last path element, so the parent directory must already exist or mkdir
    * throws.
    */
   private void createRemoteDir(String dir, Logger l) throws SftpException
   {
      if (dirExists(dir, l)) return;
      channel.mkdir(dir);
   }

   /**
    * Files are selected on filetype (if not directory or link) and filename.
    */
   public abstract static class FileNameFilter
   {
      /**
       * Rejects null entries, directories and links before the subclass sees anything, so doAccept
       * only decides on the names of the remaining entries.
       */
      public final boolean accept(ChannelSftp.LsEntry entry)
      {
         if (entry == null) return false;

         SftpATTRS attrs = entry.getAttrs();

         // Filter out directories
         if (attrs.isDir()) return false;

         // Filter out links
         if (attrs.isLink()) return false;

         return doAccept(entry.getFilename());
      }

      protected abstract boolean doAccept(String fileName);

   }

   /**
    * Supplies the configured password or passphrase to JSch. Each prompt answers true only when
    * its value was set, so JSch is never told a null secret is available.
    */
   private static class UserAuth implements UserInfo
   {
      private final Logger log;
      private String passPhrase;
      private String password;

      private UserAuth(Logger l) { this.log = l; }

      public String getPassphrase() {
         return passPhrase;
      }

      public String getPassword() {
         return password;
      }

      public boolean promptPassword(String prompt) {
         return password != null;
      }

      public boolean promptPassphrase(String prompt) {
         return passPhrase != null;
      }

      /**
       * Declines every confirmation JSch asks for.
       */
      public boolean promptYesNo(String prompt) {
         return false;
      }

      public void showMessage(String message) {
         if (log.debug) log.debug(message);
      }
   }

   //---- Tool for creating known host/identity files ----------------------
   public static void main(String [] args) throws IOException
   {
      // Default arguments
      String knownhostsfile = null;
      // Defaults used when an argument is absent: port 22 and a 1024-bit DSA key.
      String hostname       = null;
      String username       = null;
      String password       = null;
      String port           = "22";
      int keytype           = KeyPair.DSA;
      int keysize           = 1024;
      String idfile         = null;
      String idcomment      = null;
      String idpassphrase   = null;

      // Process and validate input args
      boolean opfound = false;

      // With no arguments the tool prints the usage text and exits with status 1.
      if (args.length == 0) syntaxError("");

      for (String arg : args)
      {
         // Each argument must be name=value with exactly one "=", so a value such as
         // "-password=a=b" splits into three parts and is rejected.
         String [] argument = arg.split("=");
         if (argument.length != 2) syntaxError("Malformed syntax at: " + arg);

         switch(argument[0])
         {
            case "-CreateKnownHosts":
               knownhostsfile = argument[1];
               opfound        = true;
               break;

            case "-hostname":
               hostname   = argument[1];
               break;

            case "-port":
               port   = argument[1];
               break;

            case "-username":
               username   = argument[1];
               break;

            case "-password":
               password   = argument[1];
               break;


            case "-CreateIdFile":
               idfile     = argument[1];
               opfound    = true;
               break;


            case "-keytype":
               switch (argument[1])
               {
                  case "dsa":
                     keytype = KeyPair.DSA;
                     break;
                  case "rsa":
                     keytype = KeyPair.RSA;
                     break;
                  default:
                     syntaxError("Unknown keytype: " + argument[1]);
               }
               break;

            case "-keysize":
               // A non-numeric size throws NumberFormatException here instead of reaching
               // syntaxError.
               keysize = Integer.parseInt(argument[1]);
               int min = 768;
               if (keysize < min) syntaxError("Specified key size " + keysize + " is shorter than " + min + ". Does not make sense!");
               break;


            case "-passphrase":
               idpassphrase = argument[1];
               break;

            case "-comment":
               idcomment = argument[1];
               break;

            default:
               syntaxError("Malformed syntax at: " + arg);
         }
      }

      // At least one of -CreateKnownHosts or -CreateIdFile is required, and when both are given
      // both files are produced, known hosts first.
      if (!opfound) syntaxError("Nothing to do...?");

      // Create the known hosts file
      if (!isEmpty(knownhostsfile))
      {
         if (isEmpty(hostname)) syntaxError("Hostname required to create known hosts file!");
         if (isEmpty(username)) syntaxError("Username required to create known hosts file!");
         if (isEmpty(password)) syntaxError("Password required to create known hosts file!");

         // The port text is only parsed here, so a non-numeric -port fails at this point.
         createKnownHostsFile(getAbsolutePath(knownhostsfile), hostname, Integer.parseInt(port), username, password);
      }

      // Create the identity file
      if (!isEmpty(idfile))
      {
         if (isEmpty(idcomment))    syntaxError("Comment required to create identity file!");
         if (isEmpty(idpassphrase)) syntaxError("Passphrase required to create identity file!");

         createIdentityFile(getAbsolutePath(idfile), keytype, idpassphrase, idcomment, keysize);
      }

   }

   /**
    * Creates an empty file when none exists and returns its absolute path.
    */
   private static String getAbsolutePath(String filename) throws IOException
   {
      File file = new File(filename);
      if (!file.exists()) file.createNewFile();
      return file.getAbsolutePath();
   }

   /**
    * Connects with the AnswerYes callbacks, which agree to every yes/no prompt, using the given
    * file as this JSch instance's known hosts. A successful run ends with the session and channel
    * disconnected.
    */
   private static void createKnownHostsFile(String filename, String hostname, int port, String username, String password)
   {
      try
      {
         JSch jsch = new JSch();
         jsch.setKnownHosts(filename);
         UserInfo yes = new AnswerYes(password);
         Session session = jsch.getSession(username, hostname, port);
         session.setUserInfo(yes);

         session.setConfig("server_host_key", session.getConfig("server_host_key") + "," + MANUALLY_ADDED_HOSTKEY_ALGORITHMS);
         out("Supported hostkey algorithms " + session.getConfig("server_host_key"));
         // Connects without a timeout, unlike the client constructor.
         session.connect();

         HostKey hk = session.getHostKey();
         out("HostKey: " + hk.getHost() + " " + hk.getType() + " " + hk.getFingerPrint(jsch));

         Channel channel = session.openChannel("sftp");
         session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
         channel.connect();
         channel.disconnect();
         session.disconnect();

         out("Successfull update of " + filename);
      }

      catch (JSchException e)
      {
         e.printStackTrace(System.out);
         System.exit(1);
      }

   }



   /**
    * Writes the private key, protected by the passphrase, to the given file and the public key
    * with its comment to the same name plus ".pub". dispose is called on the key pair once both
    * files are written.
    */
   private static void createIdentityFile(String filename, int type, String passphrase, String comment, int keysize)
   {
      try
      {
         JSch jsch = new JSch();
         KeyPair kpair;

         kpair = KeyPair.genKeyPair(jsch, type, keysize);
         kpair.setPassphrase(passphrase);
         kpair.writePrivateKey(filename);
         kpair.writePublicKey(filename + ".pub", comment);
           out("Finger print: " + kpair.getFingerPrint());
         kpair.dispose();
         out("Successfull update of " + filename);
      }
      catch (JSchException | IOException e)
      {
         e.printStackTrace(System.out);
         System.exit(1);
      }
   }

   /**
    * Treats null and "" alike, so an argument given as "-comment=" fails its emptiness check.
    */
   private static boolean isEmpty(String str)
   {
      return (str == null || str.length() == 0);
   }



   /**
    * Echoes every prompt to standard output, supplies the given password, offers no passphrase and
    * answers yes to every question.
    */
   private static class AnswerYes implements UserInfo
   {
      private final String password;

      private AnswerYes(String password)
      {this.password = password;}

      public String getPassword()
      {return this.password;}

      public String getPassphrase()
      {return null;}

      public boolean promptPassphrase(String message)
      {
         out("promptPassphrase( "+message+" )");
         return false;
      }

      public boolean promptPassword(String message)
      {
         out("promptPassword( "+message+" )");
         return true;
      }

      public void showMessage(String message)
      {out("showMessage( "+message+" )");}

      public boolean promptYesNo(String prompt)
      {
         out("promptYesNo( " + prompt + ")");
         return true;
      }
   }

   /**
    * Prints the error and the usage text, then ends the process with status 1, so code after a
    * call runs only when the check passed.
    */
   private static void syntaxError(String error)
   {
      out(error);
      out("");
      out("Syntax for creating known host files: ");
      out("  -CreateKnownHosts=C:\\path\\knownhostsfile     - creates a known hosts file");
      out("  -hostname=sftp.test.dom                      - server hostname");
      out("  -port=22                                     - server port number");
      out("  -username=username                           - log on username");
      out("  -password=password                           - log on password");
      out("");
      out("Syntax for creating identity files: ");
      out("  -CreateIdFile=C:\\path\\idfile                 - creates an identity file");
      out("  -keytype=[dsa|rsa]                           - public key algorithm to use");
      out("  -comment=comment                             - comment to include in identity file");
      out("  -passphrase=passphrase                       - passphrase used to encrypt identity file");
      out("");

      System.exit(1);
   }

   /**
    * All tool output goes to standard output, including the stack traces printed on failures.
    */
   private static void out(String text)
   {
      System.out.println(text);
   }

}
