/*
 * Turns MailConnector reader parameters into an immutable configuration for a POP3 or IMAP
 * mailbox. It covers both password and token-based settings such as client id, secret, refresh and
 * access tokens. The Builder's init handles one named parameter per call and normalizes the
 * protocol, security mode and timeout. postInit builds the location from the collected user, host
 * and port. newConfig passes the builder to the private constructor, which copies every value, and
 * toString masks the password, secret and tokens.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigInstanceParam;

/**
 * Configuration of the MailConnector reader.
 */
public class MailConnectorReadersConfig extends ConnectorReadersConfig {
	public final String host;
	public final int port;
	public final String username;
	public final String password;
	public final String protocol;
	public final boolean useSsl;
	public final boolean useTls;
	public final boolean parseBody;
	public final int timeout;
	public final String mailAccessTokenUrl;
	public final String mailClientId;
	public final String mailClientSecret;
	public final String mailRefreshToken;
    public final String mailAccessToken;
	public final String authenticationMethod;
	public final String mailScope;

	static class Builder extends ConnectorReadersConfig.Builder {
		private String host;
		/**
		 * Defaults describe POP3 on port 110 with a 60000 millisecond timeout and no SSL or TLS.
		 */
		private int port = 110;
		private String username;
		private String password;
		private String protocol = "pop3";
		private boolean useSsl = false;
		private boolean useTls = false;
		private boolean parseBody = false;
		private int timeout = 60000;
		private String mailAccessTokenUrl;
		private String mailClientId;
		private String mailClientSecret;
		private String mailScope;
        private String mailRefreshToken;
        private String mailAccessToken;
		private String authenticationMethod;

		@Override
		protected void init(String name, ConfigInstanceParam param) throws IfsException {
			switch (name) {
			case "HOST":
				host = getTextValue(name, param);
				break;
			case "PORT":
				port = (int) getNumberValue(name, param);
				break;
			case "USER_NAME":
				username = getTextValue(name, param);
				break;
			case "PASSWORD":
				password = getHiddenTextValue(name, param);
				break;
			case "MAIL_PROTOCOL":
				String mailProtocol = getTextValue(name, param);
				// "POP3" and "IMAP", in any letter case, are stored in lower case. Any other value
				// leaves the previously set protocol, by default "pop3", untouched.
				if ("POP3".equalsIgnoreCase(mailProtocol)) {
					protocol = "pop3";
				} else if ("IMAP".equalsIgnoreCase(mailProtocol)) {
					protocol = "imap";
				} 
				break;
			case "SECURITY_PROTOCOL":
				String value = getTextValue(name, param);
				// Each match only sets its flag to true; a value other than SSL or TLS changes
				// neither flag.
				if ("SSL".equalsIgnoreCase(value)) {
					useSsl = true;
				} else if ("TLS".equalsIgnoreCase(value)) {
					useTls = true;
				}
				break;
			case "PARSE_BODY":
				parseBody = getBooleanValue(name, param);
				break;
			case "TIMEOUT":					
				// Converts seconds to milliseconds: TIMEOUT=30 gives 30000. The cast happens
				// before the multiplication, so the product is computed in int.
				timeout = (int) getNumberValue(name, param) * 1000;				
				break;
			case "MAIL_ACCESS_TOKEN_URL" :			
				mailAccessTokenUrl = getTextValue(name, param);
				break;
			case "MAIL_CLIENT_ID" :			
				mailClientId = getTextValue(name, param);
				break;
			case "MAIL_CLIENT_SECRET" :			
				// Read with getTextValue; toString masks it as "****" along with the refresh and
				// access tokens.
				mailClientSecret = getTextValue(name, param);
				break;
			case "MAIL_REFRESH_TOKEN" :			
				mailRefreshToken = getTextValue(name, param);
				break;
            case "MAIL_ACCESS_TOKEN" :          
                mailAccessToken = getTextValue(name, param);
                break;
			case "AUTHENTICATION_METHOD" :			
				authenticationMethod = getTextValue(name, param);
				break;
			case "MAIL_SCOPE" :			
				mailScope = getTextValue(name, param);
				break;
			default:
				break;
			}

		}

		@Override
		protected void postInit() {
			// Built from the values collected by init, for example "svc@mailhost:995". A missing
			// user name or host appears as "null" in the text.
			location = username + "@" + host + ":" + port;

		}

		@Override
		protected Config newConfig() {
			return new MailConnectorReadersConfig(this);
		}
	}

	private MailConnectorReadersConfig(Builder builder) {
		super(builder);
		host = builder.host;
		port = builder.port;
		username = builder.username;
		password = builder.password;
		protocol = builder.protocol;
		useSsl = builder.useSsl;
		useTls = builder.useTls;
		parseBody = builder.parseBody;
		timeout = builder.timeout;
		mailAccessTokenUrl = builder.mailAccessTokenUrl;
		mailClientId = builder.mailClientId;
		mailClientSecret = builder.mailClientSecret;
		mailRefreshToken = builder.mailRefreshToken;
        mailAccessToken = builder.mailAccessToken;
		authenticationMethod = builder.authenticationMethod;
		mailScope = builder.mailScope;
	}

	@Override
	public String toString() {
		return "MailConnectorReadersConfig{" + "host=" + host + ", port=" + port + ", username=" + username
				+ ", password=" + (password == null ? null : "****") + ", protocol=" + protocol + ", useSsl=" + useSsl + ", useTls=" + useTls
				+ ", parseBody=" + parseBody + ", timeout=" + timeout + "mailAccessTokenUrl=" + mailAccessTokenUrl
				+ ", mailScope=" + mailScope + ", mailClientId=" + mailClientId + "authenticationMethod="
				+ authenticationMethod + ", mailClientSecret=" + (mailClientSecret == null ? null : "****") + "mailRefreshToken="
				+ (mailRefreshToken == null ? null : "****") + ", mailAccessToken=" + (mailAccessToken == null ? null : "****") 
				+ "} + " + super.toString();
	}
}
