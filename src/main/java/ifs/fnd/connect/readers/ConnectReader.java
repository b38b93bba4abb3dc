package ifs.fnd.connect.readers;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.ConnectorReadersConfig;
import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.process.ReaderContext;
import ifs.fnd.connect.process.ReaderProcessor;
import ifs.fnd.connect.xml.XMLUtil;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Abstract base class for all Connect Readers.
 */
abstract public class ConnectReader <C extends ConnectorReadersConfig> implements AutoCloseable {

    /**
     * The constructors are private, so only the two nested subclasses below can extend this class.
     * Every reader failure is therefore either permanent or temporary, and callers branch on which
     * one it is.
     */
    public static abstract class ReaderFailureException extends SystemException{
        private ReaderFailureException(String msg, String ... params) {
            super(msg, params);
        }
        private ReaderFailureException(Throwable cause, String msg, String ... params) {
            super(cause, msg, params);
        }
    }
    public static class PermanentFailureException extends ReaderFailureException{
        public PermanentFailureException(String msg, String ... params) {
            super(msg, params);
        }
        public PermanentFailureException(Throwable cause, String msg, String ... params) {
            super(cause, msg, params);
        }
    }
    public static class TemporaryFailureException extends ReaderFailureException{
        public TemporaryFailureException(String msg, String ... params) {
            super(msg, params);
        }
        public TemporaryFailureException(Throwable cause, String msg, String ... params) {
            super(cause, msg, params);
        }
    }

    /**
     * These are marker classes. Enabling debug on the class logger of ReadFailureTest or
     * DeleteFailureTest makes readMessage or deleteMessage throw a TemporaryFailureException
     * before the native call is made.
     */
    public static class ReadFailureTest{}
    public static class DeleteFailureTest{}

    /**
     * Represents a message that will be read and processed.
     */
    public static class Message extends ConnectMessage {
        /**
         * Constructor. ID will also be used as name.
         *
         * @param id message ID
         * @throws ReaderFailureException
         */
        public Message(String id) throws ReaderFailureException {
            this(id, id);
        }
        /**
         * Constructor.
         *
         * @param id message ID
         * @param name message name; may be null, id is used then
         * @throws PermanentFailureException if the ID is empty
         */
        public Message(String id, String name) throws PermanentFailureException {
            super(id);
            // The ID must be non-empty. The name falls back to the ID when it is null or empty, so
            // after construction the name is never empty.
            if(Str.isEmpty(id)) throw new PermanentFailureException("Message ID cannot be empty!");
            this.name = Str.isEmpty(name) ? id : name;
        }

        /**
         * Sets raw binary data of this message; data type is detected according
         * to some heuristic algorithm. No zip detection performed!
         *
         * @param bytes data
         */
        public void setRawData(byte[] bytes) {
            // Unlike setData, this does no unzipping and no recoding. The bytes are stored exactly
            // as given, even when the detected type is ZIP.
            Logger log = LogMgr.getIntegrationLogger();
            type = detectType(bytes, log);
            if(log.debug) log.debug("Detected data type: [&1]", type);
            data = bytes;
        }

        /**
         * Sets binary data of this message; data type is detected according
         * to some heuristic algorithm.
         * Automatically detects zipped archives and unzips them, but only if
         * they contain exactly one entry. In this case the entry name becomes
         * the name of the message.
         *
         * @param bytes data
         * @param defEncoding A Java canonical Charset name used as default encoding
         */
        public void setData(byte[] bytes, String defEncoding) {
            Logger log = LogMgr.getIntegrationLogger();
            type = detectType(bytes, log);
            if(log.debug) log.debug("Detected data type: [&1]", type);
            // Unzipping runs before the text check so that isText() and the recoding see the type
            // of the unzipped entry rather than ZIP. If the archive is not unzipped, the type
            // stays ZIP and the bytes are stored unchanged.
            if(type == Type.ZIP) bytes = unZip(bytes, log);
            if(isText())
                bytes = XMLUtil.recode2Utf8(bytes,defEncoding);
            data = bytes;
        }

