package com.belraria.findapps;

import com.belraria.findapps.data.AccountTokenInfo;
import com.belraria.findapps.data.AppDetail;
import com.belraria.findapps.data.AppList;
import com.belraria.findapps.data.AppSummary;
import com.belraria.findapps.data.Category;
import com.belraria.findapps.data.FindAppsException;
import com.belraria.findapps.data.ImageData;
import com.belraria.findapps.data.UserRating;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.PerfLogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provide an interface to the Appdiscovery web service API.
 */
public class FindAppsWebServiceOld
{
	/**
	 * Names of the web service API calls.
	 */
	private final String SRVAPI_GET_APP_LIST = "getAppList";
	private final String SRVAPI_GET_APP_DETAIL = "getAppDetail";
	private final String SRVAPI_GET_PALM_DEFINED_TAGS = "getPalmDefinedTags";
	private final String SRVAPI_ADD_USER_RATING_TO_APP_ENTRY = "addUserRatingToAppEntry";
	private final String SRVAPI_GET_USER_RATINGS = "getUserComments";
	private final String SRVAPI_GET_MY_ENDPOINT = "getMyEndpoint";
	private final String SRVAPI_GET_APP_IMAGES = "getAppImages";
	private final String SRVAPI_GET_ORIGINAL_IMAGES = "getOriginalImages";
	private final String SRVAPI_PROCESS_DOWNLOAD =  "processDownload";
	private final String SRVAPI_GET_THE_USER_RATING = "getUserCommentsForAUser";

	// Path of the file SOAP messages are dumped to; dumping is off if unset.
	private static final String soapDumpPath = System.getenv("APPDISCOVERY_SOAP_DUMP_PATH");

	/**
	 * The SOAP protocol version to use.
	 */
	private static final int soapVersion = SoapEnvelope.VER11;

	/**
	 * SOAP namespace for the AppDiscovery web service.
	 */
	private static final String primaNs = "http://webservice.appdiscovery.prima.belraria.com";

	/**
	 * SOAP namespace for the DAO objects used by the web service.
	 */
	private static final String daoNs = "http://dao.appdiscovery.prima.belraria.com";

	public static final Category[] emptyCategoryArray = new Category[0];

	public static final UserRating[] emptyUserRatingArray = new UserRating[0];

	/**
	 * The SOAP transport object for the server's endpoint.
	 */
	private final HttpTransportSE ht;

	/**
	 * The initialization properties.
	 */
	private final Properties properties;

	/**
	 * A PrintWriter which the SOAP messages are dumped to.
	 */
	private PrintWriter soapDumpWriter;

	/**
	 * Performance timer.
	 */
	PerfLogger timer = new PerfLogger();

	/**
	 * Create a FindAppsWebServiceOld.
	 *
	 * @param properties The initialization properties.
	 */
	public FindAppsWebServiceOld(Properties properties)
	throws FindAppsException
	{
		this.properties = properties;
		// The configured URL is only the published locator. All later calls go to the endpoint URL
		// returned by getMyEndpoint.
		String publishedUrl = properties.getProperty("webservice.url");
		if (null == publishedUrl)
		{
			throw new NullPointerException("Web service address must not be null (is property "+"webservice.url"+" set?)");
		}
		initSoapDump();
		// This performs a network round trip during construction, so a constructor that returns
		// has already resolved the working endpoint.
		ht = getMyEndpoint(publishedUrl);
	}

	/**
	 * Soap transport object is null.
	 */
	FindAppsWebServiceOld()
	{
		properties = null;
		ht = null;
		initSoapDump();
	}

	/**
	 * Initialize SOAP message dumping.
	 */
	private void initSoapDump()
	{
		// The dump file is opened with FileWriter in overwrite mode, so each new instance
		// truncates any previous dump at the same path.
		if (null != soapDumpPath)
		{
			try
			{
				soapDumpWriter = new PrintWriter(new FileWriter(soapDumpPath));
			}
			catch (IOException ex)
			{
			}
		}
	}

