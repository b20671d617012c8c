package com.belraria.pimsync.transports;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.pim.FacebookContact;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pimsync.PIMSyncService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FacebookParser converts the XML response from getInfo() into a more usable 
 * collection of objects.
 */
public class FacebookFriendParser extends DefaultSAXHandler {

    private static final ServiceLogger logger = PIMSyncService.instanceLogger;
        
    /** output XML element names */
    private static final String USER = "user";
    private static final String UID  = "uid";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME  = "last_name";
    private static final String NAME  = "name";
    private static final String BIRTHDAY = "birthday";
    private static final String PIC_BIG = "pic_big";
    private static final String PIC = "pic";
    private static final String PIC_SMALL = "pic_small";
    private static final String PIC_SQUARE = "pic_square";
    private static final String AFFILIATIONS = "affiliations";
    private static final String AFFILIATION = "affiliation";
    private static final String YEAR = "year";
    private static final String NID = "nid";
    private static final String PROFILE_UPDATE_TIME = "profile_update_time";
    private static final String TIMEZONE = "timezone";
    private static final String RELIGION = "religion";
    private static final String SEX = "sex";
    private static final String HOMETOWN = "hometown_location";
    private static final String MEETING_SEX = "meeting_sex";
    private static final String LOCATION = "current_location";
    private static final String EDUCATION = "education_history";
    private static final String STATUS = "status";
    private static final String TYPE = "type";
    
    /** location field values */
    private static final String CITY    = "city";
    private static final String STATE   = "state";
    private static final String COUNTRY = "country";
    private static final String ZIP     = "zip";
    private static final String MESSAGE = "message";

    private Location currentLoc = null;
    private Location hometownLoc = null;
    private FacebookContact currentFriend = null;

    private boolean parsingHometown = false;
    private boolean parsingCurrentLoc = false;
    private boolean parsingEducation = false;
    private boolean parsingAffiliations = false;

    private List<FacebookContact> friends = new ArrayList<FacebookContact>();

    // setup to collect character data inside element
    private StringBuilder buffer = null;
         

    /**
     * Return the parsed friends objects
     *
     * @return a List<FacebookContact> objects
     */
    public List<FacebookContact> getResults() {
        return friends;
    }

    /* (non-Javadoc)
     * @see com.belraria.parser.DefaultSAXHandler#startElement(java.lang.String, com.belraria.parser.Attribute[])
     */
    @Override
    public void startElement(String elementName, Attribute[] attributes) {
        if (elementName.equals(LOCATION)) {
            currentLoc = new Location();
            // Current location gets type 0. The hometown below gets type 2 with the label
            // "Hometown".
            currentLoc.setType(0);
            parsingCurrentLoc = true;
        }
        if (elementName.equals(HOMETOWN)) {
            hometownLoc = new Location();
            hometownLoc.setType(2, "Hometown");
            parsingHometown = true;
        }
        if (elementName.equals(EDUCATION)) {
            parsingEducation = true;
        }
        // we reset at startElement (here) to pickup nested elements (e.g. city)
        buffer = new StringBuilder();
    }

