/*
 * Builds a MoveItems request for one message, from the folder it is currently in to the
 * destination folder id stored on the message, and then reads the reply. A Status of 3 clears the
 * pending move, hides the message and writes its flags back to the database. Any other status only
 * logs a warning and leaves the message's move fields as they were.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.Email;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasParser;
import com.belraria.mail.eas.WbxmlParser;
import com.belraria.mail.eas.WbxmlSerializer;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Creates a ActiveSync MoveItems command. Updates the message
 * if its associated move command succeeds.
 * 
 * The command has a lifespan associated with a single command and response.
 */
public class EasCommandMove implements EasCommand
{
	private Email message;

	public EasCommandMove(Email message)
	{
		this.message = message;
	}
	
	public byte[] getCommand() throws IOException
	{
		WbxmlSerializer s = new WbxmlSerializer();
		EasParserUtilities.initSerializer(s);
		EasParserUtilities.addTagTableS(s, 5);
		// SrcFldId comes from the folder the message is in now, while DstFldId comes from the move
		// target stored on the message.
		EasFolder originalFolder = (EasFolder)this.message.getFolder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		s.setOutput(baos, null);
		s.startDocument("UTF-8", true);
			s.wbxStart("MoveItems");
				s.wbxStart("Move");
					s.wbxText("SrcMsgId", this.message.getServerId());
					s.wbxText("SrcFldId", originalFolder.getServerId()); 
					s.wbxText("DstFldId", this.message.getMoveFolder());
				s.wbxEnd("Move");
			s.wbxEnd("MoveItems");
		s.endDocument();
		// endDocument must run before the bytes are taken, or the serialized document would be
		// incomplete.
		baos.flush();

		return baos.toByteArray();
	}

	public void processResponse(InputStream in) throws IOException, XmlPullParserException, ActiveRecordException
	{
		WbxmlParser p = new WbxmlParser();
		EasParserUtilities.initParser(p);
		p.setInput(in, null);
		
		int type = p.getEventType();
		do
		{
			if (type == XmlPullParser.START_TAG)
			{
				String name = p.getName();
				if (name.equals("Status"))
				{
					String status = EasParser.getTagValue(p, name);
					// Here 3 is the only status taken as success.
					if (status.equals("3"))
					{
						// success!
						message.setMoveFolder(null);
						// These setters change the message object; the update call that follows
						// names the flags field to write.
						message.setToBeMoved(false);
						message.setInvisible(true);
						message.update(new String[] {"flags"});
						logger.log(Level.FINE, "EAS successfully moved message: " + message.getSummary() + " (" + message.getId() + ")");
					}
					else
					{
						logger.log(Level.WARNING, "EAS failed to move message " + message.getSummary() + " (" + message.getId() + "), status = " + status);
					}
				}
			}
			type = p.next();
		} while (type != XmlPullParser.END_DOCUMENT);
		
	}
}
