package com.belraria.pim;

import com.belraria.oasis.util.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing the EAS time zone structure
 *  
 * struct REGTZ
 * {
 *   +0000 32-bit signed integer -> bias
 *   +0004 32 Tchar string -> StandardName
 *   +0068 8 16-bit integers -> StandardDate -> wYear, wMonth, wDayOfWeek, wDay, wHour, wMinute, wSecond, wMilliseconds
 *   +0084 32-bit signed integer -> StandardBias
 *   +0088 32 Tchar string -> DayLightName
 *   +0152 8 16-bit integers -> DaylightDate -> wYear, wMonth, wDayOfWeek, wDay, wHour, wMinute, wSecond, wMilliseconds
 *   +0168 32-bit signed integer -> DayLightBias
 * } 
 *
 */
public class EasTimezone {
	/**
	 * Both caches are static, so they are shared by all instances. Keys are the Base64 encoding
	 * held by the instance.
	 */
	private static final transient HashMap<String,TimeZone> timezoneCache = new HashMap<String,TimeZone>();
	private static final transient HashMap<String,String>	timezoneIDCache = new HashMap<String,String>();
	
	// Base values
    public int bias;
    public String standardName;
    public int standardBias;
    public int sYear;
    public int sMonth;
    public int sDayOfWeek;
    public int sDay;
    public int sHour;
    public int sMinute;
    public int sSecond;
    public int sMillis;
    public String daylightName;
    public int daylightBias;
    public int dYear;
    public int dMonth;
    public int dDayOfWeek;
    public int dDay;
    public int dHour;
    public int dMinute;
    public int dSecond;
    public int dMillis;
    private String base64Encoded; // cached encoding
    private String id; // cached ID

