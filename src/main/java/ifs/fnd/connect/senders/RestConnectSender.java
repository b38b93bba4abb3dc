/*
 * Sends one message to a REST endpoint over HTTP and returns the response body, optionally wrapped
 * with the status code, length and response headers. nativeSend drives the call. getParameters
 * copies per-message parameters from the first data source into instance fields and maps, getData
 * picks the body, and getAttachments gathers the remaining sources. After that the URL,
 * Content-Type, extra headers, Authorization and method are settled, in that order, before the
 * request is sent. Most of this state lives in instance fields and in the inherited
 * headerCollection, so getParameters must run before getData and addHeaderParams, which read what
 * it stored.
 */
package ifs.fnd.connect.senders;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.DefaultAzureCredentialBuilder;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConfigCache;
import ifs.fnd.connect.config.RESTConnectorSendersConfig;
import ifs.fnd.connect.http.HTTPClient;
import ifs.fnd.connect.http.InternalServerErrorException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.process.AddressProcessor;
import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.process.MessageProcessor;
import ifs.fnd.connect.senders.addrcfg.RESTAddressSenderConfig;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import reactor.core.publisher.Mono;

class RestConnectSender extends ConnectSender<RESTConnectorSendersConfig, RESTAddressSenderConfig>
{
   /**
    * Marker for an empty parameter document, compared case-insensitively; a query, header, URL,
    * auth or blob parameter equal to it is treated as absent.
    */
   private static final String EMPTY_XML = "<></>";

   /**
    * Multipart base type; nativeSend appends "; boundary=" plus the instance boundary before
    * putting it into the Content-Type header.
    */
   private static final String MULPART_CONT_TYPE_WITHOUT_BOUNDARY = "multipart/form-data";
   private static final String DEFAULT_BINARY_CONTENT_TYPE = "application/octet-stream";
   protected static final String DEFAULT_CONTENT_TYPE = "application/json";
   private static final String ESCAPE_CHARACTER_PREFIX_FOR_JSON_ADDITIONAL_HEADER_VALUE = "\\";
   /**
    * Compared case-insensitively with the process context's message type; a match prefixes the URL
    * with the NXS_BASE_URI base and, when no other auth method matches, uses a workload identity
    * token.
    */
   private static final String NEXUS_MESSAGE_TYPE = "NEXUS";

   /**
    * XML string from the URL_PARAMS parameter; getParameters parses it into urlParamsMap, which
    * nativeSend passes to resolvePlaceholders with the address URL.
    */
   private String urlParams = "";
   private String authParams = "";
   private String callbackFunc = "";
   private String httpMethod = "";
   private String queryParams = "";
   /**
    * Query string built by getParameters from QUERY_PARAMS, always starting with "?", for example
    * "?a=1&b=x+y"; nativeSend appends it to the URL as it is.
    */
   private String queryParamsProcessed = "";
   /**
    * Comma-separated BLOB_INFO value; when set, getBlobData reads up to four tokens from it, and
    * the blob bytes replace the main input as the request body.
    */
   private String blobInfoParams = "";
   private String incldRespInfo = "";
   /**
    * Holds the children of the QUERY_PARAMS root element, one entry per element name, so a
    * repeated name keeps only its last text.
    */
   private HashMap<String, String> queryParamsMap = new HashMap<>();
   private HashMap<String, String> urlParamsMap = new HashMap<>();
   /**
    * Filled from HEADER_PARAMS; addHeaderParams looks up "{name}" placeholders here by the
    * upper-cased name, so element names must be upper case to match.
    */
   private HashMap<String, String> headerParamsMap = new HashMap<>();
   private byte[] blobData = null;
   private String accepted_code_list = "";
   /**
    * One random value per sender instance; the Content-Type header and the multipart writer in
    * sendAttachments both use it, so parts and header always carry the same boundary.
    */
   private final String boundary = UUID.randomUUID().toString();

   RestConnectSender()
   {
   }

   @Override
   public boolean compress()
   {
      return false;
   }

   @Override
   public ConnectMessage.Type getResponseType()
   {
      return null;
   }

   /***
    * Returns default encoding to be used for output message encoding, defined by sender's
    * configuration.
    * 
    * @return sender specific default encoding for response message
    */
   @Override
   public String getDefRespEncoding()
   {
      return config.defRespEncoding;
   }
   