        /**
         * Sets character data of this message; data type is detected according
         * to some heuristic algorithm.
         * @param text
         */
        public void setData(String text) {
            Logger log = LogMgr.getIntegrationLogger();
            // The text is turned into UTF-8 here, so no recoding step follows.
            byte[] bytes = Str.getUtf8Bytes(text);
            type = detectType(bytes, log);
            if(log.debug) log.debug("Detected data type: [&1]", type);
            data = bytes;
        }

        /**
         * Automatically detects zipped archives and unzips them, but only if
         * they contain exactly one entry. In this case the entry name becomes
         * the name of the message.
         *
         * @param bytes Data
         * @param log
         * @return Unzipped data
         */
        private byte[] unZip(byte[] bytes, Logger log){
            if(log.debug) log.debug("Message [&1] is in zip format, try to unzip it, but only if contains one entry...", id);
            // If the archive holds exactly one entry, this returns the entry bytes, uses the entry
            // name as the message name and re-detects the type. If it holds no entry or more than
            // one, or reading fails, the original bytes are returned and the name and type are
            // left unchanged.
            try(ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                ZipEntry entry = zis.getNextEntry();
                if(entry != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int c;
                    while((c = zis.read(buf, 0, buf.length)) != -1) {
                        baos.write(buf, 0, c);
                    }
                    // The first entry is read in full before checking for a second one. With two
                    // or more entries, that data is discarded.
                    if(zis.getNextEntry() != null) {
                        if(log.debug) log.debug("More entries exist; will not unzip");
                    } else {
                        name = entry.getName();
                        bytes = baos.toByteArray();
                        type = detectType(bytes, log);
                        if(log.debug) log.debug("Message has been unzipped; new data type is: [&1]", type);
                    }
                }
            } catch (IOException e) {
                log.error(e, "Error while trying to unzip content of message [&1]", id);
            }
            return bytes;
        }
    }

    /*----------------------------------------------------------------------------------*/
    /*  Static utility method(s) used to instantiate the concrete Connect Reader class. */
    /*--------------------------------------------------------------------------------*/

    /**
     * Instantiates the Connect Reader configured for the reader name of the given context.
     *
     * @param ctx Reader context
     * @return Reader object
     */
    public static ConnectReader<? extends ConnectorReadersConfig> getReader(ReaderContext ctx) throws IfsException {
        ConnectReader<? extends ConnectorReadersConfig> reader;
        Logger log = ctx.getLogger();
        String readerName = ctx.getReaderName();
        ConfigCache cache = ctx.getConfigCache();

        ConnectorReadersConfig config = cache.getConnectReaderConfig(readerName);
        // Types starting with "Custom" are created by the ConnectReaderFactory that the cache
        // returns for the type. All other types are resolved by class name.
        if (config.type.startsWith("Custom")) {
            if(log.debug) log.debug("Creating Custom Connect Reader [&1]", config.type);
            try {
                ConnectReaderFactory factory = cache.getConnectReaderFactory(config.type);
                reader = factory.newConnectReader();
                if (reader == null)
                    throw new SystemException("Custom Connect Reader factory doesn't return Reader for type '&1'", config.type);
            }
            catch (IfsException e){
                throw new SystemException(e, e.getMessage());
            }
        }
        else {
            if(log.debug) log.debug("Creating Connect Reader of type [&1]", config.type);
            String pkg = ConnectReader.class.getPackage().getName();
            // The class name is built from the type: the first letter is upper-cased, the rest is
            // lower-cased, and "ConnectReader" is appended in this package. For example, type
            // "FILE" or "file" gives FileConnectReader.
            String connectorType = config.type.substring(0, 1).toUpperCase() + config.type.substring(1).toLowerCase();
            String clsName = pkg + "." + connectorType + "ConnectReader";
            try {
                @SuppressWarnings("unchecked")
                Class<ConnectReader<? extends ConnectorReadersConfig>> cls = (Class<ConnectReader<? extends ConnectorReadersConfig>>) Class.forName(clsName);
                // The reader class needs an accessible no-argument constructor.
                reader = cls.newInstance();
            } catch (ClassCastException ex) {
                throw new SystemException(ex, "Class '&1' does not extend &2.ConnectReader", clsName, pkg);
            } catch (ClassNotFoundException ex) {
                throw new SystemException(ex, "Connect Reader of type '&1' doesn't exist in this system.", config.type);
            } catch (InstantiationException | IllegalAccessException ex) {
                throw new SystemException(ex, "Could not instantiate reader class '&1'.", clsName);
            }
        }
        // The context must be set before any native call, because each worker takes its data
        // source from it.
        reader.readerContext = ctx;
        reader.initConfig(config, log);
        // This server-wide timeout is used only when the reader's own workTimeout is negative.
        reader.defaultWorkTimeout = cache.getJ2eeServerConfig().workTimeout;

        return reader;
    }