    /**
     * Construct this EasTimezone instance from an encoded Base64 binary timezone string,
     * or from a time zone ID if the string is short.
     *
     * TransitionDate uses slightly customized structure which is x years , x months in,
     * dayInWeek with range of 0 to 6 (0=sunday) , 1-5 occurrences of that day during month.
     */
    public EasTimezone(String timezone) {
    	base64Encoded = timezone;
    	// Longer strings are taken as Base64 of the 172-byte structure, which encodes to 232
    	// characters. Shorter ones are taken as zone IDs.
    	if (timezone.length() > 200) { // check if it is base64 or not
		    byte[] timezoneBytes = Base64.decode(timezone);
		
		    ByteBuffer bb = ByteBuffer.wrap(timezoneBytes);
		    // Fields are read in the struct order shown above, so this order must match
		    // getEncodedTimeZone.
		    bb.order(ByteOrder.LITTLE_ENDIAN);
		    bias = bb.getInt();
		    id = null;
	
		    // Standard / daylight name fields
		    standardName = get32CharString(bb);
		    sYear = (int)bb.getShort();
		    sMonth = (int)bb.getShort();
		    sDayOfWeek = (int)bb.getShort();
		    sDay = (int)bb.getShort();
		    sHour = (int)bb.getShort();
		    sMinute = (int)bb.getShort();
		    sSecond = (int)bb.getShort();
		    sMillis = (int)bb.getShort();
		    standardBias = bb.getInt();
		
		    daylightName = get32CharString(bb);
		    dYear = (int)bb.getShort();
		    dMonth = (int)bb.getShort();
		    dDayOfWeek = (int)bb.getShort();
		    dDay = (int)bb.getShort();
		    dHour = (int)bb.getShort();
		    dMinute = (int)bb.getShort();
		    dSecond = (int)bb.getShort();
		    dMillis = (int)bb.getShort();
		    daylightBias = bb.getInt();
		
		    // Only zones with daylight saving have their Nth-weekday occurrence replaced by an
		    // actual day of month, computed for the current year.
		    if (daylightBias != 0) {
		    	// Format expects for DayOfWeek: 0 = Sunday, ..., 6 = Saturday.
		    	sDay = computeTimezoneDayOfMonth(sMonth, sDay, sDayOfWeek);
		    	dDay = computeTimezoneDayOfMonth(dMonth, dDay, dDayOfWeek);
		    }
    	} else { // conversion from Java TimeZone id to EasTimezone
            // Transitions are taken relative to the current instant, so the result depends on when
            // this runs.
            long millis = new DateTime().getMillis();
            DateTimeZone zone;
            try {
                zone = DateTimeZone.forID(timezone);
            } catch (IllegalArgumentException e) {
                zone = null;
            }
            if (zone == null) {
                // An unknown ID falls back to the JVM default zone.
                zone = DateTimeZone.getDefault();
            }
            this.id = timezone;
            this.base64Encoded = null;
            // Bias is in minutes with the sign inverted, e.g. UTC-5 gives an offset of -18000000
            // ms and a bias of 300.
            bias = -(zone.getOffset(millis) / 60000);
            DateTime standardTrans;
            DateTime dlTrans;
            if (zone.isStandardOffset(millis)) {
                standardTrans = new DateTime(zone.previousTransition(millis));
                standardName = zone.getName(millis);
                standardBias = 0;
                
                dlTrans = new DateTime(zone.nextTransition(millis));
                daylightName =  zone.getName(dlTrans.getMillis());
                // Example: bias 300 and a daylight offset of UTC-4 give -(-240) - 300 = -60.
                daylightBias = -(zone.getOffset(dlTrans.getMillis()) /1000) /60 - bias;
            } else {
                dlTrans = new DateTime(zone.previousTransition(millis));
                daylightName = zone.getName(millis);
                daylightBias = bias - (-(zone.getOffset(dlTrans.getMillis()) /1000) /60);
                // In daylight time the current offset includes the saving, so bias is moved back
                // by daylightBias.
                bias = bias - daylightBias;
                
                standardTrans = new DateTime(zone.nextTransition(millis));
                standardName =  zone.getName(standardTrans.getMillis());
                standardBias = 0;
            }

            sYear = 0;
            sMonth = standardTrans.getMonthOfYear();
            sDayOfWeek = standardTrans.getDayOfWeek();
            // Joda-Time numbers Sunday as 7, while this structure uses 0 to 6 with Sunday as 0.
            sDayOfWeek = (sDayOfWeek == 7 ? 0 : sDayOfWeek);
            sDay = getWeekOfMonth(standardTrans);
            // With daylightBias -60 the hour moves up by 1 and the minute is unchanged, since -60
            // % 60 is 0.
            sHour = standardTrans.getHourOfDay() - daylightBias / 60;
            sMinute = standardTrans.getMinuteOfHour() - daylightBias % 60;
            // A minute of 59 is rounded up to the next full hour.
            if (sMinute == 59) {
                sHour++;
                sMinute = 0;
            }
            sSecond = 0;
            sMillis = 0;

            dYear = 0;
            dMonth = dlTrans.getMonthOfYear();
            dDayOfWeek = dlTrans.getDayOfWeek();
            dDayOfWeek = (dDayOfWeek == 7 ? 0 : dDayOfWeek);
            dDay = getWeekOfMonth(dlTrans);
            dHour = dlTrans.getHourOfDay();
            dMinute = dlTrans.getMinuteOfHour();
            if (dMinute == 59) {
                dHour++;
                dMinute = 0;
            }
            dSecond = 0;
            dMillis = 0;
    	}
    }
    
    // Converts an Nth-occurrence-of-weekday rule (e.g. first Sunday of November) into a day of month for the current year
    private int computeTimezoneDayOfMonth(int month, int occurrence, int day) {
    	DateTime runTime = new DateTime();
    	DateTime dt = new DateTime(runTime.getYear(), month, 1, 0, 0, 0, 0);
    	if (day == 0) day = 7;
    	occurrence--;
    	if (dt.getDayOfWeek() != day) {
    		// Not on the first occurrence, advance until we find the next day X then count the Nth one.
    		int dayShift = 0;
    		while ( dayShift < 7 &&  dt.getDayOfWeek() != day ) {
    			dt = dt.plusDays(1);
    			dayShift++;
    		}
    	}
    	dt = dt.plusWeeks(occurrence);
    	if (dt.getMonthOfYear() != month) {
    		dt = dt.minusWeeks(1);
    	}
    	return dt.getDayOfMonth();
    }