	/**
	 * Get the list of Palm-defined categories.
	 * @param accountTokenInfo
	 * @return The set of categories.
	 * @throws FindAppsException
	 */
	public Category[] getCategories(AccountTokenInfo accountTokenInfo, Category parent)
	throws FindAppsException
	{
		timer.start("AppDiscoveryWebService.getCategories");
		timer.info("starting AppDiscoveryWebService.getCategories");
		try
		{
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
			timer.milestone("got SoapSerializationEnvelope");
			// The locale is fixed to en_US for category names, whatever locale the caller uses
			// elsewhere.
			envelope.bodyOut = new SoapObject(primaNs, SRVAPI_GET_PALM_DEFINED_TAGS)
			.addProperty("accountTokenInfo", accountTokenInfoToSoap(accountTokenInfo))
			.addProperty("locale","en_US");
			timer.milestone("got new SoapObject");
			ht.call(null, envelope);
			timer.milestone("returned from ht.call()");
			dumpSoap();
			timer.milestone("returned from dumpSoap()");
			// The response is the array of tags, one child element per category. A null response
			// gives an empty array.
			SoapObject result = (SoapObject) envelope.getResponse();
			List<Category> results = new ArrayList<Category>();
			if (null != result)
			{
				int iLen = result.getPropertyCount();
				for (int i=0; i<iLen;i++)
				{
					// Every child must be a complex element. A primitive child fails the cast and
					// is reported as a "Java exception".
					results.add(soapToCategory((SoapObject) result.getProperty(i)));
				}
			}
			timer.milestone("added results");
			int resultsSize = results.size();
			// An empty result returns the shared zero-length array. Callers must not rely on
			// getting a fresh array.
			if (resultsSize > 0)
			{
				timer.stop();
				return results.toArray(new Category[resultsSize]);
			}
			else
			{
				timer.stop();
				return emptyCategoryArray;
			}
		}
		catch (SoapFault ex)
		{
			throw serviceException(ex);
		}
		catch (ConnectException ex)
		{
			throw connectException(ex);
		}
		catch (XmlPullParserException ex)
		{
			throw xmlException(ex);
		}
		catch (Exception ex)
		{
			throw otherException(ex);
		}
	}

	/**
	 * Add a user rating to an application.
	 *
	 * @param accountTokenInfo The user's account information.
	 * @param appEntryId The app entry id to add the user's rating to.
	 * @param rating The user's rating for the app.
	 *
	 * @returns The rating id returned by the server.
	 *
	 * @throws FindAppsException If there was an error communicating with the server.
	 */
	public String addUserRatingToAppEntry(
		AccountTokenInfo accountTokenInfo,
		String appEntryId,
		UserRating rating)
	throws FindAppsException
	{
		timer.start("AppDiscoveryWebService.addUserRatingToAppEntry");
		timer.info("starting AppDiscoveryWebService.addUserRatingToAppEntry");
		try
		{
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
			envelope.bodyOut = new SoapObject(primaNs, SRVAPI_ADD_USER_RATING_TO_APP_ENTRY)
				.addProperty("accountTokenInfo", accountTokenInfoToSoap(accountTokenInfo))
				.addProperty("appEntryId", appEntryId)
				.addProperty("rating", userRatingToSoap(rating));
			timer.milestone("after new SoapObject");
			ht.call(null, envelope);
			timer.milestone("after ht.call()");
			dumpSoap();
			Object resp = envelope.getResponse();
			// A null response throws NullPointerException here, and the generic catch reports it
			// as a FindAppsException.
			String ratingId = resp.toString();
			timer.stop();
			return ratingId;
		}
		catch (SoapFault ex)
		{
			throw serviceException(ex);
		}
		catch (ConnectException ex)
		{
			throw connectException(ex);
		}
		catch (XmlPullParserException ex)
		{
			throw xmlException(ex);
		}
		catch (Exception ex)
		{
			throw otherException(ex);
		}
	}

	/**
	 * Get user ratings for a particular app.
	 * @param appEntryId The app's application id.
	 * @param count The maximum number of items to return.
	 * @return An array of user ratings, empty if there are none.
	 */
	public UserRating[] getUserRatings(String appEntryId, long startPosition, long count)
	throws FindAppsException
	{
		timer.start("AppDiscoveryWebService.getUserRatings");
		timer.info("starting AppDiscoveryWebService.getUserRatings");
		try
		{
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
			// startPosition and count select a window of ratings. The server side decides how the
			// window is bounded.
			envelope.bodyOut = new SoapObject(primaNs,SRVAPI_GET_USER_RATINGS)
				.addProperty("appEntryId", appEntryId)
				.addProperty("startPosition", startPosition)
				.addProperty("count", count);
			timer.milestone("after new SoapObject");
			ht.call(null, envelope);
			timer.milestone("after ht.call()");
			dumpSoap();

			SoapObject result = (SoapObject) envelope.getResponse();
			List<UserRating> results = new ArrayList<UserRating>();
			if(null != result)
			{
				int iLen = result.getPropertyCount();
				for (int i=0; i<iLen;i++)
				{
					// Each child element becomes one rating, in the order the server returned
					// them.
					results.add(soapToUserRating((SoapObject) result.getProperty(i)));
				}
			}
			int resultsSize = results.size();
			if (resultsSize > 0)
			{
				timer.stop();
				return results.toArray(new UserRating[resultsSize]);
			}
			else
			{
				timer.stop();
				return emptyUserRatingArray;
			}
		}
		catch (SoapFault ex)
		{
			throw serviceException(ex);
		}
		catch (ConnectException ex)
		{
			throw connectException(ex);
		}
		catch (XmlPullParserException ex)
		{
			throw xmlException(ex);
		}
		catch (Exception ex)
		{
			throw otherException(ex);
		}
	}

