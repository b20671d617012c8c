/*
 * Collects LinkedIn contacts from a streamed members XML document through SAX callbacks and turns
 * each member element into a LinkedInContact. startElement and endElement share a per-member map
 * of field values, a queue of e-mail contact points and a tag stack that tells direct children of
 * a member apart from nested elements. The closing member tag hands that state to
 * updateOrCreateContact, which reuses a stored contact with the same remote id or builds a new
 * one. Database errors are held until getResults, which also refuses to return until the closing
 * members tag has been seen.
 */
package com.belraria.pimsync.transports;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.LinkedInContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkedInContactParser extends DefaultSAXHandler	{
    private static final ServiceLogger logger = new ServiceLogger(LinkedInContactParser.class.getName());
    
    private static final String MEMBERS     = "members";
    private static final String MEMBER      = "member";
    private static final String UID         = "id";
    private static final String FIRST_NAME  = "first-name";
    private static final String LAST_NAME   = "last-name";
    private static final String EMAIL       = "email-address";
    private static final String PIC         = "picture-url";
    private static final String PROFILE_UPDATE_TIME = "last-modified-timestamp";
    private static final String POSITION    = "position";
    private static final String POSITION_COMPANY_NAME = "name";
    private static final String POSITION_TITLE = "title";
    
    private List<LinkedInContact>   contacts;
    /**
     * Text of the most recently opened element. A fresh buffer is made at every start tag, so a
     * parent's text before its first child is dropped and leaf elements hold only their own text.
     */
    private StringBuffer            buffer = null;
    private Map<String, String>     contactHash;
    /**
     * Largest last-modified timestamp among parsed members; it stays null when no member carried
     * one.
     */
    private Long                    maxUpdateTime;
    /**
     * SAX callbacks cannot throw ActiveRecordException, so a failure is kept here and rethrown by
     * getResults; a later failure replaces an earlier one.
     */
    private ActiveRecordException   cachedARException = null;
    /**
     * E-mail contact points of the member being parsed, replaced at every opening member tag.
     */
    private List<ContactPoint>      queuedContactPoints = null;

    // XML Parser state traffic cop stuff
    private ArrayList<String>       tagStack;
    private boolean                 positionMode = false; // are we in a <position> element yet
    private boolean                 hasPosition = false;  // have we already seen a <position> element this entry
    private boolean                 finishedParsing = false;// <members> encountered, we're done parsing
    
    public LinkedInContactParser()  {
        contacts = new ArrayList<LinkedInContact>();
    }
    
    /**
     * A cached database error is thrown first, then an IOException if the closing members tag
     * never arrived, so a truncated document is not returned as a complete list.
     */
    public List<LinkedInContact> getResults() throws ActiveRecordException, IOException {
        if (null != cachedARException)
            throw cachedARException;
        
        if (!finishedParsing)
            throw new IOException("Linkedin: parser did not finish parsing the XML document");
        return contacts;
    }
    
    public Long getMaxUpdateTime()  {
        return maxUpdateTime;
    }

    @Override
    public void startElement(String elementName, Attribute[] attributes) {
        // Each member starts with empty state. The tag stack is created only here, so elements
        // before the first member, including the members root, are never pushed.
        if (elementName.equals(MEMBER)) {
            contactHash = new HashMap<String, String>();
            queuedContactPoints = new ArrayList<ContactPoint>();
            tagStack = new ArrayList<String>();
            positionMode = false;
            hasPosition = false;
        }   else if (elementName.equals(POSITION) && !hasPosition)  {
            // Only the first position of a member is read: once hasPosition is set, a second
            // position opening tag leaves positionMode false.
            positionMode = true;
        }

        if (null != tagStack)   {
            tagStack.add(elementName);
        }
        buffer = new StringBuffer();
    }
 
    public void characters(char[] charArray, int start, int length) {
        buffer.append(charArray, start, length);
    }
 
    @Override
    public void endElement(String elementName) {
        boolean isFirstLevelElement = false;

        // check and see if the current position in the tagStack would indicate that we're 
        // parsing an element that's a direct child of the <member> element
        if (null != tagStack && tagStack.size() > 0)    {
            tagStack.remove(tagStack.size() - 1); // remove this element

            // Pop then peek. For stack [member, first-name], closing first-name leaves [member],
            // so it is a direct child; for [member, position, title] the peek finds position
            // instead.
            if (tagStack.size() > 0)    {
                String previousTag = tagStack.get(tagStack.size() - 1); // peek at last element
                if (null != previousTag && previousTag.equals(MEMBER))   {
                    isFirstLevelElement = true;
                }
            }
        }


        // Branch order matters: while positionMode is set, position children go to the position
        // branch and never reach the direct-child check.
        if (elementName.equals(MEMBER)) {
            try {
                updateOrCreateContact();
            } catch (ActiveRecordException e) {
                e.printStackTrace();
                logger.warning("LinkedIn: There was a problem updating or creating this record");
                // The failed member is not added to contacts, since updateOrCreateContact appends
                // only at its end.
                cachedARException = e;
            }
        }   else if (elementName.equals(MEMBERS))   {
            finishedParsing = true;
        }   else if (positionMode)    {
            // Only name and title inside the first position are stored, under the map keys that
            // updateOrCreateContact reads for company and job title.
            if (!hasPosition && (elementName.equals(POSITION_COMPANY_NAME) || elementName.equals(POSITION_TITLE))) {
                // if we're in position mode and haven't already encountered a position entry,
                // then handle that data
                contactHash.put(elementName, buffer.toString());
            }
            if (elementName.equals(POSITION))   {
                // terminate position parsing.  we don't handle multiple positions
                positionMode = false;
                hasPosition = true;
            }
        }   else if (isFirstLevelElement)  {
            // These fields are taken only at the first level, so same-named nested elements cannot
            // overwrite them; other direct children are ignored.
            if (elementName.equals(UID) || elementName.equals(FIRST_NAME) || elementName.equals(LAST_NAME) ||
                elementName.equals(PIC) || elementName.equals(PROFILE_UPDATE_TIME)) {
                contactHash.put(elementName, buffer.toString());
            }   
            else if (elementName.equals(EMAIL))   {
                String emailStr = buffer.toString();
                if (null != emailStr)   {
                    // Every first-level email element queues its own contact point, so a member
                    // with two addresses gets two.
                    EmailAddress email = new EmailAddress();
                    email.setValue(emailStr);
                    queuedContactPoints.add(email);
                }
            }
        }
    }

    /**
     * Merges the current member's collected values into a contact. Absent keys leave the existing
     * value untouched, so a stored contact keeps fields the document omits.
     */
    private void updateOrCreateContact() throws ActiveRecordException    {
        LinkedInContact currentContact = null;
        String remoteContactId = contactHash.get(UID);
        if (null != remoteContactId)  { // try to find existing contact
            // The lookup reads stored records only, so two members with the same id in one
            // document produce two list entries.
            currentContact = ActiveRecord.findFirst(Sql.all(LinkedInContact.class).where("remoteContactId = ?", remoteContactId));
            if (currentContact == null) {
                currentContact = new LinkedInContact();
                currentContact.setRemoteContactId(remoteContactId);
            }
        }   else    { // this is a new contact
            // Without an id no stored record can be matched, so a fresh contact is created with
            // its optional fields explicitly nulled.
            currentContact = new LinkedInContact();
            currentContact.setFirstName(null);
            currentContact.setLastName(null);
            currentContact.setPicSquareUrl(null);
            currentContact.setCompanyName(null);
            currentContact.setJobTitle(null);
        }
        
        // non-null values are "set" over the current value for the property
        String firstName = contactHash.get(FIRST_NAME);
        if (null != firstName)  {
            currentContact.setFirstName(firstName);
        }
        
        String lastName = contactHash.get(LAST_NAME);
        if (null != lastName)   {
            currentContact.setLastName(lastName);
        }
        
        String pic = contactHash.get(PIC);
        if (null != pic) {
        	// An empty picture value is skipped; a non-empty one is accepted only with an http or
        	// https prefix, otherwise it is logged and the old picture kept.
        	if (pic.length() > 0) {
        		if (pic.startsWith("http://") || pic.startsWith("https://"))
        			currentContact.setPicSquareUrl(pic);
        		else
        			logger.warning("LinkedIn: unexpected '" + PIC + "' value: " + pic);
        	}
        }
        
        String positionCompany = contactHash.get(POSITION_COMPANY_NAME);
        if (null != positionCompany)    {
            currentContact.setCompanyName(positionCompany);
        }
        
        String positionTitle = contactHash.get(POSITION_TITLE);
        if (null != positionTitle)  {
            currentContact.setJobTitle(positionTitle);
        }

        String updateTimeStr = contactHash.get(PROFILE_UPDATE_TIME);
        if (null != updateTimeStr)  {
            // Keeps the running maximum across members: timestamps 1000, 3000, 2000 leave
            // maxUpdateTime at 3000. A non-numeric value throws NumberFormatException, which is
            // not caught here.
            Long updateTime = Long.valueOf(updateTimeStr);
            if (null == maxUpdateTime)  {
                maxUpdateTime = updateTime;
            }   else if (updateTime > maxUpdateTime)   {
                maxUpdateTime = updateTime;
            }
        }
        
        // setQueuedContactPoints is not called for a member without e-mail addresses.
        if (queuedContactPoints.size() > 0) {
            currentContact.setQueuedContactPoints(queuedContactPoints);
        }
        
        // Contacts are appended in document order, one per closing member tag that reaches this
        // line.
        contacts.add(currentContact);
    }
}
