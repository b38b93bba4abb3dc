/*
 * Reads files from an FTP or FTPS server as messages through FtpClient. nativeInitReader builds
 * one client from the reader configuration, and nativeList, nativeRead and nativeDelete share it
 * until nativeClose drops it. nativeList returns the accepted files of the input directory as
 * "timestamp#name" ids in sorted order. nativeInitMessage keeps the name part in fileName, which
 * nativeRead and nativeDelete resolve against the input directory, so it must run before them. A
 * closed connection and read or delete errors count as temporary failures, while listing and other
 * setup errors count as permanent.
 */
package ifs.fnd.connect.readers;

import ifs.fnd.connect.config.FtpConnectorReadersConfig;
import ifs.fnd.connect.ftp.FtpClient;
import ifs.fnd.util.Str;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;

public class FtpConnectReader extends ConnectReader<FtpConnectorReadersConfig> {

    // nativeInitReader
    transient private FtpClient ftp;

    // nativeInitMessage
    transient private String fileName;

    @Override
    public void nativeInitReader() throws ReaderFailureException {
        if (log.debug) {
            log.debug("Initializating FTP(S) Reader [&1]...", config.instance);
        }

        if (log.debug) {
            log.debug("Building FtpClient for [FTP&1] at [&2:&3]",
                Str.isEmpty(config.protocol) ? "" : "S/" + config.protocol, config.host, config.port);
        }

        // The builder gets the full connection and transfer settings before newFtpClient is
        // called, since the client is created from what was set.
        final FtpClient.Builder builder = new FtpClient.Builder(config.host, config.port);
        builder.setProtocol(config.protocol);
        builder.setUser(config.username, config.password);
        builder.setTargetDir(config.inDir);
        builder.setArchiveDir(config.archDir);
        builder.setEncoding(config.defEncoding);
        builder.setPassiveMode(config.passiveMode);
        builder.useEpsvWithIpv4(config.useEpsvWithIpv4);
        builder.setTlsSessionResumption(config.tlsSessionResumption);
        try {
            ftp = builder.newFtpClient(log);
        } catch (FTPConnectionClosedException e){
            throw new ConnectReader.TemporaryFailureException(e, "Connection closed by the server");
        } catch (IOException e) {
            throw new PermanentFailureException(e, "Error during reader initialization");
        }
    }

    /**
     * @param messageId The message id back from nativeList in format "timestamp#file.name".
     */
    @Override
    public void nativeInitMessage(String messageId) throws ReaderFailureException {
        if (log.debug) {
            log.debug("Message ID: [&1]", messageId);
        }

        int ix = messageId.indexOf('#');
        // Only the bare name is kept because reads and deletes pass config.inDir separately.
        // Example: "123#Notification1.txt" gives "Notification1.txt", and an id with no '#' is
        // used whole.
        fileName = messageId.substring(ix + 1);
        if (log.debug) {
            log.debug("Decoded file name [&1]...", fileName);
        }

        // use filename up to any dot, e.g. Notification1 from Notification1.txt
        ix = fileName.indexOf('.');
        // A name beginning with a dot keeps its full name, because only ix > 0 strips the
        // extension.
        setOrigin((ix > 0) ? fileName.substring(0, ix) : fileName);
    }

    @Override
    public List<String> nativeList() throws ReaderFailureException {
        if (log.debug) {
            log.debug("Listing directory [&1]...", config.inDir);
        }
        try {
            // The filter delegates to selectMessage, so only names it accepts appear in the
            // listing.
            FTPFile[] files = ftp.listFiles(config.inDir, new FtpClient.FileNameFilter() {
                @Override
                protected boolean doAccept(String fileName) {
                    return selectMessage(fileName);
                }
            });
            SortedSet<String> set = new TreeSet<>();
            if (log.debug) {
                log.debug("Number entries in directory [&1]: #&2", config.inDir, files.length);
            }
            for (FTPFile file : files) {
                if (log.debug) {
                    log.debug("Found file [&1]; adding to message list...", file.getName());
                }
                // The id is the server timestamp in milliseconds plus the name. The set sorts
                // these as strings, which is oldest first when the timestamps have equal digit
                // counts.
                set.add(String.valueOf(file.getTimestamp().getTimeInMillis()) + "#" + file.getName());
            }
            return new ArrayList<>(set);
        } catch (IOException ex) {
            // Any listing error, including a closed connection, is reported as permanent.
            throw new PermanentFailureException(ex, ex.getMessage());
        }
    }

    @Override
    public Message nativeRead() throws ReaderFailureException {
        if (log.debug) {
            log.debug("Reading file [&1]...", fileName);
        }
        try {
            Message msg = new Message(fileName);
            msg.setData(ftp.readFile(config.inDir, fileName), config.defEncoding);
            return msg;
        } catch (FileNotFoundException e) {
            if (config.ignoreIfNotFound) {
                if (log.info) {
                    log.info(e,"File [&1] not found; Skipping...", fileName);
                }
                return null;
            } else {
                throw new PermanentFailureException(e, "File [&1] not found", fileName);
            }
        } catch (FTPConnectionClosedException e){
            throw new ConnectReader.TemporaryFailureException(e, "Connection closed by the server");
        } catch (IOException e) {
            throw new ConnectReader.TemporaryFailureException(e, "Error while reading file");
        }
    }

    @Override
    public void nativeDelete() throws ReaderFailureException {
        if (log.debug) {
            log.debug("Deleting file [&1]...", fileName);
        }
        try {
            // The file is deleted in the input directory by its bare name, the same way nativeRead
            // located it.
            ftp.deleteFile(config.inDir, fileName);
        } catch(IOException e) {
            throw new ConnectReader.TemporaryFailureException(e, "Error while deleting file");
        }
    }

    @Override
    public void nativeClose() {
        if (log.debug) {
            log.debug("Closing connection to FTP(S) server [&1:&2].", config.host, config.port);
        }
        try {
            if (ftp != null) {
                ftp.close();
            }
        } catch (IOException e) {
            log.error( e, "Error while closing FtpClient");
        } finally {
            // Clearing the field in finally means a second close, or a close after a failed one,
            // skips the client.
            ftp = null;
        }
    }
}
