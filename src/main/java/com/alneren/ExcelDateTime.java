package com.alneren;

import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueFormatter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/**
 * Class to store date/time values which is understood by Excel, and use a compatible format when adding dates/time
 * to output workbooks.
 */
public class ExcelDateTime extends Number
{

    //region Static Helpers

    private static final long serialVersionUID = 7989003563207406730L;

    /**
     * Day 1 of the serial scale. fromDate adds one to the days since this date, so 1 January 1900
     * is serial day 1.
     */
    private static final LocalDate EXCEL_EPOCH = LocalDate.of(1900, 1, 1);

    /**
     * This is 86,400,000, which fits in an int, so the product cannot overflow before it is
     * widened to long.
     */
    private static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

    //endregion

    //region Construction & Properties

    private final long serialNumber;

    /**
     * Affects only string output. equals and hashCode ignore it.
     */
    private final Format format;

    /**
     * Construct from a serial number. If not sure of the serial number, prefer to call the static factory methods,
     * which will also deal with setting the format appropriately.
     *
     * @param serialNumber The Excel date serial number, in milliseconds.
     * @param format       The format used when converting to a string.
     */
    public ExcelDateTime(long serialNumber, Format format)
    {
        this.serialNumber = serialNumber;
        this.format = format;
    }

    /**
     * Constructs from a double.
     *
     * @param dayCount The Excel date serial number.
     * @param roundFactor         Milliseconds to round the result to.
     */
    public static ExcelDateTime fromDouble(double dayCount, int roundFactor)
    {
        return fromDouble(dayCount, roundFactor, Format.DATETIME);
    }

    /**
     * Constructs from a double.
     *
     * @param dayCount The number of days, including decimals for fractions of a day.
     * @param roundFactor         Milliseconds to round the result to.
     */
    public static ExcelDateTime fromDouble(double dayCount, int roundFactor, Format format)
    {
        // The upper bound is exclusive here and matches the inclusive limit of 2958465 in
        // fromDate.
        if (dayCount < 0 || dayCount >= 2958466)
            throw new IllegalArgumentException();

        // Converts to whole milliseconds, rounding half up: 1.5 days gives 129,600,000.
        var serialNumber = (long)(dayCount * MILLISECONDS_IN_DAY + 0.5);

        // Nearest multiple of the round factor
        serialNumber += roundFactor / 2;
        // With half the factor added above, truncating division rounds to the nearest multiple.
        // Factor 1000 turns 1,499 into 1,999, then 1, then 1,000. A factor of zero throws
        // ArithmeticException.
        serialNumber /= roundFactor;
        serialNumber *= roundFactor;
        return new ExcelDateTime(serialNumber, format);
    }

    /**
     * Construct from constituent parts.
     *
     * @param year
     * @param month 1 = Jan, 12 = Dec
     * @param day   1 = First day of the month.
     */
    public static ExcelDateTime fromDate(int year, int month, int day)
    {
        return fromDate(LocalDate.of(year, month, day));
    }

    /**
     * Construct from a {@link LocalDate}.
     */
    public static ExcelDateTime fromDate(LocalDate date)
    {
        // 1 March 1900 is 59 days after the epoch, so dayCount is 60 and the adjustment below
        // makes it 61.
        var dayCount = ChronoUnit.DAYS.between(EXCEL_EPOCH, date) + 1;
        // Excel's leap year bug: it counts a 29 February 1900.
        if (dayCount >= 60)
            dayCount++;

        // Day 0 (31 December 1899) still passes. Anything earlier is rejected.
        if (dayCount < 0 || dayCount > 2958465)
            throw new ValueException.InvalidNumberException();

        // Whole days only, so the time part is midnight.
        return new ExcelDateTime(dayCount * MILLISECONDS_IN_DAY, Format.DATE);
    }

    /**
     * Constructs from a time.
     *
     * @param hour   0 - 24
     * @param minute 0 - 60
     * @param second 0 - 60
     * @param ms     0 - 1000
     */
    public static ExcelDateTime fromTime(int hour, int minute, int second, int ms)
    {
        // Widened to long at the seconds step. Negative parts are accepted as long as the total is
        // not negative.
        var time = ((hour * 60 + minute) * 60L + second) * 1000 + ms;

        // Each part may exceed its usual range, up to 32767. The excess wraps below.
        if (hour > 32767 || minute > 32767 || second > 32767)
            throw new ValueException.InvalidNumberException();

        if (time < 0)
            throw new ValueException.InvalidNumberException();

        // Keeps the result under one day: 25:00:00 gives 90,000,000 % 86,400,000 = 3,600,000,
        // which is 01:00.
        return new ExcelDateTime(time % MILLISECONDS_IN_DAY, Format.TIME);
    }

    /**
     * Constructs from a time.
     *
     * @param hour   0 - 24
     * @param minute 0 - 60
     * @param second 0 - 60
     */
    public static ExcelDateTime fromTime(int hour, int minute, double second, boolean am, boolean pm)
    {
        // Seconds are rounded to whole milliseconds. Unlike the other fromTime, there is no range
        // check or wrapping.
        var time = (hour * 60 + minute) * 60000L + Math.round(second * 1000);
        var midday = 12 * 60 * 60 * 1000;
        // 3:00 with pm becomes 15:00, 12:15 with am becomes 00:15, and 12:15 with pm is unchanged.
        if (pm && time < midday)
            time += midday;
        else if (am && time >= midday)
            time -= midday;
        return new ExcelDateTime(time, Format.TIME);
    }

