package com.belraria.pim;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A calendar date with no time or zone (birthdays, anniversaries). Stored as the int yyyymmdd,
 * e.g. 19880831; nullDateInt (0) stands for "no date". Months are 1-based.
 */
public class LocalDate {

    public static final int nullDateInt = 0;
    public static final LocalDate nullDate = new LocalDate(nullDateInt);

    /**
     * Hyphens are optional and month and day take one or two digits, so "2020-3-5" gives 2020, 3,
     * 5. The trailing .* lets a time follow the day.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{4})-?(\\d{1,2})-?(\\d{1,2}).*");

    private final int year;
    private final int month;
    private final int day;

    public LocalDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** From the stored yyyymmdd form. */
    public LocalDate(int localDateInt) {
        // 19880831 gives 1988, 8, 31, and 0 gives 0, 0, 0, which is the null date.
        this(localDateInt / 10000, (localDateInt / 100) % 100, localDateInt % 100);
    }

    /**
     * Parses "yyyy-mm-dd" or "yyyymmdd" (anything after the day is ignored); other text gives the
     * null date.
     */
    public LocalDate(String text) {
        // A null or non-matching text gives all-zero fields, which is the null date.
        Matcher m = text == null ? null : DATE_PATTERN.matcher(text.trim());
        if (m != null && m.matches()) {
            year = Integer.parseInt(m.group(1));
            month = Integer.parseInt(m.group(2));
            day = Integer.parseInt(m.group(3));
        } else {
            year = 0;
            month = 0;
            day = 0;
        }
    }

    /** The UTC date of a timestamp in milliseconds. */
    public LocalDate(long timestamp) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timestamp);
        year = c.get(Calendar.YEAR);
        // Calendar months are 0-based, and this class uses 1-based months.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int toInt() {
        // 1988 * 10000 + 8 * 100 + 31 = 19880831.
        return year * 10000 + month * 100 + day;
    }

    public boolean isNull() {
        return toInt() == nullDateInt;
    }

    /** The stored yyyymmdd value of a date; null gives nullDateInt. */
    public static long getLocalDateAsLong(LocalDate date) {
        // Returns the int form widened to long.
        return date == null ? nullDateInt : date.toInt();
    }

    @Override
    public boolean equals(Object o) {
        // Equal exactly when the yyyymmdd values are equal, which keeps equals consistent with
        // hashCode.
        return o instanceof LocalDate && ((LocalDate) o).toInt() == toInt();
    }

    @Override
    public int hashCode() {
        return toInt();
    }

    /** "yyyy-mm-dd", or "" for the null date. */
    @Override
    public String toString() {
        if (isNull()) {
            return "";
        }
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