    /*----------------------------------------------------------------------------------*/
    /*      Methods called by the Manager to get work done by the concrete reader.      */
    /*--------------------------------------------------------------------------------*/

    /**
     * Called from {@link ConnectReaderManager} to initialize the reader.
     * @throws ReaderFailureException
     */
    public abstract void nativeInitReader() throws ReaderFailureException;

    /**
     * Called from {@link ConnectReaderManager} to ensure the message with
     * specified ID exists, and either "open" it for processing or mark it
     * in some (implementation specific) way as being processed to prevent
     * it from being picked up by other instances of this reader.
     *
     * @param messageId Message ID
     * @throws ReaderFailureException
     */
    public abstract void nativeInitMessage(String messageId) throws ReaderFailureException;

    /**
     * Called from {@link ConnectReaderManager} to perform listing of messages.
     *
     * @return List of message IDs
     * @throws ReaderFailureException
     */
    public abstract List<String> nativeList() throws ReaderFailureException;

    /**
     * Called from {@link ConnectReaderManager} to perform reading of the message.
     * @return Message object
     * @throws ReaderFailureException
     */
    public abstract Message nativeRead() throws ReaderFailureException;

    /**
     * Called from {@link ConnectReaderManager} to perform deletion of (source)
     * message or commit of the read changes in the source system.
     * @throws ReaderFailureException
     */
    public abstract void nativeDelete() throws ReaderFailureException;

    /**
     * Called from {@link ConnectReaderManager} to close the read message.
     * Does nothing by default.
     *
     * @throws PermanentFailureException
     */
    public void nativeCloseMessage() throws PermanentFailureException {
    }

    /**
     * Called from {@link ConnectReaderManager} to close all connections to
     * source system.
     * @throws PermanentFailureException
     */
    public abstract void nativeClose() throws PermanentFailureException;

    /*----------------------------------------------------------------------------------*/
    /* Public methods used to call above methods indirectly by ConnectReaderManager. */
    /*--------------------------------------------------------------------------------*/

    private void initConfig(ConnectorReadersConfig config, Logger logger) {
        log = (logger == null) ? LogMgr.getIntegrationLogger() : logger;
        if (log.debug) log.debug("Initializing Reader Config [&1]", config.getClass().getName());
        // This is an unchecked cast. A config that does not match C fails only later, with a
        // ClassCastException where the config is used as C.
        this.config = (C)config;
    }

    public final void initReader(ReaderProcessor processor) throws ReaderFailureException {
        if(log.debug) log.debug("Calling nativeInitReader()...");
        // The processor is set before the native call because performLoggerThreadCheck uses it
        // around every native call.
        this.readerProcessor = processor;
        ConnectReaderManager.nativeInitReader(this, log);
        // The flag is set only after the native init succeeds, so a failed init is retried by the
        // next initMessage.
        initiated = true;
    }

    public final void initMessage(ReaderProcessor processor, String messageId) throws ReaderFailureException {
        // The reader is initialized lazily by the first message if initReader was not called.
        if(!initiated) initReader(processor);
        if(log.debug) log.debug("Calling nativeInitMessage()...");
        ConnectReaderManager.nativeInitMessage(this, messageId, log);
    }

    public final List<String> listMessages() throws ReaderFailureException{
        if(log.debug) log.debug("Calling nativeList()...");
        return ConnectReaderManager.nativeList(this, log);
    }

    public final Message readMessage() throws ReaderFailureException {
        if(log.debug) log.debug("Calling nativeRead()...");
        if (LogMgr.getClassLogger(ReadFailureTest.class).debug)
            throw new TemporaryFailureException("Read failure test");
        return ConnectReaderManager.nativeRead(this, log);
    }