	/**
	 * Process an application download request.
	 * @param appEntryId The application ID.
	 * @param accountTokenInfo The user's account information.
	 * @throws FindAppsException
	 */
	public void processDownload (
			AccountTokenInfo accountTokenInfo,
			String appEntryId
		)
	throws FindAppsException
	{
		try
		{
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
			envelope.bodyOut = new SoapObject(primaNs,SRVAPI_PROCESS_DOWNLOAD)
				.addProperty("accountTokenInfo", accountTokenInfoToSoap(accountTokenInfo))
				.addProperty("appEntryId", appEntryId);
			ht.call(null, envelope);
			dumpSoap();
			// The response carries no value, but reading it makes the call go through the same
			// fault and parse handling as the other calls.
			envelope.getResponse();
		}
		catch (SoapFault ex)
		{
			throw serviceException(ex);
		}
		catch (ConnectException ex)
		{
			throw connectException(ex);
		}
		catch (XmlPullParserException ex)
		{
			throw xmlException(ex);
		}
		catch (Exception ex)
		{
			throw otherException(ex);
		}
	}

	/**
	 * Contact the "published endpoint" web service and return the url of our own endpoint web service.
	 * @return The address of this "endpoint" web service.
	 * @throws FindAppsException 
	 */
	private HttpTransportSE getMyEndpoint(String publishedUrl)
	throws FindAppsException
	{
		timer.start("AppDiscoveryWebService.getMyEndpoint");
		timer.info("starting AppDiscoveryWebService.getMyEndpoint");
		// This transport is used for one call only. Its dump is written explicitly because
		// dumpSoap() with no argument reads the ht field, which is not yet assigned here.
		HttpTransportSE publishedHttp = new HttpTransportSE(publishedUrl);
		try
		{
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
			envelope.bodyOut = new SoapObject(primaNs,SRVAPI_GET_MY_ENDPOINT);
			timer.milestone("after new SoapObject");
			publishedHttp.call(null, envelope);
			timer.milestone("after publishedHttp.call");
			dumpSoap(publishedHttp);
			Object result = envelope.getResponse();
			// The response text is used directly as the URL of the transport that serves every
			// later call.
			String endpointUrl = result.toString();
			HttpTransportSE endpointHttp = new HttpTransportSE(endpointUrl);
			timer.stop();
			return endpointHttp;
		}
		catch (SoapFault ex)
		{
			throw serviceException(ex);
		}
		catch (ConnectException ex)
		{
			throw connectException(ex);
		}
		catch (XmlPullParserException ex)
		{
			throw xmlException(ex);
		}
		catch (Exception ex)
		{
			throw otherException(ex);
		}
	}

	/**
	 * Convert a SoapFault to a FindAppsException.
	 * @param soapFault The SoapFault object.
	 * @return The new FindAppsException.
	 */
	private static FindAppsException serviceException(SoapFault soapFault)
	{
		String faultString = soapFault.faultstring;
		// A fault string in the form "code,message" is split at the first comma. For example,
		// "E42,Bad token" gives code "E42" and message "Bad token".
		int commaPos = faultString.indexOf(",");
		String code;
		String message;
		// A comma at position 0, or no comma at all, leaves the whole string as both code and
		// message.
		if (commaPos > 0)
		{
			code = faultString.substring(0, commaPos);
			message = faultString.substring(commaPos+1);
		}
		else
		{
			code = message = faultString;
		}
		// The empty-string concatenation turns a null message into the text "null" rather than
		// passing null through.
		return new FindAppsException(code, ""+message);
	}

	/**
	 * Convert a ConnectException to a FindAppsException.
	 * @param ex
	 * @return The new FindAppsException.
	 */
	private static FindAppsException connectException(Throwable ex)
	{
		return new FindAppsException("Connect error: " + ex.getMessage());
	}

	/**
	 * Convert a XMLException to a FindAppsException.
	 * @param ex
	 * @return The new FindAppsException.
	 */
	private static FindAppsException xmlException(Throwable ex)
	{
		return new FindAppsException("Service XML error: " + ex.getMessage());
	}

	/**
	 * Convert an arbitrary exception to a FindAppsException.
	 * @param ex
	 * @return The new FindAppsException.
	 */
	private static FindAppsException otherException(Throwable ex)
	{
		return new FindAppsException("Java exception: " + ex);
	}
	
