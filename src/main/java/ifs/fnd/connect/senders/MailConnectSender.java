/*
 * Sends the payload of a connect message as e-mail over SMTP, logging in with a user name and
 * password, with an OAuth2 bearer token, or not at all. nativeSend picks the mail body and
 * attachments from the input sources, builds session properties from the sender configuration and
 * assembles a single-part or multipart MIME message. It then branches on the configured
 * authentication method to one of several send paths. The two OAuth2 paths get a token over HTTP
 * through the token helpers and hand it to sendEmailWithOauth2Token. Failures are mapped to
 * temporary or permanent sender failures, and success returns a short UTF-8 summary of the sent
 * mail.
 */
package ifs.fnd.connect.senders;

import com.sun.mail.smtp.SMTPTransport;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.MailConnectorSendersConfig;
import ifs.fnd.connect.process.AddressProcessor;
import ifs.fnd.connect.process.ConnectMessage;
import ifs.fnd.connect.senders.addrcfg.MailAddressSenderConfig;
import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONObject;

/**
 * Reads connection settings from config and per-address settings (recipients, subject, attachment
 * naming) from addrCfg, together with sender, senderName, encoding and log, none of which are
 * declared here and so come from ConnectSender.
 */
class MailConnectSender extends ConnectSender<MailConnectorSendersConfig, MailAddressSenderConfig> {
	
	/**
	 * Values of the grant_type form parameter used by the two request-body builders.
	 */
	private static final String TEXT_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
	private static final String TEXT_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
	
	/**
	 * Accepted values of config.authenticationMethod; any other value reaches the send path that
	 * does not log in.
	 */
	private static final String ENUM_TEXT_AUTHENTICATION_TYPE_AUTH_CODE = "AuthCode";
	private static final String ENUM_TEXT_AUTHENTICATION_TYPE_CLIENT_CREDENTIALS = "ClientCredentials";
	private static final String ENUM_TEXT_AUTHENTICATION_TYPE_BASIC = "Basic";
	
