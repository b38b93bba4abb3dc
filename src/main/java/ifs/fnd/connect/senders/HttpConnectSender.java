/*
 * Posts one main data source over HTTP or HTTPS with HTTPClient and returns the response body as
 * bytes. nativeSend sets the charset, content type, optional gzip and SOAP action. It then walks
 * the address options with placeholders replaced, collecting SSL settings and headers.
 * resolveAuthHeader finalises the Authorization entry in the inherited headerCollection before
 * constructHttpHeader adds those headers to the connection. When config.tracePath is set, the
 * request and response are also written to trace files. Failure to build the client is a permanent
 * failure; errors during the exchange are temporary.
 */
package ifs.fnd.connect.senders;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.HttpConnectorSendersConfig;
import ifs.fnd.connect.http.HTTPClient;
import ifs.fnd.connect.http.InternalServerErrorException;
import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.senders.addrcfg.HttpAddressSenderConfig;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataSource;

class HttpConnectSender extends ConnectSender<HttpConnectorSendersConfig, HttpAddressSenderConfig>
{
   /**
    * Appended to the resolved URL only when it holds non-whitespace text.
    */
   private String queryParamsProcessed = "";
   /**
    * Passed to resolvePlaceholders together with the address URL.
    */
   private HashMap<String, String> urlParamsMap = new HashMap<>();

   @Override
   public boolean compress()
   {
      // No implicit content compression for HTTP
      return false;
   }

   @Override
   public ConnectMessage.Type getResponseType()
   {
      // Do nothing (for HTTP)
      return null;
   }

   @Override
   public String getDefRespEncoding()
   {
      return config.defRespEncoding;
   }