	/**
	 * Convert a category in SOAP format to a PRC Category.
	 * @param category The SOAP category.
	 * @return The PRC category.
	 * @throws FindAppsException 
	 */
	private Category soapToCategory(SoapObject category)
	throws FindAppsException
	{
		return new Category(
				stringProperty(category,"id"),
				stringProperty(category,"name"),
				booleanProperty(category,"isPalmTag"),
				calendarProperty(category,"creationtime"),
				stringProperty(category,"creator"),
				stringProperty(category,"locale"),
				longProperty(category,"appCount"),
				stringProperty(category,"carrierName")
				);
	}

	/**
	 * Convert a UserRating in SOAP format to a PRC UserRating.
	 * @param userRating The SOAP UserRating.
	 * @return The PRC UserRating.
	 * @throws FindAppsException 
	 */
	private UserRating soapToUserRating(SoapObject userRating)
	throws FindAppsException
	{
		return new UserRating(
				calendarProperty(userRating,"creationtime"),
				stringProperty(userRating,"creator"),
				longProperty(userRating,"score"),
				stringProperty(userRating,"comment"),
				stringProperty(userRating,"id"),
				stringProperty(userRating,"accountId"),
				stringProperty(userRating,"locale"),
				booleanProperty(userRating,"isAnonymous"),
				booleanProperty(userRating,"isInappropriate")
		);
	}

	/**
	 * Convert a PRC AccountTokenInfo to a SoapObject.
	 *
	 * @param accountTokenInfo the PRC AccountTokenInfo.
	 * @return The new SOAP AccountTokenInfo.
	 */
	private SoapObject accountTokenInfoToSoap(AccountTokenInfo accountTokenInfo)
	{
		SoapObject o = new SoapObject(primaNs, "accountTokenInfo");

		// A null account yields an empty accountTokenInfo element instead of omitting the
		// argument, so the request shape stays the same.
		if (null != accountTokenInfo)
		{
			addProperty(o, "deviceId", accountTokenInfo.getDeviceId());
			addProperty(o, "email", accountTokenInfo.getEmail());
			addProperty(o, "token", accountTokenInfo.getToken());
			addProperty(o, "carrier", accountTokenInfo.getCarrier());
		}
		return o;
	}

	/**
	 * Convert a PRC UserRating to a SoapObject.
	 *
	 * @param userRating The PRC UserRating.
	 * @return The new SOAP UserRating.
	 */
	private SoapObject userRatingToSoap(UserRating userRating)
	{
		// Only these six fields are sent. creationtime, accountId and locale from the server-side
		// rating are not part of the outgoing object.
		SoapObject o = new SoapObject(primaNs, "UserRating");

		addProperty(o, "id", userRating.getId());
		addProperty(o, "creator", userRating.getCreator());
		addProperty(o, "score", userRating.getScore());
		addProperty(o, "comment", userRating.getComment());
		// Boolean fields that are null on the rating are dropped by addProperty instead of being
		// sent as false.
		addProperty(o, "isAnonymous", userRating.getIsAnonymous());
		addProperty(o, "isInappropriate", userRating.getIsInappropriate());

		return o;
	}

	/**
	 * Add a property in the DAO namespace, skipping null values.
	 *
	 * @param o The container SoapObject
	 * @param name The name to use for the property.
	 * @param value The value of the property.
	 */
	private void addProperty(SoapObject o, String name, Object value)
	{
		// Null values are left out entirely rather than sent as nil elements, so optional fields
		// such as the account email simply do not appear in the request.
		if (null != value)
		{
			PropertyInfo info = new PropertyInfo();
			// Fields of the DAO objects are qualified with the DAO namespace, while the wrapper
			// object itself uses the service namespace.
			info.namespace = daoNs;
			info.name = name;
			o.addProperty(info, value);
		}
	}

	/**
	 * Convert an object, to return a String or null.
	 * @param value
	 * @return
	 */
	private static String toString(Object value)
	{
		return (value == null ? null : value.toString());
	}

	/**
	 * Convert an object, to return a Double or null.
	 * @param value
	 * @return
	 */
	private static Double toDouble(Object value)
	{
		return (value == null ? null : Double.valueOf(value.toString()));
	}

	/**
	 * Convert an object, to return a Boolean or null.
	 * @param value
	 * @return
	 */
	private static Boolean toBoolean(Object value)
	{
		// Boolean.valueOf is true only for "true" in any case. Every other non-null text yields
		// false.
		return (value == null ? null : Boolean.valueOf(value.toString()));
	}

	/**
	 * Convert an object to a Long, or null.
	 * @param value
	 * @return
	 */
	private static Long toLong(Object value)
	{
		// A non-numeric value throws NumberFormatException. Inside the public calls, that is
		// reported as a "Java exception" FindAppsException.
		return (value == null ? null : Long.valueOf(value.toString()));
	}

	/**
	 * Convert a string from Base64 encoding to a byte array.
	 * @param value The Base64 encoded string, or null.
	 * @return The decoded bytes, or null.
	 */
	private static byte[] soapToByteArray(Object value)
	{
		// Base64 text is decoded into raw bytes. An absent field gives null instead of an empty
		// array.
		return (null == value ? null : Base64.decode(value.toString()));
	}

