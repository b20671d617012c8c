/*
 * Decodes quoted-printable bytes written to it and passes the decoded bytes to the wrapped stream,
 * with one write per call. The escape state and the first hex digit are kept in fields, so an
 * "=XX" sequence split across two calls still decodes, and "=\r\n" soft breaks produce no output.
 */
package com.belraria.messaging.mms;

import java.io.IOException;
import java.io.OutputStream;

public class QuotePrintableDecoderOutputStream extends OutputStream {

	OutputStream out;
	
	public QuotePrintableDecoderOutputStream(OutputStream out) {
		this.out = out;
	}

	int state = 0;
	byte []bytebuf = null;
	byte []outbuf = new byte[4096];
	int hi;

	@Override
	public void write(int b) throws IOException {
		if( bytebuf == null)
			bytebuf = new byte[1];
		bytebuf[0] = (byte) b;
		
		write( bytebuf, 0, 1);		
	}
	
	@Override
	public void write(byte[] buf, int offset, int len) throws IOException {
		
		// Decoding never yields more bytes than it reads, so a buffer of len bytes is always
		// enough for one call.
		if(len > outbuf.length) {
			outbuf = new byte[len];
		}
		
		int lo;
		int cnt = 0;
		
		for( int i =0;i<len; i++) {
			
			final byte c = buf[offset+i];
			
			switch(state) {
			case 0:
				if( c == '=')
					state=1;
				else
					outbuf[cnt++] = c;
				
				break;
			case 1:
				hi = c;
				state = 2;
				break;
			case 2:
				lo = c;
				state=0;
				if( hi == '\r' && lo == '\n') { // soft break
           		 
           		} else {				
					
					if( hi >= 'A')
                        hi = hi - 'A' + 10;
                    else
                         hi -= '0';
                     if( lo >= 'A')
                        lo = lo - 'A' + 10;
                     else
                         lo -= '0';
                    
                     // For example, with "=3D" hi '3' becomes 3 and lo 'D' becomes 13, so (3 << 4)
                     // + 13 = 61, which is the byte '='.
                     final byte ch = (byte) ((hi << 4) + lo);
                     
                     outbuf[cnt++] = ch;
				}
                 
                 break;

			}
		}
		
		 out.write(outbuf,0,cnt);		
	}

	
}
