/*
 * Sends the single main input as one file over SFTP and returns a UTF-8 confirmation message.
 * nativeSend configures an SftpClient builder from the connector config (host, port, temp dir,
 * credentials) and the address config (target directory and file name). Before the client is
 * built, the known-hosts file is written from a stored Base64 blob. With key authentication, the
 * private key file is written the same way. Any SFTP or key-material failure closes the client if
 * it exists and is reported as a temporary failure.
 */
package ifs.fnd.connect.senders;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import ifs.fnd.connect.config.SftpConnectorSendersConfig;
import ifs.fnd.connect.ftp.SftpClient;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.senders.addrcfg.SftpAddressSenderConfig;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.util.Str;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.activation.DataSource;

class SftpConnectSender extends ConnectSender<SftpConnectorSendersConfig, SftpAddressSenderConfig> {
    @Override
    protected byte[] nativeSend(List<DataSource> inputSources) throws SenderFailureException {
        
        SftpClient sftp = null;
        byte[] inData = getMainInData(inputSources, 1);
        if (log.debug) {
            log.debug("Building SftpClient at [&1:&2]", config.host, config.port);
        }

        try {
            SftpClient.Builder builder = new SftpClient.Builder(config.host, config.port);
            builder.setTargetDir(addrCfg.outDir);
            builder.setTempDir(config.tempDir);
            builder.setInstance(config.instance);
            // Key material is written to local files before the client is built; the private key
            // file is written only when password authentication is off.
            builder.setKnownHosts(generateKnownHostFileForSftpSender(config.instance, config.knownHosts));
            builder.setUser(config.username, config.password);
            builder.setPasswordAuthentication(config.passwdAuth);
            if (!config.passwdAuth) {
                builder.setPrvKeyFile(generatePrvKeyFileForSftpSender(config.instance, config.prvKeyFile));
                builder.setPassPhrase(config.passPhrase);
            }
            
            sftp = builder.newSftpClient(log);
            sftp.writeFile(addrCfg.outDir, addrCfg.outFile, inData);
            sftp.close();
            
        } catch (JSchException | SftpException e) {
            // sftp is still null when the failure happened while building, so closing applies only
            // to a client that was created.
            if (sftp != null) {
                sftp.close();
            }
            throw new TemporaryFailureException(e, "Error during file sending");
        }
        String retMsg = "File '" + addrCfg.outFile + "' has been successfully SFTP transferred to '" + config.host + "'";
        if (log.debug) {
            log.debug(retMsg);
        }
        return Str.getUtf8Bytes(retMsg);
    }
    
    private String generateKnownHostFileForSftpSender(String instance, String fileName) throws SftpException {

        // The directory uses the running instance's constants, while the blob is fetched for
        // config.instance; fileName from the config is the last path segment.
        String fileDirectory = IfsConstants.IFS_HOME + "/instance/" + IfsConstants.IFS_INSTANCE + "/conf/sftp/knownhostfiles/" + fileName;
        try {
            byte[] blobFile = ConnectFrameworkStorage.getKnownHostFileBlobForSftpSender(instance);
            createFileInContainer(blobFile, fileDirectory);
        } catch (Exception e) {
             // Wrapping every exception as an SftpException lets nativeSend report storage and
             // decoding failures as temporary failures too.
             throw new SftpException(1, "Error generating KnownHostFile for " + instance, e);
           
        } 
        return fileDirectory;    
    }
    
    private String generatePrvKeyFileForSftpSender(String instance, String fileName) throws SftpException {

        String fileDirectory = IfsConstants.IFS_HOME + "/instance/" + IfsConstants.IFS_INSTANCE + "/conf/sftp/prvkeyfiles/" + fileName;
        try {
            byte[] blobFile = ConnectFrameworkStorage.getPrvKeyFileBlobForSftpSender(instance);
            createFileInContainer(blobFile, fileDirectory);

        } catch (Exception e) {
            throw new SftpException(1, "Error generating PrvKeyFile for " + instance, e);
        }
        return fileDirectory;
    }

    private void createFileInContainer(byte[] blobFile, String fileDirectory) throws SftpException {

        // The stored blob is Base64 text; the MIME decoder skips line breaks, so wrapped text
        // decodes as well. An existing file at the path is overwritten.
        blobFile = java.util.Base64.getMimeDecoder().decode(new String(blobFile, StandardCharsets.UTF_8));
        File textFile = new File(fileDirectory);
        try {
            try (OutputStream outputStream = new FileOutputStream(textFile)) {
                outputStream.write(blobFile);
            }
        } catch (Exception e) {
             throw new SftpException(1, "Error creating file from the BLOB", e);
        }
    }
}