   /**
    * Builds and sends the request in a fixed order. Header defaults come first, so later steps can
    * overwrite them: address options and HTTP_REQ_HEADERS, then authorization. Client creation
    * errors become permanent failures; I/O and framework errors during the exchange become
    * temporary ones.
    */
   @Override
   protected byte[] nativeSend(List<DataSource> inputSources) throws SenderFailureException
   {
      if (log.debug)
         log.debug("Trying to send data to '&1'...", addrCfg.url);

      // Must come before getData, which reads blobInfoParams and blobData that this call fills in.
      getParameters(inputSources, 1);
      byte[] inData = null;
      // getData either throws or returns an array, never null; a dummy or blank body comes back as
      // an empty array.
      inData = getData(inputSources, 1);
      Map<String, DataSource> attachments = getAttachments(inputSources);

      String messageType = procCtx.getMessageType();
      String completeUrl = resolvePlaceholders(addrCfg.url, urlParamsMap);
      if (messageType != null && NEXUS_MESSAGE_TYPE.equalsIgnoreCase(messageType))
      {
         // The base comes from the environment and is joined with "/", so a relative address URL
         // "items" becomes base + "/items".
         completeUrl = getNexusPlatformURL().concat(completeUrl);
      }

      // construct complete url for HTTP client with the query parameters
      if (!queryParamsProcessed.trim().isEmpty())
      {
         completeUrl = completeUrl + queryParamsProcessed;
      }
      HTTPClient http;
      try
      {
         http = new HTTPClient(completeUrl, addrCfg.sslCertificate);

      } catch (SystemException e)
      {
         throw new PermanentFailureException(e, "Exception while creating HTTP client for url: '&1'", addrCfg.url);
      }

      try
      {
         if (log.debug)
            log.debug("Setting HTTP request parameters...");

         http.setRequestCharsetType(encoding);

         String contType = "Content-Type";

         // Default Content-Type in priority order. With attachments, a single attachment plus the
         // body "__DUMMY__" is sent raw as octet-stream, otherwise as multipart. A blob body is
         // octet-stream; an encoding other than "None" gives, for example, "application/json;
         // charset=UTF-8"; anything else gives plain JSON. Any of these can be overwritten by a
         // "Content-Type" entry in the headers added below.
         if (attachments.size() > 0)
         {
            if (attachments.size() == 1 && (new String(inData)).equalsIgnoreCase("__DUMMY__"))
            {
               headerCollection.put(contType, DEFAULT_BINARY_CONTENT_TYPE);
            }
            else
            {
               String defaultContType = MULPART_CONT_TYPE_WITHOUT_BOUNDARY + "; boundary=" + boundary;
               headerCollection.put(contType, defaultContType);
            }

         }
         else if (blobInfoParams != null && !blobInfoParams.isEmpty())
         {
               headerCollection.put(contType, DEFAULT_BINARY_CONTENT_TYPE);
         }
         else if (encoding != null && !encoding.isEmpty() && !encoding.equalsIgnoreCase("None"))
         {
            String defaultContType = DEFAULT_CONTENT_TYPE + "; charset=" + encoding;
            headerCollection.put(contType, defaultContType);
         }
         else
         {
            headerCollection.put(contType, DEFAULT_CONTENT_TYPE);
         }

         // Uses the inherited compress field rather than the compress() method, and asks for gzip
         // on both request and response.
         if (compress)
         {
            if (log.debug)
               log.debug("Set http Content-Encoding='&1'", "gzip");

            http.setRequestContentEncoding("gzip");
            http.setResponseContentEncoding("gzip");
         }

         if (log.debug)
            log.debug("Adding additional request headers...");

         // Runs after the Content-Type default and before resolveAuthHeader, so address options
         // and HTTP_REQ_HEADERS can replace the default. An authorization scheme resolved next
         // then replaces any Authorization they set.
         addHeaderParams(httpHeaders, http);

         resolveAuthHeader(inData, completeUrl, messageType);

         resolveHttpMethod();
         constructHttpHeader(http);

         // Accepted response codes are the union of the configured list and the per-message
         // ACCEPTED_CODES list.
         if (config.acceptedCodes != null)
         {
            for (int code : config.acceptedCodes)
               http.addAcceptedResponseCode(code);
         }
         if (accepted_code_list != null && !accepted_code_list.trim().isEmpty())
         {
            // Splits ACCEPTED_CODES on commas, so "200, 202" adds 200 and 202; a token that is not
            // a number raises NumberFormatException from parseInt.
            StringTokenizer st = new StringTokenizer(accepted_code_list, ",");
            while (st.hasMoreTokens())
               http.addAcceptedResponseCode(Integer.parseInt(st.nextToken().trim()));
         }

         InputStream stream = null;
         try
         {
            String trcFile = null;
            // The trace name is the optional message function, then the application message id and
            // a random GUID, all joined by "_". ':' is replaced with '_' only in this name part.
            // For example, function "A:B" and id 42 give tracePath + "/A_B_42_<guid>", with
            // "_request.xml" and "_response.xml" appended.
            if (config.tracePath != null)
            {
               String guid = UUID.randomUUID().toString();
               String appMsgId = String.valueOf(procCtx.getApplicationMessageId());
               String suffix = appMsgId + "_" + guid;
               String msgFunc = procCtx.getMessageFunction();
               trcFile = (msgFunc != null) ? msgFunc + "_" + suffix : suffix;
               trcFile = config.tracePath + "/" + trcFile.replace(':', '_');

               if (inData != null)
                  writeTraceFile(trcFile + "_request.xml", inData);
            }

            // The method name is matched case-insensitively here, but sendAttachments matches its
            // argument case-sensitively; POST and PUT pass literal upper-case names to it.
            if ("GET".equalsIgnoreCase(httpMethod))
            {
               if (log.debug)
                  log.debug("Getting data from '&1'", addrCfg.url + urlParams);
               stream = http.doGet();
            }
            else if ("POST".equalsIgnoreCase(httpMethod))
            {
               if (log.debug)
                  log.debug("Posting data to '&1'", addrCfg.url + urlParams);

               // Transforming data to String format.
               String valStrData = new String(inData);
               // Attachments go through sendAttachments only when no blob info is set; with blob
               // info, the blob bytes alone are posted and the attachments are not sent.
               if (attachments.size() > 0 && (blobInfoParams == null || blobInfoParams.equalsIgnoreCase(EMPTY_XML)
                     || blobInfoParams.isEmpty() || blobInfoParams.equals("")))
               {
                  stream = sendAttachments(inData, attachments, http, valStrData, "POST");
               }
               else
               {
                  stream = http.doPost(inData);
               }
            }
            else if ("PUT".equalsIgnoreCase(httpMethod))
            {
               if (log.debug)
                  log.debug("Putting data to '&1'", addrCfg.url + urlParams);

               String valStrData = new String(inData);
               if (attachments.size() > 0 && (blobInfoParams == null || blobInfoParams.equalsIgnoreCase(EMPTY_XML)
                     || blobInfoParams.isEmpty() || blobInfoParams.equals("")))
               {
                  stream = sendAttachments(inData, attachments, http, valStrData, "PUT");
               }
               else
               {
                  stream = http.doPut(inData);
               }
            }
            else if ("DELETE".equalsIgnoreCase(httpMethod))
            {
               if (log.debug)
                  log.debug("Deleting the resource '&1'", addrCfg.url + urlParams);

               // The body goes with DELETE only when the property ifs.includeBodyInRestDelete is
               // true; it defaults to false.
               boolean includeBody = ConfigCache.getProperty("ifs.includeBodyInRestDelete", false);

               if (includeBody)
               {
                  stream = http.doDelete(inData);
               }
               else
               {
                  stream = http.doDelete(null);
               }
            }
            else if ("PATCH".equalsIgnoreCase(httpMethod) || "PATCH_NO-X".equalsIgnoreCase(httpMethod))
            {
               if (log.debug)
                  log.debug("Patching data to '&1'", addrCfg.url + urlParams);

               String valStrData = new String(inData);

               if (attachments.size() > 0 && (blobInfoParams == null || blobInfoParams.equalsIgnoreCase(EMPTY_XML)
                     || blobInfoParams.isEmpty() || blobInfoParams.equals("")))
               {
                  stream = sendAttachments(inData, attachments, http, valStrData, httpMethod);
               }
               else
               {
                  // Both PATCH and PATCH_NO-X reach doPatch, which receives the method name as
                  // given so it can tell them apart.
                  stream = http.doPatch(inData, httpMethod);
               }
            }
            else
               throw new PermanentFailureException("HTTP method '&1' is not supported", httpMethod);

            // read the content from the stream
            if (log.debug)
               log.debug("Reading response stream...");

            byte[] retData = readStreamToArray(stream);

            if (trcFile != null)
               writeTraceFile(trcFile + "_response.xml", retData);

            // add response code, content length and response headers when requested
            if (incldRespInfo.equalsIgnoreCase("TRUE"))
            {
               return constructResponse(retData, http);
            }

            return retData;
         }
         finally
         {
            // Runs on both success and failure, so the response stream is closed and the
            // connection released even when reading or tracing throws.
            if (stream != null)
               stream.close();
            http.disconnect();
         }
      }

      catch (IOException | InternalServerErrorException | IfsException e)
      {
         throw new TemporaryFailureException(e, "Exception while sending data");
      }
   }
   