    /* (non-Javadoc)
     * @see com.belraria.parser.DefaultSAXHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] charArray, int start, int length) {
        buffer.append(charArray, start, length);
    }

    /* (non-Javadoc)
     * @see com.belraria.parser.DefaultSAXHandler#endElement(java.lang.String)
     */
    @Override
    public void endElement(String elementName) {
        // The uid starts each friend. It reuses the stored contact with that remote id when one
        // exists, so a later save updates it instead of duplicating it.
        if (elementName.equals(UID)) {
            // build out the friend object
            String idStr = buffer.toString();
            try {
                currentFriend = ActiveRecord.findFirst(
                        Sql.all(FacebookContact.class)
                        .where("remoteContactId = ?",new Object[]{idStr}));
                if (currentFriend == null) {
                    currentFriend = new FacebookContact();
                    currentFriend.setRemoteContactId(idStr);
                }
                // the friend's locations are read anew from this record
                currentFriend.getPhysicalAddresses().clear();
            } catch (ActiveRecordException e) {
                // On a lookup failure, currentFriend keeps whatever the previous user left in it,
                // and the fields that follow are written there.
                logger.warning("unable to find facebook contact, id=" + idStr, e);
            }
        } else if (elementName.equals(USER)) {
            // The same contact object can be added more than once if the lookup fails for a later
            // user.
            friends.add(currentFriend);

        } else if (elementName.equals(FIRST_NAME)) {
            currentFriend.setFirstName(buffer.toString());
        } else if (elementName.equals(LAST_NAME)) {
            currentFriend.setLastName(buffer.toString());
        } else if (elementName.equals(BIRTHDAY)) {
            // builds the LocalDate from a string that isn't in ISO yyyy-mm-dd format
            String val = buffer.toString();
            if ((val != null) && (val.length() > 0)) {
                LocalDate bday = localDateFromString(val);
                if (bday != null) {
                	currentFriend.setBirthday(bday);
                } else {
                    logger.warning("FB: unable to parse facebook birthday for " + 
                                   currentFriend.getFirstName() + " " + currentFriend.getLastName() + 
                                   ", val=" + buffer.toString());
                }
            }

        } else if (elementName.equals(PIC_BIG)) {
            String url = buffer.toString();
            if ((url != null) && (url.length() > 0)) {
                // Only http and https picture URLs are kept. Any other non-empty value is logged
                // and skipped.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    currentFriend.setPicBigUrl(url);
                } else {
                    logger.warning("FB: unexpected 'pic_big' value: " + url);
                }
            }
        } else if (elementName.equals(PIC_SQUARE)) {
            String url = buffer.toString();
            if ((url != null) && (url.length() > 0)) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    currentFriend.setPicSquareUrl(url);
                } else {
                    logger.warning("FB: unexpected 'pic_square' value: " + url);
                }
            }
        // handle location info
        } else if (elementName.equals(CITY)) {
            // City, state, country and zip go to whichever location wrapper is open. The current
            // location wins if both flags are set, and the value is dropped if neither is.
            if (parsingCurrentLoc) {
            	currentLoc.setCity(buffer.toString());
            }
            else if (parsingHometown) {
            	hometownLoc.setCity(buffer.toString());
            }
        } else if (elementName.equals(STATE)) {
            if (parsingCurrentLoc) {
            	currentLoc.setState(buffer.toString());
            }
            else if (parsingHometown) {
            	hometownLoc.setState(buffer.toString());
            }
        } else if (elementName.equals(COUNTRY)) {
            if (parsingCurrentLoc) {
            	currentLoc.setCountry(buffer.toString());
            }
            else if (parsingHometown) {
            	hometownLoc.setCountry(buffer.toString());
            }
        } else if (elementName.equals(ZIP)) {
            if (parsingCurrentLoc) {
            	currentLoc.setZipCode(buffer.toString());
            }
            else if (parsingHometown) {
            	hometownLoc.setZipCode(buffer.toString());
            }
        } else if (elementName.equals(MESSAGE)) {
        	// Any message element sets the status, whatever wrapper it sits in.
        	currentFriend.setStatus(buffer.toString());
        } else if (elementName.equals(STATUS)) {
        	// status wrapper element, its message is handled above
        } else if (elementName.equals(LOCATION)) {
            // Closing a location wrapper attaches its location to the friend and clears its flag so
            // later city or state fields are not routed to it. The education flag is never cleared here.
            parsingCurrentLoc = false;
            addLocation(currentLoc);
        } else if (elementName.equals(HOMETOWN)) {
            parsingHometown = false;
            addLocation(hometownLoc);
        }
        // else ignore element
    }

    private void addLocation(Location loc) {
        try {
            currentFriend.getPhysicalAddresses().push(loc);
        } catch (ActiveRecordException e) {
            logger.warning("unable to add facebook location, id=" + currentFriend.getRemoteContactId(), e);
        }
    }


    /**
     * transform 'May 25, 1976' or 'May 25' to a LocalDate
     */
    private static String[] MONTH_NAMES = { "January", "February", "March", "April", "May", "June", "July", 
        "August", "September", "October", "November", "December" };


    
    private LocalDate localDateFromString(String str) {
    	if(null == str || str.equals("")) {
    		return null;
    	}

    	// this regex pattern makes sure it conforms to an extremely loose 
    	//  definition of a date, basically (Month letter)(space)(number)(, | end of line) 
    	//   ( four digits or end of line)
        Pattern reg = Pattern.compile("([A-Z]{1}[a-z]+) ([0-9]{1,2})(, |$)([0-9]{4}|$)");
        Matcher matcher = reg.matcher(str);
        if(!matcher.find()) {
        	return null;
        }
        
        // Get the month from the array and add one since it's marked as 0-based
    	int month = (Arrays.asList(MONTH_NAMES).indexOf(matcher.group(1)) + 1);
    	int day = 0;
    	int year = 0;
    	try {
    		day = Integer.parseInt(matcher.group(2));
    		// With no year the group is empty and parseInt throws, leaving the year at 0 while the
    		// day already parsed is kept: "May 25" gives year 0, month 5, day 25.
    		year = Integer.parseInt(matcher.group(4));
    	} catch(NumberFormatException nfe) {
    		// no year given; the year stays 0
    	}

        return new LocalDate(year, month, day);
    }
}