    public final void deleteMessage() throws ReaderFailureException {
        if(log.debug) log.debug("Calling nativeDelete()...");
        if (LogMgr.getClassLogger(DeleteFailureTest.class).debug)
            throw new TemporaryFailureException("Delete failure test");
        ConnectReaderManager.nativeDelete(this, log);
    }

    public final void closeMessage() throws PermanentFailureException {
        if(log.debug) log.debug("Calling nativeCloseMessage()...");
        try {
            ConnectReaderManager.nativeCloseMessage(this, log);
        }catch(PermanentFailureException e){
            throw e;
        }catch (ReaderFailureException e) {
            //only permanent failures are propagated
            //do not throw anything
        }
    }

    @Override
    public final void close() throws PermanentFailureException {
        if(log.debug) log.debug("Calling nativeClose()...");
        // nativeClose runs only for an initialized reader. Resetting the flag lets a later
        // initMessage initialize the reader again.
        if(initiated) {
            try {
                ConnectReaderManager.nativeClose(this, log);
            }catch(PermanentFailureException e){
                throw e;
            }catch (ReaderFailureException e) {
                //only permanent failures are propagated
                //do not throw anything
            }
            initiated = false;
        }
    }

    /*----------------------------------------------------------------------------------*/
    /*           Protected and public methods that can be used from the concrete reader. */
    /*--------------------------------------------------------------------------------*/

    public final int getMaxRetries() {
        return config.maxRetries;
    }
    public final boolean createResponse(){
        return config.createResponse;
    }
    public final String getName() {
        return config.instance;
    }
    public final ConnectorReadersConfig.ExecMode getExecutionMode(){
        return config.executionMode;
    }
    public final String getLocation() { return config.location; }
    public final boolean canList() {
        // Readers that extend NolistConnectReader cannot list messages.
        return ! ( this instanceof NolistConnectReader );
    }
    /**
     * Gets origin of messages being read by this Reader.
     * @return origin value previously set using {@link #setOrigin(String)},
     * or reader name if not set.
     */
    public final String getOrigin() {
        return origin != null ? origin : config.instance;
    }
    /**
     * Sets origin of messages read by this Reader. This is optional, because
     * by default origin of messages is set to the name of Connect Reader in the configuration.
     * @param origin Origin
     */
    protected final void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * An empty selector selects every message. With the "regexp:" prefix the expression must match
     * the whole property, and a bare "regexp:" selects everything. Any other selector goes to
     * Str.like. For example, "regexp:.*\.xml" selects "a.xml" but not "a.xml.bak".
     */
    protected final boolean selectMessage(String property) {
        if(Str.isEmpty(config.messageSelector)) {
            return true;
        }
        if(config.messageSelector.startsWith(REGEXP_PREFIX)) {
            String regexp = config.messageSelector.substring(REGEXP_PREFIX.length());
            if(Str.isEmpty(regexp)) {
                return true;
            } else {
                // The pattern is compiled again on every call.
                Pattern p = Pattern.compile(regexp);
                Matcher m = p.matcher(property);
                return m.matches();
            }
        } else {
            return Str.like(property, config.messageSelector);
        }
    }

    /*----------------------------------------------------------------------------------*/
    /*            Private and package-private parts (data structures and methods) */
    /*--------------------------------------------------------------------------------*/
    protected transient Logger log;

    protected transient C config = null;
    // Injected state:
    transient ReaderContext  readerContext;
    transient ReaderProcessor readerProcessor;

    private String origin;
    private boolean initiated = false;
    private long defaultWorkTimeout;

    private static final String REGEXP_PREFIX = "regexp:";

    /**
     * This toggles the thread check on both the reader logger and the processor's class loggers.
     * It is switched off in the worker thread and back on in the caller.
     */
    public final void performLoggerThreadCheck(boolean performCheck){
        log.performThreadCheck(performCheck);
        readerProcessor.performClassLoggerThreadCheck(performCheck);
    }

    long getTimeout() {
        // A negative workTimeout means the server default is used. Zero is returned as is, and the
        // caller treats any value of zero or less as 600 seconds.
        return ( config.workTimeout < 0 ) ? defaultWorkTimeout : config.workTimeout;
    }
}
