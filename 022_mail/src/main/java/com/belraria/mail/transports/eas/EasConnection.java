/*
 * Sends EAS commands to a server over HTTP and exposes the response to callers. Each send builds a
 * query path from the command, user and device ids, opens a fresh HttpURLConnection carrying
 * protocol-version, Basic-auth and user-agent headers, adds policy key, cookie, language and
 * optional gzip headers, writes the body, then reads the response code and turns 401, 449 and 507
 * into exceptions. The newest connection is kept in a shared field, so the stream and header
 * getters only make sense after a send. While connecting and while waiting for the response, the
 * power user may allow suspend with a wakeup timeout; its callback sets externalTimeout and
 * disconnects, which turns the resulting IOException into a RequestTimeoutException. A Set-Cookie
 * reply is stored in the cookie store for this host and user, and a 401 that replaces existing
 * cookies is retried once.
 */
package com.belraria.mail.transports.eas;

import com.belraria.accounts.Credentials;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailUtils;
import com.belraria.mail.EmailWriter;
import com.belraria.mail.NetworkActivityManager;
import com.belraria.mail.MailLogger;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.exceptions.RequestTimeoutException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.CountedByteOutputStream;
import com.belraria.mail.transports.PowerActivityUser;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.Base64;
import com.belraria.pim.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for talking to an Exchange server and meeting
 * MS EAS specifications.
 */
public class EasConnection {

    // 449: the device needs provisioning
    public static final int HTTP_NEEDS_PROVISIONING = 449;

    // 507 Insufficient Space;
    public static final int HTTP_INSUFFICIENT_SPACE = 507;

	/**
	 * Timeouts in milliseconds; HALF_MINUTE is the connect timeout for ping, ONE_MINUTE for
	 * everything else and FIVE_MINUTES the default read timeout.
	 */
	public static final int HALF_MINUTE = 30 * 1000;
	public static final int ONE_MINUTE = 60 * 1000;
	public static final int FIVE_MINUTES = 300 * 1000;
	/**
	 * Zero means no timeout when passed to the HttpURLConnection timeout setters.
	 */
	public static final int INFINITE = 0;
	
    private static final MailLogger logger = MailLogger.getLogger();

    /**
     * Replaced on every attempt inside sendCommand and read later by the header and stream
     * getters, so it always refers to the most recent request.
     */
    private HttpURLConnection connection;
    
    private EmailAccount account;
    private String username;
    private String password;
    private String hostname;
    private String deviceId;
    private String deviceType;

    /**
     * Shared per host and user name through CookieStoreManager, so several connections for the
     * same login see the same cookies.
     */
    private final CookieStore cookieStore;
    private ShutdownPreventer shutdownPreventer;
    private PowerActivityUser syncPowerUser;
    /**
     * Copied from the account or settings at construction; a missing or empty key is sent as "0".
     */
    private String policyKey;
    private String protocolVersion;
    
	/**
	 * Set by the wakeup-timeout callback just before it disconnects, so the IOException that
	 * follows can be reported as a timeout instead of a plain I/O error.
	 */
	private boolean externalTimeout = false;
	/**
	 * Delay in milliseconds before suspend is allowed during connect and during the read of any
	 * command other than ping.
	 */
	private static long SUSPEND_GRACE_PERIOD = 12 * 1000;
	
	private boolean requestCompression = false;
	/**
	 * While false, ping connects never start a shutdown-preventer activity.
	 */
	private static boolean PROTECT_PING_CONNECT = false;
    
    /**
     * Without a shutdown preventer or power user, no suspend handling or ping protection takes
     * place.
     */
    public EasConnection(EmailAccount account, String hostname, String deviceId, String deviceType) {
    	this(account, hostname, deviceId, deviceType, null, null);
    }
    
    /**
     * The password field stays null here because createConnection takes credentials from the
     * account on every attempt.
     */
    public EasConnection(EmailAccount account, String hostname, String deviceId, String deviceType, 
    		ShutdownPreventer shutdownPreventer, PowerActivityUser syncPowerUser) {
    	this.account = account;
        this.username = account.getLogin();
        this.hostname = hostname;
        this.deviceId = deviceId;
        this.deviceType = deviceType;

        this.cookieStore = CookieStoreManager.get(hostname, username);
        
        this.shutdownPreventer = shutdownPreventer;
        this.syncPowerUser = syncPowerUser;
        
        this.policyKey = account.getPolicyKey();
        this.protocolVersion = account.getProtocolVersion();
    }

