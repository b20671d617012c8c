package com.belraria.mail.eas;

import com.belraria.mail.MessageParseException;
import com.belraria.oasis.util.Base64;

import java.io.IOException;
import java.util.SimpleTimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used to parse Exchange message files (EAS messages)
 * to get data needed for our local database (such as body).
 */
public class EasParser {    
	public static SimpleTimeZone gmtTimeZone = new SimpleTimeZone(0, "GMT");
	
    public static String getTagValue(WbxmlParser xpp, String tag) throws XmlPullParserException, IOException {
    	int ev = xpp.next();
    	if (ev == XmlPullParser.TEXT) {
    		String txt = xpp.getText();
    		ev = xpp.next();
    		if (ev == XmlPullParser.END_TAG && xpp.getName().equals(tag)) {
        		return txt;
        	}
    		throw new XmlPullParserException("Incomplete tag: " + tag);
        } else if (ev == XmlPullParser.END_TAG && xpp.getName().equals(tag)) {
        	// Unlike the folder-sync version, an empty element yields "" and not null. Null means
        	// the next event was neither text nor this tag's end.
        	return "";
    	}
    	return null;
    }
    
    public static long EASDateTimeToLong(String date) {
    	// A '-' is taken as the extended format, e.g. "2009-01-01T10:00:00.000Z". Without one, a
    	// '.' selects the basic form with millis.
    	if (date.indexOf('-') == -1) {
    		// Basic date time format; unpunctuated (other than the "T")
    		if (date.indexOf('.') == -1) {
        		return ISODateTimeFormat.basicDateTimeNoMillis().parseMillis(date);
            } else {
            	return ISODateTimeFormat.basicDateTime().parseMillis(date);
            } 
    	} else {
    		return ISODateTimeFormat.dateTimeParser().parseMillis(date);
    	}
    }
    
    public static String longToEASDateTime(long longDate) {
    	return longToEASDateTime(longDate, true);
    }
    
