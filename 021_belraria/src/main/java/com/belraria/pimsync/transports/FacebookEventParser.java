package com.belraria.pimsync.transports;

import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.pim.FacebookEvent;
import com.belraria.pimsync.PIMSyncService;

import java.util.Hashtable;

/**
 * Parses an XML result from the FQL query method, returns a Hashtable of FacebookEvents.
 * <p>
 * 
 */
public class FacebookEventParser extends DefaultSAXHandler {
  private static final ServiceLogger logger = PIMSyncService.instanceLogger;
    
  private static final String EVENT = "event";
  private static final String EID = "eid";
  private static final String NAME = "name";
  private static final String DESCRIPTION = "description";
  private static final String START_TIME = "start_time";
  private static final String END_TIME = "end_time";
  private static final String LOCATION = "location";
  
  private FacebookEvent currentEvent = null;
  private StringBuffer buffer = null;
  
  private Hashtable<String, FacebookEvent> parsedEvents = new Hashtable<String, FacebookEvent>();
  
  /**
   * Grab a hashtable of the events which was parsed.
   * @return A Hashtable with the value being the FacebookEvent object and the key being the GUID of the event
   */
  public Hashtable<String, FacebookEvent> getParsed() {
      return this.parsedEvents;
  }
  
  /**
   * Called when the XML parser encounters an opening tag. <p>
   * @param elementName the element tag encountered
   * @param attributes the element tag attributes
   */
  @Override
  public void startElement(String elementName, Attribute[] attributes) {
      // The buffer is reset on every opening tag, so an element's text holds only what follows its
      // last nested opening tag.
      buffer = new StringBuffer();
  } //startElement()
  
  /**
   * Called when the XML parser processes the content in an element tag.
   * @param charArray the characters between the start and end element tags. more 
   * than 1 characters() might get called for a single inner element text.
   * @param start the character position in the array at which to start reading
   * @param length the number of characters to read
   */
  @Override
  public void characters(char[] charArray, int start, int length) {
      buffer.append(charArray, start, length);
  } //characters()
  
  /**
   * Called when the XML parser encounters a closing tag.
   * @param elementName the element tag name encountered
   */
  @Override
  public void endElement(String elementName) {
      // The eid is taken as the first field of an event. A fresh event is created here, and later
      // fields are written into it, so a name or time seen before any eid has no event to go into.
      if (elementName.equals(EID)) {
          currentEvent = new FacebookEvent();
          currentEvent.guid = buffer.toString();
      } else if (elementName.equals(EVENT)) {
          if (parsedEvents != null) {
              // Keyed by guid. A second event with the same eid replaces the first.
              parsedEvents.put(currentEvent.guid, currentEvent);
          }
      } else if (elementName.equals(NAME)) {
          currentEvent.subject = buffer.toString();
      } else if (elementName.equals(DESCRIPTION)) {
          currentEvent.note = buffer.toString();
      } else if (elementName.equals(START_TIME)) {
          //These timestamps come in in UNIX Epoch time, which is seconds.  
          //Palm OS uses milliseconds, so append three zeroes
          currentEvent.startTimestamp = Long.parseLong(buffer.toString() + "000");
      } else if (elementName.equals(END_TIME)) {
          //These timestamps come in in UNIX Epoch time, which is seconds.  
          //Palm OS uses milliseconds, so append three zeroes
          currentEvent.endTimestamp = Long.parseLong(buffer.toString() + "000");
      } else if (elementName.equals(LOCATION)) {
          currentEvent.location = buffer.toString();
      }
  } //endElement()
  
}
