/*
 * A GregorianCalendar that also keeps the matching Persian year, month and day, recomputed through
 * PersianCalendarUtils whenever the time, a single field or the time zone is set. The Persian
 * values come from the absolute time in milliseconds, not from the time zone, while the time part
 * of toDateTimeString uses the calendar's own zone.
 */
package org.zenvevex.neshan.persiancalendar;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PersianDate extends GregorianCalendar {
    private int year;
    private int monthIndex;
    private int day;
    private String separator = "/";

    public PersianDate() {
        // Only this constructor switches to GMT; the millisecond constructor keeps the default
        // zone, which changes the hour fields but not the Persian date.
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public PersianDate(long time) {
        super();
        setTimeInMillis(time);
    }

    protected void updateFields() {
        // days since the Julian day epoch
        long julianDays = (long) Math.floor(getTimeInMillis() + 210866803200000L) / (1000 * 60 * 60 * 24);
        long packedDate = PersianCalendarUtils.fromJulianDay(julianDays);
        // Unpacks year << 16 | month << 8 | day; the month and the day each take 8 bits.
        long p1 = packedDate >> 16;
        long p2 = (packedDate & 0xff00) >> 8;
        long p3 = packedDate & 0xff;
        // A year of 0 or below is shifted down by one, so 0 becomes -1 and there is no year zero.
        year = (int) (p1 > 0 ? p1 : p1 - 1);
        // Kept zero-based; getMonth adds one.
        monthIndex = (int) p2;
        day = (int) p3;
    }

    public int getMonth() {
        return monthIndex + 1;
    }

    public String toDateString() {
        // Each part is only padded to at least two digits, so month 3 and day 7 print as 03 and 07
        // while the year prints in full.
        return padTwoDigits(year) + separator + padTwoDigits(getMonth()) + separator + padTwoDigits(day);
    }

    public String toDateTimeString() {
        return padTwoDigits(year) + separator + padTwoDigits(getMonth()) + separator + padTwoDigits(day) + " " + padTwoDigits(get(GregorianCalendar.HOUR_OF_DAY)) + ":" + padTwoDigits(get(GregorianCalendar.MINUTE)) + ":" + padTwoDigits(get(GregorianCalendar.SECOND));
    }

    private String padTwoDigits(int day) {
        return day < 10 ? "0" + day : String.valueOf(day);
    }

    @Override
    public String toString() {
        String string = super.toString();
        // Drops the parent text's closing ']' so the Persian date can be added inside the same
        // brackets.
        string = string.substring(0, string.length() - 1);
        string += ",PersianDate=" + toDateString() + "]";
        return string;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public void set(int field, int value) {
        // Each override recomputes the Persian fields after the parent change, keeping them in
        // step with the stored time.
        super.set(field, value);
        updateFields();
    }

    @Override
    public void setTimeInMillis(long millis) {
        super.setTimeInMillis(millis);
        updateFields();
    }

    @Override
    public void setTimeZone(TimeZone zone) {
        super.setTimeZone(zone);
        updateFields();
    }
}