	/**
	 * Convert a string to a Calendar object.
	 * @param s The calendar value from the SOAP object.
	 * @return A Calendar object or null.
	 * @throws FindAppsException 
	 */
	Calendar soapToCalendar(String s)
	throws FindAppsException
	{
		// A null string means the field was absent, and it maps to a null Calendar rather than an
		// error.
		if (s == null)
			return null;
		else
		{
			String parsedValue = null;
			try
			{
				return calendarFromString(s);
			}
			catch (CalendarParseException ex)
			{
				throw new FindAppsException(
					"Unable to parse Calendar object in SOAP message: \""
					+parsedValue+"\" (from \""+s+"\")");
			}
		}
	}

	/**
	 * If we can't parse the date, just throw this (don't bother with a good error message...)
	 */
	static class CalendarParseException
	extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Convert a date string in the form YYYY-MM-DDTHH:MM:SS.SSS{z} where {z} is 'Z' to specify GMT or
	 * is a string in the form [+-]HH:MM, to return a Calendar.
	 * @param dateString the date String.
	 * @return A corresponding Calendar.
	 * @throws CalendarParseException If we couldn't parse the string.
	 */
	static Calendar calendarFromString(String dateString)
	throws CalendarParseException
	{
		try
		{
			// Only fixed separator positions are checked: a hyphen at 4 and 7, 'T' at 10 and
			// colons at 13 and 16. A string shorter than these positions raises
			// StringIndexOutOfBoundsException, which the catch below turns into
			// CalendarParseException.
			if (dateString.charAt(4) != '-'
			||  dateString.charAt(7) != '-'
			||  dateString.charAt(10) != 'T'
			||  dateString.charAt(13) != ':'
			||  dateString.charAt(16) != ':')
			{
				throw new CalendarParseException();
			}
			int yr = Integer.parseInt(dateString.substring(0,4));
			// Calendar months are zero-based, so "2009-03-15T..." gives mo = 2.
			int mo = Integer.parseInt(dateString.substring(5,7))-1;
			int da = Integer.parseInt(dateString.substring(8,10));
			int hr = Integer.parseInt(dateString.substring(11,13));
			int min = Integer.parseInt(dateString.substring(14,16));
			int sec = Integer.parseInt(dateString.substring(17,19));
			// Position 19 is the first character after the seconds field. It is either the '.' of
			// a fraction or the start of the zone designator.
			int p = 19;
			char c;
			double fraction = 0;
			if (dateString.charAt(p) == '.')
			{
				// This scans past every digit after the '.', leaving p on the first non-digit,
				// which must be the zone designator. A string that ends in digits runs off the end
				// and is rejected by the index catch.
				while ((c = dateString.charAt(++p)) >= '0' && c <= '9')
				{
					;
				}
				// The substring keeps the leading '.', so ".5" parses to 0.5 and later becomes 500
				// milliseconds.
				fraction = Double.parseDouble(dateString.substring(19, p));
			}
			TimeZone tz;
			// A trailing 'Z' means GMT, and it must be the last character. "…00Z" passes, but
			// "…00Zx" is rejected.
			if (dateString.charAt(p) == 'Z')
			{
				if (dateString.length() != p+1)
				{
					throw new CalendarParseException();
				}
				tz = TimeZone.getTimeZone("GMT");
			}
			else
			{
				// Any other suffix, such as "+05:30", is appended to "GMT" to form a custom zone
				// ID like "GMT+05:30".
				String tzSpec = dateString.substring(p);
				tz = TimeZone.getTimeZone("GMT"+tzSpec);
				// TimeZone.getTimeZone returns the plain "GMT" zone when it cannot understand the
				// ID, so that result marks an unparseable offset. The side effect is that a suffix
				// which parses to exactly "GMT" is rejected too.
				if ("GMT".equals(tz.getID()))
				{
					throw new CalendarParseException();
				}
			}
			Calendar cal = Calendar.getInstance(tz);
			// The fields are set in the parsed zone, so the wall-clock values are read as local to
			// that offset.
			cal.set(yr,mo,da,hr,min,sec);
			// Truncation to int drops anything below one millisecond. For example, 0.1239 becomes
			// 123.
			cal.set(Calendar.MILLISECOND, (int)(fraction * 1000));
			// The zone is set again after the fields. Calendar.getInstance(tz) already used it, so
			// this only confirms the zone on the returned object.
			cal.setTimeZone(tz);
			return cal;
		}
		catch (StringIndexOutOfBoundsException ex)
		{
			throw new CalendarParseException();
		}
		catch (NumberFormatException ex)
		{
			throw new CalendarParseException();
		}
	}