   /**
    * Sets the Authorization header according to the address auth method, checked in a fixed order.
    * Azure Shared Key, OAuth2.0 Client Credentials, OAuth2.0 ROPC, Basic and Bearer come first.
    * Only when none of these matches is the NEXUS message type checked, and finally any
    * Authorization already present from options or headers.
    */
   private void resolveAuthHeader(byte[] inData, String completeUrl, String messageType) throws IfsException
   {
      // construct Authorization header for Azure Authentication
      if (addrCfg.authMeth != null && addrCfg.authMeth.equalsIgnoreCase("Azure Shared Key"))
      {
         String authHeaderValue = constructAzureAuthHeader(completeUrl, inData);
         headerCollection.put("Authorization", authHeaderValue);
      }
      // construct Authorization header for OAuth Authentication
      else if (addrCfg.authMeth != null && addrCfg.authMeth.equalsIgnoreCase("OAuth2.0 Client Credentials"))
      {
         String authHeaderValue = "Bearer".concat(" ");
         try
         {
            // Fetches the token without a certificate first; on any exception it retries with the
            // address SSL certificate if one is configured, and otherwise rethrows the original
            // exception.
            authHeaderValue = authHeaderValue + constructOAuthCCHeader(null);
         } catch (Exception e)
         {
            if (addrCfg.sslCertificate != null)
            {
               authHeaderValue = authHeaderValue + constructOAuthCCHeader(addrCfg.sslCertificate);
            }
            else
               throw e;
         }
         headerCollection.remove("Authorization");
         headerCollection.put("Authorization", authHeaderValue);
      }

      else if (addrCfg.authMeth != null && addrCfg.authMeth.equalsIgnoreCase("OAuth2.0 ROPC"))
      {
         String authHeaderValue = "Bearer".concat(" ");
         try
         {
            authHeaderValue = authHeaderValue + constructOAuthROPCHeader(null);
         } catch (Exception e)
         {
            if (addrCfg.sslCertificate != null)
            {
               authHeaderValue = authHeaderValue + constructOAuthROPCHeader(addrCfg.sslCertificate);
            }
            else
               throw e;
         }
         headerCollection.remove("Authorization");
         headerCollection.put("Authorization", authHeaderValue);
      }

      // construct Authorization header for Basic Authentication
      else if (addrCfg.authMeth != null && addrCfg.authMeth.equalsIgnoreCase("Basic"))
      {
         // Basic and Bearer replace the header only when an Authorization entry already exists,
         // such as one from address options; otherwise no Authorization is added.
         if (headerCollection.containsKey("Authorization"))
         {
            String authHeaderValue = constructBasicAuthHeader();
            headerCollection.put("Authorization", authHeaderValue);
         }
      }
      // construct Authorization header for Bearer Authentication
      else if (addrCfg.authMeth != null && addrCfg.authMeth.equalsIgnoreCase("Bearer"))
      {
         if (headerCollection.containsKey("Authorization"))
         {
            String authHeaderValue = constructBearerAuthHeader();
            headerCollection.put("Authorization", authHeaderValue);
         }
      }
      // construct OAuth headers for workload identity
      else if (messageType != null && NEXUS_MESSAGE_TYPE.equalsIgnoreCase(messageType))
      {
         // A LogRecord is created only to read the current thread id, which is sent as
         // X-Request-Id so the call can be traced.
         LogRecord tmp = new LogRecord(Level.ALL, null);
         String threadId = String.valueOf(tmp.getThreadID());
         String authHeaderValue = "Bearer".concat(" ");
         try
         {
            authHeaderValue = authHeaderValue + constructWorkloadIdentityHeader();
         } catch (Exception e)
         {
            // In case if there is an exception while creating the workload identity token we should
            // continue with empty authorization header for the trace id
            log.error(e,"Could not create workload identity header for trace.id: &1", threadId);
         }

         // Replace the Authorization and Accept headers
         headerCollection.remove("Authorization");
         // If building the token throws, the error is logged and the header keeps the bare "Bearer
         // " prefix, so the request still goes out.
         headerCollection.put("Authorization", authHeaderValue);
         headerCollection.remove("Accept");
         headerCollection.put("Accept", "*/*");

         // Add trace-id header for Nexus Platform
         headerCollection.remove("X-Request-Id");
         headerCollection.put("X-Request-Id", threadId);

      }
      else if (headerCollection.containsKey("Authorization"))
      {
         String authHeaderValue = removeAndGetAuthParameters();
         // Drops everything from "http_method" onward, so "Basic abc http_method:GET" becomes
         // "Basic abc".
         int httpMethodIndex = authHeaderValue.indexOf("http_method");
         if (httpMethodIndex != -1)
         {
            authHeaderValue = authHeaderValue.substring(0, httpMethodIndex).trim();
         }
         // The value "None authentication_mode:None" means no authentication, so it is not put
         // back as an Authorization header.
         if (authHeaderValue != null && !authHeaderValue.equalsIgnoreCase("None authentication_mode:None"))
         {
            headerCollection.put("Authorization", authHeaderValue);
         }
      }
   }

