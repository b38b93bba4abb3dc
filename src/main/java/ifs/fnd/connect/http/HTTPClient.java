/*
 * Wraps HttpURLConnection to send one HTTP request at a time (POST, GET, PUT, DELETE, PATCH,
 * multipart uploads and token POSTs) and return the answer as a stream or byte array. Callers
 * first set request state on the instance, such as headers, content type, gzip encodings, timeouts
 * and key or trust stores, and then call one of the request methods. Each request method opens a
 * fresh connection through newHttpURLConnection, which clears the previous response fields, then
 * applies prepareRequest and the stored headers, writes the body and maps the status code to a
 * stream or an exception. Response headers are parsed into fields read by the getters, and post
 * can split the body into payload, application context and Base64 debug content. Static helpers
 * build SOAP gateway URLs and perform a complete SOAP call, and the single connection field means
 * requests on one instance must run one after another.
 */
package ifs.fnd.connect.http;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.security.RuntimeKeyStoreManager;
import ifs.fnd.connect.security.SslAuthenticator;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.serialization.Base64;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * <tt>HTTPClient</tt> encapsulates the mechanisms to perform HTTP requests
 * like GET, POST, PUT, DELETE, etc. It provides means to perform SOAP calls
 * seamlessly.
 *
 */
public class HTTPClient implements AutoCloseable {

   private   static final String HTTP_POST               = "POST";

   private   static final String HTTP_GET                = "GET";
   
   private   static final String HTTP_PUT                = "PUT";
   
   private   static final String HTTP_DELETE             = "DELETE";
   
   private static final String HTTP_PATCH = "PATCH";

   /**
    * Pseudo method name understood only by setRequestMethod: it sends a real PATCH after
    * allowMethods registers the name, while HTTP_PATCH is tunnelled through POST with an override
    * header.
    */
   private static final String HTTP_PATCH_NOX = "PATCH_NO-X";

   private   static final String HEADER_HOST             = "Host";

   private   static final String HEADER_CONTENT_TYPE     = "Content-Type";

   private   static final String HEADER_CONTENT_LENGTH   = "Content-Length";

   private   static final String HEADER_SOAP_ACTION      = "SOAPAction";

   private   static final String HEADER_AUTHORIZATION    = "Authorization";

   /**
    * Integer response header giving the byte count of Base64 debug content at the end of the body;
    * decodeResponseHeaders stores it and parseApplicationContext cuts that many bytes off.
    */
   private   static final String HEADER_CONNECT_DEBUG_LENGTH = "ConnectDebugLength";
   
   /**
    * Integer response header giving the byte count of application context embedded in the body;
    * parseApplicationContext uses it to separate the context from the payload.
    */
   private   static final String HEADER_APP_CONTEXT_LENGTH = "ApplicationContextLength";
   
   /**
    * Marker pair for encode: in a header value such as "Basic B64{u:p}" the text between B64{ and
    * the next } is replaced by its Base64 form before the header is sent.
    */
   private   static final String BASE64_START            = "B64{";

   private   static final String ENCODE_END              = "}";

   private   static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

   private   static final String HEADER_ACCEPT_ENCODING  = "Accept-Encoding";

   /**
    * Only gzip and x-gzip pass checkContentEncoding; whichever was chosen, the request headers
    * always send the literal value gzip.
    */
   private   static final String GZIP_ENCODING           = "gzip";

   private   static final String XGZIP_ENCODING          = "x-gzip";

   /**
    * Path placed after host and port by getSoapGatewayURL; any path of the input URL is dropped in
    * favour of this one.
    */
   public    static final String SOAP_GATEWAY_URL        = "/int/soapgateway";

   public    static final String XML_HEADER              = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * callService places the record XML, stripped of its own leading XML_HEADER, between this
     * opening part and XML_BODY_2 to form a SOAP envelope.
     */
    private static final String  XML_BODY_1              = 
            XML_HEADER + "\n"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
            + "<SOAP-ENV:Body>";

    private  static final String XML_BODY_2              = 
            "</SOAP-ENV:Body>\n"
            + "</SOAP-ENV:Envelope>";


    /**
     * Thrown by every request method when the server answers 401; the constructor is private, so
     * only this class creates it, always with the same fixed message.
     */
    @SuppressWarnings({ "serial", "rawtypes" })
    public static class UnauthorizedAccessException extends SystemException {
        private UnauthorizedAccessException() {
            super("POST error #401: Unauthorized access");
        }
    }

    /**
     * Target URL fixed at construction; when the SOAP gateway flag is set it is the URL built by
     * getSoapGatewayURL, not the string the caller passed.
     */
    private final String             urlStr;

    /**
     * Decided once from the case-sensitive prefix "https:"; it selects openHttpsURLConnection over
     * openHttpURLConnection and makes the key and trust store setters throw when false.
     */
    private final boolean            isHttps;

    /**
     * Connection of the current request; each request method and createMultipartWriter replace it,
     * disconnect sets it to null, and getResponseHeader reads straight from it.
     */
    private       HttpURLConnection  http               = null;

    /**
     * Key store given as a file; keyStoreId and this file triple are kept mutually exclusive by
     * the two setMutualAuthentication overloads, and openHttpsURLConnection prefers keyStoreId.
     */
    private       String             keyStoreFile       = null;

    private       String             keyStorePwd        = null;

    private       String             keyStoreType       = null;

    private       String             keyStoreId         = null;

    /**
     * Trust store file handed to SslAuthenticator when not null; its presence alone also switches
     * isMutualAuth on.
     */
    private       String             trustStoreFile     = null;

    private       String             trustStorePwd      = null;

    private       String             trustStoreType     = null;

    /**
     * Used for Content-Type only when requestHeader holds no Content-Type entry; with
     * requestCharset "UTF-8" and type "text/xml" the header becomes "text/xml; charset=UTF-8".
     */
    private       String             requestContentType = "text/plain";

    private       String             requestCharset     = null;

    /**
     * Headers kept for the life of the instance and applied to every new connection; POST, PUT,
     * PATCH, multipart and token requests pass values through encode, GET and DELETE send them
     * unchanged.
     */
    private final Map<String, String> requestHeader     = new HashMap<String, String>();

    private       String             responseContentType     = null;

    private       String             responseCharset         = null;

    private       String             responseSOAPAction      = null;
    
    /**
     * Length announced by the ConnectDebugLength response header; zero means absent, and
     * clrResponseData resets it before each request.
     */
    private       int                connectDebugLength      = 0;

    private       int                applicationContextLength   = 0;
    
    /**
     * Filled only by parseApplicationContext; clrResponseData does not clear it or appContext, so
     * both keep values from an earlier response until a later parse overwrites them.
     */
    private       String             debugContent              = null;
    
    private       byte[]             appContext              = null;

    /**
     * Every response header read by decodeResponseHeaders, keyed by the name the connection
     * reports; a repeated name keeps only its last value.
     */
    private final Map<String,String> responseHeader          = new HashMap<String, String>();

    private       int                responseContentLength   = 0;

    /**
     * Starts at 200 and clrResponseData resets it to 200, so getResponseCode reports 200 before
     * any response has been read.
     */
    private       int                responseCode            = HttpURLConnection.HTTP_OK;

    /**
     * Stays null until addAcceptedResponseCode is called; codes listed here are returned as
     * streams before the per-method switch sees them.
     */
    private       List<Integer>      acceptedResponseCodes   = null;

    private       boolean            soap                    = false;

    /**
     * Non-null after a valid setRequestContentEncoding call; it makes request methods gzip the
     * body and send Content-Encoding: gzip.
     */
    private       String             requestContentEncoding  = null;

    private       String             responseContentEncoding = null;

    /**
     * Configured values are seconds, converted to milliseconds; with the default of 500 this gives
     * 500000 ms. setTimeout overrides both fields.
     */
    private       int                connectTimeout          =
                       ConfigCache.getProperty("ifs.httpClientConnectTimeout" , 500) * 1000;

    private       int                readTimeout             =
                       ConfigCache.getProperty("ifs.httpClientReadTimeout" , 500) * 1000;

    private final Logger             log                     = LogMgr.getIntegrationLogger();

    /**
     * Created by createMultipartWriter over multiPartOut; addText, addBinary and finishMultipart
     * write through it and fail with a null reference if called before it exists.
     */
    private       PrintWriter        writer;

    private static final String      LINE                    = "\r\n";
    
    private       DataOutputStream   multiPartOut;

    private static final String DEFAULT_BINARY_CONTENT_TYPE  = "application/octet-stream";
    
    /**
     * Server certificate bytes, stored only when non-empty; openHttpsURLConnection passes them to
     * SslAuthenticator and, without mutual authentication, builds the socket factory from them.
     */
    private transient byte[]         sslCertificate;
    
    /**
     * Set to true by openHttpsURLConnection when a key store ID, key store file or trust store
     * file is defined; nothing in this class sets it back to false.
     */
    public boolean isMutualAuth = false;
     


    // ==========================================================================
    // Public interface
    // ==========================================================================

    /**
     * Create new instance of <tt>HTTPClient</tt> to perform a request for
     * resource, identified by the URL specified.
     * @param strConn
     * @param soapGateway
     * @param sArg
     * @throws SystemException
     */
    public HTTPClient(String strConn, boolean soapGateway, String sArg) throws SystemException {
        // With soapGateway set, the given connection string is replaced by the gateway URL and
        // sArg is appended after the gateway path; a malformed URL surfaces as SystemException
        // from getSoapGatewayURL.
        urlStr = soapGateway ? getSoapGatewayURL(strConn, sArg) : strConn;
        isHttps = urlStr.startsWith("https:");
    }
    