	/**
	 * Retrieve a property as a string.
	 * @param o The SOAP object containing the property.
	 * @param name The property name.
	 * @return The property value as a string or null.
	 */
	private String stringProperty(SoapObject o, String name)
	{
		String value = propertyString(o, name);
		String result = toString(value);
		// ksoap renders an empty complex element as the literal text "anyType{}". It is mapped to
		// "" here so callers see an empty string and not that marker.
		if((null != result) && (result.equals("anyType{}")))
		{
			return "";
		}
		return result;
	}

	/**
	 * Retrieve a property as a Long.
	 * @param o The SOAP object containing the property.
	 * @param name The property name.
	 * @return The property value as a Long or null.
	 */
	private Long longProperty(SoapObject o, String name)
	{
		String value = propertyString(o, name);
		return toLong(value);
	}

	/**
	 * Retrieve a property as a Double.
	 * @param o The SOAP object containing the property.
	 * @param name The property name.
	 * @return The property value as a Double or null.
	 */
	private Double doubleProperty(SoapObject o, String name)
	{
		String value = propertyString(o, name);
		return toDouble(value);
	}

	private Boolean booleanProperty(SoapObject o, String name)
	{
		return toBoolean(propertyString(o, name));
	}

	private byte[] byteArrayProperty(SoapObject o, String name)
	{
		return soapToByteArray(propertyString(o, name));
	}

	private Calendar calendarProperty(SoapObject o, String name)
	throws FindAppsException
	{
		return soapToCalendar(propertyString(o, name));
	}

	private String propertyString(SoapObject o, String name)
	{
		try
		{
			// SoapObject.getProperty(name) throws when the name is absent. The catch below
			// therefore makes a missing field read as null, which the typed converters pass
			// through as null.
			Object value = o.getProperty(name);
			return (value == null ? null : value.toString());
		}
		catch (Exception ex)
		{
			// Treat a missing or unreadable property as null.
			return null;
		}
	}

	private String emptyForNull(String s)
	{
		return (null == s ? "" : s);
	}

	/**
	 * Dump the last SOAP request/response pair to the SOAP dump file (if any).
	 */
	private void dumpSoap()
	{
		dumpSoap(ht);
	}

	/**
	 * Dump the last SOAP request/response pair to the SOAP dump file (if any).
	 */
	private void dumpSoap(HttpTransportSE ht)
	{
		// Dumping is active only when the environment variable named a file that could be opened.
		// If opening failed in initSoapDump, the writer stays null and nothing is written.
		if (null != soapDumpWriter)
		{
			// Synchronizing on the writer lets concurrent calls append their request and response
			// without interleaving the lines.
			synchronized(soapDumpWriter)
			{
				// requestDump and responseDump hold the last exchange on that transport. Dumping
				// must therefore follow the call directly on the same transport.
				soapDumpWriter.println(ht.requestDump);
				soapDumpWriter.println(ht.responseDump);
				soapDumpWriter.flush();
			}
		}
	}

	/**
	 * Get a list of applications.
	 * @param tagName The tag name.
	 * @param searchString The search string.
	 * @param startPosition The start position.
	 * @param count The number to return.
	 * @param filterCriterion The filter criterion.
	 * @param sortCriterion  The sort criterion.
	 * @param locale The locale.
	 * @return An AppList object containing list of AppSummary objects.
	 * @throws FindAppsException
	 */
	public AppList getAppList (
			String tagName,
			String searchString,
			long startPosition,
			long count,
			String filterCriterion,
			String sortCriterion,
			String locale)
	throws FindAppsException
	{
		timer.start("AppDiscoveryWebService.getAppList");
		timer.info("Begin AppDiscoveryWebService.getAppList");
		try
		{
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
			envelope.bodyOut = new SoapObject(primaNs,SRVAPI_GET_APP_LIST)
			.addProperty("tagName",emptyForNull(tagName))
			.addProperty("searchString",emptyForNull(searchString))
			.addProperty("startPosition",startPosition)
			.addProperty("count",count)
			.addProperty("filterCriterion",filterCriterion)
			.addProperty("sortCriterion",sortCriterion)
			.addProperty("locale",locale);

			timer.milestone("after new SoapObject");
			ht.call(null, envelope);
			timer.milestone("after ht.call");
			dumpSoap();
			SoapObject result = (SoapObject)envelope.getResponse();
			AppList appList  = new AppList();
			// A null response yields an AppList with no total and no summaries set.
			if(null != result)
			{
				// The response holds the total match count at index 0 and the page of summaries at
				// index 1. The total can exceed the number returned for one startPosition and
				// count window.
				appList.setTotalCount(Long.valueOf(result.getProperty(0).toString()));
				List<AppSummary> appSummaries = new ArrayList<AppSummary>();
				SoapObject list = (SoapObject)result.getProperty(1);
				int iLen = list.getPropertyCount();
				for (int i=0; i<iLen;i++)
				{
					appSummaries.add(soapToAppSummary((SoapObject)(list.getProperty(i))));
				}
				appList.setAppSummary(appSummaries.toArray(new AppSummary[0]));
			}

			timer.milestone("Build Data!!!");
			timer.stop();
			return appList;	

		}
		catch (SoapFault ex)
		{
			throw serviceException(ex);
		}
		catch (ConnectException ex)
		{
			throw connectException(ex);
		}
		catch (XmlPullParserException ex)
		{
			throw xmlException(ex);
		}
		catch (Exception ex)
		{
			throw otherException(ex);
		}
	}


