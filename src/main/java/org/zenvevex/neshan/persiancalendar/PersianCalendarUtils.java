/*
 * Converts between Persian calendar dates and Julian day numbers using a 2820-year arithmetic
 * cycle. fromJulianDay finds the year by placing the day inside its cycle, then gets the month and
 * day by calling toJulianDay for the start of that year and month, and returns all three packed
 * into one long.
 */
package org.zenvevex.neshan.persiancalendar;

public class PersianCalendarUtils {

    // Julian day number of the given Persian date; month is zero-based
    public static long toJulianDay(long year, int month, int day) {
        final int PERSIA_CYCLE = 1029983; // days in a 2820-year cycle
        final int YEAR_REF = 474;

        final double yearsFromRef = year - YEAR_REF;
        final long yearInCycle = floorMod(yearsFromRef, 2820.0) + YEAR_REF;
        final long preYears = (yearInCycle - 1) * 365;
        final double leap = yearInCycle * 682L - 110L;
        // Days before the month: the first six months have 31 days and the rest 30. Month 3 gives
        // 93 and month 8 gives 8*30+6 = 246.
        final long monthOffset = month < 7 ? month * 31 : month * 30 + 6;

        return preYears + (long) Math.floor(leap / 2816.0) + 1948320L + (long) Math.floor(yearsFromRef / 2820.0) * PERSIA_CYCLE + monthOffset + day;
    }

    public static long fromJulianDay(long julianDay) {
        final int PERSIA_CYCLE = 1029983; // days in a 2820-year cycle
        final int YEAR_REF = 474;
        // Days counted from the start of year 475.
        final double remainingDays = julianDay - toJulianDay(YEAR_REF + 1, 0, 1);
        long cycleNumber = floorMod(remainingDays, PERSIA_CYCLE);
        // The last day of a cycle is set directly to year 2820 of that cycle instead of going
        // through the formula.
        long year = (cycleNumber != PERSIA_CYCLE - 1) ? (long) Math.floor((cycleNumber * 2816.0 + 1031337.0) / 1028522.0) : 2820L;
        year += YEAR_REF + (long) Math.floor(remainingDays / PERSIA_CYCLE) * 2820L;
        final long resDays = julianDay + 1 - toJulianDay(year, 0, 1);
        // Days 1 to 186 fall in the 31-day months and later days in the 30-day months. Example:
        // resDays 200 gives ceil(194/30)-1 = 6, the seventh month counted from zero.
        final int month = (int) (Math.ceil(resDays > 186 ? (resDays - 6) / 30.0 : resDays / 31.0) - 1);
        final int day = (int) (julianDay - (toJulianDay(year, month, 1) - 1));
        // packed as year << 16 | month << 8 | day
        long info = year << 16;
        info |= month << 8;
        info |= day;
        return info;

    }

    /**
     * For a negative d the result still lies in [0, divisor), and it is truncated to long, so it
     * is exact only for whole-number inputs. Example: floorMod(-5, 2820) = -5 - 2820*(-1) = 2815.
     */
    public static long floorMod(double d, double divisor) {
        return (long) (d - (divisor * Math.floor(d / divisor)));
    }
}