    /**
     * Same as the first constructor, but also keeps the certificate when one is given; a null or
     * empty array leaves sslCertificate null so the HTTPS path uses no certificate.
     */
    public HTTPClient(String strConn, byte[] sslCertificate, boolean soapGateway, String sArg) throws SystemException {
        urlStr = soapGateway ? getSoapGatewayURL(strConn, sArg) : strConn;
        isHttps = urlStr.startsWith("https:");
        if(sslCertificate != null && sslCertificate.length > 0)
            this.sslCertificate = sslCertificate;
    }

    /**
     * Create new instance of <tt>HTTPClient</tt> to perform a request for
     * non-SOAP resource, identified by the URL specified.
     * @param strURL
     * @throws SystemException
     */
    public HTTPClient(String strURL) throws SystemException {
        this(strURL, false, null);
    }
    
    public HTTPClient(String strURL, byte[] sslCertificate) throws SystemException {
        this(strURL, sslCertificate, false, null);
    }
    

    /**
     * Specifies the key store file parameters to be used for getHttpsURLConnection.
     */
    public void setMutualAuthentication(String fileName,
                                        String password,
                                        String type) throws SystemException {

        // Only HTTPS connections perform a TLS handshake, so defining a client key store for plain
        // HTTP is rejected immediately.
        if (!isHttps) {
            throw new SystemException("Mutual authentication can only be set for HTTPS");
        }

        if (log.debug) {
            log.debug("Defining mutual authentication using key store from file [&1]", fileName);
        }

        // An empty file name drops password and type, while keyStoreFile keeps the given value, so
        // openHttpsURLConnection still takes the file branch whenever it is not null.
        final boolean empty = Str.isEmpty(fileName);

        keyStoreFile = fileName;
        keyStorePwd  = empty ? null : password;
        keyStoreType = empty ? null : type;
        // Clearing the ID makes this file-based definition the one used, because
        // openHttpsURLConnection checks keyStoreId first; the last call to either overload wins.
        keyStoreId   = null;
    }


    /**
     * Specifies key store ID to be used for getHttpsURLConnection().
     */
    public void setMutualAuthentication(String keyStoreId) throws SystemException {

        if (!isHttps) {
            throw new SystemException("Mutual authentication can only be set for HTTPS");
        }

        if (log.debug) {
            log.debug("Defining mutual authentication using key store from repository [&1]", keyStoreId);
        }

        // The file triple is cleared so only the repository key store with this ID is used by
        // openHttpsURLConnection.
        this.keyStoreId   = keyStoreId;
        this.keyStoreFile = null;
        this.keyStorePwd  = null;
        this.keyStoreType = null;
    }


    /**
     * Independent of the key store settings; a later connection uses this trust store through
     * SslAuthenticator.defineTrustStore and is treated as mutually authenticated.
     */
    public void defineTrustStore(String fileName, String password, String type) throws SystemException {
        if (!isHttps) {
            throw new SystemException("Trust stor can only be defined for HTTPS");
        }

        if (log.debug) {
            log.debug("Defining trust store using key store from file [&1]", fileName);
        }

        trustStoreFile = fileName;
        trustStorePwd  = password;
        trustStoreType = type;
    }


    public void setSoap(boolean soap) {
        this.soap = soap;
    }

    public void setRequestContentEncoding(String contentEncoding) {
       // An unsupported value throws RuntimeException from checkContentEncoding; null or an empty
       // string switches request compression off.
       requestContentEncoding = checkContentEncoding(contentEncoding);
    }


    public void setResponseContentEncoding(String contentEncoding) {
       // Non-null makes requests carry Accept-Encoding: gzip; decompression itself depends only on
       // the Content-Encoding the server sends back.
       responseContentEncoding = checkContentEncoding(contentEncoding);
    }


    public void setRequestContentType(String contentType) {
        this.requestContentType = contentType;
    }


    public void setRequestCharsetType(String charset) {
        this.requestCharset = charset;
    }


    /**
     * Stored in requestHeader, so the SOAPAction header goes out with every later request on this
     * instance, not just the next one.
     */
    public void setRequestSOAPAction(String soapAction) {
        setRequestProperty(HEADER_SOAP_ACTION, soapAction);
    }


    /**
     * Credentials become "login:password", with a null part left empty, so login "u" and password
     * null give "u:"; its UTF-8 bytes are Base64-encoded and stored as "Basic " plus the result.
     */
    public void setAuthorization(String login, String password) throws SystemException {
        StringBuilder cred = new StringBuilder();
        if (login != null) {
            cred.append(login);
        }
        cred.append(':');
        if (password != null) {
            cred.append(password);
        }

        try {
            ByteArrayInputStream  bin  = new ByteArrayInputStream(Str.getUtf8Bytes(cred.toString()));
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            new Base64().encode(bin, bout, false);
            setRequestProperty(HEADER_AUTHORIZATION, "Basic " + new String(bout.toByteArray()));
        } catch (IOException e) {
            throw new SystemException(e, "Can't set authorization");
        }
    }


    /**
     * A later call with the same key replaces the value; keys are matched case-sensitively, so an
     * entry named "content-type" is not seen by the Content-Type check in the request methods.
     */
    public void setRequestProperty(String key, String value) {
        requestHeader.put(key, value);
    }

    /**
     * Arguments are seconds: setTimeout(30, 60) gives 30000 ms to connect and 60000 ms to read;
     * zero means no timeout for URLConnection, and negative values make it throw
     * IllegalArgumentException later.
     */
    public void setTimeout(int connectTimeout, int readTimeout) {
       this.connectTimeout = connectTimeout * 1000; // This expects seconds as an input.
       this.readTimeout    = readTimeout    * 1000; // This expects seconds as an input.
    }

    public void setTimeout(int timeout) {
       setTimeout(timeout, timeout);
    }

    /**
     * The list keeps duplicates and lives as long as the instance, so accepted codes apply to
     * every later request, not just the next.
     */
    public void addAcceptedResponseCode( int code ) {
        if ( acceptedResponseCodes == null ) {
            acceptedResponseCodes = new ArrayList<Integer>();
        }
        acceptedResponseCodes.add( code );
    }

    public byte[] post(byte[] content, boolean exceptionOnRedirect)
        throws IOException, InternalServerErrorException, IfsException {
        // The whole response stream is read into memory, then parseApplicationContext strips debug
        // content and application context when the response headers announced them.
        return parseApplicationContext(readStreamToArray(doPost(content, exceptionOnRedirect)));
    }


    public byte[] post(byte[] content)
        throws IOException, InternalServerErrorException, IfsException {
        // Redirects count as errors here and end in SystemException rather than returning a body.
        return post(content, true /**exceptionOnRedirect*/);
    }
    
    public InputStream  doPost(File f) throws IOException, InternalServerErrorException, IfsException {
        // The whole file is read into memory and posted with exceptionOnRedirect true.
        return doPost(Files.readAllBytes(f.toPath()));
    }


    public InputStream doPost(byte[] content)
        throws IOException, InternalServerErrorException, IfsException {
        return doPost(content, true /**exceptionOnRedirect*/);
    }


    public InputStream doPost(byte[] content, boolean exceptionOnRedirect)
        throws IOException, InternalServerErrorException, IfsException {

        // At debug level the body is decoded as UTF-8 and logged, cut to the first 500 characters
        // plus "..." when longer.
        if (log.debug) {
            log.debug("Custom keystore check method name doPost");
            final String s = Str.bytesUtf8ToString(content);
            log.debug("Posting data:\n&1\n.", (s.length() < 500 ? s : s.substring(0, 500) + "..."));
        }

        // Set the basic request parameters
        // ----------------------------------
        http = newHttpURLConnection();

 
        // prepareRequest configures the connection just assigned, so it must follow
        // newHttpURLConnection and precede any header or body writing.
        prepareRequest(HTTP_POST);

        // Request headers
        // -----------------

        for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
            // Values pass through encode, so a B64{...} section in any stored header is
            // Base64-encoded on each request without changing the stored value.
            setHttpRequestProperty(entry.getKey(), encode(entry.getValue()));
        }

        // Redirects are not followed, so 301, 302 and 303 reach the switch below and are handled
        // according to exceptionOnRedirect.
        http.setInstanceFollowRedirects(false);


        // Setting content type
        // ---------------------
        if (!requestHeader.containsKey(HEADER_CONTENT_TYPE)) {
            // A caller-supplied Content-Type in requestHeader wins; otherwise requestContentType
            // plus an optional charset parameter is sent.
            setHttpRequestProperty(HEADER_CONTENT_TYPE, requestContentType + (requestCharset == null ? "" : "; charset=" + requestCharset));
        }
        // Force any content to be compressed if needed
        if(requestContentEncoding != null)
            setHttpRequestProperty(HEADER_CONTENT_ENCODING, GZIP_ENCODING);
        
        // Asks the server for gzip; whether the answer is unpacked depends on the Content-Encoding
        // it actually returns, checked in getResponseStream.
        if(responseContentEncoding != null)
            setHttpRequestProperty(HEADER_ACCEPT_ENCODING, GZIP_ENCODING);

