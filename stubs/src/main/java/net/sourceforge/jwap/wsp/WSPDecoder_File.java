/*
 * Stands in for the file form of jWAP's WSPDecoder (WAP WSP decoding library, not served by
 * Maven): decodes a PDU kept in a file (an MMS as fetched from the MMSC), and copies the octets of
 * a part straight into another file.
 */
package net.sourceforge.jwap.wsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class WSPDecoder_File extends WSPDecoder {

	public WSPDecoder_File(File file) throws IOException {
		super(Files.readAllBytes(file.toPath()));
	}

	/** Writes the next count octets to file (replacing it) and moves past them. */
	public void streamBytesToFile(File file, int count) throws IOException {
		if (count > getRemainingOctets()) {
			throw new IOException("only " + getRemainingOctets() + " of " + count + " octets left");
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes, pos, count);
		} finally {
			out.close();
		}
		pos += count;
	}
}
