/*
 * Sends one JSON input to a projection operation over OData and returns the raw response body.
 * nativeSend checks the operation type, then builds the URL. A function call is a GET that carries
 * its parameter as JSON in the query string. An action call is a POST with the JSON as the body.
 * Before each request, getAccessToken obtains a bearer token through a client-credentials grant,
 * using a client secret that getConnectSec reads from a shell script's output. The JSON keys are
 * title-cased by convertKeysToTitleCase on both paths.
 */
package ifs.fnd.connect.senders;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.config.ConnectorSendersConfig;
import ifs.fnd.connect.http.HTTPClient;
import ifs.fnd.connect.http.InternalServerErrorException;
import ifs.fnd.connect.process.AddressProcessor;
import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.process.MessageProcessor;
import ifs.fnd.connect.senders.addrcfg.ProjectionAddressSenderConfig;
import ifs.fnd.util.Str;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ProjectionConnectSender extends ConnectSender<ConnectorSendersConfig, ProjectionAddressSenderConfig> {

    /**
     * Both values are read from the environment once per sender instance. odataService is prefixed
     * to every projection URL with nothing inserted between, so any separator must come from the
     * value itself.
     */
    private final String odataService = System.getenv("ODATA_SVC");
    private final String proxyService = System.getenv("PROXY_SVC");
    /**
     * These are extra success codes registered on the HTTP client: 202 only for function calls,
     * 204 for both operation kinds.
     */
    private static final int HTTP_ACCEPTED_RESP = 202;
    private static final int HTTP_NO_CONTENT_RESP = 204;

    @Override
    protected byte[] nativeSend(List<DataSource> inputSources) throws SenderFailureException {
        
        if (log.debug) {
            log.debug("Trying to invoke to '&1'...", addrCfg.projectionName + "." + addrCfg.operationName);
        }

        byte[] inData = null;
        boolean isFunctionImport = false;
        boolean isActionImport = false;
        String completeUrl = null;
        byte[] retData = null;

        // operationType is compared case-insensitively: "function" selects a GET with parameters
        // in the URL, and "action" selects a POST with a JSON body; any other value sets neither
        // flag.
        if (addrCfg.operationType.equalsIgnoreCase("Function")) {
            isFunctionImport = true;
        } else if (addrCfg.operationType.equalsIgnoreCase("Action")) {
            isActionImport = true;
        }

        // Exactly one input source is allowed; none, several, or one that is not an
        // AddressProcessor.Data ends the send with a permanent failure.
        inData = getData(inputSources, 1);

        if (isFunctionImport) {
            try {
                //Construct URL for function call
                completeUrl = constructUrlForFunction(addrCfg.projectionName,addrCfg.operationName, inData);
            } catch (UnsupportedEncodingException | ParseException | java.net.URISyntaxException ex) {
                Logger.getLogger(ProjectionConnectSender.class.getName()).log(Level.SEVERE, null, ex);
                // Input that cannot be parsed, or a URL that cannot be encoded, is reported as a
                // permanent failure, while the errors met during the HTTP exchange below are
                // reported as temporary.
                throw new PermanentFailureException(ex, "Exception while constructing the URL of function '&1'", addrCfg.operationName);
            }
        } else if (isActionImport) {
            //Construct URL for action call
            completeUrl = constructUrlForAction(addrCfg.projectionName,addrCfg.operationName);
        }

        HTTPClient http;
        try {
            http = new HTTPClient(completeUrl);
        } catch (SystemException e) {
            throw new PermanentFailureException(e, "Exception while creating HTTP client for url: '&1'", completeUrl);
        }
        try {
            // A new token is requested for every send; any failure while getting it falls into the
            // catch below and becomes a temporary failure.
            String accessToken = getAccessToken();
            http.setRequestProperty("Authorization", "Bearer " + accessToken);
            http.setRequestProperty("Accept", "application/json;odata.metadata=minimal");
            http.setRequestContentType("application/json");
            http.setRequestCharsetType("utf-8");
            http.addAcceptedResponseCode(HTTP_NO_CONTENT_RESP);

            InputStream stream = null;
            try {
                if (isFunctionImport) {
                    http.addAcceptedResponseCode(HTTP_ACCEPTED_RESP);
                    stream = http.doGet();
                } else if (isActionImport) {
                    JSONParser parser = new JSONParser();
                    // The body goes through the same key conversion as function parameters, then
                    // is parsed and serialised again, so it is sent as compact UTF-8 JSON.
                    JSONObject obj = (JSONObject) parser.parse(convertKeysToTitleCase(new String(inData, "utf-8")));
                    stream = http.doPost(obj.toJSONString().getBytes("utf-8"));
                }
                if (log.debug) {
                    log.debug("Reading response stream...");
                }
                retData = readStreamToArray(stream);
            } finally {
                // The response stream is closed and the client disconnected whether or not reading
                // succeeded.
                if (stream != null) {
                    stream.close();
                }
                http.disconnect();
            }

        } catch (IfsException | InternalServerErrorException | IOException | ParseException ex) {
            Logger.getLogger(ProjectionConnectSender.class.getName()).log(Level.SEVERE, null, ex);
            throw new TemporaryFailureException(ex, "Exception while sending data");
        }

        return retData;
    }

    // returns the underlying data of the single main input source
    private byte[] getData(List<DataSource> inputSources, int maxSourceCnt) throws SenderFailureException {
        byte[] inData;

        // A null or empty list and a list longer than maxSourceCnt both fail permanently, before
        // any source is inspected.
        if (inputSources == null || inputSources.isEmpty()) {
            throw new PermanentFailureException("No input data");
        }
        if (inputSources.size() > maxSourceCnt) {
            throw new PermanentFailureException("Additional input data is not supported for &1", getClass().getSimpleName());
        }

        DataSource source = inputSources.get(0);
        if (source instanceof AddressProcessor.Data) {
            AddressProcessor.Data mainSrc = (AddressProcessor.Data) source;
            inData = mainSrc.getData();
            // A main source whose data is null yields null rather than a failure.
            if (inData == null) {
                return null;
            }
            if (log.debug) {
                // Lower-casing applies only to this debug text; the returned bytes are unchanged.
                log.debug("This is the transformed Json string &1:", Str.bytesUtf8ToString(inData).toLowerCase());
                log.debug("Main input data:\n&1\n.", MessageProcessor.replaceInvalidCharacters(inData));
            }
        } else {
            throw new PermanentFailureException("Input data of type '&1' is not supported", source.getClass().getName());
        }
        return inData;
    }

    private byte[] readStreamToArray(InputStream is) throws IOException {
        int b;
        // Reads the stream byte by byte
        try ( ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Copies one byte per read call until read returns -1; closing the input stream is
            // left to the caller.
            while ((b = is.read()) >= 0) {
                baos.write(b);
            }
            return baos.toByteArray();
        }
    }

    // Construct URL for function call
    private String constructUrlForFunction(String projection, String operation, byte[] inData) throws UnsupportedEncodingException, ParseException, java.net.URISyntaxException {
        JSONParser parser = new JSONParser();
        JSONObject obj = (JSONObject) parser.parse(new String(inData, "utf-8"));
        // The key set's first key becomes the parameter name, which is the only key for single-key
        // input. Its value must be a JSON object, because it is cast to one.
        String firstParam = (String)obj.keySet().iterator().next();
        obj = (JSONObject)obj.get(firstParam);
        String data = convertKeysToTitleCase(obj.toJSONString());
        StringBuilder url = new StringBuilder();
        // For example, projection "P", operation "Op" and input {"param":{"a":1}} give
        // odataService + P.svc/Op(param=@param)?@param={"A":1}, using the OData parameter-alias
        // syntax.
        url.append(this.odataService).append(projection).append(".svc/").append(operation).append("(");
        url.append(firstParam).append("=@").append(firstParam).append(")?@").append(firstParam).append("=").append(data);
        // Line breaks are removed before encoding, so pretty-printed input still gives a
        // single-line URL.
        String formattedUrl = url.toString().replaceAll("(\\r|\\n)", "");
        return new java.net.URI(null, formattedUrl, null).toASCIIString().replace("+", "%2B"); // quote what is illegal in a URL (the JSON) and the plus a query reads as a space
    }

    // Construct URL for action call
    private String constructUrlForAction(String projection, String operation) {
        StringBuilder url = new StringBuilder();
        // For example, projection "P" and operation "Op" give odataService + "P.svc/Op"; the
        // parameters travel in the POST body instead.
        url.append(this.odataService).append(projection).append(".svc/").append(operation);
        return url.toString();
    }

    // Converts the first letter of each JSON key to title case
    private String convertKeysToTitleCase(String jsonData) {
        StringBuilder json1 = new StringBuilder(jsonData);
        // Matches a single- or double-quoted name, optional spaces, and a colon with the spaces
        // after it. In {"name": "x"} it matches "name": plus the following space, so only keys,
        // not values, are matched.
        Pattern pattern = Pattern.compile("(?:\\\"|\\')([^\"]*)(?:\\\"|\\')(\\s*)(?=:)(?:\\:\\s*)");
        Matcher m = pattern.matcher(jsonData);
        while (m.find()) {
            // The slice drops the last matched character. The replacement has the same length as
            // the slice, so positions in json1 stay aligned with the matcher running over the
            // unchanged jsonData.
            String key = json1.substring(m.start(), m.end() - 1);
            char ch = key.charAt(1);
            // Index 0 holds the quote, so the first occurrence of ch is at index 1. "name" becomes
            // "Name", and a key whose first character has no title case is left as it is.
            String newKey = key.replaceFirst(Character.toString(ch), Character.toString(Character.toTitleCase(ch)));
            json1.replace(m.start(), m.end() - 1, newKey);
        }
        return json1.toString();
    }

    private String getAccessToken() throws IOException, SystemException, InternalServerErrorException, IfsException, ParseException {
        HttpURLConnection con = null;
        int responseCode;
        URL urlObj;
        StringBuilder textBuilder = new StringBuilder();
        InputStream stream = null;
        String accessToken = null;
        StringBuilder tokenEndpoint;
        String secDomainName = System.getenv("IFS_DOMAIN_NAME");
        String namespace = System.getenv("NAMESPACE");
        String clientId = System.getenv("CLIENT_ID");
        // The client id and secret are joined with a colon and Base64-encoded, in the form HTTP
        // Basic authentication expects.
        String credential = clientId + ":" + this.getConnectSec();
        Base64.Encoder encoder = Base64.getEncoder();
        String encodedCredentials = encoder.encodeToString(credential.getBytes());
        tokenEndpoint = new StringBuilder();
        tokenEndpoint.append(proxyService).append(".").append(namespace).append("/auth/realms/").append(namespace).append("/protocol/openid-connect/token");
        if (log.debug) {
            log.debug("Token Endpoint : &1 ", tokenEndpoint);
        }
        try {
            StringBuilder requestParam = new StringBuilder();
            // This is the form-encoded body of an OAuth client-credentials grant, the only
            // parameter sent.
            requestParam.append("grant_type=client_credentials");
            urlObj = new URL(tokenEndpoint.toString());
            con = (HttpURLConnection) urlObj.openConnection();
            con.setRequestProperty("Authorization", "Basic " + encodedCredentials);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Accept", "application/x-www-form-urlencoded");
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            try (OutputStream os = con.getOutputStream()) {
                os.write(requestParam.toString().getBytes("utf-8"));
                os.flush();
            }
            responseCode = con.getResponseCode();
            // HttpURLConnection throws an IOException here for error statuses, so a rejected token
            // request reaches the caller as an exception, not as an empty body.
            stream = con.getInputStream();
            String outResponse;
            JSONObject jsonObject = new JSONObject();
            int c = 0;
            try (Reader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName(StandardCharsets.UTF_8.name())))) {
                while ((c = reader.read()) != -1) {
                    textBuilder.append((char) c);
                }
                // An empty response leaves jsonObject empty, which leads to a null token below.
                if (textBuilder.length() > 0) {
                    outResponse = textBuilder.toString();
                    JSONParser parser = new JSONParser();
                    jsonObject = (JSONObject) parser.parse(outResponse);
                }
            }

            // When the response has no access_token field, null is returned.
            if (jsonObject.size() > 0 && jsonObject.get("access_token") != null) {
                accessToken = jsonObject.get("access_token").toString();
            }

        } finally {
            if (con != null) {
                // The connection is released in every case, including a failed write or parse.
                con.disconnect();
            }
        }
        return accessToken;
    }

    private String getConnectSec() {
        StringBuilder sec = new StringBuilder();
        try {
            List<String> cmdList = new ArrayList<>();
            cmdList.add("sh");
            cmdList.add("/opt/ifs/.secrets/get_secret.sh");
            cmdList.add("connect-secret");
            ProcessBuilder pb = new ProcessBuilder(cmdList);
            Process p = pb.start();
            // The script is run with one argument and waited on to finish. Its standard output
            // lines are then concatenated with no separator between them.
            p.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sec.append(line);
            }
        } catch (IOException e) {
            // Failures are only logged, and whatever output was read up to that point is returned
            // instead of an exception.
            log.error(e, "Error when getting connect client secret");
        } catch (InterruptedException e) {
            log.error(e, "Error when getting connect client secret");
        }
        return sec.toString();
    }

    @Override
    public ConnectMessage.Type getResponseType() {
        return null;
    }

    @Override
    protected boolean hasConfiguration() {
       return false;
    }

}
