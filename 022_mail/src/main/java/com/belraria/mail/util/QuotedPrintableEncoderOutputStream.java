package com.belraria.mail.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of quoted printable encoding as a stream.
 */
public class QuotedPrintableEncoderOutputStream extends FilterOutputStream
{
	/** Linebreak. */
	static byte[] newline = {'\r', '\n'};
	/** Soft linebreak. */
	static byte[] softNewline = {'=', '\r', '\n'};
	/** qp encoded equals. */
	static byte[] quotedEquals = {'=', '3', 'D'};
	/** qp encoded space. */
	static byte[] quotedSpace = {'=', '2', '0'};
	/** qp encoded tab. */
	static byte[] quotedTab = {'=', '0', '9'};
	/** qp encoded cr. */
	static byte[] quotedCR = {'=', '0', 'D'};
	/** Length of each line. */
	static final int MAX_LINE_LENGTH = 76;
	/** Hex char lookup table. */
	static final byte[] HEX_CHARS =
	{
		(byte) '0', (byte) '1', (byte) '2', (byte) '3',
		(byte) '4', (byte) '5', (byte) '6', (byte) '7',
		(byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
		(byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'
	};
	
	/** My current char position in the line. */
	int lineLength = 0;
	/** Used to keep a char (0-255, or -1 for none) pending for later writing (a work around to handle operations at the end of a writeable buffer. */
	int pendingChar = -1;

	/**
	 * Printable encoded output stream constructor.
	 * 
	 * @param out
	 */
	public QuotedPrintableEncoderOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * Need to override so that single bytes also go through the encoder.
	 */
	@Override
	public void write(int b)
		throws IOException
	{
		byte[] wrapper =
		{
			(byte) b
		};
		write(wrapper, 0, 1);
	}

	@Override
	public void write(byte[] buf)
		throws IOException
	{
		write(buf, 0, buf.length);
	}

	/**
	 * Encode the given byte array. (this is the main part of this class.
	 */
	@Override
	public void write(byte[] buf, int off, int len)
		throws IOException
	{
		// The last byte of each call is held back as pendingChar, because encoding a byte depends
		// on the byte after it. For off=0, len=5 the loop covers indexes 0 to 3 and index 4 is
		// kept pending.
		int end = len > 0 ? off + len - 1 : len;

		// Starting at off - 1 means the pending byte from the previous call is processed first,
		// with this call's first byte as its lookahead.
		for (int x = pendingChar == -1 ? off : off - 1; x < end; x++)
		{
			byte b;
			byte next;
			if (x >= off)
			{
				b = buf[x];
				next = buf[x + 1];
			}
			else
			{
				b = (byte) pendingChar;
				if (len > 0)
				{
					// the next byte is the first byte of the input
					next = buf[off];
				}
				else
				{
					// An empty write, as in flush, marks the end of data, and -1 is treated as end
					// of line for the pending byte.
					next = (byte) -1;
				}
				pendingChar = -1;
			}
			
			// What the next char will be.  We use this to figure out how much
			// to split line.
			
			boolean nextEol = (next == '\n') || (next == '\r') || (next == -1);

			// One column is reserved for the soft break's "=" unless the next byte ends the line;
			// the line limit is 76.
			int availPerLine = MAX_LINE_LENGTH - lineLength - (nextEol?0:1);

			if (b == '=')
			{
				// equals needs to get encoded, so we can't write the char for quoted printable down raw
				if (availPerLine < 3)
				{
					out.write(softNewline);
					lineLength = 0;
				}
				out.write(quotedEquals);
				lineLength += 3;
			}
			else if ((b < 33) || (b > 126) || (b == '.' && (lineLength == 0 || availPerLine < 1)))
			{
				if ((b == ' ') || (b == '\t'))
				{
					if (availPerLine < 3)
					{
						out.write(softNewline);
						lineLength = 0;
					}
					else if (next == 0x0D || next == 0x0A)
					{
						// if this char is a space or tab and the next one is a line break, we need to
						// encode the one we are at, so the trailing whitespace is kept.
						out.write(b == ' ' ? quotedSpace : quotedTab);
						lineLength += 3;
						continue;
					}

					// write out the char we are at.
					out.write(b);
					lineLength += 1;
				}
				else if (((b == 0x0D) && (next == 0x0A)) || b == 0x0A)
				{
					// write out the line breaks in the original case.
					if (b == 0x0A)
					{
						out.write(newline);
						lineLength = 0;
					}
				}
				else
				{
					// we're some non basic ascii char, and we'll be encoded as = xx, and make sure that
					// we have enough length for 3 chars
					if (availPerLine < 3)
					{
						// we don't have enough length, so write a soft break
						out.write(softNewline);
						lineLength = 0;
					}
					// we have enough to fit in another char
					byte[] val =
					{
						'=', HEX_CHARS[(b & 0x0ff) / 16], HEX_CHARS[(b & 0x0ff) % 16]
					};
					out.write(val, 0, 3);
					lineLength += 3;
				}
			}
			else
			{
				if (availPerLine < 1)
				{
					out.write(softNewline);
					lineLength = 0;
				}

				// write out the char we are at.
				out.write(b);
				lineLength += 1;
			}
		}
		if (len > 0)
		{
			pendingChar = buf[off + len - 1] & 0xff;
		}
	}

	/** Flush array. */
	static byte[] EMPTY = new byte[0];

	/**
	 * Since going from unencoded data to encoding, we could have some pending characters due to working on a buffer.
	 * We have to clean things up here before flushing our self.
	 */
	@Override
	public void flush()
		throws IOException
	{
		// An empty write pushes out the pending byte. Because of this, flush must be called before
		// close, or the last byte is lost.
		write(EMPTY, 0, 0);
		out.flush();
	}

}