   @Override
   protected byte[] nativeSend(List<DataSource> inputSources) throws ConnectSender.SenderFailureException
   {
      if (log.debug)
         log.debug("Trying to send data to '&1'...", addrCfg.url);
      // only 1 main data source is allowed
      byte[] inData = getMainInData(inputSources, 1);      
      
      // get http or https connection
      HTTPClient http;
      try {
         http = new HTTPClient(addrCfg.url, addrCfg.sslCertificate);
      }
      catch (SystemException e) {
         // Unlike the exchange errors below, failure to build the client is treated as permanent.
         throw new ConnectSender.PermanentFailureException(e, "Exception while creating HTTP client for url: '&1'", addrCfg.url);
      }
     
      try
      {
         if (log.debug)
            log.debug("Setting HTTP request parameters...");
         
         // set request charset (content-type) and contentType
         http.setRequestCharsetType(encoding);
         http.setRequestContentType("text/xml");

         // When set, gzip is declared for both the request body and the response.
         if (compress)
         {
            if (log.debug)
               log.debug("Set http Content-Encoding='&1'", "gzip");
            
            http.setRequestContentEncoding("gzip");
            http.setResponseContentEncoding("gzip");
         }
         
         if (isSoap)
         {
            if (log.debug)
               log.debug("SOAP detected: setting SOAPAction request header: '&1'", addrCfg.soapAction);
               
            // A null SOAP action is sent as an empty string.
            http.setRequestSOAPAction(addrCfg.soapAction == null ? "" : addrCfg.soapAction);
            http.setSoap(true);
         }
            
         String keyStoreId = null, keyStoreFile = null, keyStorePwd = null, keyStoreType = null,  
                trustStoreFile = null, trustStorePwd = null, trustStoreType = null;
         
         if (log.debug)
            log.debug("Adding additional request headers and fetching SSL parameters...");
         
         // add others request property (also option values defined at address level)
         Set<Map.Entry<String, String>> optset = addrCfg.getAllOptions();
         if (optset != null)
         {
            for (Map.Entry<String, String> entry : optset)
            {
               // Key and value are both placeholder-resolved before the switch, so a key that
               // resolves to an "ssl:" name is still caught.
               String key = procCtx.replacePlaceholders(entry.getKey());
               String value = procCtx.replacePlaceholders(entry.getValue());
               
               // The "ssl:" keys are only captured for the SSL setup below and are not sent as
               // headers. If an option repeats, its last value wins. Authorization goes into
               // headerCollection so resolveAuthHeader can rewrite it. Every other key becomes a
               // request header directly.
               switch (key)
               {
               case "ssl:KeyStoreId":
                  keyStoreId = value; break;
               case "ssl:KeyStoreFile":
                  keyStoreFile = value; break;
               case "ssl:KeyStorePwd":
                  keyStorePwd = value; break;
               case "ssl:KeyStoreType":
                  keyStoreType = value; break;
               case "ssl:TrustStoreFile":
                  trustStoreFile = value; break;
               case "ssl:TrustStorePwd":
                  trustStorePwd = value; break;
               case "ssl:TrustStoreType":
                  trustStoreType = value; break;
               case "Authorization":
                  headerCollection.put(key, value);
                  break;
               default:
                  if (log.debug)
                     log.debug("Set header parameter '&1=&2'", key, value);
                  
                  http.setRequestProperty(key, value);

               }
            }
         }

         // if keystore defined then use it (SSL Mutual Authentication) 
         if (!Str.isEmpty(keyStoreId))
         {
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

         // if truststore defined then use custom truststore instead of default java truststore 
         if (!Str.isEmpty(trustStoreFile))
         {
            if (log.debug)
               log.debug("Defining SSL authentication using trust store file [&1]", trustStoreFile);
            
            http.defineTrustStore(trustStoreFile, trustStorePwd, trustStoreType);
         }
         
         // add accepted response codes (default get from config node)
         if (config.acceptedCodes != null)
            for (int code : config.acceptedCodes)
               http.addAcceptedResponseCode(code);

         // URL placeholders are resolved first, and the query string is appended afterwards.
         String completeUrl = resolvePlaceholders(addrCfg.url, urlParamsMap);

         if(!queryParamsProcessed.trim().isEmpty()){
            completeUrl = completeUrl + queryParamsProcessed;
         }

         // Must run after the URL is complete because Azure Shared Key uses the URL and body. It
         // must also run before constructHttpHeader so that the final Authorization value is sent.
         resolveAuthHeader(inData, completeUrl);

         // Add all headers to connection
         constructHttpHeader(http);

         InputStream stream = null;
         try
         {
            String trcFile = null;
            // For example, message function "A:B", application message ID 42 and GUID g give
            // tracePath + "/A_B_42_g". The request file then ends in "_request.xml". Colons are
            // replaced only in the generated name, not in tracePath.
            if (config.tracePath != null)
            {
               String guid = UUID.randomUUID().toString();
               String appMsgId = String.valueOf(procCtx.getApplicationMessageId());
               String suffix = appMsgId + "_" + guid;
               String msgFunc = procCtx.getMessageFunction();
               trcFile = (msgFunc != null ? msgFunc + "_" + suffix : suffix);
               trcFile = config.tracePath + "/" + trcFile.replace(':', '_');
               writeTraceFile(trcFile + "_request.xml", inData);
            }

            if (log.debug)
               log.debug("Posting data to '&1'", addrCfg.url);
            
            stream = http.doPost(inData);
            if (log.debug)
               log.debug("Reading response stream...");
            
            byte[] outData = readStreamToArray(stream);
            // trcFile is non-null only when tracing was set up before the post.
            if (trcFile != null)
               writeTraceFile(trcFile + "_response.xml", outData);

            return outData;
         }
         finally
         {
            // Closes net-traffic
            if (stream != null)
               stream.close();

            // Discard cached-data and close connection
            http.disconnect();
         }
      }
      catch (IOException | InternalServerErrorException | IfsException e)
      {
         throw new ConnectSender.TemporaryFailureException(e, "Exception while sending data");
      }
   }

   private byte[] readStreamToArray(InputStream is) throws IOException
   {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
         // Copies one byte at a time until read returns -1.
         for (int b; (b = is.read()) >= 0;)
         {
            baos.write(b);
         }
         return baos.toByteArray();
      }
   }