		/**
		 * This builds a summary from one list entry. Missing fields become nulls through the
		 * property helpers.
		 */
		private AppSummary soapToAppSummary(SoapObject appSummary)
		throws FindAppsException
		{
			return new AppSummary(
					stringProperty(appSummary,"id"),
					stringProperty(appSummary,"title"),
					stringProperty(appSummary,"summary"),
					byteArrayProperty(appSummary,"appIcon"),
					calendarProperty(appSummary,"lastModifiedTime"),
					doubleProperty(appSummary,"averageRating")
			);
		}

		public AppDetail getAppDetail (
				AccountTokenInfo accountTokenInfo,
				String appId,
				String locale)
		throws FindAppsException
		{
			timer.start("AppDiscoveryWebService.getAppDetail");
			timer.info("starting AppDiscoveryWebService.getAppDetail");
			try
			{
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
				envelope.bodyOut = new SoapObject(primaNs,SRVAPI_GET_APP_DETAIL)
				.addProperty("accountTokenInfo", accountTokenInfoToSoap(accountTokenInfo))
				.addProperty("appEntryId", appId)
				.addProperty("locale",locale);

				timer.milestone("after new SoapObject");
				ht.call(null, envelope);
				timer.milestone("after ht.call");
				dumpSoap();
				SoapObject result = (SoapObject)envelope.getResponse();
				if(null == result)
				{
					return null;
				}
				timer.stop();
				return soapToAppDetails(result);
			}
			catch (SoapFault ex)
			{
				throw serviceException(ex);
			}
			catch (ConnectException ex)
			{
				throw connectException(ex);
			}
			catch (XmlPullParserException ex)
			{
				throw xmlException(ex);
			}
			catch (Exception ex)
			{
				throw otherException(ex);
			}
		}


		/**
		 * The image fields are Base64 text that is decoded to bytes. Date fields must use the
		 * format accepted by calendarFromString, or the whole conversion fails with a
		 * FindAppsException.
		 */
		private AppDetail soapToAppDetails(SoapObject appDetail)
		throws FindAppsException
		{
			return new AppDetail(
					stringProperty(appDetail,"id"),
					stringProperty(appDetail,"title"),
					stringProperty(appDetail,"summary"),
					stringProperty(appDetail,"description"),
					stringProperty(appDetail,"creator"),
					stringProperty(appDetail,"appLocation"),
					doubleProperty(appDetail,"averageRating"),
					longProperty(appDetail,"userRating"),
					calendarProperty(appDetail,"creationTime"), 
					calendarProperty(appDetail,"lastModifiedTime"), 
					longProperty(appDetail,"cntRating"),
					longProperty(appDetail,"cntComments"),
					stringProperty(appDetail,"tagString"),
					byteArrayProperty(appDetail,"appScaledImage1"),
					byteArrayProperty(appDetail,"appScaledImage2"),
					byteArrayProperty(appDetail,"appScaledImage3"),
					longProperty(appDetail,"cntDownloads"),
					stringProperty(appDetail,"locale"),
					byteArrayProperty(appDetail,"appImage"),
					stringProperty(appDetail,"homeURL"),
					stringProperty(appDetail,"version"),
					longProperty(appDetail,"appSize")
					);
		}

