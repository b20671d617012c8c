package com.belraria.mail.transports.eas;

import com.belraria.mail.Email;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasParser;
import com.belraria.mail.eas.ProtocolOptions;
import com.belraria.mail.eas.WbxmlParser;
import com.belraria.mail.eas.WbxmlSerializer;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Creates an EAS fetch command. Fetch takes two forms: a Fetch inside a Sync
 * command, or an ItemOperations Fetch on EAS 12 and later. The command is sent
 * with the serverId of the message, and the response contains the
 * full body of the email, which is written to the message's text cache.
 * 
 * A FetchCommand receives no status updates from the server and thus 
 * has a lifespan associated with a single command and response.
 */
public class EasCommandFetch implements EasCommand
{
	final EasConnection connection;
	/* Whether the body is requested in HTML */
	boolean useHtml = false; 
	boolean useItemOperations;
	
	private Email message;
	private boolean bodyTruncated = false;
	ProtocolOptions protocolOptions; 
	
	public EasCommandFetch(Email message, boolean useHtml, ProtocolOptions protocolOptions, EasConnection connection)
	{
		this.message = message;
		this.useHtml = useHtml;
		this.protocolOptions = protocolOptions;
		this.connection = connection;
		// ItemOperations is used only when the server reports it and the protocol version is 12.0
		// or later; otherwise a Fetch is sent inside a Sync.
		this.useItemOperations = protocolOptions.hasItemOperations() && protocolOptions.getVersion() >= 12.0;
	}
	
	/**
	 * The returned name must match the request built by getCommand, because both are chosen by
	 * useItemOperations.
	 */
	public String getCommandName()
	{
		if (useItemOperations)
		{
			return "ItemOperations";
		} 
		else 
		{
			return "Sync";
		}
	}

	/** True when the server sent the body truncated (AirSyncBase Truncated = 1). */
	public boolean isBodyTruncated()
	{
		return bodyTruncated;
	}

	public byte[] getCommand() throws IOException, ActiveRecordException
	{
		WbxmlSerializer s = new WbxmlSerializer();
		EasParserUtilities.initSerializer(s);
		EasParserUtilities.addTagTableS(s, 5);
		EasFolder folder = (EasFolder) this.message.getFolder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		s.setOutput(baos, null);
		s.startDocument("UTF-8", true);

		if (useItemOperations)
		{
			s.wbxStart("IO_ItemOperations");
				s.wbxStart("IO_Fetch");
					s.wbxText("IO_Store", "Mailbox");
					s.wbxText("CollectionId", folder.getServerId()); 
					s.wbxText("ServerId", this.message.getServerId());
					s.wbxStart("IO_Options");
						s.wbxStart("BodyPreference");
							// Body type "2" asks for HTML and "1" for plain text.
							s.wbxText("Type", useHtml ? "2"  : "1");
						s.wbxEnd("BodyPreference");
					s.wbxEnd("IO_Options");
				s.wbxEnd("IO_Fetch");
			s.wbxEnd("IO_ItemOperations");
		} else {
			s.wbxStart("Sync");
			s.wbxStart("Collections");
				s.wbxStart("Collection");
					s.wbxText("Class", folder.getCollectionName());
					// Sends the folder's current sync key unchanged; the response is not used to
					// advance it here.
					s.wbxText("SyncKey", folder.getSyncKey());
					s.wbxText("CollectionId", folder.getServerId());
					// Options with BodyPreference are sent only to version 12 or later servers,
					// which accept them in Sync.
					if (this.protocolOptions.getVersion() >= 12.0) 
					{
						s.wbxStart("Options");
							s.wbxText("MIMESupport", "0");
							s.wbxStart("BodyPreference");
								s.wbxText("Type", useHtml ? "2" : "1");
							s.wbxEnd("BodyPreference");
						s.wbxEnd("Options");
					}
					s.wbxStart("Commands");
						s.wbxStart("Fetch");
							s.wbxText("ServerId", this.message.getServerId());
						s.wbxEnd("Fetch");
					s.wbxEnd("Commands");
				s.wbxEnd("Collection");
			s.wbxEnd("Collections");
		s.wbxEnd("Sync");
		}
		
		s.endDocument();
		baos.flush();

		return baos.toByteArray();
	}

	public void processResponse(InputStream in) throws IOException, XmlPullParserException, ActiveRecordException
	{
		boolean html = false;
		// Stays 0 unless EstimatedDataSize comes before Data in the response, and is always 0 for
		// servers older than 12.
		int contentLength = 0;
		int type;
		WbxmlParser p = new WbxmlParser();
		EasParserUtilities.initParser(p);
		p.setInput(in, null);

		type = p.getEventType();

		// The response is parsed by protocol version rather than by command form, so a version 12
		// server using Sync is still read through its Data tag.
		if (protocolOptions.getVersion() >= 12.0) // EAS 12 or later: body comes in a Data tag
		{
			do
			{
				if (type == XmlPullParser.START_TAG)
				{
					String name = p.getName();
					if (name.equals("EstimatedDataSize"))
					{
						String size = EasParser.getTagValue(p, name);
						// A size that is not a number throws NumberFormatException, which is not
						// among the declared exceptions.
						contentLength = Integer.parseInt(size);	
					} 
					else if (name.equals("Truncated"))
					{
						bodyTruncated = "1".equals(EasParser.getTagValue(p, name));
					}
					else if (name.equals("Type")) 
					{
						String size = EasParser.getTagValue(p, name);
						// Type "2" in the response means the body is HTML, matching the request
						// values.
						html = size != null && size.equals("2");
					}
					else if (name.equals("Data"))
					{
						FileCacheWriteAccessor acc = this.message.getTextWriter(contentLength, html);
						OutputStream out = acc.getOutputStream();
						// Data is counted before buffering, so progress moves in buffer-sized
						// steps rather than per parser write.
						out = new MonitoredProgressStream(out);
						out = new BufferedOutputStream(out);
						// The parser writes the tag content straight to the output, so the body is
						// not held in memory as a string.
						p.setOutput(out);
						EasParser.getTagValue(p, name);
						out.flush();
						out.close();
						acc.close();
					}
				}
				type = p.next();
			} while (type != XmlPullParser.END_DOCUMENT);			
		} 
		else // older versions: body comes in a Body tag
		{
			do
			{
				if (type == XmlPullParser.START_TAG)
				{
					String name = p.getName();
					if (name.equals("Body"))
					{
						// Older servers send no size or type here, so the text cache always gets
						// length 0 and a non-HTML body.
						FileCacheWriteAccessor acc = this.message.getTextWriter(contentLength, html);
						OutputStream out = acc.getOutputStream();
						out = new MonitoredProgressStream(out);
						out = new BufferedOutputStream(out);
						p.setOutput(out);
						EasParser.getTagValue(p, name);
						out.flush();
						out.close();
						acc.close();
					}
				}
				type = p.next();
			} while (type != XmlPullParser.END_DOCUMENT);
		}
	}

	/**
	 * MonitoredProgressStream is used to receive progress information from command responses
	 * about how much data has been loaded.
	 */
	class MonitoredProgressStream extends FilterOutputStream
	{
		MonitoredProgressStream(OutputStream out)
		{
			super(out);
		}
		/**
		 * Only this three-argument write reports progress; single-byte writes on the inner stream
		 * go past it uncounted.
		 */
		public void write(byte[] buf, int pos, int len) throws IOException
		{
			super.write(buf, pos, len);
			if (connection != null)
			{
				EasCommandFetch.this.connection.progress(len);	
			}
		}
	}
}
