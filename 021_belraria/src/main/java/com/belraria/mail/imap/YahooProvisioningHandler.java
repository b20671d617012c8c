/*
 * Gets the notification-server settings for the session's mail account by calling provisioning
 * URLs with the account's cookies and crumb, then acting on the XML reply. provision and
 * dailyProvision set the starting state and call internalRun, a state machine whose request steps
 * each call provision(String). That call sends the request, parses the reply with ProvisionParser
 * and sets the next state. A ProvisionResult is stored in the session environment when done, while
 * a ReprovisionResult makes the loop wait and call a new host. An authentication failure refreshes
 * the cookies and returns to the failed step, and a second failure in a row ends the run.
 */
package com.belraria.mail.imap;

import com.belraria.mail.MailService;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.auth.YahooAuthenticationProfile;
import com.belraria.pimsync.auth.YahooAuthenticationService;
import com.belraria.pimsync.auth.YahooCookies;
import com.belraria.pimsync.auth.YahooLoginException;
import com.belraria.pimsync.net.HTTPClient;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YahooProvisioningHandler {

	private static final ServiceLogger logger = ImapConfig.logger;

	/**
	 * Keys under which results are shared through the session environment, so later calls and
	 * daily provisioning can read them back.
	 */
	public final static String PROVISIONED_RESULT = "ProvisionedResult";
	public final static String REPROVISION_RESULT = "ReprovisionResult";
	/**
	 * Seconds to wait before a redirect when the reply's new_host tag has no usable retry-after
	 * attribute.
	 */
	public final static String DEFAULT_REPROVISION_RETRY_INTERVAL = "60";
	
	/**
	 * Counted only by cookie refreshes, redirects and retries after a failed redirect, so plain
	 * initial or daily requests never use up the limit.
	 */
	private static final int RETRY_LIMIT = 3;
	private ImapSessionEnvironment   sessionEnv;
	private YahooAuthenticationService authService;
	private YahooCookies					cookies;
	
	// for state machine
	private ProvisionState state;
	/**
	 * The last request step that ran; getLatestCookies restores it so the same request is sent
	 * again with fresh cookies.
	 */
	private ProvisionState lastState;
	private YahooPrefs prefs;
	
	private enum ProvisionState {
		INITIAL_PROVISION,
		DAILY_PROVISION,
		AUTHENTICATION_FAILURE,
		REDIECT_REPROVISION,
		FAILED_REPROVISION,
		DONE_PROVISION,
		FAILED_PROVISION;
	}

	
	/**
	 * Preferences are fetched once here and build every provisioning URL for this handler.
	 */
	public YahooProvisioningHandler(ImapSessionEnvironment sessionEnv) {
		this.sessionEnv = sessionEnv;
		this.authService = YahooAuthenticationService.getService();
		this.prefs = authService.getYahooPrefs();
	}

	/**
	 * Initial provisioning
	 * @throws SyncFailedException 
	 * @throws IOException
	 */
	public void provision() throws SyncFailedException , IOException, ShutdownPreventerException {
		this.state = ProvisionState.INITIAL_PROVISION;
		this.lastState = ProvisionState.INITIAL_PROVISION;
		internalRun();
	}

	/**
	 * Daily provisioning
	 * @throws SyncFailedException 
	 * @throws IOException
	 */
	public void dailyProvision() throws SyncFailedException , IOException, ShutdownPreventerException {
		this.state = ProvisionState.DAILY_PROVISION;
		this.lastState = ProvisionState.DAILY_PROVISION;
		internalRun();
	}

	
	/**
	 * Runs until DONE_PROVISION or FAILED_PROVISION, or until three counted steps have run.
	 * Without cookies it starts in AUTHENTICATION_FAILURE, so the first pass fetches cookies
	 * before any URL needs the crumb.
	 */
	private void internalRun() throws SyncFailedException , IOException, ShutdownPreventerException {
		int retry = 0;
		ProvisionState previousStep = null;
		String login = this.sessionEnv.getConnectionAdapter().getUsername();

		// get cookies and crumb value
		YahooAuthenticationProfile profile = this.authService.getYahooSecurityProfile(login);
		this.cookies = profile.getYahooCookies();
		if(this.cookies == null) {
			this.state = ProvisionState.AUTHENTICATION_FAILURE;
		}

		while (state != ProvisionState.DONE_PROVISION 
				&& state != ProvisionState.FAILED_PROVISION
				&& retry < RETRY_LIMIT ) {

			String url = null;
			// The state of a request step is saved before it runs. getLatestCookies uses it to
			// return to the request that hit the authentication failure, and the check after the
			// switch uses the previous step to spot a failure that repeats.
			ProvisionState step = this.state;
			if(step != ProvisionState.AUTHENTICATION_FAILURE) {
				this.lastState = step;
			}
			switch(this.state) {
			case INITIAL_PROVISION:
				url = getDefaultProvisionUrl();
				provision(url);
				break;
			case DAILY_PROVISION:
				url = getDailyProvisionUrl();
				provision(url);
				break;
			case AUTHENTICATION_FAILURE:
				getLatestCookies();
				retry++;
				break;
			case REDIECT_REPROVISION:
				ReprovisionResult result = (ReprovisionResult)this.sessionEnv.getObject(REPROVISION_RESULT);
				// retryAfter is in seconds, so the default of 60 gives a 60000 ms sleep before
				// calling the new host.
				long delay = result.retryAfter*1000;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}	
				url = getRedirectProvisionUrl();
				provision(url);
				retry++;
				break;
			case FAILED_REPROVISION:
				url = getReprovisionAfterFailedUrl();
				provision(url);
				retry++;
				break;
			default:
				this.state = ProvisionState.DONE_PROVISION;
			}
			
			// fail provisioning if consecutive authentication failed
			if(previousStep == ProvisionState.AUTHENTICATION_FAILURE
					&& this.state == ProvisionState.AUTHENTICATION_FAILURE) {
				this.state = ProvisionState.FAILED_PROVISION;
			}
			previousStep = step;
		}
	}


	/**
	 * Sets this.state from the reply: 200 leads to a parsed result, 401 to authentication failure,
	 * and any other code to a failed reprovision when a redirect was running, or else to a failed
	 * provision. Parse errors and unknown error messages are thrown as SyncFailedException.
	 */
	private void provision(String provisionUrl) throws SyncFailedException, IOException {
		int res = 200;
		HTTPClient client = new HTTPClient(
				new URL(provisionUrl));
		try {
			logger.finest("Provisioning with: " + provisionUrl);

			client.AddRequestHeader(HTTPClient.kCookieHeader, cookies.getYahooYCookie());
			client.AddRequestHeader(HTTPClient.kCookieHeader, cookies.getYahooTCookie());
			// device id may be null if it is unavailable
			String deviceId = getDeviceId(); 
			if (deviceId != null) {
				client.AddRequestHeader("X-Client-ID", deviceId);
			}
			
			// Any status other than 200 is handled by the branches below without throwing.
			res = client.SendRequestWithRedirects(4, null, 0);
			
			if(res == HttpURLConnection.HTTP_OK) {
				String resultText = client.GetResultString();
				logger.finest(resultText);

				ProvisionParser parser = new ProvisionParser(resultText);
				try {
					parser.parse();
					ProvisionParser.ResultType resultType = parser.getResultType();

					if(resultType == ProvisionParser.ResultType.PROVISION_RESULT) {
						ProvisionResult result =  parser.getProvisionResult();
						sessionEnv.putObject(PROVISIONED_RESULT, result);
						// A stale redirect record is removed once a full result is stored, so it
						// cannot feed later redirect URLs.
						sessionEnv.clearObject(REPROVISION_RESULT);
						this.state = ProvisionState.DONE_PROVISION;
					}
					else if(resultType == ProvisionParser.ResultType.REPROVISION_RESULT) {
						ReprovisionResult result = parser.getReprovisionResult();
						// use the host of this request as the old host
						result.oldHost = new URL(provisionUrl).getHost();
						sessionEnv.putObject(REPROVISION_RESULT, result);
						this.state = ProvisionState.REDIECT_REPROVISION;
					}
					else if(resultType == ProvisionParser.ResultType.ERROR_RESULT) {
						ErrorResult result = parser.getErrorResult();
						// get new cookies
						if(result.errMsg.indexOf("cookies/crumb invalid or expired") >= 0
								|| result.errMsg.indexOf("authentication failed - cookie/crumb check failed") >= 0) {
							this.state = ProvisionState.AUTHENTICATION_FAILURE;
						}
						else{
							throw new SyncFailedException("Unknown provision error message: " + result.errMsg);
						}
					}
				} catch (XmlPullParserException x) {
					throw new SyncFailedException(x);
				} 
			}
			else if(res == HttpURLConnection.HTTP_UNAUTHORIZED) {
				this.state = ProvisionState.AUTHENTICATION_FAILURE;
			}
			else {
				// state still holds the step that made this request, so a failed redirect is
				// retried once through FAILED_REPROVISION, while a failure in that retry ends the
				// run.
				if(this.state == ProvisionState.REDIECT_REPROVISION){
					this.state = ProvisionState.FAILED_REPROVISION;
				}
				else{
					this.state = ProvisionState.FAILED_PROVISION;
				}
			}
		} finally {
			if (client != null) {
				client.Close(false);
			}
		}
	}


	/**
	 * Forces a new cookie request rather than reusing the stored profile, and turns a login
	 * failure into SyncLoginException.
	 */
	private void getLatestCookies() throws SyncFailedException, IOException, ShutdownPreventerException {
		String login = this.sessionEnv.getConnectionAdapter().getUsername();
		try {
			this.cookies = this.authService.forceYahooCookiesRequest(login);
		} catch (YahooLoginException e) {
			throw new SyncLoginException(e);
		} 
		
		// return back to the previous state
		this.state = this.lastState;
	}


	/**
	 * Get device Id
	 * @return device id, null if it is unavailable.
	 */
	private String getDeviceId() {
		return MailService.getService().getDeviceId(); 
	}

	/**
	 * Get initial/default provisioning url
	 * @return provisioning url
	 */
	private String getDefaultProvisionUrl() {
		return this.prefs.getInitialProvisionUrl(getDeviceId(), this.cookies.getYahooCrumb());
	}

	
	/**
	 * Get daily provisioning url
	 * @return provisioning url
	 */
	private String getDailyProvisionUrl() {
		// Expects a ProvisionResult stored by an earlier successful provisioning, because its
		// configId goes into the daily URL.
		ProvisionResult result = (ProvisionResult)this.sessionEnv.getObject(PROVISIONED_RESULT);
		return this.prefs.getDailyProvisionUrl(getDeviceId(), this.cookies.getYahooCrumb(), result.configId);
	}

	
	/**
	 * Get redirect provisioning Url
	 * @return provisioning url
	 */
	private String getRedirectProvisionUrl() {
		ReprovisionResult result = (ReprovisionResult)this.sessionEnv.getObject(REPROVISION_RESULT);
		// A missing provision_data value is saved back as an empty string, so a later retry after
		// a failed redirect reads the same value.
		result.provisionData = (result.provisionData == null)? "" : result.provisionData;
		return this.prefs.getRedirectProvisionUrl(getDeviceId(), this.cookies.getYahooCrumb(), result.oldHost, result.provisionData, result.newHost);
	}

	/**
	 * Get redirect provisioning Url when the previous provisioning is failed
	 * @return provisioning url
	 */
	private String getReprovisionAfterFailedUrl() {
		ReprovisionResult result = (ReprovisionResult)this.sessionEnv.getObject(REPROVISION_RESULT);
		return this.prefs.getRetryProvisionUrl(getDeviceId(), this.cookies.getYahooCrumb(), result.oldHost, result.provisionData);
	}

	/* Inner classes */
	

	/**
	 * Parser for provisioning result which is in XML format.
	 * The result is one of:<br>
	 * <ul>
	 * <li> a provision result (server info)
	 * <li> a re-provision result (redirect to a new host)
	 * <li> an error result
	 * </ul>
	 *
	 */
	static class ProvisionParser {
		enum ResultType {
			PROVISION_RESULT,
			REPROVISION_RESULT,
			ERROR_RESULT,
			UNKNOWN_RESULT
		};

		/**
		 * One parser handles one reply; the reader over the input is set up in the constructor and
		 * parse is meant to run once.
		 */
		String input=null;
		XmlPullParser parser=null;
		/**
		 * Set by whichever result getter first creates its object, so if a reply held tags of
		 * several kinds, the last kind created wins.
		 */
		ResultType resultType = ResultType.UNKNOWN_RESULT;
		ProvisionResult provision = null;
		ReprovisionResult reprovision = null;
		ErrorResult error = null;

		/**
		 * Constructor
		 * @param input provisioning result in String
		 */
		ProvisionParser(String input) {
			this.input = input;
			init();
		}

		void init() {
			Reader reader = new StringReader(input);

			try {
				parser = new KXmlParser();
				parser.setInput(reader);
			} catch (XmlPullParserException x) {
				throw new IllegalStateException("Failed to set up parser for provisioning result: " + input);
			}
		}

		void parse() throws SyncFailedException , XmlPullParserException, IOException {
			processDocument(parser);

			if(this.resultType == ResultType.UNKNOWN_RESULT) {
				throw new SyncFailedException("Unknown provisioning result: " + input);
			}
		}

		ResultType getResultType() {
			return resultType;
		}

		/**
		 * Walks every event up to the end of the document, but acts only on start tags it knows;
		 * other tags and their text are passed over.
		 */
		void processDocument(XmlPullParser xpp)  throws XmlPullParserException, IOException {
			int eventType = xpp.getEventType();
			do {
				if(eventType == XmlPullParser.START_TAG) {

					String tag = xpp.getName(); 
					if("udpserver".equalsIgnoreCase(tag)) {
						parseServerLoc(xpp, tag);
					}
					else if("udpdevid".equalsIgnoreCase(tag)) {
						parseDeviceId(xpp, tag);
					}
					else if("config_id".equalsIgnoreCase(tag)) {
						parseConfigId(xpp, tag);
					}
					else if("disabled".equalsIgnoreCase(tag)) {
						parseDisabledService(xpp, tag);
					}
					else if("new_host".equalsIgnoreCase(tag))  {
						parseNewHost(xpp, tag);
					}
					else if("provision_data".equalsIgnoreCase(tag)) {
						parseProvisionData(xpp, tag);
					}
					else if("error".equalsIgnoreCase(tag)) {
						parseError(xpp, tag);
					}
				}

				eventType = xpp.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		}


		void parseServerLoc(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			String loc = getTagValue(xpp, tag);			
			if(loc != null) {
				int delPos = loc.indexOf(":");
				if(delPos == -1) {
					throw new IllegalArgumentException("Invalid format of 'udpserver' value in provision result");
				}
				ProvisionResult result = getProvisionResult();
				result.host = loc.substring(0, delPos);
				result.port = new Integer(loc.substring(delPos+1, loc.length()));
			}
			else {
				throw new XmlPullParserException("'udpserver' value is not found in provision result");
			}
		}
		
		void parseDeviceId(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			String id = getTagValue(xpp, tag);
			if(id != null) {
				ProvisionResult result = getProvisionResult();
				result.udpdevid = id;
			}
			else {
				throw new XmlPullParserException("'udpdevid' value is not found in provision result");
			}
		}

		void parseConfigId(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			String id = getTagValue(xpp, tag);
			if(id != null) {
				ProvisionResult result = getProvisionResult();
				result.configId = id;
			}
			else {
				throw new XmlPullParserException("'configId' value is not found in provision result");
			}
		}
		
		void parseDisabledService(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			// the 'disabled' tag may be empty, in which case there is no text value
			String notifications = getTagValue(xpp, tag);
			if(notifications != null) {
				// The check ignores case, so a value such as "Mail,IM" sets disabled to true and
				// "IM" sets it to false.
				int ndx = notifications.toLowerCase().indexOf("mail");
				ProvisionResult result = getProvisionResult();
				result.disabled = (ndx >= 0) ? true : false;
			}
			else {
				logger.info("email notification is disabled");
			}
		}

		void parseNewHost(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			// The attribute is read before getTagValue moves past the start tag, because
			// attributes can only be read while the parser is on that tag.
			String retry = xpp.getAttributeValue(null, "retry-after");
			String loc = getTagValue(xpp, tag);
			if(loc != null) {
				ReprovisionResult result = getReprovisionResult();
				result.newHost = loc;
				if(retry == null || "".equals(retry.trim())) {
					// set default retry-after interval
					retry = DEFAULT_REPROVISION_RETRY_INTERVAL;
					result.retryAfter = Integer.parseInt(retry);
				}
				else {
					result.retryAfter = Integer.parseInt(retry);
				}
			}
			else {
				throw new XmlPullParserException("'new_host' value is not found in re-provision result");
			}
		}

		void parseProvisionData(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			// this tag may not exist
			String data = getTagValue(xpp, tag);
			if(data != null) {
				ReprovisionResult result = getReprovisionResult();
				result.provisionData = data;
			}
			else {
				data = "";
			}
		}

		void parseError(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			String msg = getTagValue(xpp, tag);
			if(msg != null) {
				error = getErrorResult();
				error.setErrorResult(msg);
			}
			else {
				throw new XmlPullParserException("'error' tag doesn't have value");
			}
		}

		/**
		 * Moves the parser forward: if the tag has text followed by its own end tag, the text is
		 * returned. An empty element gives null after consuming its end tag, and text followed by
		 * anything else throws.
		 */
		String getTagValue(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
			int ev = xpp.next();
			if(ev == XmlPullParser.TEXT) {
				String txt = xpp.getText();
				ev = xpp.next();
				if(ev == XmlPullParser.END_TAG && xpp.getName().equals(tag)) {
					return txt;
				}
				else {
					throw new XmlPullParserException("Incomplete tag: " + tag);
				}
			}

			return null;
		}

		/**
		 * Each result getter creates its object lazily and marks the reply's type at that moment,
		 * so the parse methods only need to ask for the object they fill.
		 */
		ProvisionResult getProvisionResult() {
			if(provision == null) {
				provision = new ProvisionResult();
				resultType = ResultType.PROVISION_RESULT; 
			}
			return provision;
		}
		
		ReprovisionResult getReprovisionResult() {
			if(reprovision == null) {
				reprovision = new ReprovisionResult();
				resultType = ResultType.REPROVISION_RESULT; 
			}
			return reprovision;
		}

		ErrorResult getErrorResult() {
			if(error == null) {
				error = new ErrorResult();
				resultType = ResultType.ERROR_RESULT; 
			}
			return error;
		}
	}


	/**
	 * Provisioning information such as
	 * <pre>
	 * 		<provisionResult>
	 *		<udpserver>host:port</udpserver>
	 *		<udpdevid>...</udpdevid>
	 *		<config_id>...</config_id>
	 *		<disabled></disabled>
	 *		</provisionResult>
	 * </pre>
	 *
	 */
	static class ProvisionResult {
		/**
		 * 86,400,000 ms, so each result expires one day after it is created.
		 */
		long ONE_DAY = 24*60*60*1000L;
		
		String host;
		int port;
		String udpdevid;
		String configId;
		boolean disabled = false;
		long expiryTime;

		// expires in one day
		public ProvisionResult() {
			expiryTime = System.currentTimeMillis() + ONE_DAY;
		}

		public boolean isExpired() {
			// Turns true only once the current time has passed expiryTime, so daily provisioning
			// can tell when a stored result has aged out.
			return this.expiryTime < System.currentTimeMillis();
		}

		public String toString() {
			return new StringBuilder("UDP notification server info:")
				.append("\n\thost=").append(host)
				.append("\n\tport=").append(port)
				.append("\n\tudpDevId=").append(udpdevid)
				.append("\n\tconfigId=").append(configId)
				.append("\n\tdisabled=").append(disabled)
				.append("\n\texpiryTime=").append(new Date(expiryTime))
				.toString(); 
		}
	}


	/**
	 * Filled by new_host and provision_data, plus oldHost from provision(String); read back to
	 * build the redirect URL and the retry URL.
	 */
	static class ReprovisionResult {
		/**
		 * The retryAferInterval tells the client to wait for a specific number of seconds before issuing any further requests to server.
		 */
		int retryAfter; // seconds
		String newHost;
		String provisionData;
		String oldHost;
	}

	static class ErrorResult {
		/**
		 * Raw error text; provision(String) matches substrings of it to choose between a cookie
		 * refresh and a hard failure.
		 */
		String errMsg;

		public void setErrorResult(String msg) {
			errMsg = msg;
		}

		public String getErrorMessage() {
			return errMsg;
		}
	}

}
