package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * Helpers of the package: the sql and performance loggers, the record id layout (class id in the
 * bits above 40, record number below) and small list helpers.
 */
final class Util {
	static final DebugLogger sqlLogger = new DebugLogger("com.belraria.oasis.activerecord.sql");
	static final DebugLogger performanceLogger = new DebugLogger("com.belraria.oasis.activerecord.performance");
	static boolean sqlLoggingIsOn;
	static boolean performanceLoggingIsOn;

	static final Object[] INVOKE_NO_PARAM = new Object[0];

	static final int CLASS_ID_SHIFT = 40;
	/**
	 * Low 40 bits, 1099511627775. For example, class 3 with record 7 gives (3 << 40) | 7 =
	 * 3298534883335.
	 */
	static final long RECORD_ID_MASK = (1L << CLASS_ID_SHIFT) - 1;

	static {
		// The levels are read once here, so a later change to the logging settings has no effect
		// until reloadLoggerSettings runs again.
		reloadLoggerSettings();
	}

	private Util() {
	}

	/** Logging is switched on by giving the loggers FINE in the logging settings. */
	static void reloadLoggerSettings() {
		sqlLoggingIsOn = sqlLogger.isLoggable(Level.FINE);
		performanceLoggingIsOn = performanceLogger.isLoggable(Level.FINE);
	}

	static int getClassId(long id) {
		// The shift is arithmetic, so a negative id yields a negative class id. The 24 bits left
		// after the shift always fit the int.
		return (int) (id >> CLASS_ID_SHIFT);
	}

	static long getRecordId(long id) {
		return id & RECORD_ID_MASK;
	}

	static long makeId(long classId, long recordId) {
		// The record number is masked to 40 bits so it cannot spill into the class id; higher bits
		// are dropped.
		return (classId << CLASS_ID_SHIFT) | (recordId & RECORD_ID_MASK);
	}

	@SafeVarargs
	static <T> List<T> asList(T... items) {
		// The copy makes the list growable, since Arrays.asList alone is fixed-size and backed by
		// the array.
		return new ArrayList<T>(Arrays.asList(items));
	}

	/** A copy of the list without its null entries (an empty list for null). */
	static <T> List<T> dupNonNullList(List<T> list) {
		List<T> copy = new ArrayList<T>();
		if (list != null) {
			for (T t : list) {
				if (t != null)
					copy.add(t);
			}
		}
		return copy;
	}

	/** Number of non-null entries. */
	static int getCount(List<?> list) {
		int count = 0;
		if (list != null) {
			for (Object o : list) {
				if (o != null)
					count++;
			}
		}
		return count;
	}

	/** The index-th non-null entry, or null. */
	static <T> T getSafe(List<T> list, int index) {
		if (list == null || index < 0)
			return null;
		for (T t : list) {
			// index counts down only on non-null entries, so positions ignore nulls, as in
			// getCount.
			if (t != null && index-- == 0)
				return t;
		}
		return null;
	}

	static <T> T getFirst(List<T> list) {
		// Unlike getSafe, this returns element 0 even when that element is null.
		return (list == null || list.isEmpty()) ? null : list.get(0);
	}

	static Object[] mergeParams(Object[] first, Object[] second) {
		// One argument may be returned itself rather than a copy. The result is null when second
		// is null and first is null or empty.
		if (first == null || first.length == 0)
			return second;
		if (second == null || second.length == 0)
			return first;
		Object[] all = new Object[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	static String getShortClassName(Class<?> c) {
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	static String getPackageName(Class<?> c) {
		String name = c.getName();
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(0, i);
	}

	static String stackToString() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Starts at 2 to leave out getStackTrace and stackToString themselves.
		for (int i = 2; i < stack.length; i++) {
			sb.append("\tat ").append(stack[i]).append('\n');
		}
		return sb.toString();
	}
}