	/**
	 * Text searched for in a SendFailedException's message and stack trace; when it is found the
	 * failure is reported as temporary rather than permanent.
	 */
	private static final String EXCEPTION_MESSAGE_CONCURRENT_LIMIT_EXCEEDED = "Concurrent connections limit exceeded";

    
    /**
     * Method implements the sending of the specified data
     * @param inputSources - the list of sources of data (in general there should be at least one element)
     * @return a message describing the sent mail, as UTF-8 bytes
     * @throws ConnectSender.SenderFailureException in case of errors in some of the FND Connect sending protocols
     */
	@Override
    protected byte[] nativeSend(List<DataSource> inputSources)
        throws SenderFailureException
    {
        // The host is checked first because no SMTP session can be built without it.
        if (Str.isEmpty(config.host)) {
            throw new PermanentFailureException("SMTP server name or address not specified!");
        }
        byte[] inData = null;       // Usual text for mail body
        byte[] otherData = null;    // Other than usual text for mail body (could be attachment)
        Session session = null;
        MimeMessage mail = null;
        
        // Only the first source is inspected for a body; the list must hold at least one element
        // or get(0) throws.
        DataSource ds = inputSources.get(0);
        
        // The first source is a body candidate unless it is the only source and the address
        // defines an attachment. For example, one source with attachmentDefined true leaves inData
        // and otherData null, so the body is empty and that source is attached below.
        if ((ds instanceof AddressProcessor.Data) && (((inputSources.size() != 1) || !addrCfg.attachmentDefined))) {  // Check if other than usual text as a Mail Body
        	AddressProcessor.Data data = (AddressProcessor.Data)ds;
            
            // Plain text always goes into the body, and HTML only when the configured content type
            // is text/html; any other type lands in otherData, which only decides whether the body
            // gets the attachment notice.
            if ((data.getType() == ConnectMessage.Type.TEXT) || ((data.getType() == ConnectMessage.Type.HTML) && "text/html".equals(config.contentType))) {
            	inData = data.getData();
            } else {
            	otherData = data.getData();
            }
        }
        
        if (log.debug) {
            log.debug("There are #&1 input sources with main input data:\n&2\n.", inputSources.size(), inData);
        }
        
        // These are JVM-wide system properties, so the charset and the encoding of attachment file
        // names apply to every mail session in the process, not only this one.
        System.setProperty("mail.mime.charset", encoding);
        System.setProperty("mail.mime.encodefilename", "true");
        
        Properties props = new Properties();
        // Either SSL or TLS switches the protocol and every property key to the secure variant.
        // With both off the keys read mail.smtp.host and so on; with useTls on they read
        // mail.smtps.host and the protocol is smtps.
        String smtps = (!config.useSsl && !config.useTls) ? "" : "s";
	
        props.put("mail.transport.protocol", "smtp" + smtps);
        props.put("mail.smtp" + smtps + ".host", config.host);
        props.put("mail.smtp" + smtps + ".port", String.valueOf(config.port));
        // The one configured timeout is used for the read, connect and write timeouts alike.
        props.put("mail.smtp" + smtps + ".timeout", String.valueOf(config.timeout));
        props.put("mail.smtp" + smtps + ".connectiontimeout", String.valueOf(config.timeout));
        props.put("mail.smtp" + smtps + ".writetimeout", String.valueOf(config.timeout));
        // STARTTLS is requested for TLS as well as for the separate StartTLS flag.
        if( config.useTls || config.useStartTLS ) {
	      props.put("mail.smtp" + smtps + ".starttls.enable", "true");
	       
	     }
        // In debug mode the mail library's own protocol trace is switched on and the properties
        // are logged; this happens before the authentication properties below are added, so they
        // are not in the dump.
        if (log.debug) {
            props.put("mail.debug", "true");
            StringBuilder buf = new StringBuilder();
            
            buf.append("\nSession properties:\n");
            buf.append("");

            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                buf.append("  ").append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            }

            log.debug(buf.toString());
        }
        
        try {            	
        	// Both OAuth2 methods turn SASL off so the library does not attempt its own login, and
        	// they force STARTTLS; the token is sent later by a raw AUTH command. Basic instead
        	// makes the library authenticate with the user name and password when connecting.
        	if( config.authenticationMethod.equals(ENUM_TEXT_AUTHENTICATION_TYPE_AUTH_CODE) || config.authenticationMethod.equals(ENUM_TEXT_AUTHENTICATION_TYPE_CLIENT_CREDENTIALS) ) {
            	props.put("mail.smtp" + smtps + ".sasl.enable", "false");
                props.put("mail.smtp" + smtps + ".starttls.enable", "true");
            } else if( config.authenticationMethod.equals(ENUM_TEXT_AUTHENTICATION_TYPE_BASIC)) {
            	props.put("mail.smtp" + smtps + ".auth", "true");
            }
        	
            // No Authenticator is given; where credentials are needed they are passed straight to
            // connect.
            session = Session.getInstance(props, null);

			mail = new MimeMessage(session);
            // The to, cc and bcc fields may each hold a comma-separated list; a malformed address
            // raises AddressException, a MessagingException, which the outer handler reports as
            // temporary.
            mail.addRecipients(Message.RecipientType.TO, InternetAddress.parse(addrCfg.to));
            // A from address that cannot be built raises PermanentFailureException, which the
            // first outer catch rethrows unchanged.
            mail.setFrom(createFromAddress());

            if (addrCfg.cc != null) {
                mail.addRecipients(Message.RecipientType.CC, InternetAddress.parse(addrCfg.cc));
            }

            if (addrCfg.bcc != null) {
                mail.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(addrCfg.bcc));
            }

            mail.setSentDate(new Date());
            mail.setSubject(addrCfg.subject, encoding);