    /**
     * sMillis and dMillis are milliseconds of the day, split into fields, e.g. 7200000 gives
     * 02:00:00.000. Note that sDay comes before sDayOfWeek in the arguments.
     */
    public EasTimezone(int bias, String standardName, int standardBias, int sYear, int sMonth, int sDay, int sDayOfWeek, int sMillis, String daylightName, int daylightBias, int dYear, int dMonth, int dDay, int dDayOfWeek, int dMillis) {
    	base64Encoded = null;
    	this.bias = bias;

        // Standard / daylight name fields
        this.standardName = standardName;
        this.standardBias = standardBias;
        this.sYear = sYear;
        this.sMonth = sMonth;
        this.sDayOfWeek = sDayOfWeek;
        this.sDay = sDay;
        LocalTime standardTime = LocalTime.fromMillisOfDay(sMillis);
        this.sHour = standardTime.getHourOfDay();
        this.sMinute = standardTime.getMinuteOfHour();
        this.sSecond = standardTime.getSecondOfMinute();
        this.sMillis = standardTime.getMillisOfSecond();

        this.daylightName = daylightName;
        this.daylightBias = daylightBias;
        this.dYear = dYear;
        this.dMonth = dMonth;
        this.dDayOfWeek = dDayOfWeek;
        this.dDay = dDay;
        LocalTime daylightTime = LocalTime.fromMillisOfDay(dMillis);
        this.dHour = daylightTime.getHourOfDay();
        this.dMinute = daylightTime.getMinuteOfHour();
        this.dSecond = daylightTime.getSecondOfMinute();
        this.dMillis = daylightTime.getMillisOfSecond();
    }

    public String getEncodedTimeZone() {
        if (base64Encoded == null) {
	        // Size is 4 + 64 + 16 + 4 + 64 + 16 + 4 = 172 bytes, matching the REGTZ layout.
	        ByteBuffer bb = ByteBuffer.allocate(4 + 32*2 + 8*2 + 4 + 32*2 + 8*2 + 4);
	        bb.order(ByteOrder.LITTLE_ENDIAN);
	
	        bb.putInt(bias);
	        // Names are cut at 32 UTF-16 units and padded with zero chars to a fixed 64 bytes.
	        for (int i=0; i < 32; ++i) {
	            if (i < standardName.length()) {
	                bb.putChar(standardName.charAt(i));
	            } else {
	                bb.putShort((short)0);
	            }
	        }
	        bb.putShort((short)sYear);
	        bb.putShort((short)sMonth);
	        bb.putShort((short)sDayOfWeek);
	        bb.putShort((short)sDay);
	        bb.putShort((short)sHour);
	        bb.putShort((short)sMinute);
	        bb.putShort((short)sSecond);
	        bb.putShort((short)sMillis);
	        bb.putInt(standardBias);
	
	        for (int i=0; i < 32; ++i) {
	            if (i < daylightName.length()) {
	                bb.putChar(daylightName.charAt(i));
	            } else {
	                bb.putShort((short)0);
	            }
	        }
	        bb.putShort((short)dYear);
	        bb.putShort((short)dMonth);
	        bb.putShort((short)dDayOfWeek);
	        bb.putShort((short)dDay);
	        bb.putShort((short)dHour);
	        bb.putShort((short)dMinute);
	        bb.putShort((short)dSecond);
	        bb.putShort((short)dMillis);
	        bb.putInt(daylightBias);
	
	        base64Encoded = Base64.encodeBytes(bb.array(), 8);
        }
        
        return base64Encoded;
    }

    /**
     * The whole lookup and build runs under the cache lock, so each distinct key builds its zone
     * once.
     */
    public TimeZone getTimeZone() {
    	synchronized (timezoneCache) {
    	    
	    	// Check if already built and cached
	    	TimeZone timezone = timezoneCache.get(getEncodedTimeZone());
	    	
	    	if (timezone != null) {
	    	    return timezone;
	    	}
	    	
	    	timezone = null;
	    	
	        int dmillisofday =
	            (dHour * 60 * 60 * 1000) +
	            (dMinute * 60 * 1000) +
	            (dSecond * 1000) +
	            dMillis;
	        int smillisofday =
	            (sHour * 60 * 60 * 1000) +
	            (sMinute * 60 * 1000) +
	            (sSecond * 1000) +
	            sMillis;
	        // Without daylight saving the zone is a fixed offset. Otherwise a SimpleTimeZone is
	        // built with savings of |daylightBias| minutes.
	        if (daylightBias == 0) {
	            timezone = DateTimeZone.forOffsetMillis(-(bias * 60 * 1000)).toTimeZone();
	        } else {
	        	timezone = new SimpleTimeZone(
		                  -(bias * 60 * 1000),
		                  "custom-EAS",
		                  dMonth-1, dDay, 0, dmillisofday,
		                  sMonth-1, sDay, 0, smillisofday,
		                  Math.abs(daylightBias) * 60 * 1000 );
	        }
	        if (timezone != null) {
	            timezoneCache.put(base64Encoded, timezone);
	        }

	        return timezone;
    	}
    }