   /**
    * Precedence: the HTTP_METHOD parameter, already stored in httpMethod, wins. Next comes the
    * inherited httpMethodVal unless it is null or "NONE". POST is the fallback.
    */
   private void resolveHttpMethod()
   {
      if (httpMethod.isEmpty())
      {
         if (httpMethodVal != null && !"NONE".equals(httpMethodVal))
         {
            httpMethod = httpMethodVal;
         }
         else
         {
            httpMethod = "POST";
         }
      }
   }

   /**
    * Base64-encodes the bytes of the string in the platform default charset.
    */
   private String encodeString(String str)
   {
      Base64.Encoder encoder = Base64.getEncoder();
      return encoder.encodeToString(str.getBytes());
   }

   /**
    * Reads one byte at a time until end of stream and returns everything read; the stream must not
    * be null.
    */
   private byte[] readStreamToArray(InputStream is) throws IOException
   {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
         int b;
         while ((b = is.read()) >= 0)
            baos.write(b);
         return baos.toByteArray();
      }
   }

   /**
    * An IOException is logged and not thrown, so a failed trace write does not abort the send.
    */
   private void writeTraceFile(String fileName, byte[] data)
   {
      try
      {
         File file = new File(fileName);
         IoUtil.createParentDirectory(file);
         IoUtil.writeFile(file, data);
      } catch (IOException e)
      {
         log.error(e, "Could not write HTTP Trace File");
      }
   }

   /**
    * Builds "code#length#" followed by the raw body and then one "key:value\n" line per response
    * header. For example, status 200 with body "hello" and header Server:x gives
    * "200#5#helloServer:x\n". No separator follows the body, so a reader must use the length field
    * to find where the headers start.
    */
   private byte[] constructResponse(byte[] respData, HTTPClient httpCl) throws SenderFailureException
   {
      // get the http response code
      int responseCode = httpCl.getResponseCode();
      byte[] codeBytes = (String.valueOf(responseCode) + "#").getBytes(StandardCharsets.UTF_8);

      // get the response content length
      int contentLength = httpCl.getResponseContentLength();
      // Fall back to the length of the response data when no content length is reported
      if (contentLength == 0 && respData != null && respData.length > 0)
         contentLength = respData.length;
      byte[] lengthBytes = (String.valueOf(contentLength) + "#").getBytes(StandardCharsets.UTF_8);

      // get response headers
      String[] headerKeys = httpCl.getResponseHeaderKeys();
      String[] headerValues = httpCl.getResponseHeaderValues();
      String responseHeaders = "";
      for (int i = 0; i < headerKeys.length; i++)
      {
         responseHeaders = responseHeaders + headerKeys[i] + ":" + headerValues[i] + "\n";
      }
      // Header text is converted in the platform default charset, while the code and length
      // prefixes use UTF-8.
      byte[] headerBytes = responseHeaders.getBytes();

      // get the data in bytes
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      try
      {
         // Write data to be returned from this method to the outputStream
         try
         {
            outputStream.write(codeBytes);
            outputStream.write(lengthBytes);
            outputStream.write(respData);
            outputStream.write(headerBytes);
            return outputStream.toByteArray();
         }
         finally
         {
            outputStream.close();
         }
      } catch (IOException ex)
      {
         throw new TemporaryFailureException(ex, "Exception while constructing the response");
      }
   }

   /**
    * Only the first source is used, and it must be an AddressProcessor.Data. A blank body or one
    * of the dummy forms below counts as no body; the dummy forms must match exactly apart from
    * letter case, so "{ }" with a space is still sent. When blob info is set, the blob bytes
    * replace the body. When no body remains, the result is an empty array rather than null.
    */
   private byte[] getData(List<DataSource> inputSources, int maxSourceCnt)
         throws SenderFailureException
   {
      if (inputSources == null || inputSources.isEmpty())
         throw new PermanentFailureException("No input data");

      DataSource source = inputSources.get(0);
      if (source instanceof AddressProcessor.Data)
      {
         AddressProcessor.Data mainSrc = (AddressProcessor.Data) source;
         byte[] inData = mainSrc.getData();

         String dataStr = new String(inData);
         String dummy1 = "<__DUMMY__></__DUMMY__>";
         String dummy2 = "{\n}";
         String dummy3 = "<__DUMMY__/>";
         String dummy4 = "{\"__DUMMY__\": \"\"}";
         String dummy5 = "{}";
         String dummy6 = "<__DUMMY__ type=\"Document\"/>";

         // Check incase the data input is invalid or just an empty document
         if (dataStr == null || dataStr.trim().isEmpty() || dataStr.equalsIgnoreCase(dummy1)
               || dataStr.equalsIgnoreCase(dummy2) || dataStr.equalsIgnoreCase(dummy3)
               || dataStr.equalsIgnoreCase(dummy4) || dataStr.equalsIgnoreCase(dummy5)
               || dataStr.equalsIgnoreCase(dummy6) 
               )
         {
            inData = null;
         }

         // when blob info is given, the blob data is sent instead of the input data
         if (blobInfoParams != null && !blobInfoParams.isEmpty())
         {
            // Applies even when the body was a real document, so blob info always wins over the
            // input data.
            inData = blobData;
         }

         if (inData != null)
         {
            if (log.debug)
               log.debug("This is the transformed Json string &1:", Str.bytesUtf8ToString(inData).toLowerCase());

            if (log.debug)
               log.debug("Main input data:\n&1\n.", MessageProcessor.replaceInvalidCharacters(inData));

            return inData;
         }
      }
      else
         throw new PermanentFailureException("Input data of type '&1' is not supported", source.getClass().getName());

      return new byte[0];
   }

   /**
    * Copies per-message parameters from the first data source into instance fields and maps. Each
    * field is assigned only when its parameter is present and not blank. AUTH_PARAMS is decoded
    * before parsing. Parse failures in query, URL or auth parameters are only logged, while
    * failures reading the blob or header parameters end the send as permanent failures.
    */
   private void getParameters(List<DataSource> inputSources, int maxSourceCnt)
         throws SenderFailureException
   {
      if (inputSources == null || inputSources.isEmpty())
         throw new PermanentFailureException("No input data");

      DataSource source = inputSources.get(0);
      if (source instanceof AddressProcessor.Data)
      {
         AddressProcessor.Data mainSrc = (AddressProcessor.Data) source;
         String headerParams = "";

         // get the additional parameters thats has to be appended to the url
         if (mainSrc.getParameter("URL_PARAMS") != null
               && !mainSrc.getParameter("URL_PARAMS").trim().isEmpty())
         {
            urlParams = mainSrc.getParameter("URL_PARAMS");
         }
         if (mainSrc.getParameter("CALLBACK_FUNC") != null
               && !mainSrc.getParameter("CALLBACK_FUNC").trim().isEmpty())
         {
            callbackFunc = mainSrc.getParameter("CALLBACK_FUNC");
         }

         if (mainSrc.getParameter("HTTP_METHOD") != null
               && !mainSrc.getParameter("HTTP_METHOD").trim().isEmpty())
         {
            httpMethod = mainSrc.getParameter("HTTP_METHOD");
         }

         if (mainSrc.getParameter("QUERY_PARAMS") != null
               && !mainSrc.getParameter("QUERY_PARAMS").trim().isEmpty())
         {
            queryParams = mainSrc.getParameter("QUERY_PARAMS");
         }         
         if (mainSrc.getParameter("BLOB_INFO") != null
               && !mainSrc.getParameter("BLOB_INFO").trim().isEmpty())
         {
            blobInfoParams = mainSrc.getParameter("BLOB_INFO");
         }
           // get the header parameters
         if (mainSrc.getParameter("HEADER_PARAMS") != null
               && !mainSrc.getParameter("HEADER_PARAMS").trim().isEmpty())
         {
            headerParams = mainSrc.getParameter("HEADER_PARAMS");
         }

         // get the IncldRespInfo parameter
         if (mainSrc.getParameter("INCLD_RESP_INFO") != null
               && !mainSrc.getParameter("INCLD_RESP_INFO").trim().isEmpty())
         {
            incldRespInfo = mainSrc.getParameter("INCLD_RESP_INFO");
         }
         
         // get the acceptedCode list
         if (mainSrc.getParameter("ACCEPTED_CODES") != null
               && !mainSrc.getParameter("ACCEPTED_CODES").trim().isEmpty())
         {
            accepted_code_list = mainSrc.getParameter("ACCEPTED_CODES");
         }

         // get the authentication parameters
         if (mainSrc.getParameter("AUTH_PARAMS") != null && !mainSrc.getParameter("AUTH_PARAMS").trim().isEmpty())
         {
            authParams = decodeString(mainSrc.getParameter("AUTH_PARAMS"));
         }
         
         // The auth map is the inherited authParamsMap; both maps take one entry per child of the
         // root element, keyed by element name.
         processParamsXmlString(authParams, authParamsMap);
         processParamsXmlString(urlParams, urlParamsMap);

         // get the HTTP headers.
         if (mainSrc.getParameter("HTTP_REQ_HEADERS") != null
               && !mainSrc.getParameter("HTTP_REQ_HEADERS").trim().isEmpty())
         {
            String header = mainSrc.getParameter("HTTP_REQ_HEADERS");
            httpHeaders = new HashMap<String, String>();

            // Splits on commas but keeps header values that contain commas. A piece whose text
            // before ':' is not a plain header name is added back to the previous header. For
            // example, "Cache-Control: no-cache, max-age=0" yields "no-cache, max-age=0". An
            // invalid first piece is a permanent failure.
            String[] keyValue = header.split(",");
            String lastKey = null;
            for (String pair : keyValue)
            {
               int separatorIndex = pair.indexOf(':');
               String name = separatorIndex == -1 ? "" : pair.substring(0, separatorIndex).trim();
               // a piece without a header name and colon goes on with the value of the header before it
               if (!name.matches("[\\w-]+"))
               {
                  if (lastKey == null)
                     throw new PermanentFailureException("Invalid HTTP request header '&1'", pair);
                  httpHeaders.put(lastKey, (httpHeaders.get(lastKey) + "," + pair).trim());
                  continue;
               }
               lastKey = name;
               httpHeaders.put(lastKey, pair.substring(separatorIndex + 1).trim());
            }
         }

         // process the query parameters and add them to the query parameter map
         if (queryParams != null && !queryParams.equalsIgnoreCase(EMPTY_XML) && !queryParams.equals(""))
         {
            // create an Document Object for the given query parameters
            try
            {
               // Each child of the root becomes a query entry. For example, "<q><a>x y</a></q>"
               // gives a=x y, which is later encoded as "?a=x+y".
               Document doc = XmlUtil.parseDocument(new InputSource(new StringReader(queryParams)));
               Element root = doc.getDocumentElement();
               NodeList ndlist = root.getChildNodes();
               for (int i = 0; i < ndlist.getLength(); i++)
               {
                  Node node = ndlist.item(i);
                  queryParamsMap.put(node.getNodeName(), node.getTextContent());
               }
            } catch (IOException ex)
            {
               log.error("Error while processing query parameters in the request:", ex);
            }

            // construct a url string from the given query parameters
            if (queryParamsMap != null)
            {
               // The map is never null, so the "?" is always set here even if parsing failed and
               // no entries were added. Entries follow HashMap order, not document order, and only
               // values are URL-encoded.
               queryParamsProcessed = "?";
               Iterator it = queryParamsMap.entrySet().iterator();
               while (it.hasNext())
               {
                  Map.Entry pair = (Map.Entry) it.next();
                  String key = pair.getKey().toString();
                  String value = pair.getValue().toString();
                  queryParamsProcessed = queryParamsProcessed + key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
                  if (it.hasNext())
                  {
                     queryParamsProcessed = queryParamsProcessed + "&";
                  }
               }
            }
         }

         // read the blob data from the database
         if (blobInfoParams != null && !blobInfoParams.equalsIgnoreCase(EMPTY_XML)
               && !blobInfoParams.isEmpty() && !blobInfoParams.equals(""))
         {
            try
            {
               // A failure reading the blob ends the send as a permanent failure, because the blob
               // would have been the request body.
               blobData = getBlobData();
            } catch (IfsException ex)
            {
               log.error("Error while reading blob data from the database:", ex);
               throw new PermanentFailureException("Error while reading blob data from the database");
            }
         }

         // create a map for the header parameters & their values passed to the adapter.
         if (headerParams != null && !headerParams.equalsIgnoreCase(EMPTY_XML)
               && !headerParams.equals(""))
         {
            // create an Document Object for the given header parameter.
            try
            {
               // Unlike query parameters, a header parameter parse failure is a permanent failure,
               // because the header placeholders depend on this map.
               Document doc = XmlUtil.parseDocument(new InputSource(new StringReader(headerParams)));
               Element root = doc.getDocumentElement();
               NodeList ndlist = root.getChildNodes();
               for (int i = 0; i < ndlist.getLength(); i++)
               {
                  Node node = ndlist.item(i);
                  headerParamsMap.put(node.getNodeName(), node.getTextContent());
               }
            } catch (IOException ex)
            {
               log.error("Error while processing query parameters in the request:", ex);
               throw new PermanentFailureException("Error while processing query parameters in the request");
            }
         }
      }
   }
   
   /**
    * Parses a parameter XML document and puts each root child's name and text into the given map;
    * an IOException is logged and leaves the map as it was.
    */
   private void processParamsXmlString(String paramsString,HashMap<String, String > paramsMap)
   {
      if (paramsString != null && !paramsString.equalsIgnoreCase(EMPTY_XML) && !paramsString.equals(""))
      {
         try
         {
            Document doc = XmlUtil.parseDocument(new InputSource(new StringReader(paramsString)));
            Element
            root = doc.getDocumentElement();
            NodeList nodeList = root.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++)
            {
               Node node = nodeList.item(i);
               paramsMap.put(node.getNodeName(), node.getTextContent());
            }
         } catch (IOException ex)
         {
            log.error("Error while processing parameters in the request:", ex);
         }
      }
   }
   /**
    * Walks the address options. A key or value written as "{name}" is replaced by the
    * HEADER_PARAMS entry for NAME, and the option is skipped when no entry exists. Keys starting
    * with "ssl:" configure client and trust stores instead of becoming headers. HTTP_REQ_HEADERS
    * entries are put last, so they win over options with the same name.
    */
   private void addHeaderParams(HashMap http_headers, HTTPClient http) throws SystemException
   {
      String keyStoreId = null;
      String keyStoreFile = null;
      String keyStorePwd = null;
      String keyStoreType = null;

      String trustStoreFile = null;
      String trustStorePwd = null;
      String trustStoreType = null;

      Set<Map.Entry<String, String>> optset = addrCfg.getAllOptions();
      if (optset != null && !optset.isEmpty())
      {
         for (Map.Entry<String, String> entry : optset)
         {
            String key = entry.getKey();
            // incase of placeholders replace the values 
            if (key.startsWith("{"))
            {
               int i = key.indexOf("}");
               String keyPlaceholder = key.substring(1, i);
               key = headerParamsMap.get(keyPlaceholder.toUpperCase());
            }

            String value = entry.getValue();
            // a value starting with \{ is an escaped literal,
            // so only the escape character is removed
            if (value.startsWith("\\{"))
            {
               // Removes every backslash in the value, so "\{abc}" is sent as the literal "{abc}"
               // instead of being looked up.
               value = value.replace("\\", "");
            }
            // if not escape character incase of placeholders
            // replace the values 
            else if (value.startsWith("{"))
            {
               int i = value.indexOf("}");
               String valuePlaceholder = value.substring(1, i);
               // For example, an option value "{token}" takes HEADER_PARAMS element TOKEN; the
               // placeholder is upper-cased before lookup.
               value = headerParamsMap.get(valuePlaceholder.toUpperCase());    
            }
            if (key != null && value != null)
            {
               switch (key)
               {
                  case "ssl:KeyStoreId":
                     keyStoreId = value;
                     break;
   
                  case "ssl:KeyStoreFile":
                     keyStoreFile = value;
                     break;
   
                  case "ssl:KeyStorePwd":
                     keyStorePwd = value;
                     break;
   
                  case "ssl:KeyStoreType":
                     keyStoreType = value;
                     break;
   
                  case "ssl:TrustStoreFile":
                     trustStoreFile = value;
                     break;
   
                  case "ssl:TrustStorePwd":
                     trustStorePwd = value;
                     break;
   
                  case "ssl:TrustStoreType":
                     trustStoreType = value;
                     break;
   
                  default:
                     if (log.debug)
                        log.debug("Set header parameter '&1=&2'", key, value);
                     headerCollection.put(key, value);
               }
            }  
         }
      }

      // set key stores params if defined either using key store id or key store file name
      if (!Str.isEmpty(keyStoreId))
      {
         // A key store id takes precedence, and key store file, password and type are used only
         // when no id is given.
         if (log.debug)
            log.debug("Defining mutual SSL authentication using key store ID [&1]", keyStoreId);
         http.setMutualAuthentication(keyStoreId);
      }
      else if (!Str.isEmpty(keyStoreFile))
      {
         if (log.debug)
            log.debug("Defining mutual SSL authentication using key store file [&1]", keyStoreFile);
         http.setMutualAuthentication(keyStoreFile, keyStorePwd, keyStoreType);
      }
      // define another trust store file if needed
      if (!Str.isEmpty(trustStoreFile))
      {
         if (log.debug)
            log.debug("Defining SSL authentication using trust store file [&1]", trustStoreFile);
         http.defineTrustStore(trustStoreFile, trustStorePwd, trustStoreType);
      }

      // add the HTTP headers to the original headers. the values from the additional header
      // parameter has priority over the HTTP headers defined in adapter configuration.
      if (http_headers != null)
      {
         Iterator it = http_headers.entrySet().iterator();
         while (it.hasNext())
         {
            Map.Entry pair = (Map.Entry) it.next();
            String key = pair.getKey().toString();
            String value = pair.getValue().toString();
            headerCollection.put(key, value);
         }
      }
   }

   /**
    * Collects every header whose lower-cased name starts with "x-ms-" as "name:value", sorts the
    * whole strings and joins them with a newline after each. For example, X-MS-Version:v and
    * x-ms-date:d give "x-ms-date:d\nx-ms-version:v\n".
    */
   private String canonicalizedHeader()
   {
      // create an arraylist to hold all the headers whose key starts with x-ms-
      ArrayList<String> xmsHeader = new ArrayList<>();
      //add all the x-ms- headers in the xmsHeader arraylist
      Iterator it = headerCollection.entrySet().iterator();
      int i = 0;
      while (it.hasNext())
      {
         Map.Entry pair = (Map.Entry) it.next();
         String key = pair.getKey().toString().toLowerCase();
         String value = pair.getValue().toString();
         if (key.startsWith("x-ms-"))
         {
            xmsHeader.add(key + ":" + value);
            i++;
         }
      }

      Collections.sort(xmsHeader);
      StringBuilder canHeaders = new StringBuilder();

      // append the sorted headers, one per line
      for (String head : xmsHeader)
      {
         canHeaders.append(head).append("\n");
      }
      return canHeaders.toString();
   }

   // this method reads the blob data using the values in the BlobInfoParams variable and
   // returns the blob data in a byte array.
   private byte[] getBlobData() throws IfsException
   {
      // parse the blob info parameters from the blob info parameters string
      String[] paramsArray = new String[4];

      // Tokens fill a four-slot array in order; fewer than four leave the rest null for the
      // storage call, and a fifth token overflows the array.
      StringTokenizer tokenizer = new StringTokenizer(blobInfoParams, ",");
      int i = 0;
      while (tokenizer.hasMoreElements())
      {
         paramsArray[i] = (String) tokenizer.nextElement();
         i++;
      }

      // use the paramsArray as the parameter of the getBlobData method of the ConnectFrameworkStorage class.
      return ConnectFrameworkStorage.getBlobData(paramsArray[0], paramsArray[1], paramsArray[2], paramsArray[3]);
   }

   // This method collects the attachment data sources into a map keyed by file name & returns it.
   private Map<String, DataSource> getAttachments(List<DataSource> inputSources)
         throws SenderFailureException
   {
      // Keyed by file name, so two attachments with the same name keep only the later one, and
      // multipart parts follow HashMap order.
      Map<String, DataSource> attachmentsMap = new HashMap<>();

      // incase if there is an attachment file included then the method has to read the attachment
      // and process it.
      if (inputSources.size() > 1)
      {
         if (log.debug)
            log.debug("Attachments exist");

         int i = 0;
         for (DataSource source : inputSources)
         {
            // the first parameter of the inputSources is the input data that Adapter
            // is working with. The rest of the parameters are attachments.
            if (++i == 1)
               continue;

            String fileName = "";

            // Name the attachment after the data name, the file name or the source class.
            if (source instanceof AddressProcessor.Data)
            {
               AddressProcessor.Data dataSrc = (AddressProcessor.Data) source;
               // A data source with no data is skipped, so it neither adds a part nor counts as an
               // attachment.
               if(dataSrc.getData() == null)
               {
                  continue;
               }
               // Unnamed data sources share the name "attachOut", so several of them collapse into
               // one map entry.
               fileName = (dataSrc.getName() != null) ? dataSrc.getName() : "attachOut";
            }
            else if (source instanceof FileDataSource)
            {
               fileName = ((FileDataSource) source).getFile().getName();
            }
            else
               fileName = source.getClass().getName();

            attachmentsMap.put(fileName, source);
            if (log.debug)
               log.debug("Attaching Data Source &1 with file name: &2", source.getClass().getName(), fileName);
         }
      }

      return attachmentsMap;
   }
   
   /**
    * Writes the whole data source into memory; an IOException is logged and null is returned in
    * place of the bytes.
    */
   private byte[] dataHandlerToBytes(DataHandler handler)
   {
      byte[] dataArray = null;
      try
      {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         handler.writeTo(output);
         dataArray = output.toByteArray();
      } catch (IOException e)
      {
         log.error(e, "Could not convert to byte array");
      }
      return dataArray;
   }

   private InputStream sendAttachments(byte[] inData, Map<String, DataSource> attachments, HTTPClient http, String valStrData, String httpMethod) throws IOException, InternalServerErrorException, IfsException
   {
      InputStream stream = null;
      // A single attachment with the body "__DUMMY__" is sent as the raw request body. The switch
      // is case-sensitive, so any method name other than POST, PATCH, PATCH_NO-X or PUT only logs
      // and leaves the stream null.
      if (attachments.size() == 1 && valStrData.equalsIgnoreCase("__DUMMY__"))
      {
         Map.Entry<String, DataSource> entry = attachments.entrySet().iterator().next();

         switch (httpMethod)
         {
            case "POST":
            {
               // The DataHandler class gives aggregate access to the data. 
               stream = http.doPost(dataHandlerToBytes(new DataHandler(entry.getValue())));
               break;
            }
            case "PATCH":
            case "PATCH_NO-X":
            {
               stream = http.doPatch(dataHandlerToBytes(new DataHandler(entry.getValue())), httpMethod);
               break;
            }
            case "PUT":
            {
               // The DataHandler class gives aggregate access to the data.
               stream = http.doPut(dataHandlerToBytes(new DataHandler(entry.getValue())));
               break;
            }
            default:
               if (log.debug)
                  log.debug("Multipart is only supported for POST, PATCH and PUT operations");
               break;
         }
      }
      else
      {
         // Otherwise a multipart body is written. A text part carries the main input unless it is
         // empty or "__DUMMY__"; then there is one binary part per attachment, named by its map
         // key. All parts are delimited by the same boundary as the Content-Type header.
         http.createMultipartWriter(boundary, httpMethod);

         if (inData != null && inData.length > 0)
         {
            if (!valStrData.equalsIgnoreCase("__DUMMY__"))
            {
               http.addText(inData, boundary);
            }
         }

         for (Map.Entry<String, DataSource> entry : attachments.entrySet())
         {
            http.addBinary(dataHandlerToBytes(new DataHandler(entry.getValue())), boundary, entry.getKey());
         }
         stream = http.finishMultipart(boundary, true);
      }
      return stream;

   }

   private String getNexusPlatformURL()
   {

      // Requires the NXS_BASE_URI environment variable; System.getenv returns null when it is
      // unset, and concat on that would throw.
      return System.getenv("NXS_BASE_URI").concat("/");
   }

   private String getNexusScope()
   {

      // Forms the Azure identity scope by appending "/.default" to the NXS_ML_SERVICE value.
      return System.getenv("NXS_ML_SERVICE").concat("/.default");
   }

   private String constructWorkloadIdentityHeader() throws IfsException
   {
      // A new DefaultAzureCredential is built on every call, so the token is requested fresh for
      // each NEXUS message.
      TokenCredential defaultAzureCredential = new DefaultAzureCredentialBuilder()
            .build();

      TokenRequestContext tokenContext = new TokenRequestContext();
      tokenContext.addScopes(getNexusScope());

      try
      {
         Mono<AccessToken> tokens = defaultAzureCredential.getToken(tokenContext);

         // Waits at most 10 seconds (1000 * 10 ms) for the token; a timeout or any other exception
         // is logged and turns into a null return.
         AccessToken token = tokens.block(Duration.of(1000 * 10, ChronoUnit.MILLIS));

         return token.getToken();
      } catch (Exception e)
      {
         log.error(e, "Error while trying to get the workload identity access token ");
         return null;
      }

   }

}