            String messageBodyString;
            
            try {
                // The body text is chosen in order: the decoded inData; otherwise the notice
                // "Attachment from" plus the sender when there are several sources or the only
                // source was not usable as body; otherwise an empty string. For example, two
                // sources with a non-text first source give the notice as body.
                messageBodyString = inData != null ? new String(inData, encoding)
                		: (inputSources.size() > 1) || ((inputSources.size() == 1) && (otherData != null)) ? "Attachment from " + sender + "\n"
                		: "";
            } catch (UnsupportedEncodingException e) {
                throw new PermanentFailureException(e, "Unsupported encoding [&1] when creating message body", encoding);
            }
            
            if (log.debug) {
                log.debug("Creating mail to '&1' with subject '&2' and main body:\n&3", addrCfg.to, addrCfg.subject, messageBodyString);
            }
            
            // The same MIME type, e.g. text/plain;charset=UTF-8 when encoding is UTF-8, is used
            // for the body and for re-encoded text attachments.
            String mimeType = "text/" + ("text/html".equals(config.contentType) ? "html" : "plain") + 
                    ";charset=" + encoding;

            MimeMultipart multipart = new MimeMultipart();
            
            // A single source that became the body yields a single-part message; every other case,
            // including no body data, builds a multipart message with the body as part zero.
            if ((inData != null) && (inputSources.size() <= 1)) {
            	if (log.debug) {
                    log.debug("Setting mail body '&1'", messageBodyString);
                }
            	
                mail.setContent(messageBodyString, mimeType);
            } else {
            	if (log.debug) {
                    log.debug("Attachments exist; adding main body as first attachment:\n'&1'", messageBodyString);
                }
            	
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                
                messageBodyPart.setContent(messageBodyString, mimeType);
                multipart.addBodyPart( messageBodyPart, 0);    // add message body as the first attachment
                
                int i = 0;
                
                // The loop counts every source but skips only the first, and only when it was
                // already used as the body, so that data is not attached twice.
                for (DataSource source : inputSources) {
                    if ((++i == 1) && (inData != null)) {
                    	continue;
                    }
                    
                    AddressProcessor.Data dataSrc = null;
                    String fileName;
                    
                    if (source instanceof AddressProcessor.Data) {
                        dataSrc = (AddressProcessor.Data)source;
                        // Sources without data add no part at all.
                        if( dataSrc.getData() == null ) continue;
                        
                    	fileName = dataSrc.getName();
                    	
                    	if( fileName == null ) {
                    		// Unnamed data takes the address's attachment name template with
                    		// %EXTENSION% replaced by a dot and the lower-cased type, so a
                    		// template report%EXTENSION% and a type printed as XML give
                    		// report.xml.
                    		fileName = addrCfg.attachmentName.replace( "%EXTENSION%", "." + dataSrc.getType().toString().toLowerCase());
                    	}
                    } else if (source instanceof FileDataSource) {
                    	fileName = ((FileDataSource)source).getFile().getName();
                    } else {
                    	// Other source kinds fall back to their class name as the file name.
                    	fileName = source.getClass().getName();
                    }
                    
                    messageBodyPart = new MimeBodyPart();
                    
                    // Text-typed data is taken to be UTF-8 and re-encoded into the mail encoding
                    // under the body's MIME type, so the attachment bytes match the charset
                    // declared for them; other data is attached through its own DataSource as is.
                    if(dataSrc != null && dataSrc.getData() != null && dataSrc.isText()) {
                    	// A Connect data type is set to a text type, assume enconding of the data is UTF-8
                    	String attachmentData = new String(dataSrc.getData(), StandardCharsets.UTF_8);
                    	DataSource dataSource = new ByteArrayDataSource(attachmentData.getBytes(encoding), mimeType);
                    	messageBodyPart.setDataHandler( new DataHandler( dataSource) );
                    } else {
	                   	messageBodyPart.setDataHandler( new DataHandler(source));
                    }
                   	messageBodyPart.setFileName(fileName);
                    multipart.addBodyPart(messageBodyPart);
                    
                    if (log.debug) {
                        log.debug("Attaching Data Source &1 with file name: &2", source.getClass().getName(), fileName);
                    }
                }
                
                mail.setContent(multipart);
            }