   private void writeTraceFile(String fileName, byte[] data)
   {
      try
      {
         File file = new File(fileName);
         IoUtil.createParentDirectory(file);
         IoUtil.writeFile(file, data);
      }
      catch (IOException e)
      {
         // Trace write errors are only logged, so tracing never fails the send.
         log.error(e, "Could not write HTTP Trace File");
      }
   }
   /**
    * Chooses the Authorization value by authMeth, compared case-insensitively. For Azure Shared
    * Key it computes the value from the URL and body. For the two OAuth2.0 methods it fetches a
    * token and stores "Bearer <token>". For Basic and Bearer it rebuilds the value only if an
    * Authorization option is already present. Otherwise it post-processes the value supplied
    * through the options.
    */
   private void resolveAuthHeader(byte[] inData, String completeUrl) throws IfsException
   {
      if (addrCfg.authMeth != null &&
            addrCfg.authMeth.equalsIgnoreCase("Azure Shared Key"))
      {

         String authHeaderValue = constructAzureAuthHeader(completeUrl, inData);
         headerCollection.put("Authorization", authHeaderValue);
      }
      else if (addrCfg.authMeth != null &&
            addrCfg.authMeth.equalsIgnoreCase("OAuth2.0 Client Credentials"))
      {
         String authHeaderValue = "Bearer ";
         try
         {
            // First Try to get token without certificate (Default case is without cert)
            authHeaderValue += constructOAuthCCHeader(null);
         }
         catch (Exception e)
         {
            // if it is failed try to get token with certificate
            if (addrCfg.sslCertificate != null)
            {
               authHeaderValue += constructOAuthCCHeader(addrCfg.sslCertificate);
            }
            else
               throw e;
         }

         // Replaces any Authorization value taken from the address options.
         headerCollection.remove("Authorization");
         headerCollection.put("Authorization", authHeaderValue);
      }
      else if (addrCfg.authMeth != null &&
            addrCfg.authMeth.equalsIgnoreCase("OAuth2.0 ROPC"))
      {
         String authHeaderValue = "Bearer ";
         try
         {
            // First Try to get token without certificate (Default case is without cert)
            authHeaderValue += constructOAuthROPCHeader(null);
         }
         catch (Exception e)
         {
            // if it is failed try to get token with certificate
            if (addrCfg.sslCertificate != null)
            {
               authHeaderValue += constructOAuthROPCHeader(addrCfg.sslCertificate);
            }
            else
               throw e;
         }

         headerCollection.remove("Authorization");
         headerCollection.put("Authorization", authHeaderValue);
      }
      else if (addrCfg.authMeth != null &&
            addrCfg.authMeth.equalsIgnoreCase("Basic"))
      {
         if (headerCollection.containsKey("Authorization"))
         {
            String authHeaderValue = constructBasicAuthHeader();
            headerCollection.put("Authorization", authHeaderValue);
         }
      }
      else if (addrCfg.authMeth != null &&
            addrCfg.authMeth.equalsIgnoreCase("Bearer"))
      {
         if (headerCollection.containsKey("Authorization"))
         {
            String authHeaderValue = constructBearerAuthHeader();
            headerCollection.put("Authorization", authHeaderValue);
         }
      }
      else
      {
         if (headerCollection.containsKey("Authorization"))
         {
            // The value comes from removeAndGetAuthParameters rather than from the option map.
            String authHeaderValue = removeAndGetAuthParameters();
            int httpMethodIndex = authHeaderValue.indexOf("http_method");
            if (httpMethodIndex != -1)
            {
               // Everything from "http_method" on is cut off, for example "Basic abc
               // http_method:POST" becomes "Basic abc".
               authHeaderValue = authHeaderValue.substring(0, httpMethodIndex).trim();
            }
            // A value equal to "None authentication_mode:None" is not stored as a header.
            if (authHeaderValue != null && !authHeaderValue.equalsIgnoreCase("None authentication_mode:None"))
            {
               headerCollection.put("Authorization", authHeaderValue);
            }
         }
      }
   }
}