    /**
     * No account is set, so createConnection uses the user name and password stored here, and the
     * device id and type come from EmailUtils instead of the caller.
     */
    public EasConnection(ProtocolSettings serverSettings) throws IOException {
        this.hostname = serverSettings.getServer();
        this.username = serverSettings.getUsername();
        this.password = serverSettings.getPassword();

        EmailUtils.DeviceIdentification id = EmailUtils.getDeviceId(logger);
        this.deviceId = id.deviceId;
        this.deviceType = id.deviceType;

        this.cookieStore = CookieStoreManager.get(hostname, username);
        this.policyKey = serverSettings.getPolicyKey();
        this.protocolVersion = serverSettings.getProtocolVersion();
    }

    /**
     * Synchronized with the connection swap in sendCommand, so the timeout callback closes
     * whichever connection is current.
     */
    public synchronized void disconnect() {
    	if (connection != null) {
    		logger.finest("EAS closing connection object: " + connection.hashCode());
    		connection.disconnect();
    	}
    }

    public void allowCompression(boolean enable) {
    	this.requestCompression = enable;
    }
    
    public void setPowerActivityUser(PowerActivityUser user) {
		syncPowerUser = user;
	}
    
    /**
     * Returns null when no command has been sent yet.
     */
    public synchronized InputStream getInputStream() throws IOException {
    	if (this.connection != null) {
    		return getUnzippedInputStream();
    	}
        return null;
    }

    // Returns the response stream, decompressing it when the server
    // answered with "Content-Encoding: gzip".
    InputStream getUnzippedInputStream() throws IOException {
    	// The field is copied once so the null check and the header lookup use the same
    	// connection.
    	HttpURLConnection c = connection;
    	InputStream is = (c != null) ? c.getInputStream() : null;
    	
        if (is != null
        		&& "gzip".equals(c.getHeaderField("Content-Encoding"))) {
        	 logger.finest("Decoding response using gzip decompression");
             // The raw stream is passed along as well so the wrapper can drain it once the
             // decompressor reports its end.
             return new EASCompressedInputStream(is, new GZIPInputStream(is));
        }
        return is;
    }

    // Allows the entire body to be read, so that the underlying compressed
    // InputStream will be properly closed
    class EASCompressedInputStream extends InputStream {
    	/**
    	 * Decompressed view that callers read from; rawStream is the undecompressed HTTP body
    	 * underneath it.
    	 */
    	InputStream stream;
    	InputStream rawStream;
    	boolean eof = false;
    	/**
    	 * After the first end-of-stream the wrapper answers -1 without touching either stream
    	 * again.
    	 */
    	public EASCompressedInputStream(InputStream raw, InputStream compressed) {
    		stream = compressed;
    		rawStream = raw;
    	}
    	private void skipToEnd() throws IOException {
    		if (eof) {
    			return;
    		}
    		
    		// Drain the raw stream with a minimal read timeout on the
    		// underlying connection, then restore the original timeout.
    		int timeout = connection.getReadTimeout();
    		// A 1 ms read timeout makes the drain loop give up almost at once if no bytes are
    		// left, instead of waiting out the command timeout; the finally block restores the
    		// original value even when the drain fails.
    		connection.setReadTimeout(1);
    		try {
    			byte[] b = new byte[8192];
    			while (rawStream.read(b) >= 0) {
    				// just do nothing with it.
    			}
    		} catch (IOException e) {
    			// A failure while draining is printed and swallowed, and eof is still set
    			// afterwards so later reads return -1.
    			e.printStackTrace();
    		} finally {
    			connection.setReadTimeout(timeout);
    		}
    		eof = true;
    	}
    	/**
    	 * On the first negative result the remaining raw bytes are drained and both streams are
    	 * closed before -1 is handed back.
    	 */
    	public int read() throws IOException {
    		if (eof) { return -1; }
    		int result = stream.read();
    		if (result < 0) {
    			skipToEnd();
    			close();
    		}
    		return result;
    	}
    	public int read(byte[] buf) throws IOException {
    		// Delegates to the three-argument read so both paths share the end-of-stream handling.
    		return read(buf, 0, buf.length);
    	}
    	public int read(byte[] buf, int offset, int length) throws IOException {
    		if (eof) { return -1; }
    		int result = stream.read(buf, offset, length);
    		if (result < 0) {
    			skipToEnd();
    			close();
    		}
    		return result;
    	}
    	public void close() throws IOException {
    		// Drains first (a no-op after eof), then closes the raw and gzip streams; a second
    		// close calls both close methods again.
    		skipToEnd();
    		
    		rawStream.close();
    		stream.close();
    	}
    }