        // -----------------------------------------
        // Deflate content in case if encoding is on
        // -----------------------------------------
        ByteArrayOutputStream zipOs = null;
        // Compression happens in memory before connecting so Content-Length can carry the
        // compressed size instead of the original content length.
        if (requestContentEncoding != null) {
            if (log.debug) {
                log.debug("Compressing data (length=&1)", content.length);
            }

            zipOs = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipOs)) {
                gzip.write(content);
                // finish writes the gzip trailer, so zipOs holds the complete compressed stream
                // before its size is read for Content-Length.
                gzip.finish();
            }

            if (log.debug) {
                log.debug("Compressed content (length=&1): &2",
                          zipOs.size(),
                          (zipOs.size() < 100 ? zipOs.toString() : zipOs.toString().substring(0,100) + "..."));
            }

            setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(zipOs.size()));
        }
        else {
            setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(content.length));
        }

        // -----------------------------------------
        // Write actual data (encoded if necessary)
        // and get response
        // -----------------------------------------
        http.connect();
        // The output stream is only available after connect; the request is completed when
        // getResponseCode below reads the answer, and the stream is flushed but not closed here.
        DataOutputStream out = new DataOutputStream(http.getOutputStream());
        if (zipOs != null) {
            zipOs.writeTo(out);
        }
        else {
            out.write(content);
        }
        out.flush();

        try {
            // Reading the code completes the exchange; the stored code feeds the switch and
            // getResponseCode.
            responseCode = http.getResponseCode();
            if (log.debug) {
                log.debug("Response code [&1]", responseCode);
            }
        }
        catch (IOException ie) {
            final String err = ie.toString();
            // An IOException whose text contains "response code: 500" becomes
            // InternalServerErrorException in SOAP mode, so SOAP callers see server faults in one
            // form; any other IOException is rethrown unchanged.
            if (err.toLowerCase().contains("response code: " + HttpURLConnection.HTTP_INTERNAL_ERROR) && soap)
                throw new InternalServerErrorException(err);
            else
                throw ie;
        }

        // Headers are parsed before the code is analysed so the debug and application context
        // lengths are set for newInternalServerErrorException and for post's
        // parseApplicationContext.
        decodeResponseHeaders();

        // ---------------------
        // Analyze response code
        // ---------------------
                FndContext.getCurrentContext().getAppContext()
                          .add("HTTP_RESPONSE_CODE", responseCode);

        // The code was just stored in the current context under HTTP_RESPONSE_CODE. Accepted codes
        // bypass the switch: below 300 the body stream is returned, otherwise the error stream, so
        // accepting 404 yields the error body instead of an exception.
        if ( acceptedResponseCodes != null && acceptedResponseCodes.contains( responseCode ) ) {
            return getResponseStream(responseCode < 300 ? http.getInputStream() : http.getErrorStream());
        }

        switch (responseCode) {
            case HttpURLConnection.HTTP_ACCEPTED :
            case HttpURLConnection.HTTP_OK       :
                return getResponseStream(http.getInputStream());

            // With exceptionOnRedirect false the redirect body is returned; with true the case
            // falls through to the 400 branch and the method ends in the SystemException below.
            case HttpURLConnection.HTTP_MOVED_PERM  :
            case HttpURLConnection.HTTP_MOVED_TEMP  :
            case HttpURLConnection.HTTP_SEE_OTHER   :
                if (!exceptionOnRedirect) {
                    return getResponseStream(http.getInputStream());
                }
            // The error body is only read to log it at debug level; afterwards the break leads to
            // the SystemException carrying the code and message.
            case HttpURLConnection.HTTP_BAD_REQUEST :
                if (log.debug) {
                    final InputStream errStream = http.getErrorStream();
                    if (errStream != null) {
                        log.debug("Fetched HTTP_BAD_REQUEST error response:\n&1\n.", new String(readStreamToArray(errStream)));
                    }
                }
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED :
                throw new UnauthorizedAccessException();

            case HttpURLConnection.HTTP_INTERNAL_ERROR : {
                // The exception content is the code, a "#" and the decompressed error body; a body
                // "Fault" gives "500#Fault".
                byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);
                byte[] err       = readStreamToArray(getResponseStream(http.getErrorStream()));
                
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    outputStream.write(codeBytes);
                    outputStream.write(err);
                } finally {
                    outputStream.close();
                }
                throw newInternalServerErrorException(outputStream.toByteArray());
            }
        }

        // Every code not returned or thrown above, such as 404 when not accepted, ends here with
        // the numeric code and the server's response message.
        throw new SystemException("Post error: &1 (&2)",
                                  String.valueOf(responseCode), http.getResponseMessage());
    }


    public byte[] get() throws IOException, InternalServerErrorException, SystemException {
        // The whole response is read into memory; unlike post, no application context or debug
        // content is separated out.
        return readStreamToArray(doGet());
    }


    /**
     * Sends no body and sets no Content-Type or encoding headers; stored header values are sent
     * without encode, and redirect following is left at the connection's default.
     */
    public InputStream doGet()
        throws IOException, InternalServerErrorException, SystemException {

        if (log.debug) {
            log.debug("Custom keystore check method name doGet");
        }
        // Reset previous response parameters
        // -----------------------------------
        clrResponseData();


        // Set the basic request parameters
        // ----------------------------------
        http = newHttpURLConnection();
        

        // prepareRequest still enables output, but no output stream is opened, so the connection
        // is sent as a GET when the response code is read.
        prepareRequest(HTTP_GET);


        // Request headers
        // -----------------

        for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
            setHttpRequestProperty(entry.getKey(), entry.getValue());
        }

        try {
            // No explicit connect is made; reading the response code opens the connection and
            // sends the request.
            responseCode = http.getResponseCode();
            if (log.debug) {
                log.debug("Response code [&1]", responseCode);
            }
        }
        catch (IOException ie) {
            final String err = ie.toString();
            if (err.toLowerCase().contains("response code: " + HttpURLConnection.HTTP_INTERNAL_ERROR) && soap)
                throw new InternalServerErrorException(err);
            else
                throw ie;
        }

        decodeResponseHeaders();

        // ---------------------
        // Analyze response code
        // ---------------------
                FndContext.getCurrentContext().getAppContext()
                          .add("HTTP_RESPONSE_CODE", responseCode);

        if ( acceptedResponseCodes != null && acceptedResponseCodes.contains( responseCode ) ) {
            return getResponseStream(responseCode < 300 ? http.getInputStream() : http.getErrorStream());
        }

        switch (responseCode) {
            // Only 204 and 200 count as success for GET; 201 and 202 end in SystemException unless
            // added with addAcceptedResponseCode.
            case HttpURLConnection.HTTP_NO_CONTENT :
            case HttpURLConnection.HTTP_OK         :
                return getResponseStream(http.getInputStream());

            // Redirects, when they reach the switch, are treated like 400: logged at debug level
            // and turned into SystemException below.
            case HttpURLConnection.HTTP_MOVED_PERM  :
            case HttpURLConnection.HTTP_MOVED_TEMP  :
            case HttpURLConnection.HTTP_BAD_REQUEST :
                if (log.debug) {
                    final InputStream errStream = http.getErrorStream();
                    if (errStream != null) {
                        log.debug("Fetched HTTP_BAD_REQUEST error response:\n&1\n.", new String(readStreamToArray(errStream)));
                    }
                }
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED :
                throw new UnauthorizedAccessException();

            case HttpURLConnection.HTTP_INTERNAL_ERROR : {
                byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);
                byte[] err       = readStreamToArray(getResponseStream(http.getErrorStream()));
                
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    outputStream.write(codeBytes);
                    outputStream.write(err);
                } finally {
                    outputStream.close();
                }
                // For GET the exception is built from the decompressed error body alone.
                throw newInternalServerErrorException(err);
            }
        }

        throw new SystemException("Get error: &1 (&2)",
                                   String.valueOf(responseCode), http.getResponseMessage());
    }

    /**
     * A null body is allowed: Content-Length is then 0 and the output stream is opened and flushed
     * with nothing written.
     */
    public InputStream doPut(byte[] content)
        throws IOException, InternalServerErrorException, SystemException {
        
        if (log.debug) {
            if (content != null) {
                // Log only first 500 chars
                final String s = Str.bytesUtf8ToString(content);
                log.debug("Putting data:\n&1\n.", (s.length() < 500 ? s : s.substring(0, 500) + "..."));
            }
        }
        
        // Set the basic request parameters
        // ----------------------------------
        http = newHttpURLConnection();

        prepareRequest(HTTP_PUT);
        
        // Request headers
        // -----------------

        for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
            setHttpRequestProperty(entry.getKey(), encode(entry.getValue()));
        }

        // Redirects are not followed, so 301 and 302 reach the switch and become errors.
        http.setInstanceFollowRedirects(false);


        // Setting content type
        // ---------------------
        if (!requestHeader.containsKey(HEADER_CONTENT_TYPE)) {
            setHttpRequestProperty(HEADER_CONTENT_TYPE, requestContentType + (requestCharset == null ? "" : "; charset=" + requestCharset));
        }
        // Force any content to be compressed if needed
        if(requestContentEncoding != null)
            setHttpRequestProperty(HEADER_CONTENT_ENCODING, GZIP_ENCODING);
        
        if(responseContentEncoding != null)
            setHttpRequestProperty(HEADER_ACCEPT_ENCODING, GZIP_ENCODING);

        // -----------------------------------------
        // Deflate content in case if encoding is on
        // -----------------------------------------
        ByteArrayOutputStream zipOs = null;
       // Without content there is nothing to compress, so the gzip headers set above may still be
       // sent with a zero-length body.
       if (content != null) {
          if (requestContentEncoding != null) {
             if (log.debug) {
                log.debug("Compressing data (length=&1)", content.length);
             }

             zipOs = new ByteArrayOutputStream();
             try (GZIPOutputStream gzip = new GZIPOutputStream(zipOs)) {
                gzip.write(content);
                gzip.finish();
            }

            if (log.debug) {
                log.debug("Compressed content (length=&1): &2",
                          zipOs.size(),
                          (zipOs.size() < 100 ? zipOs.toString() : zipOs.toString().substring(0,100) + "..."));
            }

            setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(zipOs.size()));
        }
        else {
            setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(content.length));
        }
      } else {
        setHttpRequestProperty(HEADER_CONTENT_LENGTH, "0");
      }
        // -----------------------------------------
        // Write actual data (encoded if necessary)
        // and get response
        // -----------------------------------------
        http.connect();
        // Output is written after connect; the request completes when the response code is read
        // below.
        DataOutputStream out = new DataOutputStream(http.getOutputStream());
        if (zipOs != null) {
           zipOs.writeTo(out);
      } else if (content != null) {
         out.write(content);
      }
        out.flush();

        try {
            responseCode = http.getResponseCode();
            if (log.debug) {
                log.debug("Response code [&1]", responseCode);
            }
        }
        catch (IOException ie) {
            final String err = ie.toString();
            if (err.toLowerCase().contains("response code: " + HttpURLConnection.HTTP_INTERNAL_ERROR) && soap)
                throw new InternalServerErrorException(err);
            else
                throw ie;
        }

        decodeResponseHeaders();

        // ---------------------
        // Analyze response code
        // ---------------------
       FndContext.getCurrentContext().getAppContext()
                 .add("HTTP_RESPONSE_CODE", responseCode);

       if (acceptedResponseCodes != null && acceptedResponseCodes.contains(responseCode)) {
          return getResponseStream(responseCode < 300 ? http.getInputStream() : http.getErrorStream());
       }

       switch (responseCode) {
         // PUT accepts 200, 201, 202 and 204 as success and returns the possibly gzip-decoded body
         // stream.
         case HttpURLConnection.HTTP_OK:
         case HttpURLConnection.HTTP_CREATED:
         case HttpURLConnection.HTTP_ACCEPTED:
         case HttpURLConnection.HTTP_NO_CONTENT:
            return getResponseStream(http.getInputStream());

         case HttpURLConnection.HTTP_MOVED_PERM:
         case HttpURLConnection.HTTP_MOVED_TEMP:
         case HttpURLConnection.HTTP_BAD_REQUEST:
            if (log.debug) {
               final InputStream errStream = http.getErrorStream();
               if (errStream != null) {
                  log.debug("Fetched HTTP_BAD_REQUEST error response:\n&1\n.", new String(readStreamToArray(errStream)));
               }
            }
            break;

         case HttpURLConnection.HTTP_UNAUTHORIZED:
            throw new UnauthorizedAccessException();

       case HttpURLConnection.HTTP_INTERNAL_ERROR:
       {
          byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);
          byte[] err = readStreamToArray(getResponseStream(http.getErrorStream()));

          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          try {
             outputStream.write(codeBytes);
             outputStream.write(err);
          } finally {
             outputStream.close();
          }
          // For PUT the exception is built from the decompressed error body alone.
          throw newInternalServerErrorException(err);
       }
        }

        throw new SystemException("Put error: &1 (&2)",
                                  String.valueOf(responseCode), http.getResponseMessage());

    }
        
    /**
     * The body is optional; Content-Encoding, Accept-Encoding and Content-Length are only set when
     * content is given, and no Content-Type is set here.
     */
    public InputStream doDelete(byte[] content)
       throws IOException, SystemException, InternalServerErrorException {

       // Reset previous response parameters
       // -----------------------------------
       clrResponseData();

       // Set the basic request parameters
       // ----------------------------------
       http = newHttpURLConnection();

       prepareRequest(HTTP_DELETE);

       // Request headers
       // -----------------

       for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
          // Header values are sent as stored, without B64{...} expansion.
          setHttpRequestProperty(entry.getKey(), entry.getValue());
       }

       // -----------------------------------------
       // Write actual data (encoded if necessary)
       // and get response
       // -----------------------------------------
       if (content != null) {
          // Force any content to be compressed if needed
          if (requestContentEncoding != null)
             setHttpRequestProperty(HEADER_CONTENT_ENCODING, GZIP_ENCODING);

          if (responseContentEncoding != null)
             setHttpRequestProperty(HEADER_ACCEPT_ENCODING, GZIP_ENCODING);

          // writeRequestBody connects and closes the output stream itself; without content no
          // explicit connect happens and reading the response code opens the connection.
          writeRequestBody(content);
       }

       try {
          responseCode = http.getResponseCode();
          if (log.debug) {
             log.debug("Response code [&1]", responseCode);
          }
       } catch (IOException ie) {
          final String err = ie.toString();
          if (err.toLowerCase().contains("response code: " + HttpURLConnection.HTTP_INTERNAL_ERROR) && soap)
             throw new InternalServerErrorException(err);
          else
             throw ie;
       }

       decodeResponseHeaders();

       // ---------------------
       // Analyze response code
       // ---------------------
       FndContext.getCurrentContext().getAppContext()
                 .add("HTTP_RESPONSE_CODE", responseCode);

       if (acceptedResponseCodes != null && acceptedResponseCodes.contains(responseCode)) {
          return getResponseStream(responseCode < 300 ? http.getInputStream() : http.getErrorStream());
       }

       switch (responseCode) {
          // DELETE accepts 200, 202 and 204 as success.
          case HttpURLConnection.HTTP_OK:
          case HttpURLConnection.HTTP_ACCEPTED:
          case HttpURLConnection.HTTP_NO_CONTENT:
             return getResponseStream(http.getInputStream());

          case HttpURLConnection.HTTP_MOVED_PERM:
          case HttpURLConnection.HTTP_MOVED_TEMP:
          case HttpURLConnection.HTTP_BAD_REQUEST:
             if (log.debug) {
                final InputStream errStream = http.getErrorStream();
                if (errStream != null) {
                   log.debug("Fetched HTTP_BAD_REQUEST error response:\n&1\n.", new String(
                         readStreamToArray(errStream)));
                }
             }
             break;

          case HttpURLConnection.HTTP_UNAUTHORIZED:
             throw new UnauthorizedAccessException();

          case HttpURLConnection.HTTP_INTERNAL_ERROR:
             byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);
             byte[] err = readStreamToArray(getResponseStream(http.getErrorStream()));

             ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             try {
                outputStream.write(codeBytes);
                outputStream.write(err);
             } finally {
                outputStream.close();
             }
             throw newInternalServerErrorException(err);
       }

       // The code is passed as " " plus the number, so the message shows a leading space before
       // it.
       throw new SystemException("Delete error: &1 (&2)",
          " " + responseCode, http.getResponseMessage());
    }

    /**
     * Expects the encoding headers to be set already and content to be non-null, since its length
     * is read; the Content-Length header must be set before connect, hence the order here.
     */
    private void writeRequestBody(byte[] content) throws IOException {
      // -----------------------------------------
      // Deflate content in case if encoding is on
      // -----------------------------------------
      ByteArrayOutputStream zipOs = null;
      if (requestContentEncoding != null) {
         if (log.debug) {
            log.debug("Compressing data (length=&1)", content.length);
         }

         zipOs = new ByteArrayOutputStream();
         // Compression in memory lets the compressed size go into Content-Length before any byte
         // is sent.
         try (GZIPOutputStream gzip = new GZIPOutputStream(zipOs)) {
            gzip.write(content);
            gzip.finish();
         }

         if (log.debug) {
            log.debug("Compressed content (length=&1): &2",
               zipOs.size(),
               (zipOs.size() < 100 ? zipOs.toString() : zipOs.toString().substring(0, 100) + "..."));
         }

         setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(zipOs.size()));
      } else {
         setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(content.length));
      }
      http.connect();
      // try-with-resources closes the request output stream once the body is written; the response
      // is read afterwards through the same connection.
      try (DataOutputStream outputStream = new DataOutputStream(http.getOutputStream())) {
         if (zipOs != null) {
            zipOs.writeTo(outputStream);
         } else if (content != null) {
            outputStream.write(content);
         }
         outputStream.flush();
      }
   }

   /**
    * httpMethod decides how PATCH is sent: "PATCH" tunnels through POST with an override header,
    * "PATCH_NO-X" sends a real PATCH, and any other name is passed to the connection unchanged.
    * content must not be null, since its length is read.
    */
   public InputStream doPatch(byte[] content, String httpMethod)  throws IOException, InternalServerErrorException, SystemException
   {
       if (log.debug) {
           final String s = Str.bytesUtf8ToString(content);
           log.debug("Patching data:\n&1\n.", (s.length() < 500 ? s : s.substring(0, 500) + "..."));
       }

       // Set the basic request parameters
       // ----------------------------------
       http = newHttpURLConnection();

       // setRequestMethod interprets the PATCH variants, so the method name must go through
       // prepareRequest rather than straight to the connection.
       prepareRequest(httpMethod);


       // Request headers
       // -----------------

       for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
           // Values pass through encode, so B64{...} sections in stored headers are Base64-encoded
           // for this request.
           setHttpRequestProperty(entry.getKey(), encode(entry.getValue()));
       }

       http.setInstanceFollowRedirects(false);


       // Setting content type
       // ---------------------
       if (!requestHeader.containsKey(HEADER_CONTENT_TYPE)) {
           setHttpRequestProperty(HEADER_CONTENT_TYPE, requestContentType + (requestCharset == null ? "" : "; charset=" + requestCharset));
       }
       // Force any content to be compressed if needed
       if(requestContentEncoding != null)
           setHttpRequestProperty(HEADER_CONTENT_ENCODING, GZIP_ENCODING);

       if(responseContentEncoding != null)
           setHttpRequestProperty(HEADER_ACCEPT_ENCODING, GZIP_ENCODING);

       // -----------------------------------------
       // Deflate content in case if encoding is on
       // -----------------------------------------
       ByteArrayOutputStream zipOs = null;
       // Compressed in memory so Content-Length can hold the compressed size before connecting.
       if (requestContentEncoding != null) {
           if (log.debug) {
               log.debug("Compressing data (length=&1)", content.length);
           }

           zipOs = new ByteArrayOutputStream();
           try (GZIPOutputStream gzip = new GZIPOutputStream(zipOs)) {
               gzip.write(content);
               gzip.finish();
           }

           if (log.debug) {
               log.debug("Compressed content (length=&1): &2",
                       zipOs.size(),
                       (zipOs.size() < 100 ? zipOs.toString() : zipOs.toString().substring(0,100) + "..."));
           }

           setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(zipOs.size()));
       }
       else {
           setHttpRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(content.length));
       }

       // -----------------------------------------
       // Write actual data (encoded if necessary)
       // and get response
       // -----------------------------------------
       http.connect();
       // The body is written after connect and flushed; the request completes when the response
       // code is read.
       DataOutputStream out = new DataOutputStream(http.getOutputStream());
       if (zipOs != null) {
           zipOs.writeTo(out);
       }
       else {
           out.write(content);
       }
       out.flush();

       try {
           responseCode = http.getResponseCode();
           if (log.debug) {
               log.debug("Response code [&1]", responseCode);
           }
       }
       catch (IOException ie) {
           final String err = ie.toString();
           if (err.toLowerCase().contains("response code: " + HttpURLConnection.HTTP_INTERNAL_ERROR) && soap)
               throw new InternalServerErrorException(err);
           else
               throw ie;
       }

       decodeResponseHeaders();

       // ---------------------
       // Analyze response code
       // ---------------------
       FndContext.getCurrentContext().getAppContext()
               .add("HTTP_RESPONSE_CODE", responseCode);

       if ( acceptedResponseCodes != null && acceptedResponseCodes.contains( responseCode ) ) {
           return getResponseStream(responseCode < 300 ? http.getInputStream() : http.getErrorStream());
       }

       switch (responseCode) {
           // PATCH accepts 204 and 200 as success; other 2xx codes end in SystemException unless
           // listed as accepted.
           case HttpURLConnection.HTTP_NO_CONTENT :
           case HttpURLConnection.HTTP_OK         :
               return getResponseStream(http.getInputStream());

           case HttpURLConnection.HTTP_MOVED_PERM  :
           case HttpURLConnection.HTTP_MOVED_TEMP  :
           case HttpURLConnection.HTTP_BAD_REQUEST :
               if (log.debug) {
                   final InputStream errStream = http.getErrorStream();
                   if (errStream != null) {
                       log.debug("Fetched HTTP_BAD_REQUEST error response:\n&1\n.", new String(readStreamToArray(errStream)));
                   }
               }
               break;

           case HttpURLConnection.HTTP_UNAUTHORIZED :
               throw new UnauthorizedAccessException();

           case HttpURLConnection.HTTP_INTERNAL_ERROR : {
               byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);
               byte[] err       = readStreamToArray(getResponseStream(http.getErrorStream()));

               ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
               try {
                   outputStream.write(codeBytes);
                   outputStream.write(err);
               } finally {
                   outputStream.close();
               }
               // For PATCH the exception is built from the decompressed error body alone.
               throw newInternalServerErrorException(err);
           }
       }

       throw new SystemException("Patch error: &1 (&2)",
               String.valueOf(responseCode), http.getResponseMessage());
   }

    public String getResponseContentType() {
        // Filled by decodeResponseHeaders from the part of Content-Type before ";", for example
        // "text/plain".
        return responseContentType;
    }


    public String getResponseCharset() {
        return responseCharset;
    }


    public String getResponseSOAPAction() {
        // Value of the SOAPAction response header, or null if the last response had none.
        return responseSOAPAction;
    }

    
    public int getConnectDebugLength() {
        return connectDebugLength;
    }
    
    public int getApplicationContextLength() {
        return applicationContextLength;
    }
    
    /**
     * Get the received debug content.
     */
    public String getDebugContent() {
        // Decoded text of the Base64 debug section, set only when post parsed a body with a
        // non-zero debug length.
        return debugContent;
    }
    
    /**
     * Get the received ApplicationContext.
     */
    public byte[] getAppContext() {
        // Raw application context bytes cut from the body by parseApplicationContext.
        return appContext;
    }
    
    /**
     * Has the received response body ApplicationContext embedded.
     */
    public boolean hasAppContext() {
        // Based only on the announced header length, so it can be true even before post has parsed
        // the body, for example after doPost returned only a stream.
        return applicationContextLength != 0;
    }

    public int getResponseContentLength() {
        // Value of the Content-Length response header, or 0 when the response had none.
        return responseContentLength;
    }


    public String getResponseHeader(String name) {
        // Reads from the live connection, so it returns null after disconnect and also sees
        // headers beyond the 24 stored by decodeResponseHeaders.
        return http == null ? null : http.getHeaderField(name);
    }


    public String[] getResponseHeaderKeys() {
       // Order follows the HashMap, not the order in which the server sent the headers.
       return responseHeader.keySet().toArray(new String[0]);
    }


    public String[] getResponseHeaderValues() {
       return responseHeader.values().toArray(new String[0]);
    }


    public int getResponseCode() {
        // Holds the code of the last completed request, or 200 after a reset and before any
        // response.
        return responseCode;
    }


    /**
     * Releases the current connection; a second call does nothing because http is then null.
     */
    public void disconnect() {
        if (http != null) {
            http.disconnect();
            http = null;
        }
    }

    @Override
    public void close() {
       // Lets the client be used in try-with-resources so the connection is released at block end.
       disconnect();
    }

    public static String getSoapGatewayURL(String strConn) throws SystemException {
       return getSoapGatewayURL(strConn, null);
    }

    public static String getSoapGatewayURL(String strConn, String sArg) throws SystemException {
        // Based on the given connection string, construct
        // the URL to the SOAP gateway
        Logger log = LogMgr.getIntegrationLogger();
        
        if (log.debug) {
            log.debug("Preparing SOAP Gateway URL for [&1] with arguments [&2]", strConn, sArg);
        }
        
        if (!(strConn.startsWith("http://") || strConn.startsWith("https://"))) {
           // Assume HTTP transport
            strConn = "http://" + strConn; 
        }
            
        try {
            URL  url = new URL(strConn);        
            StringBuilder sb = new StringBuilder();
            
            sb.append(url.getProtocol());
            sb.append("://");
            sb.append(url.getHost());
            
            // The configured gateway port takes precedence; without it the URL's own port is kept,
            // and with neither no port is written.
            String soapGatewayPort = ConfigCache.getProperty("fnd.soapServiceGatewayPort");
            if (soapGatewayPort != null) {
               sb.append(":").append(soapGatewayPort);
            } else if (url.getPort() != -1) {
               sb.append(":").append(url.getPort());
            }
                 
            sb.append(SOAP_GATEWAY_URL);
                        
            // sArg is appended when not null, so "?x=1" gives ".../int/soapgateway?x=1".
            if (sArg != null || "".equals(sArg)) {
                sb.append(sArg);
            }
            
            final String gtwUrl = sb.toString();
            
            if (log.debug) {
                log.debug("SOAP Gateway URL is: [&1]", gtwUrl);
            }

            return gtwUrl;
            
        } catch (MalformedURLException e) {
            // A string that URL cannot parse is reported as SystemException with the parser's
            // message.
            throw new SystemException(e, e.getMessage());
        }
    }


    /**
     * Posts an empty request to the SOAP gateway of the given URL and
     * returns the redirect location if the server answers with a redirect,
     * otherwise the given URL unchanged.
     *
     * @param url to analyze for SSL presence
     * @return URL for SOAP calls
     */
    public static String checkServerSSL(String url) {
        // A gateway that answers 301, 302 or 303 yields its Location header, for instance an HTTPS
        // address returned by an HTTP gateway; any other answer leaves the given URL unchanged.
        try {
            HTTPClient httpTest = new HTTPClient(url, /* soapGateway => */ true, /* Default delimeter */ null);
            httpTest.setRequestContentType("text/plain");
            // exceptionOnRedirect false makes post return normally on a redirect so the response
            // code and Location header can be read.
            httpTest.post(new byte[0], /* Do NOT handle redirect exceptions => */ false);
            int status = httpTest.getResponseCode();
            if( status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER) {
                // The result is null when the redirect response carries no Location header.
                url = httpTest.getResponseHeader("Location");
            }
        } catch (RuntimeException | IOException | InternalServerErrorException | IfsException t) {
            Logger log = LogMgr.getIntegrationLogger();
            log.error("checkServerSSL/Exception : "+t.toString());
        }
        return url;
    }


    /**
     * Use "http" to call an operation at SOAP gateway and get an output message.
     * @param remoteUrl
     * @param login
     * @param passwd
     * @param handler
     * @param operation
     * @param record
     * @return the response body
     * @throws IfsException
     */
    public static byte[] callService(String remoteUrl, String login, String passwd, String handler, String operation, FndAbstractRecord record) throws IfsException {
        final Logger log         = LogMgr.getIntegrationLogger();
        // Handler "H" and operation "op" give the SOAPAction "soap_access_provider:H:op".
        final String soapAction  = "soap_access_provider:" + handler + ":" + operation;

        try {
            byte[] in = FndXmlUtil.formatRecord(record);

            String request = Str.bytesUtf8ToString(in);

            final StringBuilder sb = new StringBuilder();
            // The record XML is expected to begin with XML_HEADER, because exactly that many
            // characters are cut off before the rest is trimmed and placed inside the envelope.
            sb.append(XML_BODY_1).
            append(request.substring(XML_HEADER.length()).trim()).
            append(XML_BODY_2);
            
            in = Str.getUtf8Bytes(sb.toString());
            
            // A new client per call, aimed at the SOAP gateway derived from remoteUrl with no
            // extra arguments.
            final HTTPClient http = new HTTPClient(remoteUrl, true, null);
            http.setRequestProperty("Accept-Language", "en-US");
            http.setAuthorization(login, passwd);
            http.setRequestCharsetType("UTF-8");
            http.setRequestContentType("text/xml");
            http.setRequestSOAPAction(soapAction);
            if (log.trace) {
                log.trace("Posting HTTP request to '&1' with SOAPAction='&2'",
                          remoteUrl, soapAction);
            }
            // post treats redirects as errors and parses out any embedded application context or
            // debug content before the body is returned.
            byte[] out = http.post(in);
            if (log.trace) {
                log.trace("Result from HTTP request to '&1' with SOAPAction='&2':\n&3\n",
                          remoteUrl, soapAction, Str.bytesUtf8ToString(out));
            }

            return out;
        }
        catch (IOException | InternalServerErrorException e) {
            // IOException and InternalServerErrorException are logged and wrapped; other
            // IfsException types pass through unchanged.
            log.error(e, "Exception while calling service &1:&2",
                      handler, operation);
            throw new SystemException(e, "Exception while calling service &1:&2", handler, operation);
        }
    }


    // ==========================================================================
    // Private: Infrastructure
    // ==========================================================================

    private String checkContentEncoding(String contentEncoding) {
       // The value is returned as given, so "X-GZIP" stays "X-GZIP"; only its being non-null
       // matters to the request methods, which always send gzip.
       if (GZIP_ENCODING.equalsIgnoreCase(contentEncoding) || XGZIP_ENCODING.equalsIgnoreCase(contentEncoding)) {
          return contentEncoding;
       } else if (! Str.isEmpty(contentEncoding)) {
          // Any non-empty value other than gzip or x-gzip is rejected with an unchecked exception
          // at the setter call.
          throw new RuntimeException("Unsupported Content encoding: '" + contentEncoding + "'");
       } else {
          return null;
       }
    }


    /**
     * Every request method gets its connection here, so response fields are cleared before each
     * new request even when the method does not reset them itself.
     */
    private HttpURLConnection newHttpURLConnection() throws SystemException, IOException {
        
        if (log.debug) {
            log.debug("CUSTOM KEYSTORE Handling HTTP request. Whether http or https");
        }
        try {
            clrResponseData();

            if (log.debug) {
                log.debug("Creating HTTP connection...");
            }
            
            
             // HTTPS or HTTP was fixed at construction from the URL prefix.
             return isHttps ? openHttpsURLConnection() : openHttpURLConnection();
        }
        catch (SystemException e) {
            log.error("CUSTOM KEYSTORE Handling HTTP request. Whether http or https ERROR "+e.getMessage());
            // SystemException is rethrown as is; any other IfsException from the HTTPS setup is
            // wrapped in a SystemException.
            throw e;
        } catch (IfsException e) {
            log.error("CUSTOM KEYSTORE Handling HTTP request. Whether http or https ERROR  "+e.getMessage());
            throw new SystemException(e, "Exception");
        }
        
        
    }


    /**
     * A URL string that cannot be parsed throws MalformedURLException, an IOException, from new
     * URL.
     */
    private HttpURLConnection openHttpURLConnection() throws IOException, SystemException {
        final URL u = new URL(this.urlStr);
        
        if (log.debug) {
            log.debug("CUSTOM KEYSTORE HTTP URL to connect :"+this.urlStr);
        }
        
        final URLConnection conn = u.openConnection();
        // Any URL not starting with "https:" comes here, so a scheme whose connection is not an
        // HttpURLConnection, such as "file:", is rejected with SystemException.
        if (conn instanceof HttpURLConnection) {
            return (HttpURLConnection) conn;
        }
        throw new SystemException("Unsupported protocol [&1]", u.getProtocol());
    }


    private HttpsURLConnection openHttpsURLConnection() throws IfsException, IOException {
        
        if (log.debug) {
            log.debug("CUSTOM KEYSTORE HTTPS URL to connect :"+this.urlStr);
        }
        
        
        // Key store choice by precedence: repository ID, then key store file, otherwise a default
        // authenticator with no client key store.
        SslAuthenticator sslAuth = keyStoreId != null     ? new SslAuthenticator(keyStoreId) :
                                   keyStoreFile != null   ? new SslAuthenticator(keyStoreFile, keyStorePwd, keyStoreType) :
                                                            new SslAuthenticator();

        if (trustStoreFile != null) {
            sslAuth.defineTrustStore(trustStoreFile, trustStorePwd, trustStoreType);
        }
        
        // Defining a trust store alone also counts as mutual authentication, which changes the
        // flag passed to SslAuthenticator and skips the certificate socket factory below.
        if(keyStoreId != null || keyStoreFile!=null || trustStoreFile!=null)
            isMutualAuth = true;

        // With a stored certificate and no mutual authentication, the connection's socket factory
        // is replaced by one from RuntimeKeyStoreManager built on that certificate.
        if(sslCertificate != null) {
            final HttpsURLConnection httpsConnection = sslAuth.getHttpsURLConnection(this.urlStr, isMutualAuth, sslCertificate);
            if (!isMutualAuth)
                httpsConnection.setSSLSocketFactory(RuntimeKeyStoreManager.newInstance().getSSLContextWithCertificate(sslCertificate).getSocketFactory());
            return httpsConnection;
        }
        else
            return sslAuth.getHttpsURLConnection(this.urlStr, isMutualAuth, null);
    }

    

    /**
     * Enables output on every request so bodies can be written, sets both timeouts in
     * milliseconds, and resolves the method before headers are added.
     */
    private void prepareRequest(String method) throws ProtocolException {
        // Side effects
        // ------------
        http.setDoOutput(true);
        http.setDoInput(true);
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        setRequestMethod(method);

        URL url = http.getURL();
        setHttpRequestProperty(HEADER_HOST, url.getHost() + (url.getPort() == -1 ? "" : (":" + url.getPort())) );
    }


    private void setRequestMethod(String method) throws ProtocolException {
        // PATCH is sent as POST with X-HTTP-Method-Override: PATCH, so servers that honour the
        // override see a PATCH.
        if( HTTP_PATCH.equalsIgnoreCase(method)) {
            // Tunnel PATCH through POST with a method override header
            http.setRequestProperty( "X-HTTP-Method-Override", "PATCH" );
            http.setRequestMethod(HTTP_POST);
        }
        else if(HTTP_PATCH_NOX.equalsIgnoreCase(method)) {
            // Register PATCH as an allowed method via reflection before using it
            allowMethods("PATCH");
            // allowMethods must run first, because HttpURLConnection rejects method names outside
            // its list with ProtocolException.
            http.setRequestMethod("PATCH");
        } else {
            // Standard names go straight through; an unknown name throws ProtocolException from
            // the connection.
            http.setRequestMethod(method);
        }
    }
    
    /**
     * Every request header passes through here, so debug logging shows the complete header set of
     * each request.
     */
    private void setHttpRequestProperty(String key, String value) {
        if (log.debug) {
            log.debug("Setting request property: '&1'='&2'", key, value);
        }
        http.setRequestProperty(key, value);
    }


    // Encodes substring [B64{ text }] into base64 format
    private String encode(String text) throws SystemException {
        // Only the first B64{ is processed; text before it and after the matching } is kept
        // unchanged.
        final int index1 =  text.indexOf(BASE64_START);

        if(index1 != -1) {
            try {
                StringBuilder sb = new StringBuilder();
                final int index2 = text.indexOf(ENCODE_END, index1);
                // An opening marker without a later closing brace is a format error, not plain
                // text.
                if (index2 == -1) {
                    throw new SystemException("Wrong format of b64 encode definition");
                }
                String s = text.substring(index1 + BASE64_START.length(), index2);;

                if (index1 > 0) {
                    sb.append(text.substring(0,index1));
                }

                final ByteArrayInputStream bin = new ByteArrayInputStream(Str.getUtf8Bytes(s));
                final ByteArrayOutputStream bout = new ByteArrayOutputStream();

                // The UTF-8 bytes of the enclosed text are encoded, so "Basic B64{u:p}" becomes
                // "Basic " followed by the Base64 of "u:p".
                new Base64().encode(bin, bout, false);
                sb.append(bout.toString());

                // index2 is always less than the length, so the remainder after } is always
                // appended, as an empty string when } is the last character.
                if(index2 < text.length()) {
                    sb.append(text.substring(index2 + ENCODE_END.length()));
                }

                return sb.toString();
            }
            catch( IOException ex ) {
                log.error(ex);
                throw new SystemException(ex.getMessage());
            }
        }
        return text;
    }

    /**
     * Reset before each request so getters never mix values of two responses; appContext and
     * debugContent are outside this reset.
     */
    private void clrResponseData() {
        responseCharset         = null;
        responseCode            = HttpURLConnection.HTTP_OK;
        responseContentLength   = 0;
        responseContentType     = null;
        responseHeader.clear();
        responseSOAPAction      = null;
        connectDebugLength      = 0;
        applicationContextLength = 0;
    }
    
    /**
     * Position 0 of an HttpURLConnection header list is the status line with a null key, so the
     * loop starts at 1; it stops at the first null key or after 24 headers.
     */
    private void decodeResponseHeaders() {
        // Parse response header(s)
        // ------------------------

        for (int pos = 1; pos < 25; pos++) {   // we do not handle more than that number of headers
            final String key = http.getHeaderFieldKey(pos);
            if (key == null)
                break;
            final String value = http.getHeaderField(pos);
            if (log.debug) {
                log.debug("Response header: &1='&2'", key, value);
            }
            if (key.equalsIgnoreCase(HEADER_CONTENT_TYPE)) {
                // Content-Type: text/plain; charset=UTF-8
                responseContentType = getContentType(value);
                responseCharset = getCharset(value);

            }
            else if (key.equalsIgnoreCase(HEADER_CONTENT_LENGTH)) {
                // A non-numeric Content-Length makes Integer.parseInt throw NumberFormatException,
                // which escapes the request method.
                responseContentLength = value == null ? 0 : Integer.parseInt(value);

            }
            else if (key.equalsIgnoreCase(HEADER_SOAP_ACTION)) {
                responseSOAPAction = value;
            }
            else if (key.equalsIgnoreCase(HEADER_CONNECT_DEBUG_LENGTH)) {
                // These two values drive parseApplicationContext and
                // newInternalServerErrorException, and a non-numeric value throws
                // NumberFormatException.
                connectDebugLength = Integer.parseInt(value);
            }
            else if (key.equalsIgnoreCase(HEADER_APP_CONTEXT_LENGTH)) {
                applicationContextLength = Integer.parseInt(value);
            }
            // Every header is stored, including those copied into dedicated fields above.
            responseHeader.put(key, value);
        }
    }


    /**
     * Analyze Content-Type header value to extract content type
     */
    private String getContentType(String headerValue) {
        // Sample string: text/plain; charset=UTF-8
        int index = headerValue.indexOf(";");
        // Without ";" the whole value is the type, so "text/xml" stays "text/xml".
        return index < 0 ? headerValue : headerValue.substring(0, index);
    }


    /**
     * Analyze Content-Type header value to extract content type charset
     */
    private String getCharset(String headerValue) {
        // Sample string: text/plain; charset=UTF-8
        int index = headerValue.indexOf("charset=");
        // Takes everything after "charset=", so "text/plain; charset=UTF-8" gives "UTF-8"; the
        // search is case-sensitive, so "Charset=" yields null.
        return index < 0 ? null : headerValue.substring(index+8, headerValue.length());
    }


    /**
     * Decompression depends on the server's Content-Encoding header, not on
     * responseContentEncoding, so a gzip answer is unpacked even when none was requested.
     */
    private InputStream getResponseStream(InputStream is) throws IOException {
       String respEncoding = http.getHeaderField(HEADER_CONTENT_ENCODING);
       if (GZIP_ENCODING.equalsIgnoreCase(respEncoding) || XGZIP_ENCODING.equalsIgnoreCase(respEncoding)) {
          // Receiving compressed gzip data
          if (log.debug) {
             log.debug("Receiving compressed data (encoding '&1')", respEncoding);
          }
          return new GZIPInputStream(is);
       } else {
          return is;
       }
    }


    
    /**
     * Without debug or context lengths the body is returned as is. Example: 100 bytes with context
     * length 10 and debug length 20 gives payload bytes 0-69, context 70-79 and debug 80-99.
     */
    private byte[] parseApplicationContext( byte[] all ) throws IOException {
        if( connectDebugLength == 0 && applicationContextLength == 0 ) {
            return all;
        }
        // parse Application Context
        
        // don't parse the debug if it is absent
        if( connectDebugLength == 0 && applicationContextLength > 0 ) {
            // Without debug content the context leads the body: with length 10 of 100 bytes, bytes
            // 0-9 are context and bytes 10-99 the payload.
            ByteArrayOutputStream out1 = new ByteArrayOutputStream();
            out1.write( all, 0, applicationContextLength );
            appContext = out1.toByteArray();
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write( all, applicationContextLength, all.length - applicationContextLength );
            return out.toByteArray();
        }
        
        // cnt is the total trailer length removed from the end: debug length plus context length
        // when a context is present.
        int cnt = connectDebugLength;
        if( applicationContextLength > 0 ) {
            cnt += applicationContextLength;
            ByteArrayOutputStream out1 = new ByteArrayOutputStream();
            out1.write( all, all.length - (applicationContextLength + connectDebugLength), applicationContextLength);
            appContext = out1.toByteArray();
        }
        
        // The last connectDebugLength bytes hold Base64 text, which is decoded into debugContent.
        ByteArrayInputStream in = new ByteArrayInputStream( all, all.length - connectDebugLength, connectDebugLength );
        ByteArrayOutputStream dbug = new ByteArrayOutputStream();
        
        Base64 b64 = new Base64();
        b64.decode(in, dbug);
        
        // Decoded debug content
        debugContent = dbug.toString();
        
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        // The payload is everything before the trailer, all.length minus cnt bytes.
        out2.write( all, 0, all.length - cnt );
        
        return out2.toByteArray();
    }

    /**
     * Create an InternalServerErrorException from the error response body.
     * <p>
     * If the response carries an embedded application context or debug content,
     * it is parsed out of the body; the EXCEPTION_CLASS response header is only logged.
     */
    private InternalServerErrorException newInternalServerErrorException(byte[] err) throws IOException {
        // The bytes are turned into text with the platform default charset for the exception
        // message.
        String errMsg = new String (err);
        if (log.debug) {
            log.debug("Fetched error response:\n&1\n.", errMsg);
        }
        // With neither length announced the whole error text becomes the message; otherwise the
        // trailer or leading context is stripped first, exactly as post does for normal bodies.
        if( connectDebugLength == 0 && applicationContextLength == 0 ) {
            final InternalServerErrorException ex = new InternalServerErrorException(errMsg);
            final String clsName = http.getHeaderField("EXCEPTION_CLASS");

            if (log.debug) {
                log.debug("EXCEPTION_CLASS = '&1'", clsName);
            }
            return ex;
        }
        else {
            return new InternalServerErrorException(parseApplicationContext(err));
        }
    }

    /**
     * Reads one byte at a time until end of stream and does not close the stream; the whole
     * content is held in memory.
     */
    private byte[] readStreamToArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            while (true) {
                int b = is.read();
                if (b == -1) {
                    break;
                }
                baos.write(b);
            }
        }
        catch (IOException e) {
           throw e;
        }
        return baos.toByteArray();
    }


    /**
     * Starts a multipart request: call this first, then addText and addBinary any number of times
     * with the same boundary, then finishMultipart to read the response.
     */
    public void createMultipartWriter(final String boundary,
                                      String httpMethod) throws IOException, InternalServerErrorException, IfsException {

        if (log.debug) {
            log.debug("Create multipart writer with boundary:\n&1\n.", boundary + "...");
        }

        // Set the basic request parameters
        // ----------------------------------
        http = newHttpURLConnection();

        // httpMethod goes through setRequestMethod, so the PATCH variants work here too.
        prepareRequest(httpMethod);

        // Request headers
        // -----------------

        for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
            setHttpRequestProperty(entry.getKey(), encode(entry.getValue()));
        }

        // Redirects are not followed, so finishMultipart sees 3xx codes directly.
        http.setInstanceFollowRedirects(false);

        // Setting content type
        // ---------------------
        if (!requestHeader.containsKey(HEADER_CONTENT_TYPE)) {
            // Without a caller Content-Type the boundary is declared here; boundary "xyz" gives
            // "multipart/form-data; boundary=xyz", and the same string must be passed to every
            // later part.
            setHttpRequestProperty(HEADER_CONTENT_TYPE,
                                   "multipart/form-data; boundary=" + boundary);
        }

        // -----------------------------------------
        // Open the output stream for the multipart body
        // -----------------------------------------
        http.connect();
        // The connection is opened now and stays open across the addText and addBinary calls until
        // finishMultipart.
        multiPartOut = new DataOutputStream(http.getOutputStream());
        // The writer uses requestCharset or UTF-8; its autoflush applies only to println and
        // format, so the other methods flush explicitly.
        writer = new PrintWriter(new OutputStreamWriter(multiPartOut, requestCharset == null ? "UTF-8" : requestCharset), true);
    }

    
    /**
     * Writes one part named "Data" whose Content-Type declares the writer's charset; content is
     * decoded as UTF-8 and re-encoded in that charset.
     */
    public void addText(byte[] content,
                        String boundary) throws IOException, InternalServerErrorException, IfsException {


        // Send text data
        // --------------
        writer.append("--" + boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"Data\"").append(LINE);
        writer.append(HEADER_CONTENT_TYPE).append(": text/plain; charset=").append(requestCharset == null ? "UTF-8" : requestCharset).append(LINE);
        writer.append(LINE);

        writer.append(Str.bytesUtf8ToString(content));
        // The trailing line break after the flush stays buffered and reaches the stream with the
        // next part's flush or on close in finishMultipart.
        writer.flush();
        writer.append(LINE);
    }


    /**
     * Writes one part named "BinaryData" with the given file name; its Content-Type is guessed
     * from the name, and an unknown name such as "report.xyz" gets application/octet-stream.
     */
    public void addBinary(byte[] binaryContent, String boundary, String fileName) throws IOException, InternalServerErrorException, IfsException {
        // Guess content type
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = DEFAULT_BINARY_CONTENT_TYPE;
        }

        // Send binary data
        // -----------------
        writer.append("--" + boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"BinaryData\"; filename=\"" + fileName + "\"").append(LINE);
        writer.append(HEADER_CONTENT_TYPE).append(": ").append(contentType).append(LINE);
        writer.append("Content-Transfer-Encoding: binary").append(LINE);
        writer.append(LINE);
        // The part headers must be flushed before raw bytes go to multiPartOut, or buffered header
        // text would end up after the binary data.
        writer.flush();

        InputStream inputStream = new ByteArrayInputStream(binaryContent);
        // The buffer is as large as the content, so one read normally copies everything; empty
        // content ends the loop at once.
        byte[] buffer = new byte[binaryContent.length];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            multiPartOut.write(buffer, 0, bytesRead);
        }
        multiPartOut.flush();
        inputStream.close();

        writer.append(LINE);
        // The line break closing this part is flushed right away so the stream stays in order for
        // the next part.
        writer.flush();
    }


    /**
     * Writes the closing boundary, "--xyz--" for boundary "xyz", then closes the writer, which
     * also closes the request output stream before the response is read.
     */
    public InputStream finishMultipart(String boundary, boolean exceptionOnRedirect) throws IOException, InternalServerErrorException, IfsException {

        // End of multipart payload
        // -------------------------
        writer.append("--" + boundary + "--");
        // Once closed, the writer and multiPartOut cannot take more parts; a new
        // createMultipartWriter call is needed for another upload.
        writer.close();

        try {
            responseCode = http.getResponseCode();
            if (log.debug) {
                log.debug("Response code [&1]", responseCode);
            }
        }
        catch (IOException ie) {
            final String err = ie.toString();
            if (err.toLowerCase().contains("response code: " + HttpURLConnection.HTTP_INTERNAL_ERROR) && soap)
                throw new InternalServerErrorException(err);
            else
                throw ie;
        }

        decodeResponseHeaders();

        // ---------------------
        // Analyze response code
        // ---------------------
        FndContext.getCurrentContext().getAppContext()
                  .add("HTTP_RESPONSE_CODE", responseCode);

        if ( acceptedResponseCodes != null && acceptedResponseCodes.contains( responseCode ) ) {
            return getResponseStream(responseCode < 300 ? http.getInputStream() : http.getErrorStream());
        }

        switch (responseCode) {
            // Multipart uploads accept 200, 201, 202 and 204 as success.
            case HttpURLConnection.HTTP_ACCEPTED :
            case HttpURLConnection.HTTP_CREATED  :
            case HttpURLConnection.HTTP_NO_CONTENT:
            case HttpURLConnection.HTTP_OK       :
                return getResponseStream(http.getInputStream());

            case HttpURLConnection.HTTP_MOVED_PERM  :
            case HttpURLConnection.HTTP_MOVED_TEMP  :
            case HttpURLConnection.HTTP_SEE_OTHER   :
                // With exceptionOnRedirect false the redirect body is returned; otherwise the case
                // falls through to the 400 branch and ends in SystemException.
                if (!exceptionOnRedirect) {
                    return getResponseStream(http.getInputStream());
                }
            case HttpURLConnection.HTTP_BAD_REQUEST :
                if (log.debug) {
                    final InputStream errStream = http.getErrorStream();
                    if (errStream != null) {
                        log.debug("Fetched HTTP_BAD_REQUEST error response:\n&1\n.", new String(readStreamToArray(errStream)));
                    }
                }
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED :
                throw new UnauthorizedAccessException();

            case HttpURLConnection.HTTP_INTERNAL_ERROR : {
                byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);
                byte[] err       = readStreamToArray(getResponseStream(http.getErrorStream()));
                
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    outputStream.write(codeBytes);
                    outputStream.write(err);
                } finally {
                    outputStream.close();
                }
                // The exception content is "500#" followed by the decompressed error body.
                throw newInternalServerErrorException(outputStream.toByteArray());
            }
        }

        throw new SystemException("Post error: &1 (&2)",
                                  String.valueOf(responseCode), http.getResponseMessage());
    }
    
    
    @SuppressWarnings("unchecked")
    private static void allowMethods(String methods) {
        try {
            Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

            // A private lookup on Field gives write access to its modifiers, and clearing FINAL
            // lets the static methods array be replaced.
            VarHandle modifiersField = MethodHandles.privateLookupIn(Field.class, MethodHandles.lookup()).findVarHandle(Field.class, "modifiers", int.class);
            modifiersField.set(methodsField, methodsField.getModifiers() & ~Modifier.FINAL);

            methodsField.setAccessible(true);

            String[] oldMethods = (String[]) methodsField.get(null);
            // LinkedHashSet keeps the existing order and drops a name already present, so repeated
            // calls with "PATCH" do not grow the array.
            Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
            // Arrays.asList of a single String gives a one-element list, so each call adds exactly
            // one method name.
            methodsSet.addAll(Arrays.asList(methods));
            String[] newMethods = methodsSet.toArray(new String[0]);

            methodsField.set(null, newMethods);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, so setRequestMethod callers see them as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }


    public InputStream doPostForTokenRequest(byte[] content) throws IOException, InternalServerErrorException, IfsException {
        // Redirects count as errors in the default variant.
        return doPostForTokenRequest(content, true);
    }

    /**
     * Unlike doPost it adds no Content-Type, Content-Length or gzip headers and never compresses
     * the body; only headers from requestHeader are sent, caching is off and redirect following
     * keeps its default.
     */
    public InputStream doPostForTokenRequest(byte[] content, boolean exceptionOnRedirect) throws IOException, InternalServerErrorException, IfsException {
        if (log.debug) {
            log.debug("Custom keystore check method name doPostForTokenRequest");
            final String s = Str.bytesUtf8ToString(content);
            log.debug("Posting data:\n&1\n.", (s.length() < 500 ? s : s.substring(0, 500) + "..."));
        }

        // Set the basic request parameters
        // ----------------------------------
        http = newHttpURLConnection();

        prepareRequest(HTTP_POST);


        // Request headers
        // -----------------

        for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
            setHttpRequestProperty(entry.getKey(), encode(entry.getValue()));
        }

        // Disables caches so this request is not answered from a cached response.
        http.setUseCaches(false);

        // -----------------------------------------
        // Write actual data and get response
        // -----------------------------------------
        http.connect();
        DataOutputStream out = new DataOutputStream(http.getOutputStream());
        // The body is written exactly as given, even when requestContentEncoding is set.
        out.write(content);
        out.flush();

        try {
            responseCode = http.getResponseCode();
            if (log.debug) {
                log.debug("Response code [&1]", responseCode);
            }
        }
        catch (IOException ie) {
            final String err = ie.toString();
            if (err.toLowerCase().contains("response code: " + HttpURLConnection.HTTP_INTERNAL_ERROR) && soap)
                throw new InternalServerErrorException(err);
            else
                throw ie;
        }

        decodeResponseHeaders();

        // ---------------------
        // Analyze response code
        // ---------------------
        FndContext.getCurrentContext().getAppContext()
                  .add("HTTP_RESPONSE_CODE", responseCode);

        if ( acceptedResponseCodes != null && acceptedResponseCodes.contains( responseCode ) ) {
            return getResponseStream(responseCode < 300 ? http.getInputStream() : http.getErrorStream());
        }

        switch (responseCode) {
            // Token requests accept 202 and 200 as success; other codes follow the same mapping as
            // doPost.
            case HttpURLConnection.HTTP_ACCEPTED :
            case HttpURLConnection.HTTP_OK       :
                return getResponseStream(http.getInputStream());

            case HttpURLConnection.HTTP_MOVED_PERM  :
            case HttpURLConnection.HTTP_MOVED_TEMP  :
            case HttpURLConnection.HTTP_SEE_OTHER   :
                if (!exceptionOnRedirect) {
                    return getResponseStream(http.getInputStream());
                }
            case HttpURLConnection.HTTP_BAD_REQUEST :
                if (log.debug) {
                    final InputStream errStream = http.getErrorStream();
                    if (errStream != null) {
                        log.debug("Fetched HTTP_BAD_REQUEST error response:\n&1\n.", new String(readStreamToArray(errStream)));
                    }
                }
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED :
                throw new UnauthorizedAccessException();

            case HttpURLConnection.HTTP_INTERNAL_ERROR : {
                byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);
                byte[] err       = readStreamToArray(getResponseStream(http.getErrorStream()));

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    outputStream.write(codeBytes);
                    outputStream.write(err);
                } finally {
                    outputStream.close();
                }
                // The exception content is "500#" followed by the decompressed error body, as in
                // doPost.
                throw newInternalServerErrorException(outputStream.toByteArray());
            }
        }

        throw new SystemException("Post error: &1 (&2)",
                String.valueOf(responseCode), http.getResponseMessage());
    }

}
