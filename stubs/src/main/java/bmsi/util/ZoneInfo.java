/*
 * Stand-in for bmsi.util.ZoneInfo (a TimeZone read from a compiled zone file, no Maven registry
 * serves it). Its one caller, SchedulerService.timeChanged, builds it from the systemservice's
 * "timeZoneFile" (a TZif file such as /usr/share/zoneinfo/Europe/Paris) and uses it as the
 * default TimeZone. Reads the TZif version 1 data block: transition times, their local time
 * types (UTC offset, DST flag), from the 64-bit data block when the file has one (version 2 and
 * later), else from the version 1 block.
 */
package bmsi.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ZoneInfo extends TimeZone {

	private static final long serialVersionUID = 1L;

	/** Transition instants, seconds since the epoch, ascending. */
	private long[] transitions = new long[0];
	/** The local time type index in force from each transition on. */
	private int[] transitionTypes = new int[0];
	/** Per local time type: UTC offset in seconds, and whether it is daylight time. */
	private int[] typeOffsets = new int[] { 0 };
	private boolean[] typeDst = new boolean[] { false };

	private int rawOffset;

	/** Reads file; a missing or unreadable file gives a zone at UTC+0. */
	public ZoneInfo(File file) {
		String path = file.getPath();
		int z = path.indexOf("zoneinfo" + File.separator);
		setID(z >= 0 ? path.substring(z + 9) : file.getName());
		try {
			read(file);
		} catch (IOException e) {
			transitions = new long[0];
			typeOffsets = new int[] { 0 };
			typeDst = new boolean[] { false };
		}
		rawOffset = standardOffsetAt(System.currentTimeMillis());
	}

	private void read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			int version = header(in, file);
			int[] counts = counts(in);
			if (version >= '2') {
				// skip the version 1 block, then read the 64-bit one after its own header
				in.skipBytes(counts[3] * 5 + counts[4] * 6 + counts[5] + counts[2] * 8 + counts[1] + counts[0]);
				header(in, file);
				counts = counts(in);
				block(in, counts, 8, file);
			} else {
				block(in, counts, 4, file);
			}
		} finally {
			in.close();
		}
	}

	/** Reads the magic and the version byte. */
	private static int header(DataInputStream in, File file) throws IOException {
		byte[] magic = new byte[4];
		in.readFully(magic);
		if (magic[0] != 'T' || magic[1] != 'Z' || magic[2] != 'i' || magic[3] != 'f') {
			throw new IOException("not a compiled zone file: " + file);
		}
		int version = in.readUnsignedByte();
		in.skipBytes(15);
		return version;
	}

	/** isutcnt, isstdcnt, leapcnt, timecnt, typecnt, charcnt. */
	private static int[] counts(DataInputStream in) throws IOException {
		int[] c = new int[6];
		for (int i = 0; i < 6; i++) {
			c[i] = in.readInt();
		}
		return c;
	}

	private void block(DataInputStream in, int[] counts, int timeSize, File file) throws IOException {
		int timecnt = counts[3];
		int typecnt = counts[4];
		long[] times = new long[timecnt];
		for (int i = 0; i < timecnt; i++) {
			times[i] = (timeSize == 8) ? in.readLong() : in.readInt();
		}
		int[] idx = new int[timecnt];
		for (int i = 0; i < timecnt; i++) {
			idx[i] = in.readUnsignedByte();
		}
		int[] offsets = new int[typecnt];
		boolean[] dst = new boolean[typecnt];
		for (int i = 0; i < typecnt; i++) {
			offsets[i] = in.readInt();
			dst[i] = in.readUnsignedByte() != 0;
			in.readUnsignedByte();
		}
		if (typecnt == 0) {
			throw new IOException("no local time types in " + file);
		}
		transitions = times;
		transitionTypes = idx;
		typeOffsets = offsets;
		typeDst = dst;
	}

	/** The local time type in force at millis. */
	private int typeAt(long millis) {
		long secs = Math.floorDiv(millis, 1000L);
		if (transitions.length == 0 || secs < transitions[0]) {
			for (int i = 0; i < typeDst.length; i++) {
				if (!typeDst[i]) {
					return i;
				}
			}
			return 0;
		}
		int lo = 0, hi = transitions.length - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) >>> 1;
			if (transitions[mid] <= secs) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return transitionTypes[lo];
	}

	/** The standard (non-daylight) offset in force at millis, in ms. */
	private int standardOffsetAt(long millis) {
		int t = typeAt(millis);
		if (!typeDst[t]) {
			return typeOffsets[t] * 1000;
		}
		long secs = Math.floorDiv(millis, 1000L);
		for (int i = transitions.length - 1; i >= 0; i--) {
			if (transitions[i] <= secs && !typeDst[transitionTypes[i]]) {
				return typeOffsets[transitionTypes[i]] * 1000;
			}
		}
		return typeOffsets[t] * 1000;
	}

	@Override
	public int getOffset(long date) {
		return typeOffsets[typeAt(date)] * 1000;
	}

	@Override
	public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(GregorianCalendar.ERA, era);
		c.set(year, month, day);
		long localMillis = c.getTimeInMillis() + milliseconds;
		// local wall time: step back by the raw offset to find the instant
		return getOffset(localMillis - rawOffset);
	}

	@Override
	public void setRawOffset(int offsetMillis) {
		rawOffset = offsetMillis;
	}

	@Override
	public int getRawOffset() {
		return rawOffset;
	}

	@Override
	public boolean useDaylightTime() {
		long now = System.currentTimeMillis() / 1000L;
		for (int i = 0; i < transitions.length; i++) {
			if (transitions[i] > now && typeDst[transitionTypes[i]]) {
				return true;
			}
		}
		return typeDst[typeAt(System.currentTimeMillis())];
	}

	@Override
	public boolean inDaylightTime(Date date) {
		return typeDst[typeAt(date.getTime())];
	}
}