    /**
     * Constructs from a {@link Calendar}.
     */
    public static ExcelDateTime fromCalendar(Calendar c)
    {
        // plus always yields DATETIME, so the result is formatted with both parts.
        return fromCalendarDate(c).plus(fromCalendarTime(c));
    }

    /**
     * Constructs the date part only from a {@link Calendar}.
     */
    public static ExcelDateTime fromCalendarDate(Calendar c)
    {
        // Calendar months are zero-based.
        return fromDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Constructs the time part only from a {@link Calendar}.
     */
    public static ExcelDateTime fromCalendarTime(Calendar c)
    {
        return fromTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                        c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }

    public long getSerialNumber()
    {
        return serialNumber;
    }

    public Format getFormat()
    {
        return format;
    }

    //endregion

    //region Number

    @Override
    public int intValue()
    {
        // Truncates the fraction, leaving the whole day count.
        return (int)doubleValue();
    }

    @Override
    public long longValue()
    {
        return (long)doubleValue();
    }

    @Override
    public float floatValue()
    {
        return (float)doubleValue();
    }

    @Override
    public double doubleValue()
    {
        // Day count with the time as a fraction: day 61 at noon gives 61.5.
        return ((double)serialNumber) / MILLISECONDS_IN_DAY;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Format is ignored, so a DATE and a DATETIME with the same serial number are equal.
        return obj instanceof ExcelDateTime && ((ExcelDateTime)obj).serialNumber == serialNumber;
    }

    @Override
    public int hashCode()
    {
        // Drops the low 10 bits. Equal serial numbers still hash equally.
        return (int)(serialNumber >> 10);
    }

    //endregion

    //region Output

    @Override
    public String toString()
    {
        return asString();
    }

    /**
     * A string generated from the Excel {@link Format} of this object.
     */
    public String asString()
    {
        return format.applyTo(this);
    }

    /**
     * A {@link LocalDate} that can give the year, month, day
     */
    public LocalDate asLocalDate()
    {
        // Inverse of fromDate. Serial 60 has no real date and, like 61, maps to 1 March 1900.
        var dayCount = serialNumber / MILLISECONDS_IN_DAY;

        // Excel's leap year bug.
        if (dayCount > 60)
            dayCount--;

        // Excel's day count is for January 1 as Day 1.
        return EXCEL_EPOCH.plusDays(dayCount - 1L);
    }

    /**
     * A {@link LocalTime} that can give hour, minute, second, millisecond.
     */
    public LocalTime asLocalTime()
    {
        var millisecondsOfDay = serialNumber % MILLISECONDS_IN_DAY;
        return LocalTime.ofNanoOfDay(millisecondsOfDay * 1000000);
    }

    /**
     * A {@link LocalDateTime} that can give year, month, day, hour, minute, second, millisecond.
     *
     */
    public LocalDateTime asLocalDateTime()
    {
        return LocalDateTime.of(asLocalDate(), asLocalTime());
    }

    public double dateComponent()
    {
        // Long division happens before widening, so the result never has a fraction.
        return serialNumber / MILLISECONDS_IN_DAY;
    }

    public double timeComponent()
    {
        long timeComponent = serialNumber % MILLISECONDS_IN_DAY;
        return  (double)timeComponent / MILLISECONDS_IN_DAY;
    }

    //endregion

    //region Operations

    public ExcelDateTime plus(ExcelDateTime rhs)
    {
        // Adds raw milliseconds. The result is DATETIME whatever the operands' formats.
        return new ExcelDateTime(serialNumber + rhs.serialNumber, Format.DATETIME);
    }

    public static ExcelDateTime plus(ExcelDateTime lhs, ExcelDateTime rhs)
    {
        // Null if either operand is null.
        return lhs != null && rhs != null ? lhs.plus(rhs) : null;
    }

    //endregion

    //region Helpers

    /**
     * Chooses the date/time formats to use from the given region.
     */
    public static void setRegion(Region region)
    {
        // Changes the shared enum constants, so every instance, existing or new, formats with the
        // new region.
        Format.DATE.setFormatString(region.dateFormat());
        Format.TIME.setFormatString(region.timeFormat());
        Format.DATETIME.setFormatString(region.dateTimeFormat());
    }

    /**
     * Similar to {@link java.text.DateFormat}, except that it's compatible
     * with Excel, and user-modifiable.
     */
    public enum Format
    {
        /**
         * Date, when shown in GUI.
         */
        DATE(Region.DEFAULT.dateFormat()),

        /**
         * Time, when shown in GUI.
         */
        TIME(Region.DEFAULT.timeFormat()),

        /**
         * Date and time, when shown in GUI.
         */
        DATETIME(Region.DEFAULT.dateTimeFormat()),

        ;
        //region Format

        private transient ValueFormatter formatter;

        private transient String formatString;

        //endregion

        //region Construction

        private Format(String formatString)
        {
            // Runs once per constant when the enum loads, using the default region.
            setFormatString(formatString);
        }

        //endregion

        //region Operations

        private void setFormatString(String formatString)
        {
            // If create throws, neither field changes and the old pattern stays in effect.
            this.formatter = ValueFormatter.create(formatString);
            this.formatString = formatString;
        }

        /**
         * Formats the given value with this format's formatter.
         */
        public String applyTo(Object o)
        {
            return formatter.safeFormat(o);
        }

        //endregion

        //region Object

        @Override
        public String toString()
        {
            // Returns the pattern, not the constant name.
            return formatString;
        }

        //endregion
    }

    //endregion
}