            if (log.debug) {
                log.debug("Trying to send the mail...");
            }
                        
            // For the authorization-code flow the stored access token is tried first. Any
            // MessagingException, such as a rejected expired token, triggers one refresh-token
            // exchange and a single retry, and a failure of that retry is temporary.
            if( config.authenticationMethod.equals( ENUM_TEXT_AUTHENTICATION_TYPE_AUTH_CODE ) ) {

            	String accessToken = config.mailAccessToken;
            	            	            	
            	try {
            		sendEmailWithOauth2Token(session, mail, accessToken);
            	}
            	catch( MessagingException e ) {
            		try {
            			String newAccessToken = getAccessTokenFromRefreshToken();
            			sendEmailWithOauth2Token(session, mail, newAccessToken);
            		} 
            		catch( MessagingException ex ) {
            			throw new TemporaryFailureException( ex, "Error while sending data...");
            		} catch( TemporaryFailureException ex ) {
            			// Rethrown unchanged so the IfsException branch below does not turn a
            			// token-fetch error into a permanent failure.
            			throw ex;
            		} catch( IfsException ex ) {
            			throw new PermanentFailureException( ex, "Fatal error while sending data...");
            		}
            	}
            }
            else if( config.authenticationMethod.equals( ENUM_TEXT_AUTHENTICATION_TYPE_CLIENT_CREDENTIALS ) ) {
            	try {
            		// The client-credentials flow fetches a fresh token for every send and does
            		// not retry.
            		String accessToken = getClientCredentialsAccessToken();
            		sendEmailWithOauth2Token(session, mail, accessToken);
            	}
            	catch( MessagingException e ) {
            		throw new TemporaryFailureException( e, "Error while sending data...");
            	} catch( TemporaryFailureException e ) {
            		throw e;
            	} catch( IfsException e ) {
        			throw new PermanentFailureException( e, "Fatal error while sending data...");
        		}
            }
            else {
                // Basic logs in explicitly. Without SSL or TLS, the static Transport.send opens
                // and closes its own connection. With SSL or TLS, the transport connects using the
                // session's host and port. saveChanges comes before sendMessage because
                // sendMessage, unlike Transport.send, does not update the headers itself.
                Transport tr = session.getTransport();
                
                try {
                if( config.authenticationMethod.equals ( ENUM_TEXT_AUTHENTICATION_TYPE_BASIC )) {
                	tr.connect(config.username, config.password);
                	mail.saveChanges();
                	tr.sendMessage(mail, mail.getAllRecipients());
                
                } else if ((!config.useSsl && !config.useTls)) {
                	Transport.send(mail);
                } else {
                	tr.connect();
                	mail.saveChanges();
                	tr.sendMessage(mail, mail.getAllRecipients());
                }
                } finally {
            	// Runs whether sending succeeds or throws.
            	tr.close();
                }
            }
            
        } catch (SenderFailureException e) {
            // Failures already classified inside the try pass through unchanged instead of being
            // re-wrapped by the broader handlers below.
            throw e;
        } catch (SendFailedException e) {
        	// The concurrent-connection limit is looked for first in the message and then in the
        	// full stack trace, which also covers wrapped causes. Any other send rejection, such
        	// as invalid recipients, is reported as permanent.
        	if( e.getMessage() != null && e.getMessage().contains(EXCEPTION_MESSAGE_CONCURRENT_LIMIT_EXCEEDED) ) {
        		throw new TemporaryFailureException(e, "Error while sending data...");
        	}
        	else {
        		String errorTrace = getErrorTrace(e);
        		if(errorTrace != null && errorTrace.contains(EXCEPTION_MESSAGE_CONCURRENT_LIMIT_EXCEEDED)) {
        			throw new TemporaryFailureException(e, "Error while sending data...");
        		}
        		else {
        			throw new PermanentFailureException(e, "Fatal error while sending data...");
        		}
        	}
        } catch (AuthenticationFailedException | NoSuchProviderException e) {
            // A failed login or a missing transport provider is classified permanent; the
            // remaining MessagingExceptions, such as connection errors, fall to the temporary
            // branch below.
            throw new PermanentFailureException(e, "Fatal error while sending data...");
                	
        } catch (MessagingException e) {
            throw new TemporaryFailureException(e, "Error while sending data...");
        } catch (IfsException e) {
			throw new PermanentFailureException( e, "Fatal error while sending data...");
		} catch (UnsupportedEncodingException e) {
			throw new PermanentFailureException(e, "Unsupported encoding [&1] ", encoding);
		}

        String retMsg = "Mail with subject'" + addrCfg.subject + "' has been sent to '" + addrCfg.to + "'";
        
        if (log.debug) {
            log.debug(retMsg);
        }

        // The return value is a readable summary of what was sent, not the mail itself.
        return Str.getUtf8Bytes(retMsg);
    }
	
	/**
	 * Prints the whole stack trace, including the chain of causes, into a string so that it can be
	 * searched for a message text.
	 */
	private String getErrorTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		throwable.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Send an email, authenticating with an oauth2 access token.
	 * @throws MessagingException
	 */
	private void sendEmailWithOauth2Token( Session session, MimeMessage mail, String accessToken) throws MessagingException, IfsException {
		// The session protocol is smtp or smtps, whose transports are both SMTPTransport, so the
		// cast holds.
		SMTPTransport tr = (SMTPTransport) session.getTransport();
		
		if (log.debug) {
			log.debug("Connecting to mail host without username and password in order to pass the oauth token");
		}

    	// Connecting with null credentials performs no library login, because neither SASL nor
    	// auth is enabled for OAuth2; the open connection then carries the raw AUTH command.
    	tr.connect(config.host, null, null);
        
        try {
        // The XOAUTH2 string is user= with the user name, a \001 separator, auth=Bearer with the
        // token, and two closing \001 characters, then Base64 encoded; getBytes uses the platform
        // default charset.
        byte[] xoauthConnectionString = String.format("user=%s\001auth=Bearer %s\001\001", config.username, accessToken).getBytes();
        xoauthConnectionString = Base64.getEncoder().encode(xoauthConnectionString);
        
        tr.issueCommand("AUTH XOAUTH2 " + new String(xoauthConnectionString), -1);
        
        if (log.debug) {
            log.debug("Sending email with oauth2");
        }
        
        // Sent on the same authenticated connection, which the finally block closes whether
        // sending succeeds or not.
        tr.sendMessage(mail, mail.getAllRecipients());
        } finally {
        tr.close();
        }
	}
	
    /**
	 * Create the 'From' internet address based on parameters 'sender' and
	 * 'defaultMailSender' also take param 'overrideMailSender' to decided to which
	 * one to be priortized
     * @throws PermanentFailureException 
	 */
	private InternetAddress createFromAddress() throws PermanentFailureException {
		try {
			// The sender is preferred unless the configuration forces the default address;
			// InternetAddress with strict set to true rejects a malformed sender with
			// AddressException, reported as permanent.
			if(!config.overrideMailSender && validMailAddress(sender)) {
				return new InternetAddress(sender, true);
			}
			
			if(validMailAddress(config.defaultMailSender)) {
				// If the mail contains '<>' e.g: <Jonh Doe> john@example.com then
				// use like that
				if(config.defaultMailSender.contains("<") && config.defaultMailSender.contains(">")) {
					return new InternetAddress(config.defaultMailSender, true);
				}
				// A bare default address gets a display name: the sender when present and not
				// overridden, otherwise senderName. For example, sender billing with default
				// noreply@host gives display name billing on noreply@host.
				String senderName = sender != null && !config.overrideMailSender ? sender : this.senderName;
				return new InternetAddress(config.defaultMailSender, senderName);
			}
			
			// Reached when neither the sender nor the default address passes validMailAddress.
			throw new PermanentFailureException("Default Mail Address '&1' is not specified or is not valid", config.defaultMailSender);

		} catch (AddressException | UnsupportedEncodingException e) {
			throw new PermanentFailureException(e, "Error while creating 'from' address");
		}
	}
	
	 /**
     * Check if a mail address is valid
     * @param addr
     * @return true if mail addr is valid; false if mail addr is not valid.
     */  
    private boolean validMailAddress(String addr) {
        // A loose syntax check: after trimming, at least three characters and an @ that is neither
        // first nor last. So a@b passes while @ab and ab@ fail; spaces and repeated @ signs are
        // not examined.
        if (addr == null) {
            return false;
        }
        addr = addr.trim();
        if (addr.length() < 3) {
            return false;
        }
        int ix = addr.indexOf('@');
        return ix > 0 && ix < (addr.length() - 1);
    }
    
    /**
     * Builds a form-encoded body for a refresh-token grant, encoding each value as UTF-8 so
     * characters such as & or = in a secret cannot break the field layout.
     */
    protected String generateAccessTokenRequestBody( String refreshToken, String clientId, String clientSecret ) throws UnsupportedEncodingException {
    	
    	String urlParameters = "grant_type=" + URLEncoder.encode(TEXT_GRANT_TYPE_REFRESH_TOKEN, "UTF-8") + 
				"&client_id=" + URLEncoder.encode(clientId, "UTF-8") +
				"&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") +
				"&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");
    	
    	return urlParameters;
    }
    
    /**
     * Same layout for the client-credentials grant, carrying the requested scope instead of a
     * refresh token.
     */
    protected String generateClientCredentialsRequestBody( String clientId, String clientSecret, String mailScope ) throws UnsupportedEncodingException {
    	
    	String urlParameters = "grant_type=" + URLEncoder.encode(TEXT_GRANT_TYPE_CLIENT_CREDENTIALS, "UTF-8") + 
				"&client_id=" + URLEncoder.encode(clientId, "UTF-8") +
				"&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") +
				"&scope=" + URLEncoder.encode(mailScope, "UTF-8");
    	
    	return urlParameters;
    }
    
    /**
     * Exchanges the configured refresh token for a new access token by POSTing to the token URL
     * and reading access_token from the JSON reply; every failure, including an HTTP error status
     * or a reply without that key, becomes TemporaryFailureException.
     */
    private String getAccessTokenFromRefreshToken() throws IfsException {
    	try {
    		
	    	URL url = new URL(config.mailAccessTokenUrl);
	        HttpURLConnection authEndpoint = (HttpURLConnection) url.openConnection();
	        String urlParameters = generateAccessTokenRequestBody(config.mailRefreshToken, config.mailClientId, config.mailClientSecret);
	        
	        authEndpoint.setRequestMethod("POST");
	        authEndpoint.setRequestProperty("Accept", "application/json");
	        authEndpoint.setRequestProperty("Accept-Language", "");
	        authEndpoint.setUseCaches(false);
	        // setDoOutput must be true before getOutputStream, which sends the form body; the
	        // later connect call has no further effect on the already open connection.
	        authEndpoint.setDoOutput(true);
	        
	        try (PrintWriter out = new PrintWriter(authEndpoint.getOutputStream()) ) {
	            out.print(urlParameters);
	            out.flush();
	        }
	        authEndpoint.connect();
	        
	        InputStream authResp = authEndpoint.getInputStream();
	        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int b;
	        
	        // The reply is read to end of stream one byte at a time and then decoded with the
	        // platform default charset.
	        while ((b = authResp.read()) >= 0) {
	            baos.write(b);
	        }
	        byte retData[] = baos.toByteArray();
	        
	        JSONObject jobj = new JSONObject( new String(retData));
	        
	        String token = jobj.getString("access_token");
	
	        log.debug("Oauth2 Mail Access Token found");
	        return token;
	        
        } catch (MalformedURLException e) {
	    	   log.error("Oauth2 Mail Token Endpoint URL" +" is Malformed: ", e.getMessage() );
	    	   throw new TemporaryFailureException(e, "Error while trying to get the Oauth2 Mail token. " + "Oauth2 Mail Token Endpoint URL" + " is Malformed: " + e.getMessage() );
	   	} catch (UnknownHostException e) {
	   		 log.error(  "Oauth2 Token Endpoint Host" + " is unknown: ", e.getMessage() );
	   		 throw new TemporaryFailureException(e, "Error while trying to get the Oauth2 Mail token. " + "Oauth2 Token Endpoint Host" + " is unknown: " + e.getMessage() );
	   	} catch (Exception e) {
	     	log.error( "Error while trying to get the Oauth2 Mail access token: ", e.getMessage() );
	    	throw new TemporaryFailureException( e, "Error while trying to get the Oauth2 Mail token" );
	    }
    }
    
    /**
     * Same exchange as the refresh-token path except for the request body, which asks for a token
     * for config.mailScope using only the client id and secret.
     */
    private String getClientCredentialsAccessToken() throws IfsException {
    	try {
    		
	    	URL url = new URL(config.mailAccessTokenUrl);
	        HttpURLConnection authEndpoint = (HttpURLConnection) url.openConnection();
	        String urlParameters = generateClientCredentialsRequestBody(config.mailClientId, config.mailClientSecret, config.mailScope);
	        
	        authEndpoint.setRequestMethod("POST");
	        authEndpoint.setRequestProperty("Accept", "application/json");
	        authEndpoint.setRequestProperty("Accept-Language", "");
	        authEndpoint.setUseCaches(false);
	        authEndpoint.setDoOutput(true);
	        
	        try (PrintWriter out = new PrintWriter(authEndpoint.getOutputStream()) ) {
	            out.print(urlParameters);
	            out.flush();
	        }
	        authEndpoint.connect();
	        
	        InputStream authResp = authEndpoint.getInputStream();
	        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int b;
	        
	        while ((b = authResp.read()) >= 0) {
	            baos.write(b);
	        }
	        byte retData[] = baos.toByteArray();
	        
	        JSONObject jobj = new JSONObject( new String(retData));
	        
	        String token = jobj.getString("access_token");
	
	        log.debug("Oauth2 Mail Access Token found");
	        return token;
	        
        } catch (MalformedURLException e) {
	    	   log.error("Oauth2 Mail Token Endpoint URL" +" is Malformed: ", e.getMessage() );
	    	   throw new TemporaryFailureException(e, "Error while trying to get the Oauth2 Mail token. " + "Oauth2 Mail Token Endpoint URL" + " is Malformed: " + e.getMessage() );
	   	} catch (UnknownHostException e) {
	   		 log.error(  "Oauth2 Token Endpoint Host" + " is unknown: ", e.getMessage() );
	   		 throw new TemporaryFailureException(e, "Error while trying to get the Oauth2 Mail token. " + "Oauth2 Token Endpoint Host" + " is unknown: " + e.getMessage() );
	   	} catch (Exception e) {
	     	log.error( "Error while trying to get the Oauth2 Mail access token: ", e.getMessage() );
	    	throw new TemporaryFailureException( e, "Error while trying to get the Oauth2 Mail token" );
	    }
    }
}