    public HttpURLConnection getHttpURLConnection() {
    	return connection;
    }

    public int sendMail(String cmd, EmailWriter writer) throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {
        // The EmailWriter is written as the body with the message/rfc822 type and the standard
        // five-minute read timeout.
        return sendCommand(cmd, writer, "message/rfc822", false, FIVE_MINUTES, null);
    }

    public int getAttachment(Part attachment) throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {
        // The attachment location is not sent as a body; sendCommand moves it into the
        // AttachmentName query parameter and sends a zero-length request.
        return sendCommand("GetAttachment", attachment.getLocation(),
                           "application/vnd.ms-sync.wbxml", false, FIVE_MINUTES, null);
    }

    /**
     * Perform OPTIONS command to the Exchange server to exchange supported commands and protocol levels
     *
     * @return int the HTTP response code of the server with regard to the OPTIONS command
     * @throws IOException
     */
    public int getServerOptions() throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {
        // A null command makes sendCommand issue an OPTIONS request to the bare path with a
        // one-minute read timeout.
        int result = sendCommand(null, null, ONE_MINUTE);
        // The header must be present even when the status code is 200, because getLatestVersion
        // reads it afterwards.
        if (connection.getHeaderField("MS-ASProtocolVersions") == null) {
            throw new IOException("Missing EAS protocol versions header (http response: " + result + ")");
        }
        return result;
    }

    public int sendProvisionCommand(byte[] content)
            throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {
        // The provision flag stops sendCommand from adding the X-MS-PolicyKey header.
        return sendCommand("Provision", content, "application/vnd.ms-sync.wbxml", true, FIVE_MINUTES, null);
    }

    /**
     * Send a command to the Exchange server.
     *
     * @param cmd command to be sent to the Exchange server
     * @param content content to be posted together with the command to the Exchange server.
     *
     * @return int HTTP response of sending the command
     * @throws IOException
     * @throws XmlPullParserException
     */
    public int sendCommand(String cmd, byte[] content) throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {

    	return sendCommand(cmd, content, "application/vnd.ms-sync.wbxml", false, FIVE_MINUTES, null);
    }
    
    public int sendCommand(String cmd, byte[] content, int timeout) throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {

    	return sendCommand(cmd, content, "application/vnd.ms-sync.wbxml", false, timeout, null);

    }
    
    public int sendCommand(String cmd, byte[] content, int timeout, String bindIpAddress) 
    		throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {
    	return sendCommand(cmd, content, "application/vnd.ms-sync.wbxml", false, timeout, bindIpAddress);
    }

    /**
     * Returns false for ASCII letters and digits, the listed punctuation, and characters above 127
     * that are neither space nor control characters; everything else, such as a space or '#',
     * needs percent-encoding.
     */
    private static boolean shouldEncode(char ch) {
		// '%' is in the legal set, so sequences that are already percent-encoded pass through
		// unchanged.
		String legal = "%_-!.~'()*,;:$&+=?/[]@";
    	if ((ch >= 'a' && ch <= 'z')
    	 || (ch >= 'A' && ch <= 'Z')
    	 || (ch >= '0' && ch <= '9')
    	 || legal.indexOf(ch) > -1
    	 || (ch > 127 && !Character.isSpaceChar(ch) && !Character.isISOControl(ch))) {
    	return false;
    	}
    	return true;
    }
    
    static final String digits = "0123456789ABCDEF";
    