		public ImageData[] getAppImages(String appId)
		throws FindAppsException
		{
			timer.start("AppDiscoveryWebService.getAppImages");
			timer.info("starting AppDiscoveryWebService.getAppImages");
			System.out.println("getAppImages("+appId+")");
			try
			{
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
				envelope.bodyOut = new SoapObject(primaNs, SRVAPI_GET_APP_IMAGES)
				.addProperty("appEntryId", appId)
				.addProperty("imageNumbers", null);

				timer.milestone("after new SoapObject");
				ht.call(null, envelope);
				timer.milestone("after ht.call");
				dumpSoap();
				SoapObject result = (SoapObject)envelope.getResponse();
				if(null == result)
				{
					return null;
				}
				List<ImageData> appImages = new ArrayList<ImageData>();

				// The response has one entry per image slot. Only the first two slots are read
				// here, and each slot's first child is its Base64 data.
				SoapObject list = (SoapObject)result.getProperty(0);
				SoapPrimitive image1 = (SoapPrimitive)list.getProperty(0);
				// A slot without data is skipped, so the returned array can be shorter than two
				// and no longer keeps slot positions.
				if(null != image1)
				{
					appImages.add(new ImageData(soapToByteArray(image1.toString())));

				}
				list = (SoapObject)result.getProperty(1);
				SoapPrimitive image2 = (SoapPrimitive)list.getProperty(0);
				if(null != image2)
				{
					appImages.add(new ImageData(soapToByteArray(image2.toString())));
				}
				ImageData[] images=appImages.toArray(new ImageData[0]);
				timer.stop();
				return images;
			}
			catch (SoapFault ex)
			{
				throw serviceException(ex);
			}
			catch (ConnectException ex)
			{
				throw connectException(ex);
			}
			catch (XmlPullParserException ex)
			{
				throw xmlException(ex);
			}
			catch (Exception ex)
			{
				throw otherException(ex);
			}
		}


		public ImageData[] getOriginalImages(String appId, int[] imageId)
		throws FindAppsException
		{
			timer.start("AppDiscoveryWebService.getOriginalImages");
			timer.info("starting AppDiscoveryWebService.getOriginalImages");
			try
			{
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
				envelope.bodyOut = new SoapObject(primaNs,SRVAPI_GET_ORIGINAL_IMAGES)
				.addProperty("appEntryId", appId)
				.addProperty("imageNumbers",imageIdsToSoap(imageId));

				timer.milestone("after new SoapObject");
				ht.call(null, envelope);
				timer.milestone("after ht.call");
				dumpSoap();
				SoapObject result = (SoapObject)envelope.getResponse();
				if(null == result)
				{
					return null;
				}
				List<ImageData> appImages = new ArrayList<ImageData>();
				// One entry per returned image slot is read. Slots without data are skipped, so
				// the result indexes do not necessarily match the requested imageId order.
				for(int ind=0;ind<result.getPropertyCount(); ind++)
				{
					SoapObject list = (SoapObject)result.getProperty(ind);
					SoapPrimitive image = (SoapPrimitive)list.getProperty(0);
					if (null != image)
					{
						appImages.add(new ImageData(soapToByteArray(image.toString())));
					}
				}

				ImageData[] images = appImages.toArray(new ImageData[0]);
				timer.stop();
				return images;

			}
			catch (SoapFault ex)
			{
				throw serviceException(ex);
			}
			catch (ConnectException ex)
			{
				throw connectException(ex);
			}
			catch (XmlPullParserException ex)
			{
				throw xmlException(ex);
			}
			catch (Exception ex)
			{
				throw otherException(ex);

			}
		}

		private SoapObject imageIdsToSoap(int[] imageNums)
		{
			SoapObject o = new SoapObject(primaNs, "imageNumbers");
			for (int i=0; i<imageNums.length; i++)
			{
				// Every entry uses the same element name "int", giving an array of repeated <int>
				// children in the given order. An empty input array yields an empty imageNumbers
				// element.
				addProperty(o, "int", imageNums[i]);
			}
			return o;
		}

		public UserRating getUserCommentsForAUser (
				String appId,
				AccountTokenInfo accountTokenInfo
		)
		throws FindAppsException
		{
			timer.start("AppDiscoveryWebService.getUserCommentsForAUser");
			timer.info("starting AppDiscoveryWebService.getUserCommentsForAUser");
			try
			{
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soapVersion);
				envelope.bodyOut = new SoapObject(primaNs, SRVAPI_GET_THE_USER_RATING)
				.addProperty("appEntryId", appId)
				.addProperty("accountTokenInfo", accountTokenInfoToSoap(accountTokenInfo))
				.addProperty("startPosition", 0)
				.addProperty("count", 1);

				timer.milestone("after new SoapObject");
				ht.call(null, envelope);
				timer.milestone("after ht.call()");
				dumpSoap();

				SoapObject result = (SoapObject) envelope.getResponse();
				// This default is replaced when a rating exists. If no rating exists, null is
				// returned rather than this empty object.
				UserRating theRating = new UserRating();

				if(null != result)
				{
					int iLen = result.getPropertyCount();
					// A result with no children means the user has not rated this app, and this is
					// reported as null.
					if (iLen > 0)
					{
						theRating = soapToUserRating((SoapObject) result.getProperty(0));
						timer.stop();
						return theRating;
					}
				}

				timer.stop();
				return null;
			}
			catch (SoapFault ex)
			{
				throw serviceException(ex);
			}
			catch (ConnectException ex)
			{
				throw connectException(ex);
			}
			catch (XmlPullParserException ex)
			{
				throw xmlException(ex);
			}
			catch (Exception ex)
			{
				throw otherException(ex);
			}
		}
}
