/*
 * Builds a MeetingResponse request that sends the invitation's stored response code for one
 * invitation, identified by its own server id and its folder's server id. The reply is then
 * scanned for Status tags, and each one is only logged, as success or as a warning.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.Email;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasParser;
import com.belraria.mail.eas.WbxmlParser;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EasCommandMeetingResponse implements EasCommand
{
	private Email invitation;

	/**
	 * MeetingResponse command.
	 * 
	 * @param invitation Email invitation for which to respond to
	 */
	public EasCommandMeetingResponse(Email invitation)
	{
		this.invitation = invitation;
	}
	
	public byte[] getCommand() throws IOException, ActiveRecordException
	{
		EasFolder folder = (EasFolder) invitation.folder.get();
		EasRequest command = new EasRequest(8);
		
		command.start("MeetingResponse");
		command.start("Request");
			// The numeric response code stored on the invitation is sent as decimal text.
			command.text("UserResponse", Long.toString(invitation.getMeetingResponseCode()));
			command.text("CollectionId", folder.getServerId());
			// RequestId carries the invitation email's own server id.
			command.text("RequestId", invitation.getServerId());
		command.end("Request");
		command.end("MeetingResponse");

		return command.toByteArray();
	}

	public void processResponse(InputStream in) throws IOException, XmlPullParserException, ActiveRecordException
	{
		WbxmlParser xpp = new WbxmlParser();
		EasParserUtilities.initParser(xpp);
		xpp.setInput(in, null);
		int type = xpp.getEventType();

		// The do-while checks the current event before advancing, so the first event is examined
		// too; every Status tag in the reply is logged, not just the first.
		do
		{
			if (type == XmlPullParser.START_TAG)
			{
				String name = xpp.getName();

				if (name.equals("Status"))
				{
					String status = EasParser.getTagValue(xpp, name);
					// Only 1 is treated as success; any other value is logged as a warning
					// together with the raw status.
					if (status.equals("1"))
					{
						logger.log(Level.FINE, "EAS successfully responded to meeting invitation: " + invitation.getSummary() + " (" + invitation.getId() + ")");
					}
					else
					{
						logger.log(Level.WARNING, "EAS failed to respond to meeting invitation: " + invitation.getSummary() + " (" + invitation.getId() + "), status = " + status);
					}
				}
			}
			type = xpp.next();
		} while (type != XmlPullParser.END_DOCUMENT); 
	}
}
