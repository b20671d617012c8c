package com.belraria.mail.transports.eas;

import com.belraria.mail.MailLogger;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An EasCommand is a building block for using the EAS protocol. EAS protocol
 * operations should mostly be represented by EasCommands.
 * 
 * getCommand generates the body of the request sent to the server, and
 * processResponse handles the stream returned by the server.
 */
public interface EasCommand
{
	/**
	 * Interface fields are implicitly static and final, so every command shares this one logger.
	 */
	public static final MailLogger logger = MailLogger.getLogger();
	/**
	 * Returns a byte[] of the formatted request that should be sent to the EAS server
	 * @return the text of the request that should be sent to the server
	 */
	public abstract byte[] getCommand() throws IOException, ActiveRecordException;
	
	/**
	 * Processes the response from the server.
	 * @param in - The stream from which to load data
	 * @throws IOException
	 * @throws ActiveRecordException
	 */
	public abstract void processResponse(InputStream in) throws IOException, XmlPullParserException, ActiveRecordException;
}
