/*
 * Sends one main data source to an FTP or FTPS server through FtpClient and returns a UTF-8
 * confirmation message. The client is configured from the connector settings plus the address's
 * target directory. A closed connection and any other IO error each become a temporary failure.
 */
package ifs.fnd.connect.senders;

import ifs.fnd.connect.config.FtpConnectorSendersConfig;
import ifs.fnd.connect.ftp.FtpClient;
import ifs.fnd.connect.senders.addrcfg.FtpAddressSenderConfig;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.util.List;

import javax.activation.DataSource;

import org.apache.commons.net.ftp.FTPConnectionClosedException;

class FtpConnectSender extends ConnectSender<FtpConnectorSendersConfig, FtpAddressSenderConfig>
{
   @Override
   protected byte[] nativeSend(List<DataSource> inputSources) throws ConnectSender.SenderFailureException
   {
      // only 1 main data source is allowed
      byte data[] = getMainInData(inputSources, 1);

      if (log.debug)
         log.debug("Building FtpClient for [FTP&1] at [&2:&3]", 
               Str.isEmpty(config.protocol) ? "" : ("S/" + config.protocol), config.host, config.port);

      FtpClient.Builder builder = new FtpClient.Builder(config.host, config.port);
      builder.setProtocol(config.protocol);
      builder.setUser(config.username, config.password);
      builder.setTargetDir(addrCfg.outDir);
      builder.setTempDir(config.tempDir);
      builder.setPassiveMode(config.passiveMode);
      builder.useEpsvWithIpv4(config.useEpsvWithIpv4);
      builder.setTlsSessionResumption(config.tlsSessionResumption);
      
      // Try-with-resources closes the client whether writeFile succeeds or throws.
      try (FtpClient ftp = builder.newFtpClient(log))
      {
         ftp.writeFile(addrCfg.outDir, addrCfg.outFile, data);
      }
      catch (FTPConnectionClosedException e)
      {
         throw new ConnectSender.TemporaryFailureException(e, "Connection closed by the server");
      }
      catch (IOException e)
      {
         throw new ConnectSender.TemporaryFailureException(e, "Error during file sending");
      }
      
      String retMsg = "File '" + addrCfg.outFile 
            + "' has been successfully FTP transferred to '" + config.host + "'";
      
      if (log.debug)
         log.debug(retMsg);

      return Str.getUtf8Bytes(retMsg);
   }
}