    /**
     * Encodes each flagged character as '%' plus two hex digits of its low byte; for example '#'
     * (0x23) gives high nibble 2 and low nibble 3, so "a#b" becomes "a%23b".
     */
    private static String replaceSuggestedCharacters(Object content) {
    	String val = String.valueOf(content);
    	StringBuffer buf = new StringBuffer();

    	char[] orig = val.toCharArray();
    	for (char c : orig) {
    		if (!shouldEncode(c)) {
    			buf.append(c);
    		} else {
    			buf.append('%');
    			buf.append(digits.charAt((c & 0xf0) >> 4));
    			buf.append(digits.charAt(c & 0x0f));
    		}
    	}
    	return buf.toString();
    }
    
    /**
     * Send a command to the Exchange server.
     *
     * @param cmd command to be sent to the Exchange server
     * @param content content to be posted together with the command to the Exchange server.
     *
     * @return int HTTP response of sending the command
     * @throws IOException
     * @throws XmlPullParserException
     */
    private int sendCommand(String cmd, Object content, String type, boolean provision, int timeout, String bindIpAddress)
            throws IOException, XmlPullParserException, ActiveRecordException, SyncFailedException {

    	// Ping gets a shorter connect timeout, no policy key, optional connect protection and a
    	// zero suspend grace period.
    	boolean isPingCmd = (cmd != null && cmd.equalsIgnoreCase("ping"));
    	
        if (cmd != null) {
            logger.log(Level.FINEST, "EAS entering sendCommand: " + cmd);        	
        } else {
            logger.log(Level.FINEST, "EAS entering sendCommand:  getProtocolVersion()");
        }
        int result = -1;

        StringBuffer pathBuffer = new StringBuffer();
        pathBuffer.append("/Microsoft-Server-ActiveSync");
        if (cmd != null) {
            pathBuffer.append("?Cmd=").append(cmd);
            pathBuffer.append("&User=");

            String user = username;
            int backslashIndex = username.indexOf('\\');
            if (backslashIndex >= 0) {
                user = username.substring(backslashIndex + 1);
            }

            pathBuffer.append(URLEncoder.encode(user, "UTF-8"));
            pathBuffer.append("&DeviceId=" + deviceId);
            pathBuffer.append("&DeviceType=" + deviceType);
            
            if (cmd.equals("GetAttachment")) {
            	pathBuffer.append("&AttachmentName=");
            	pathBuffer.append(replaceSuggestedCharacters(content));
            	// Clearing content here means no Content-Type or body is sent, and Content-Length
            	// is set to 0 further down.
            	content = null;
            }
        }

        String powerID = null;
    	// Keeps the device awake for 31000 ms (HALF_MINUTE + 1000) around the ping connect; if
    	// starting the activity fails, powerID is cleared so the matching end call is skipped.
    	if (isPingCmd && shutdownPreventer != null && PROTECT_PING_CONNECT) {
    		powerID = this.getClass().getName() + "-EAS_Ping_Connect-" + account.getId();
    		try {
    			shutdownPreventer.powerActivityStart(powerID, HALF_MINUTE + 1000);
    		} catch (ShutdownPreventerException e) {
    			logger.warning("Shutdown preventer exception in ping", e);
    			powerID = null;
    		}
    	}
    

        String path = pathBuffer.toString();
        // support for a single modified cookie on an auth retry
        int retries = 0;
        // Runs once normally; the only continue is the single cookie retry after a 401.
        while (true) {
        	HttpURLConnection localConnection = null;
        	URI uri = null;
        	int connectTimeout;
        	
        	// Creating the connection and publishing it in the field happen under the lock, so
        	// disconnect() from the timeout callback never sees a half-set field.
        	synchronized (this) {
        		localConnection = createConnection(path, bindIpAddress);
        		this.connection = localConnection;
        	    logger.finest("EAS creating connection object: " + connection.hashCode());
        	    connectTimeout = (isPingCmd) ? HALF_MINUTE : ONE_MINUTE;
        	}
        	
        	localConnection.setConnectTimeout(connectTimeout);
        	localConnection.setReadTimeout(timeout);
        	
        	if (cmd == null) {
        		localConnection.setRequestMethod("OPTIONS");
        	}
        	
        	String pkey = this.policyKey;
         	// Provision, ping and OPTIONS requests go without the policy key header.
         	if (!provision && cmd != null && !cmd.equalsIgnoreCase("ping")) {
                if (pkey == null || pkey.length() <= 0) {
                    pkey = "0";
                }

                localConnection.addRequestProperty("X-MS-PolicyKey", pkey);
            }

            if (content != null) {
            	localConnection.setRequestProperty("Content-Type", type);
            	// Content-Length is set only for byte arrays; for an EmailWriter the length comes
            	// from fixed-length streaming mode below.
            	if (content instanceof byte[]) {
            		localConnection.setRequestProperty("Content-Length",
            				String.valueOf(((byte[]) content).length));
            	}
            } else {
            	localConnection.setRequestProperty("Content-Length", "0");
            }

            String cookies = cookieStore.get(uri);
            if (cookies != null) {
            	localConnection.setRequestProperty("Cookie", cookies);
            }
            
            /**
             * Set the "Accept-Language" to the device language.
             */
            Locale locale = Locale.getDefault();
            // Yields a tag such as "en-US"; a locale without a country gives "en-".
            localConnection.setRequestProperty("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());            
            
            if (requestCompression) {
            	localConnection.setRequestProperty("Accept-Encoding", "gzip");
            }

            EmailWriter writer = null;
            if (cmd != null) {
            	localConnection.setRequestMethod("POST");
            	if (content != null) {
            		localConnection.setDoOutput(true);
            		if (content instanceof EmailWriter) {
            			writer = (EmailWriter) content;
            			// The message is written once into a counting stream only to learn its
            			// size, then rewritten to the real connection after connect, so writeEmail
            			// must produce the same bytes after each reset().
            			CountedByteOutputStream counter = new CountedByteOutputStream();
            			writer.reset();
            			writer.setOutputStream(counter);
            			writer.writeEmail();
            			long size = counter.getBytesWritten();

            			localConnection.setFixedLengthStreamingMode((int) size);
            		} else if (content instanceof byte[]) {
            			byte[] bytes = (byte[]) content;
						localConnection.setFixedLengthStreamingMode(bytes.length);
            		}
            	}
            }
            
        	try {
        		externalTimeout = false;
        		// Suspend is allowed after 12 s with a wakeup at the connect timeout; if it fires,
        		// the callback disconnects and the connect failure becomes a
        		// RequestTimeoutException.
        		powerSuspend("com.belraria.mail.eas.connect.timeout.", SUSPEND_GRACE_PERIOD, connectTimeout);
        		localConnection.connect();
        	} catch (IOException e) {
        		if (externalTimeout) {
        			throw new RequestTimeoutException("Connect timed out after " + (connectTimeout / 1000) + " seconds");
        		}
        		throw e;
        	} finally {
        		// Resumes power activity whether or not connect succeeded.
        		powerResume();
        	}

        	try {
        		if (content != null) {
        			if (content instanceof EmailWriter) {
        				OutputStream os = localConnection.getOutputStream();
        				writer.reset();
        				writer.setOutputStream(os);
        				writer.writeEmail();
        				os.flush();
        			} else if (content instanceof byte[]) {
        				byte[] bytes = (byte[]) content;
        				OutputStream os = localConnection.getOutputStream();
        				os.write(bytes);
        				// The byte-array stream is closed after writing, while the EmailWriter
        				// stream is only flushed.
        				os.close();
        			}
        		}
        	} finally {
        		if (powerID != null) {
        			// Ping connect protection ends once the body is written or writing fails.
        			shutdownPreventer.powerActivityEnd(powerID);
        			powerID = null;
        		}
        	}

        	externalTimeout = false;
        	if (syncPowerUser != null) {
        		// The wakeup fires one second after the read timeout, e.g. 301000 ms for
        		// FIVE_MINUTES, so the connection's own timeout normally wins.
        		long wakeupTimeout = timeout + (1 * 1000);
        		long gracePeriod = (isPingCmd) ? 0 : SUSPEND_GRACE_PERIOD;
        		powerSuspend("com.belraria.mail.eas.read.timeout.", gracePeriod, wakeupTimeout);
        	}
        	try {
        		result = localConnection.getResponseCode();
        	} catch (IOException e) {
        		if (externalTimeout) {
        			throw new RequestTimeoutException("" + (cmd != null ? cmd : "OPTIONS") + " command timed out after " + (timeout/1000) + " seconds");
        		}
        		String message = e.getMessage();
        		
        		// An authentication failure without a challenge is reported as a login failure
        		if (message != null && message.equals("Received authentication challenge is null")) {
        			throw new SyncLoginException(e);
        		}
        		throw e;
        	} finally {
        		powerResume();
        	}
        	
            // a cookie was set; save it and possibly retry, if the account credentials are still valid
            String cookieVal = localConnection.getHeaderField("Set-Cookie");
            if (cookieVal != null) {
                String oldCookies = cookies;
                if (oldCookies != null) {
                	logger.fine("EAS server replacing existing cookies");
                } else {
                	logger.fine("EAS server set new cookies");
                }
                // truncate at the end of the first cookie
                int semicolonIndex = cookieVal.indexOf(";");
                // Only the first name=value pair is kept, e.g. "a=1; path=/" is stored as "a=1".
                cookies = semicolonIndex >= 0 ? cookieVal.substring(0, semicolonIndex) : cookieVal;
                cookieStore.put(uri, cookies);

                // retry at most once, and only if we tried to use cookies before
                if (result == 401 && oldCookies != null && retries == 0) {
                	logger.warning("EAS got HTTP unauthorized with Set-Cookie; retrying");
                    retries++;
                    // Try again with new cookies
                    continue;
                }
            }

            // Break if we are done, retrying with a new cookie has failed
            break;
        }

        if (result != 200) {
            if (cmd != null) {
            	logger.warning("EAS failed to send command " + cmd + ": " + ((account != null) ? account.getIdAsString() : "none") + ": response code " + result);
            } else {
            	logger.warning("EAS failed to get protocol version: " + ((account != null) ? account.getIdAsString() : "none") + ": response code " + result);
            }
        }

        // 401 always throws; 449 throws except after FolderSync; 507 throws; any other code,
        // including other failures, is returned to the caller.
        if (result == 401) {
            throw new SyncLoginException("bad login/password");
        } else if (result == HTTP_NEEDS_PROVISIONING && !cmd.equalsIgnoreCase("FolderSync")) { // client needs provisioning
            throw new SyncFailedException("account requires provisioning");
        } else if (result == HTTP_INSUFFICIENT_SPACE) {
        	throw new SyncFailedException("Send error: insufficient space");
        }

        return result;
    }

	private HttpURLConnection createConnection(String path, String bindIpAddress)
			throws IOException, SyncLoginException {
		String userAndPass;
		// The account-less path is the one used by the ProtocolSettings constructor.
		if (account == null) {
		    userAndPass = username + ":" + password;
		} else {
			if (account instanceof EmailAccount) {
				EmailAccount emailAccount = account;
				// A login already marked as failed stops the request before any network traffic.
				if (emailAccount.isLoginFailed()) {
					// If the credentials are still invalid in the EmailAccount, 
					// don't even bother trying again right now.
					logger.warning("RRefusing to login until password is updated");
					throw new SyncLoginException("Refusing to login until password is updated");
				}
			}
		    Credentials creds = account.getCredentials();
		    if (creds == null) {
				throw new SyncLoginException("Account has no credentials."); 
		    }
		    userAndPass = creds.getLogin() + ":" + creds.getPassword();
		}
		
		// hostname is joined to the path directly, so it must already include the scheme.
		return createConnection(hostname + path, protocolVersion, userAndPass, bindIpAddress);
	}

    private HttpURLConnection createConnection(String urlString, String protocolVersion, String userAndPass, String bindIpAddress) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection c;
        if (bindIpAddress != null) {
        	logger.fine("EAS binding HTTP connection to: " + bindIpAddress);
            // Binding goes through a proxy built for the given local address; if that proxy cannot
            // be made, the request goes out without one.
            c = (HttpURLConnection) url.openConnection(getBindProxy(bindIpAddress));
        } else {
            c = (HttpURLConnection) url.openConnection();
        }
        NetworkActivityManager.track(c);

        // A missing version is sent as "2.5"; a stated version above 12.1, such as "14.0", is sent
        // as "12.1"; a non-numeric value makes parseDouble throw NumberFormatException.
        if (protocolVersion == null) {
        	protocolVersion = "2.5";
        } else {
        	// versions later than 12.1 are capped at 12.1
	        double version = Double.parseDouble(protocolVersion);
	        
	        if (version > 12.1) {
	        	protocolVersion = "12.1";
	        }
        }
        c.addRequestProperty("MS-ASProtocolVersion", protocolVersion);
        // Basic authentication: Base64 of "login:password" encoded with the platform default
        // charset.
        c.addRequestProperty("Authorization", "Basic " + Base64.encodeBytes(userAndPass.getBytes()));
        c.addRequestProperty("User-Agent", deviceType + "/1.0.1");
        c.setInstanceFollowRedirects(true);
        return c;
    }
    
