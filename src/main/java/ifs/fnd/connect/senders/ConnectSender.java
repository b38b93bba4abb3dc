package ifs.fnd.connect.senders;

import ifs.application.applicationmessage.AddressLabel;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.config.J2EEServerServersConfig;
import ifs.fnd.connect.http.HTTPClient;
import ifs.fnd.connect.process.AddressProcessor;
import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.process.MessageProcessor;
import ifs.fnd.connect.process.ProcessingContext;
import ifs.fnd.connect.senders.addrcfg.AddressSenderConfig;
import ifs.fnd.connect.senders.addrcfg.InternalOperationAddressSenderConfig;
import ifs.fnd.connect.senders.addrcfg.PLSQLAddressSenderConfig;
import ifs.fnd.connect.xml.XMLUtil;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.activation.DataSource;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public abstract class ConnectSender<C extends ConnectorSendersConfig, A extends AddressSenderConfig> {
    protected static final String GZIP_ENCODING = "gzip";
    protected static final String AZURE_SHARED_KEY = "Azure Shared Key";
    protected static final String OAUTH_CLIENT_CRED = "OAuth2.0 Client Credentials";
    protected static final String OAUTH_ROPC = "OAuth2.0 ROPC";
    protected static final String NO_AUTH = "None authentication_mode:None";
    protected static final String BASIC = "Basic";
    protected static final String BEARER = "Bearer";
    protected static final String AUTH_HEADER = "Authorization";
    protected static final String ACCEPT_HEADER = "Accept";
    protected static final String TRACE_ID_HEADER = "X-Request-Id";
    protected static final String KUBE_SEC_PREFIX = "ifs-";
    protected static final String NO_CHARSET = "None";
    protected static final String HEADER_CONTENT_TYPE = "Content-Type";
    protected String httpMethodVal;
    protected String queryParamsProcessed = "";
    protected HashMap<String, String> httpHeaders = null;
    protected HashMap<String, String> headerCollection = new HashMap<String, String>();
    protected HashMap<String, String> authParamsMap = new HashMap();
    
    
    public static abstract class SenderFailureException extends SystemException {
        private SenderFailureException(String msg, String... params) {
            super(msg, params);
        }
        private SenderFailureException(Throwable cause, String msg, String... params) {
            super(cause, msg, params);
        }
    }
    
    public static class PermanentFailureException extends SenderFailureException {
        public PermanentFailureException(String msg, String... params) {
            super(msg, params);
        }
        public PermanentFailureException(Throwable cause, String msg, String... params) {
            super(cause, msg, params);
        }
    }
    
    public static class TemporaryFailureException extends SenderFailureException {
        public TemporaryFailureException(String msg, String... params) {
            super(msg, params);
        }
        public TemporaryFailureException(Throwable cause, String msg, String... params) {
            super(cause, msg, params);
        }
        private long retryInterval = 0L;
        public long getRetryInterval() {
            return retryInterval;
        }
    }
    
    
    public static ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig> getSender(ProcessingContext procCtx, Logger log)
                                                                      throws PermanentFailureException {

        String instance = procCtx.getInstance();
        String connector = procCtx.getConnector();
        ConfigCache cache;
        try {
            cache = ConfigCache.forceInstance();
        }
        catch (IfsException e) {
            throw new PermanentFailureException(e, e.getMessage());
        }
        
        ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig> sender;
        if (connector.startsWith("Custom")) {
            try {
                ConnectSenderFactory factory = cache.getConnectSenderFactory(connector);
                sender = factory.newConnectSender();
                if (sender == null) 
                    throw new PermanentFailureException("Custom Connect Sender factory doesn't return Sender for type '&1'", connector);
                sender.addrCfgBuilder = factory.newAddressConfigBuilder();
                if (sender.addrCfgBuilder == null) 
                    throw new PermanentFailureException("Custom Connect Sender factory doesn't return Address Sender Config for type '&1'", connector);
            }
            catch (IfsException e) {
                throw new PermanentFailureException(e, e.getMessage());
            }
        }
        else {
            String pkg = ConnectSender.class.getPackage().getName();
            String connectorName = connector.substring(0, 1).toUpperCase() + connector.substring(1).toLowerCase().replace("/", "");
            if ("Bizapi".equals(connectorName)) throw new PermanentFailureException("BizAPI addresses are not supported");
            
            String clsName = pkg + "." + connectorName + "ConnectSender";

            if (log.debug)
                log.debug("Trying to instantiate sender class '&1'", new Object[]{clsName});
            try {
                @SuppressWarnings("unchecked")
                Class<ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig>> cls = (Class<ConnectSender<? extends ConnectorSendersConfig, ? extends AddressSenderConfig>>)Class.forName(clsName);
                sender = cls.newInstance();
                sender.initAddrConfig(connector, pkg, log);
                if("Projection".equals(connectorName) || "Plsql".equals(connectorName) || "Internaloperation".equals(connectorName)){
                	sender.isInbound = true;
                }
            }
            catch (ClassCastException ex) {
                throw new PermanentFailureException(ex, "Class '&1' does not extend &2.ConnectSender", clsName, pkg);
            }
            catch(ClassNotFoundException ex) {
                throw new PermanentFailureException(ex, "Connect Sender of type '&1' doesn't exist in this system.", connector);
            }
            catch (InstantiationException | IllegalAccessException ex) {
                throw new PermanentFailureException(ex, "Could not instantiate sender class '&1'.", clsName);
            }
            catch (Exception ex) {
                log.error(ex, "Error when trying to instantiate sender class '&1'", new Object[]{clsName});
                throw new PermanentFailureException(ex, ex.getMessage());
            }
        }
        sender.procCtx = procCtx;
        sender.initConfig(cache, instance, connector, log);
        return sender;
    }
    
    
    
    protected transient boolean isInbound = false;
    protected transient C config = null;
    protected transient AddressSenderConfig.Builder addrCfgBuilder = null;
    protected transient A addrCfg = null;
    protected transient String senderName = null;
    protected transient String encoding = null;     
    protected transient String sender = null;       
    protected transient String senderOrg = null; 
    protected transient String receiver = null;      
    protected transient String receiverOrg = null; 
    protected transient boolean isSoap = false;
    protected transient boolean compress = false;
    transient ConfigCache configCache;
    protected transient Logger log;
    protected long workTimeout;
    protected transient ProcessingContext procCtx;
    protected String connectorType = null;
   
    private void initConfig(ConfigCache cache, String instance, String connector, Logger logger) throws PermanentFailureException {
        senderName = instance;
        configCache = cache;
        log = logger == null ? LogMgr.getIntegrationLogger() : logger;
        if (hasConfiguration()) {
            if (log.debug) log.debug("Fetching config for instance '&1' (connector '&2')", new Object[]{instance, connector}); 
            try {
                config = instance != null ? (C)cache.getConnectSenderConfig(instance) : (C)cache.getDefaultConnectSenderConfig(connector);
                if (log.debug) log.debug("Config for &1instance '&2' fetched", new Object[]{instance == null ? "default " : "", config.instance});
            } catch (IfsException e) {
                throw new PermanentFailureException(e, e.getMessage());
            }
        }
    }

    
    protected final long getWorkTimeout(ConfigCache cache) {
        if (log.debug) log.debug("Fetching timeout for sender [&1] (&2)", new Object[]{senderName, this.getClass().getName()});
        
        long timeout = config == null ? 0 : config.workTimeout;
        if (timeout > 0) {
            if (log.debug) log.debug("Found timeout in config [&1]", new Object[]{timeout});
            return timeout;
        }
        
        try {
            J2EEServerServersConfig srvConfig = cache.getJ2eeServerConfig();
            if (addrCfg instanceof InternalOperationAddressSenderConfig) {
                InternalOperationAddressSenderConfig opCfg = (InternalOperationAddressSenderConfig)addrCfg;
                if (log.debug) log.debug("Fetching timeout for operation [&1] from IFS properties", new Object[]{opCfg.handler + ":" + opCfg.operation});                                                                                                  
                timeout = getWorkTimeoutProperty(opCfg.handler + ":" + opCfg.operation);

                if (timeout > 0) {
                    if (log.debug) log.debug("Found operation timeout [&1]", new Object[]{timeout});
                    return timeout;
                }
                else {
                    if (log.info) log.info("Could not find timeout for operation [&1:&2]; using default", new Object[]{opCfg.handler, opCfg.operation});
                }
            }
            else if (addrCfg instanceof PLSQLAddressSenderConfig) {
                PLSQLAddressSenderConfig plsqlCfg = (PLSQLAddressSenderConfig)addrCfg;
                if (log.debug) log.debug("Fetching timeout for PL/SQL method [&1] from IFS propeties", new Object[]{plsqlCfg.plsqlMethod});                                                                                                  
                timeout = getWorkTimeoutProperty(plsqlCfg.plsqlMethod.replace(" ", "").toUpperCase());
                if (timeout > 0) {
                    if (log.debug) log.debug("Found PL/SQL method timeout [&1]", new Object[]{timeout});
                    return timeout;
                }
                else {
                    if (log.info) log.info("Could not find timeout for PL/SQL method [&1]; using default", new Object[]{plsqlCfg.plsqlMethod});
                }
            }
            
            // Default
            timeout = srvConfig.workTimeout;
            
            // Make sure we always return a non-zero value
            if (timeout <= 0) return 600L;
            
            if (log.debug) log.debug("Using default timeout [&1]", new Object[]{timeout});
            return timeout;
            
        }
        catch (IfsException e) {
            log.error(e, "Error when trying to fetch timeout");
            return 600L;
        }
    } 
    
    private long getWorkTimeoutProperty(String operation) {
        return ConfigCache.getProperty("ifs.workTimeout." + operation, 0);
    }
    
    
    private void initAddrConfig(String connector, String pkg, Logger log) throws PermanentFailureException {
        String clsName = pkg + ".addrcfg." + connector.replace("/", "") + "AddressSenderConfig$Builder";
        try {
            @SuppressWarnings("unchecked")
            Class<AddressSenderConfig.Builder> cls = (Class<AddressSenderConfig.Builder>)Class.forName(clsName);
            addrCfgBuilder = cls.newInstance();
        }
        catch (ClassCastException ex) {
            throw new PermanentFailureException(ex, "Class '&1' does not extend &2.addrcfg.AddressSenderConfig.Builder", clsName, pkg);
        }
        catch(ClassNotFoundException ex) {
            throw new PermanentFailureException(ex, "Address Sender Config of type '&1' doesn't exist in this system.", connector);
        }
        catch (InstantiationException | IllegalAccessException ex) {
            throw new PermanentFailureException(ex, "Could not instantiate sender class '&1'.", clsName);
        }
    }
    
    
    
    public void setSoap() {
        isSoap = true;
    }
    
    public final void init(AddressLabel addr) throws PermanentFailureException {
        if (log.debug) log.debug("Initiating the sender...");
        sender = addr.sender.getTrimmedValue();
        senderOrg = addr.senderOrganization.getTrimmedValue();
        receiver = addr.receiver.getTrimmedValue();
        receiverOrg = addr.receiverOrganization.getTrimmedValue();
        addrCfgBuilder.init(addr, config, procCtx, log);
        addrCfg = (A)addrCfgBuilder.newConfig();
        addrCfgBuilder = null;
        workTimeout = getWorkTimeout(configCache);
        if (log.debug) log.debug("Timeout [&1] sec fetched", new Object[]{workTimeout});
    }
    
    public String getSenderName() {
        return senderName;
    }
    
    public AddressSenderConfig getAddressConfig() {
        return addrCfg;
    }
    
    public long getMaxRetries() {
        try {
            return getMaxRetryOrRetryInterval(configCache.getJ2eeServerConfig().methodMaxRetries, config, true);
        } catch (IfsException e) {
            return 0L;
        }
    }
    
    public long getRetryInterval() {
        try {
            return getMaxRetryOrRetryInterval(configCache.getJ2eeServerConfig().methodRetryInterval, config, false);
        } catch (IfsException e) {
            return 0L;
        }
    }
    public long getMaxRetryOrRetryInterval(long serverValue, C config, boolean IsMaxRetry) {
        if(procCtx!=null) {
            String connector = procCtx.getConnector();
            connectorType = connector.substring(0,1).toUpperCase()+connector.substring(1).toLowerCase().replace("/","");
            if("Projection".equals(connectorType)) {
                return serverValue;
            }
            else {
                if(config!=null) {
                    return IsMaxRetry == true ? config.maxRetries : config.retryInterval;
                }
            }
        }
        return 0L;
    }
    
    public boolean isInbound() {
        return this.isInbound;
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
      
    
    public void setCompress(boolean compress) {
        this.compress = compress;
    }
    
    public boolean compress() {
        return this.compress;
    }
    
    public ConnectMessage.Type getResponseType() {
        return ConnectMessage.Type.TEXT;
    }
    
    public String getDefRespEncoding() {
        return "UTF-8";
    }
    
    
    public byte[] send(List<DataSource> inputSources, AddressLabel addr) throws SenderFailureException {
        if (log.debug) log.debug("Trying to send #&1 input sources...", new Object[]{inputSources.size()});
        byte[] inData;
        try {
            if (config != null && ConfigCache.getProperty("fnd." + config.instance + ".failonce", false) && addr.retriedCount.isNull()) 
                throw new TemporaryFailureException("Caused by property [fnd.&1.failonce]", config.instance);
            
            inData = ConnectSenderManager.send(this, inputSources, log);
            addr.state.setValue(AddressLabelStateEnumeration.TRANSFERRED);
            addr.sent.setValue(new Date());
            if (log.trace) log.trace("Message succesfully transfered");
            if (log.debug) log.debug("Received data:\n&1\n.", new Object[]{inData});
            if(inData == null) log.debug("null response");
        } 
        catch (TemporaryFailureException e) {
            long maxRetries = getMaxRetries();
            long retryInterval = getRetryInterval();
            if (log.debug) log.debug("Address execution temporarily faild; defined #&1 retries every &2 sec", new Object[]{maxRetries, retryInterval});
            e.retryInterval = retryInterval;
            
            long retryCnt;
            if (addr.retriedCount.isNull()) {
                retryCnt = 1;
                addr.maxRetries.setValue(maxRetries);
                addr.retryInterval.setValue(retryInterval);
                
            }
            else {
                retryCnt = addr.retriedCount.getValue() + 1;
            }
            if (log.debug) log.debug("Setting retry counter #&1", new Object[]{retryCnt});
            addr.retriedCount.setValue(retryCnt);
            
            
            if (retryCnt >= addr.maxRetries.getValue()) {
                if (log.debug) log.debug("No more retries - permanent failure");
                throw new PermanentFailureException(e.getCause() == null ? e : e.getCause(), e.getMessage()); 
            }
            else {
                try {
                    addr.errorText.setValue(MessageProcessor.getErrorText(e));
                }
                catch(ApplicationException ae) {
                    throw new RuntimeException(ae);
                }
                addr.state.setValue(AddressLabelStateEnumeration.RETRY);
                if (log.debug) log.debug("Message state set to RETRY");
                throw e;
            }
        }
        
        return inData;
    }
    
    
    
    
    protected boolean hasConfiguration() {
        return true;
    }
    
    protected abstract byte[] nativeSend(List<DataSource> inputSources) throws SenderFailureException;
    
    protected final byte[] getMainInData(List<DataSource> inputSources, int maxSourceCnt) throws SenderFailureException {
        if (inputSources != null && !inputSources.isEmpty()) {
            if (inputSources.size() > maxSourceCnt) {
                throw new PermanentFailureException("Additional input data is not supported for &1", getClass().getSimpleName());
            }
            DataSource source = inputSources.get(0);
            if (source instanceof AddressProcessor.Data) {
                AddressProcessor.Data mainSrc = (AddressProcessor.Data)source;
                byte[] inData = mainSrc.getData();
                if (inData == null) throw new PermanentFailureException("Message has no input data in the body");
                
                if (!Str.isEmpty(encoding) && !"UTF-8".equalsIgnoreCase(encoding) && mainSrc.isText() ) {
                    // If specified encoding is other than UTF-8 and the source is
                    // text based, re-encode the data from UTF-8.
                    if (log.debug) log.debug("Trying to re-coding data from UTF-8 to &1:\n&2\n", new Object[]{encoding, inData} );
                    

                    try {
                        String str = Str.bytesUtf8ToString(inData);
                        ConnectMessage.Type type = mainSrc.getType();
                        if (log.debug) log.debug("Type is [&1]", new Object[]{type});
                        if (type == ConnectMessage.Type.XML) str = XMLUtil.changeEncodingAttribute(str, this.encoding);
                        inData = str.getBytes(this.encoding);

                    }
                    catch (UnsupportedEncodingException e) {
                        if (log.warning) log.warning(e, "Exception while converting data from UTF-8 to &1", new Object[]{encoding});
                    }    
                    
                }
                else if(mainSrc.isText() && !Str.isEmpty(encoding) && "UTF-8".equalsIgnoreCase(encoding)) {
                    try {
                        inData = removeNonUtf8Characters(inData);
                    }
                    catch (UnsupportedEncodingException e) {
                        if (log.warning) log.warning(e, "Exception while filtering out non UTF-8 characters.");
                    }
                }
                if (log.debug) log.debug("Main input data:\n&1\n.", new Object[]{MessageProcessor.replaceInvalidCharacters(inData)});
                return inData;
            }
            else {
                throw new PermanentFailureException("Input data of type '&1' is not supported", source.getClass().getName());
            }    
        }
        else {
            throw new PermanentFailureException("No input data");
        }
    }

    private byte[] removeNonUtf8Characters(byte[] inData) throws UnsupportedEncodingException {
        String inDataStr = new String(inData, this.encoding);
        String nonUtf8FilteredStr = inDataStr.replaceAll("[^\\u0000-\\uFFFE]", "");
        return nonUtf8FilteredStr.getBytes(this.encoding);
    }

    protected String removeAndGetAuthParameters() {
        String authParameters = headerCollection.get(AUTH_HEADER);
        headerCollection.remove(AUTH_HEADER);
        String[] paramArray = authParameters.split("\\s+");
        int httpMethodLength = "http_method:".length();
        if (paramArray.length > 2 && paramArray[2]!=null)
          httpMethodVal = paramArray[2].substring(httpMethodLength).trim();
        return authParameters;
    }
    
    //This method is used for constructing the Azure Shared key based authentication scheme
    protected  String constructAzureAuthHeader(String url, byte[] inputData) {
        String authHeaderVal = "";
        try{
           
            
            String[] strAccArray = url.split("\\.");
            String strAccName = strAccArray[0];
            int slashesIndex = strAccName.indexOf("//");
            String storageAcc =  strAccName.substring(slashesIndex+2,strAccName.length());
            
            String secretKey = "";
            String authParameters = "";
            int schemeLength = 0;
            if(headerCollection.containsKey(AUTH_HEADER)) {
                String value = headerCollection.get(AUTH_HEADER);
                headerCollection.remove(AUTH_HEADER);
                schemeLength = AZURE_SHARED_KEY.length();
                authParameters = value.substring(schemeLength+1).trim();
                authParameters = resolvePlaceholders(authParameters, authParamsMap);
                String[] paramArray = authParameters.split("\\s+");
                secretKey = paramArray[0];
                int httpMethodLength = "http_method:".length();
                if (paramArray[1] != null)
                    this.httpMethodVal = paramArray[1].substring(httpMethodLength).trim();
            }
           
            int contLength = 0;
            if(inputData!=null && inputData.length!=0) {
               contLength = inputData.length;
               headerCollection.put("Content-Length", String.valueOf(contLength)); 
            }

             StringBuilder stringToSign = new StringBuilder();
            if(headerCollection.containsKey("Content-Encoding")) {
                stringToSign.append(headerCollection.get("Content-Encoding")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("Content-Language")) {
                stringToSign.append(headerCollection.get("Content-Language")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("Content-Length")) {
                stringToSign.append(headerCollection.get("Content-Length")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("Content-MD5")) {
                stringToSign.append(headerCollection.get("Content-MD5")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("Content-Type")) {
                stringToSign.append(headerCollection.get("Content-Type")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            stringToSign.append("\n");
            if(headerCollection.containsKey("If-Modified-Since")) {
                stringToSign.append(headerCollection.get("If-Modified-Since")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("If-Match")) {
                stringToSign.append(headerCollection.get("If-Match")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("If-None-Match")) {
                stringToSign.append(headerCollection.get("If-None-Match")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("If-Unmodified-Since")) {
                stringToSign.append(headerCollection.get("If-Unmodified-Since")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
            if(headerCollection.containsKey("Range")) {
                stringToSign.append(headerCollection.get("Range")).append("\n");
            }
            else {
                stringToSign.append("\n");
            }
  
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            dateFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
            String xmsDate = dateFormat1.format(Calendar.getInstance().getTime())+" GMT";
            headerCollection.put("x-ms-date", xmsDate);
            String xmsVersion = "";
            if(headerCollection.containsKey("x-ms-version")) {
                xmsVersion = headerCollection.get("x-ms-version");
                
            }
            else {
                xmsVersion = "2018-03-28";//Set the default value if not set in the Addrcfg value
                headerCollection.put("x-ms-version", xmsVersion);
            }
            
           //This method is used for constructing the canonicalized Headers
            String canHeaders = canonicalizedHeader();
            stringToSign.append(canHeaders);
            URL urlConn = new URL(url);
            stringToSign.append("/").append(storageAcc).append(urlConn.getPath());
            String[] queryPairs = null;
            if(null != urlConn.getQuery()){
                queryPairs = urlConn.getQuery().split("&");
                // names lower-cased and sorted, the values of a name sorted and joined by commas
                TreeMap<String, List<String>> queryParams = new TreeMap<String, List<String>>();
                for(String pair : queryPairs){
                  int idx = pair.indexOf("=");
                  String key = (idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair).toLowerCase(Locale.ROOT);
                  String value = (idx > 0 && pair.length() > idx + 1) ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
                  queryParams.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
                }
                for(Map.Entry<String, List<String>> param : queryParams.entrySet()){
                  Collections.sort(param.getValue());
                  stringToSign.append("\n").append(param.getKey()).append(":").append(String.join(",", param.getValue()));
                }
            }
            
            String signature = "";
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretkeySp = new SecretKeySpec(Base64.getDecoder().decode(secretKey), "HmacSHA256");        
            sha256_HMAC.init(secretkeySp);
            signature = new String(Base64.getEncoder().encode(sha256_HMAC.doFinal(stringToSign.toString().getBytes(StandardCharsets.UTF_8.toString()))));
            authHeaderVal = "SharedKey "+ storageAcc +":"+signature;
        } catch (Exception ex) {
             log.error("Error while signing the request using secret key for Azure Blob REST calls:", ex);
        }
       return authHeaderVal;
    }

     protected String constructOAuthCCHeader(byte[] sslCertificate) throws IfsException {
         String authParams;
          if(headerCollection.containsKey(AUTH_HEADER)) {
             String value = headerCollection.get(AUTH_HEADER);
             int schemeLength = "ClientCredentials".length();
             authParams = value.substring(schemeLength+1).trim();
             String[]  paramArr=authParams.split("\\s+");
             int cidLength = "client_id:".length();
             String clientId = resolvePlaceholders(paramArr[0].substring(cidLength).trim(), authParamsMap);
             int secretLength = "client_secret:".length();
             String clientSec = paramArr[1].substring(secretLength).trim();
             String decClientSec = resolvePlaceholders(decodeString(clientSec),authParamsMap);
             int endpointLength = "endpoint:".length();
             String tokenEndPoint = resolvePlaceholders(paramArr[2].substring(endpointLength).trim(), authParamsMap) ;
             int resourceLength = "resource:".length();
             String resource = resolvePlaceholders(paramArr[3].substring(resourceLength).trim(), authParamsMap);
             int subKeyLength = "endpoint_token_parameters:".length();
             String tokenUrlParams = "";
             boolean tokenParamsEx = false;
             if(paramArr[4].indexOf("endpoint_token_parameters")!=-1) {
                 tokenUrlParams = resolvePlaceholders(paramArr[4].substring(subKeyLength).trim(), authParamsMap);
                 tokenParamsEx = true;
             }
             int httpMethodLength = "http_method:".length();
             if(tokenParamsEx) {
                 if (paramArr[5] != null)
                     httpMethodVal = paramArr[5].substring(httpMethodLength).trim();
             } else {
                 if (paramArr[4] != null)
                     httpMethodVal = paramArr[4].substring(httpMethodLength).trim();
             }
             try {
                 String includeClientCredentials = ConfigCache.getProperty("ifs.includeClientCredentials", "both");
                 String urlParameters = "";
                 includeClientCredentials = includeClientCredentials.toLowerCase();
                 HTTPClient http = new HTTPClient(tokenEndPoint, sslCertificate);
                 urlParameters = generateTokenEndpointRequestBodyClientAuth(clientId, decClientSec, resource, tokenUrlParams, includeClientCredentials);
                 // Add client credentials as Basic Authorization header when the property value is "both" or "header"
                 if(includeClientCredentials.equals("both") || includeClientCredentials.equals("header")){
                     String encodedCredentials = encodeString(clientId+":"+decClientSec);
                     http.setRequestProperty("Authorization", "Basic " + encodedCredentials);
                 }
                 if(!(includeClientCredentials.equals("both")|| includeClientCredentials.equals("header") || includeClientCredentials.equals("body"))){
                     log.error("Invalid property value for ifs.includeClientCredentials....");
                     return "";
                 }
                 http.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                 http.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
                 http.setRequestProperty("Accept", "application/json");
                 http.setRequestProperty("Accept-Language","en_US");
                 InputStream authResp = http.doPostForTokenRequest(urlParameters.getBytes());

                 ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 int b;
                 while ((b = authResp.read()) >= 0) {
                     baos.write(b);
                 }
                 byte[] retData = baos.toByteArray();
                 String tokenEndpointResponse = new String(retData);

                 JSONObject jobj = new JSONObject(tokenEndpointResponse);
                 String token= jobj.getString("access_token");
                 log.debug("Oauth2 Access Token found");
                 return token;
             }catch(MalformedURLException e) {
                 log.error("OAuth Token Endpoint URL is Malformed: ", e.getMessage());
                 return "";
             } catch (Exception exx) {
                 log.error("Error while trying to get the Oauth access token: ",exx.getMessage());
                 throw new TemporaryFailureException(exx, "Error while trying to get the Oauth access token");
             }
              

        } else {
             log.error("Configuration is incomplete....");
             return "";
        }
    }
     
     protected String constructOAuthROPCHeader(byte[] sslCertificate) throws IfsException{
         String authParams = "";
         if (headerCollection.containsKey(AUTH_HEADER)) {
             String value = headerCollection.get(AUTH_HEADER);
             int schemeLength = "ROPC".length();
             authParams = value.substring(schemeLength + 1).trim();
             String[] paramArr = authParams.split("\\s+");
             int userIdLength = "user_id:".length();
             String userId = resolvePlaceholders(paramArr[0].substring(userIdLength).trim(), authParamsMap);
             int passwordLength = "password:".length();
             String passwd = paramArr[1].substring(passwordLength).trim();
             Base64.Decoder decoder = Base64.getDecoder();
             String decPasswd = resolvePlaceholders(new String(decoder.decode(passwd)),authParamsMap);
             // If Client Credential is present or not
             int indexCorrection = 0;
             String clientId = "";
             String decClientSec = "";
             if(paramArr[2].contains("client_id:")){
                 indexCorrection = 2;
                 int cidLength = "client_id:".length();
                 clientId = resolvePlaceholders(paramArr[indexCorrection].substring(cidLength).trim(), authParamsMap);
                 int secretLength = "client_secret:".length();
                 String clientSec = paramArr[indexCorrection+1].substring(secretLength).trim();
                 decClientSec = resolvePlaceholders(decodeString(clientSec),authParamsMap);
             }
             int endpointLength = "endpoint:".length();
             String endPoint = resolvePlaceholders(paramArr[indexCorrection+2].substring(endpointLength).trim(), authParamsMap);
             int subKeyLength = "endpoint_token_parameters:".length();
             String tokenUrlParams = "";
             boolean tokenParamsEx = false;
             if (paramArr[indexCorrection+3].indexOf("endpoint_token_parameters") != -1) {
                 tokenUrlParams = resolvePlaceholders(paramArr[indexCorrection+3].substring(subKeyLength).trim(), authParamsMap);
                 tokenParamsEx = true;
             }

             int httpMethodLength = "http_method:".length();
             if (tokenParamsEx) {
                 if (paramArr[indexCorrection+4] != null)
                     httpMethodVal = paramArr[indexCorrection+4].substring(httpMethodLength).trim();
             } else {
                 if (paramArr[indexCorrection+3] != null)
                     httpMethodVal = paramArr[indexCorrection+3].substring(httpMethodLength).trim();
             }

             try{
                 String urlParameters = generateTokenEndpointRequestBody(userId, decPasswd, clientId, decClientSec,tokenUrlParams);
                 HTTPClient http = new HTTPClient(endPoint, sslCertificate);
                 http.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                 http.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
                 http.setRequestProperty("Accept", "application/json");
                 http.setRequestProperty("Accept-Language","en_US");
                 InputStream authResp = http.doPostForTokenRequest(urlParameters.getBytes());
                 ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 int b;
                 while ((b = authResp.read()) >= 0) {
                     baos.write(b);
                 }
                 byte[] retData = baos.toByteArray();
                 JSONObject jobj = new JSONObject(new String(retData));
                 String token= jobj.getString("access_token");
                 log.debug("Oauth2 ROPC Access Token found");
                 return token;
             }catch(MalformedURLException e) {
                 log.error("OAuth ROPC Token Endpoint URL is Malformed: ", e.getMessage());
                 return "";
             } catch (Exception exx) {
                 log.error("Error while trying to get the Oauth ROPC access token: ",exx.getMessage());
                 throw new TemporaryFailureException(exx, "Error while trying to get the Oauth access token");
             }

         } else {
             log.error("Configuration is incomplete....");
             return "";
         }
     }
     
     protected String generateTokenEndpointRequestBodyClientAuth(String clientId, String decClientSec, String resource, String tokenUrlParams, String includeClientCredentials) {
         String urlParameters = "";
         //Client Credentials are added in the body conditionally
         if(includeClientCredentials.equals("both") || includeClientCredentials.equals("body") ) {
            urlParameters = "client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&client_secret="
                            + URLEncoder.encode(decClientSec, StandardCharsets.UTF_8) + "&grant_type=client_credentials";
     
           }
         if(includeClientCredentials.equals("header") ) {
             urlParameters = "grant_type=client_credentials";
     
           }
         if (!resource.isEmpty()) {
             urlParameters += "&resource="+resource;
         }
         if(!tokenUrlParams.isEmpty()) {
             urlParameters += "&"+tokenUrlParams.replace(',', '&');
         }
         return urlParameters;
     }

     protected String generateTokenEndpointRequestBody(String userId, String decPasswd, String clientId, String decClientSec,String tokenUrlParams){
         String urlParameters = "grant_type=password&username="+URLEncoder.encode(userId, StandardCharsets.UTF_8)+"&password="+URLEncoder.encode(decPasswd, StandardCharsets.UTF_8);
         if(!clientId.isEmpty()){
             urlParameters += "&client_id="+URLEncoder.encode(clientId, StandardCharsets.UTF_8)+"&client_secret="+URLEncoder.encode(decClientSec, StandardCharsets.UTF_8);
         }
         if(!tokenUrlParams.isEmpty()){
             urlParameters += "&"+tokenUrlParams.replace(',','&');
         }
         return urlParameters;
     }

     protected String constructBearerAuthHeader(){
         String authParameters = removeAndGetAuthParameters();
         int httpMethodIndex = authParameters.indexOf("http_method");
         String authHeader = authParameters.substring(BEARER.length()+1, httpMethodIndex).trim();
         return BEARER + " " + resolvePlaceholders(authHeader, authParamsMap);
     }

     protected String constructBasicAuthHeader(){
         String authParameters = removeAndGetAuthParameters();
         int httpMethodIndex = authParameters.indexOf("http_method");
         String authHeader = authParameters.substring(BASIC.length() + 1, httpMethodIndex).trim();
         String[] authHeaderValues = decodeString(authHeader).split(":", 2);
         String userId = resolvePlaceholders(authHeaderValues[0], authParamsMap);
         String password = resolvePlaceholders(authHeaderValues[1], authParamsMap);
         return BASIC + " " + encodeString(userId + ':' + password);
     }
      private String encodeString(String str){
          Base64.Encoder encoder = Base64.getEncoder();
          return encoder.encodeToString(str.getBytes());
      }

      protected String decodeString(String str){
          Base64.Decoder decoder = Base64.getMimeDecoder();
          return new String(decoder.decode(str));
     }

     protected String resolvePlaceholders(String str, Map<String, String> paramsMap){
       for (Map.Entry<String, String> authParamsEntry : paramsMap.entrySet()) {
           String key = authParamsEntry.getKey();
           String value = authParamsEntry.getValue();
           if (str.indexOf(key) != 0) {
                key = "\\{" + key + "\\}";
                str = str.replaceAll(key, Matcher.quoteReplacement(value));
           }
         }
         return  str;
    }
   
    private String canonicalizedHeader() {
        ArrayList<String> xmsHeader = new ArrayList<String>();
        for (@SuppressWarnings("rawtypes") Iterator it = headerCollection.entrySet().iterator(); it.hasNext();) {
            @SuppressWarnings("rawtypes") Map.Entry pair = (Map.Entry)it.next();
            String key = pair.getKey().toString().toLowerCase();
            String value = pair.getValue().toString();
            int i =0;
            if(key.startsWith("x-ms-")) {
                xmsHeader.add(key+":"+value);
                i++;
            }
        }
        Collections.sort(xmsHeader);
        StringBuilder canHeaders = new StringBuilder();
        for(String head : xmsHeader) {
            canHeaders.append(head).append("\n");
        }
        return canHeaders.toString();
    }
   
    protected void constructHttpHeader(HTTPClient http) {
     
        if (headerCollection != null) {
            for (@SuppressWarnings("rawtypes") Iterator it = headerCollection.entrySet().iterator(); it.hasNext();) {
                @SuppressWarnings("rawtypes") Map.Entry pair = (Map.Entry)it.next();
                String key = pair.getKey().toString();
                String value = pair.getValue().toString();
                if (log.debug) log.debug("Set header parameter '&1=&2'", new Object[]{key, value});
                http.setRequestProperty(key, value);
            }
        }
    }
}
