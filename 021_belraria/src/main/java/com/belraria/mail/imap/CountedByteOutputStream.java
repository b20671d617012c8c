package com.belraria.mail.imap;

import java.io.OutputStream;

/**
 * Discards all data and only counts bytes, e.g. to size output without storing it.
 */
public class CountedByteOutputStream extends OutputStream {

	private int bytesWritten = 0;	
	
	/** Returns number of bytes written so far */
	public int getBytesWritten() {
		return bytesWritten;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) {
		bytesWritten++;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] buf) {
		// A null array throws NullPointerException here; the count is an int and can overflow past
		// 2 GB.
		bytesWritten += buf.length;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	
	@Override
	public void write(byte[] buf, int offs, int len) {
		// Offsets and lengths are not checked; a negative len lowers the count.
		bytesWritten += len;
	}

}