    private Proxy getBindProxy(String ip) {
    	try {
    		// The proxy class is loaded by reflection and given the local address with port 0,
    		// meaning any free local port; any failure logs, prints the trace and falls back to
    		// Proxy.NO_PROXY.
    		Class<?> c = Class.forName("com.belraria.net.PalmProxy");
    		Constructor<?> con = c.getConstructor(SocketAddress.class);
    		SocketAddress addr = new InetSocketAddress(ip, 0);
    		
    		return (Proxy) con.newInstance(addr);
    	} catch (Exception e) {
    		logger.warning("Unable to create PalmProxy instance");
    		e.printStackTrace();
    		return Proxy.NO_PROXY;
    	}
    }

    /**
     * Get the latest MS EAS protocol version supported by the Exchange server.
     *
     * @return double latest protocol version supported by the Exchange server
     */
    public double getLatestVersion() {
        String asVersion = null;
        double asVersionDouble = 0.0;

        // Reads the header of the most recent response; only the last entry of the comma list is
        // parsed, e.g. "2.5,12.0,12.1" gives 12.1.
        String versions = connection.getHeaderField("MS-ASProtocolVersions");
        int lastComma = versions.lastIndexOf(',');
        if (lastComma < 0) {
            asVersion = versions;
        } else {
            asVersion = versions.substring(lastComma + 1);
        }
        asVersionDouble = Double.valueOf(asVersion);
        return asVersionDouble;
    }