    /** 
     * Converts a long datetime to an EAS tag datetime in the UTC timezone per MS-ASDTYPE spec
     * Can choose whether to generate ISO8601 extended format 
     * 
     * @param longDate the datetime in milliseconds
     * @param iso8601ExtendedFormat if true uses the ISO8601 extended format, if false uses the basic format without millis
     * 
     * @return a datetime conforming to the ISO8601 extended format in the UTC, if iso8601ExtendedFormat is true, or "basic date time no millis" format if false
     */
    public static String longToEASDateTime(long longDate, boolean iso8601ExtendedFormat) {
    	if (iso8601ExtendedFormat)
    		return ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).print(longDate);
    	else
    		return ISODateTimeFormat.basicDateTimeNoMillis().withZone(DateTimeZone.UTC).print(longDate);
    }

    public static String longToEASDateTimeUTC(long longDate) {
    	return ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).print(longDate);
    }

    /** Converts a long datetime to an EAS tag datetime, in the local timezone.
     */
    public static String longToEASDateTimeLocal(long longDate) {
    	// The local-zone time is cut to 23 characters (date, time and millis) and marked 'Z', so
    	// the result is labelled UTC without being converted to it.
    	return ISODateTimeFormat.dateTime().print(longDate).substring(0, 23) + 'Z';
    }

    /**
     * Writes back the stored properties that we don't modify when sending a modified contact or event,
     * in the same form that we received them. DTStamp is replaced by the current time.
     */
    
    public static void updateExtraCrap(WbxmlSerializer serializer, String crap) throws IOException {
        if (crap == null) return;
    	// The stored text is read as alternating property and value strings. A parse error stops
    	// output silently, but any Children or Categories element opened so far is still left
    	// unclosed.
    	DeprecatedImapParser parser = new DeprecatedImapParser(crap);
    	
    	boolean inChildren = false;
    	boolean inCategories = false;
    	
    	while (true) {
			try {
				if (parser.more()) {
			        String property = parser.readString();
			        String value = parser.readString();
			        if (property != null) {
			        	// Consecutive Child properties share one Children wrapper, and the wrapper
			        	// closes at the first other property. The same rule applies to Category
			        	// under Categories.
			        	if (inChildren && !property.equals("Child")) {
			        		serializer.wbxEnd("Children");
		                    inChildren = false;
			        	}
			        	if (inCategories && !property.equals("Category")) {
			        		serializer.wbxEnd("Categories");
		                    inCategories = false;
			        	}
			        	if (property.equals("DTStamp")) {
		                    // DTStamp always gets the current time in basic UTC form and not the
		                    // stored value.
		                    serializer.wbxText(property, longToEASDateTime(System.currentTimeMillis(), false));
		                } else {
		                	if (!inChildren && property.equals("Child")) {
		                		serializer.wbxStart("Children");
		                		inChildren = true;
			        		} else if (!inCategories && property.equals("Category")) {
			                	serializer.wbxStart("Categories");
		                		inCategories = true;
			        		}
		                	serializer.wbxText(property, value);
		                }
			        } else break;
				} else break;
			} catch (MessageParseException e) {
				return;
			}
    	}
    	if (inChildren) {
    		serializer.wbxEnd("Children");
    	}
    	if (inCategories) {
    		serializer.wbxEnd("Categories");
    	}
    }

    public static String parseBody12(WbxmlParser xpp) throws XmlPullParserException, IOException {
    	// Read the Data value of the Body element
          String name;
    	  // Stays "" if the Body has no Data element. It becomes null if Data is neither text nor
    	  // empty.
    	  String res = "";
          int type = xpp.next();
          do {
	          if (type == XmlPullParser.START_TAG) {
	              name = xpp.getName();
	    			if (name.equals("Data")) {
	    				res = getTagValue(xpp, name);
	    			}
              } else if (type == XmlPullParser.END_TAG) {
  	              name = xpp.getName();
      			  if (name.equals("Body")) {
      				  break;
      			  }
              }
	          type = xpp.next();
          } while (type != XmlPullParser.END_DOCUMENT);
          return res;
    }
    
    /**
     * Return the iCalendar uid from a EAS GlobalObjId
     * @param globalObjId the Base64-encoded GlobalObjId
     * @return the uid
     */
    public static String parseGlobalObjId(String globalObjId) {
    	String id;
    	byte[] tmp;
    	byte[] dec = Base64.decode(globalObjId);
    	// Only ids longer than 48 bytes are checked for the embedded text. Shorter ones go
    	// straight to the hex form.
    	if (dec.length > 48) {
    		// If the guid starts with text "vCal-Uid" we're OK
    		int idLen = dec.length - 40;
    		// The extra byte stays zero and ends up in the string built from tmp.
    		tmp = new byte[idLen + 1];
    		for (int i = 0, j = 40; i < idLen; i++, j++)
    			tmp[i] = dec[j];
    		id = new String(tmp);
    		if (id.startsWith("vCal-Uid")) {
    			// The text after byte 52 is the uid, minus its last byte. For example, 60 decoded
    			// bytes give an 8-byte copy and a 7-character id.
    			tmp = new byte[dec.length - 52];
    			int j = 0;
    			for (int i = 52; i < dec.length; i++)
        			tmp[j++] = dec[i];
    			id = new String(tmp, 0, tmp.length - 1);
    			return id;
    		}
    	}
    	
		// otherwise we return the entire guid in hex form (which needs to be used as the uid);
		// the bytes in the random digits portion of the guid are written as zeroes
		StringBuilder s = new StringBuilder();
		char c[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		int c1, c2;
		int j = 0;
		for (byte b : dec) {
			c1 = (b >> 4) & 0xF;
			c2 = b & 0xF;
			
			// j advances by 2 per byte, so j 32 to 39 covers decoded bytes 16 to 19. Each of those
			// is written as "00".
			if (j >= 32 && j <= 39) {
				// random digits portion of the guid, save as zeroes
				s.append('0');
				s.append('0');
			} else {
				s.append(c[c1]);
				s.append(c[c2]);
			}
			j += 2;
		}
		id = s.toString();
    	
    	return id;
    }

}