    /**
     * Always consumes exactly 32 chars (64 bytes) and drops zero chars, so the buffer position
     * stays aligned.
     */
    private String get32CharString(ByteBuffer bb) {
        StringBuffer sb = new StringBuffer(32);
        for (int i=0; i < 32; ++i) {
	        char ch = bb.getChar();
	        if (ch != 0) {
	            sb.append(ch);
	        }
        }
	    return sb.toString();
    }

    /**
     * Return a JSONObject of the the EAS time zone information
     * @return a JSONObject of the the EAS time zone information
     * @throws JSONException in case of a JSON interface error
     */
    public JSONObject getJSONObject() throws JSONException {
	    JSONObject jTZ = new JSONObject();
	    jTZ.put("bias", bias);

	    jTZ.put("standardName", standardName);
	    jTZ.put("standardYear", sYear);
	    jTZ.put("standardMonth", sMonth);
	    jTZ.put("standardDayOfWeek", sDayOfWeek);
	    jTZ.put("standardDay", sDay);
	    jTZ.put("standardHour", sHour);
	    jTZ.put("standardMinute", sMinute);
	    jTZ.put("standardSecond", sSecond);
	    jTZ.put("standardMillis", sMillis);
	    jTZ.put("standardBias", standardBias);

	    jTZ.put("daylightName", daylightName);
	    jTZ.put("daylightYear", dYear);
	    jTZ.put("daylightMonth", dMonth);
	    jTZ.put("daylightDayOfWeek", dDayOfWeek);
	    jTZ.put("daylightDay", dDay);
	    jTZ.put("daylightHour", dHour);
	    jTZ.put("daylightMinute", dMinute);
	    jTZ.put("daylightSecond", dSecond);
	    jTZ.put("daylightMillis", dMillis);
	    jTZ.put("daylightBias", daylightBias);
	    
	    return jTZ;
    }

    /*
     * Determines what week of the month the given day falls during
     */
    private int getWeekOfMonth(DateTime dt) {
        int d = dt.getDayOfMonth();
        int m = dt.getMonthOfYear();
    	LocalDate ld = dt.toLocalDate();
    	ld = ld.minusDays(d - 1);
    	int weekOffset = 7 - ld.getDayOfWeek();
    	int weekNum = 0;
    	ld = ld.plusDays(weekOffset);
    	while (d >= ld.getDayOfMonth() && ld.getMonthOfYear() == m) {
    		weekNum++;
    		ld = ld.plusWeeks(1);
    	}
    	if (weekNum <= 0) {
    		return 1;
    	} else if (weekNum >= 4) {
    		return 5;
    	}
		return weekNum;
    }

    /**
     * Return a TimeZone ID for this EAS timezone.  Note that the ID may be ambiguous
     * if there are multiple time zone IDs with the same base time offset
     *
     * @return the time zone ID
     */
    public String getTimeZoneID() {
        // Lookup order is the stored ID, then the cache, then the zone file, then the JVM default.
        String java;

        if (id != null) {
            return id;
        }

        java = timezoneIDCache.get(base64Encoded);
        if (java != null) {
            return java;
        }

        try {

            // read in the JSON time zone database file
            StringBuffer fileData = new StringBuffer(100000);
            BufferedReader reader = new BufferedReader(new FileReader("/usr/palm/ext-timezones.json"));
            char[] buf = new char[100000];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                fileData.append(buf, 0, numRead);
            }
            reader.close();

            // Parse and find the preferred zone for this offset
            String stringData = fileData.toString();
            JSONObject timezones = new JSONObject(stringData);
            JSONArray  TZList = timezones.getJSONArray("timeZone");
            for (int i = 0; i < TZList.length(); i++) {
                JSONObject TZentry = TZList.getJSONObject(i);
                // The first entry marked preferred whose offset equals -bias wins. Daylight rules
                // are not compared.
                if (TZentry.getInt("offsetFromUTC") == -bias) {
                    if (TZentry.getBoolean("preferred") != false) {
                        this.id = TZentry.getString("ZoneID");

                        // update the cache
                        timezoneIDCache.put(base64Encoded, this.id);

                        return this.id;
                    }
                }
            }
        } catch (Exception e) {
            // error - return the default timezone
        }

        // Any read or parse failure, or no match, returns the default zone's ID. This result is
        // not cached.
        return DateTimeZone.getDefault().toString();
    }

}