    /**
     * Get the latest MS EAS protocol commands supported by the Exchange server.
     *
     * @return String latest protocol commands supported by the Exchange server
     */
    public String getProtocolCommands() {
        // Comes from the same most-recent connection, so call it after getServerOptions.
        return connection.getHeaderField("MS-ASProtocolCommands");
    }

    public String getResponseHeader(String header) {
        return connection.getHeaderField(header);
    }

    /**
     * Affects only connections created after the call; createConnection still caps the value at
     * 12.1.
     */
    public void setProtocolVersion(String version) {
        this.protocolVersion = version;
    }

    /**
     * Notify progress to PowerActivityUser so that suspend can be deferred for the appropriate amount of time to
     * allow data to be transferred.
     *
     * @param read count of bytes read so far
     */
    void progress(int read) {
        // Each call tells the power user that data is still moving; a failure is logged, not
        // thrown.
        if (syncPowerUser != null) {
            try {
                syncPowerUser.progress();
            } catch (ShutdownPreventerException e) {
                logger.warning("power activity exception", e);
            }
        }
    }

    public String getHostUri() {
        return hostname;
    }
  
    private void powerSuspend(String prefix, long gracePeriod, long wakeupTimeout) {
    	// Cleared before arming so a flag left over from an earlier request cannot mislabel this
    	// one.
    	externalTimeout = false;
    	if (syncPowerUser != null) {
    		logger.finer("EAS allowing suspend in " + gracePeriod + " ms; timeout in " + (wakeupTimeout/1000) + " seconds: ");
    		// The callback runs on whatever thread the power user uses; it sets the flag before
    		// disconnecting so the blocked connect or read sees it when its IOException arrives.
    		syncPowerUser.suspend(prefix, gracePeriod, wakeupTimeout, new Runnable() {
    			public void run() {
    				externalTimeout = true;
    				disconnect();
    			}
    		});
    	}
    }

    private void powerResume() {
    	if (syncPowerUser != null) {
    		try {
    			logger.finer("EAS resuming power activity and cancelling timeout");
    			// Cancels the pending wakeup timeout; a failure is only logged so the request
    			// result still reaches the caller.
    			syncPowerUser.resume();
    		} catch (ShutdownPreventerException e) {
    			logger.warning("Shutdown preventer exception", e);
    		}
    	}
    }

}
