/*
 * Recognizes text as a boolean, a number, a time, a date or a combined date-time by matching the
 * whole string against regular expressions built from smaller pieces, then converting the captured
 * groups. Each public parser matches once and hands the Matcher plus a group offset to a private
 * converter. The combined patterns (date-time, numeric, general) reuse the same converters by
 * pointing the offset just before the capturing group that opens the matched alternative. The
 * shared dayBeforeMonth flag, set through setRegion, decides how ambiguous numeric dates are
 * ordered.
 */
package com.alneren.compiler;

import com.alneren.ExcelDateTime;
import com.alneren.Region;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import static java.lang.Double.parseDouble;
import static java.lang.Integer.parseInt;
import static java.util.Arrays.stream;
import static java.util.Locale.ROOT;
import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.stream.Collectors.joining;

/**
 * A general value parser
 * for bool, number, time, date, time and date, general
 */
public class ValueParser {
    /**
     * Stores the region's day/month order in a static field, so it affects every later date parse
     * in the process until it is set again.
     */
    public static void setRegion(Region region) {
        dayBeforeMonth = region.isDayBeforeMonth();
    }

    //Region - day before month
    private static boolean dayBeforeMonth = Region.DEFAULT.isDayBeforeMonth();

    //Definition Begin

    //RegEx Strings And Corresponding Patterns
    private static final String BOOL_REGEX = "(true)|(false)";
    private static final Pattern BOOL_PATTERN = Pattern.compile(
            BOOL_REGEX, CASE_INSENSITIVE
    );
    /**
     * Counts the capturing groups in BOOL_REGEX (true and false); parseGeneral adds this count to
     * step past the boolean alternative, so it must change if the regex does.
     */
    private static final int BOOL_GROUPS = 2;

    /**
     * Optional sign and spaces, then digits with comma groups of three or more digits and an
     * optional fraction, or a bare fraction such as .5, then an optional exponent; ws adds
     * surrounding spaces inside a non-capturing group.
     */
    private static final String NUMBER_REGEX = ws(
            "[+-]?[ ]*(?:(?:\\d+(?:,\\d{3,})*(?:\\.\\d*)?)|(?:\\.\\d+))(?:[eE][+-]?\\d+)?"
    );
    private static final Pattern NUMBER_PATTERN = Pattern.compile(NUMBER_REGEX);
    /**
     * Zero because NUMBER_REGEX has only non-capturing groups; parseNumber reads the alternative's
     * own wrapper group instead.
     */
    private static final int NUMBER_GROUPS = 0;

    /**
     * Groups are 1 the whole time, 2 hour, 3 minute, 4 seconds with optional fraction, 5 AM and 6
     * PM; a trailing comma and whitespace are consumed so a date can follow directly, as in 14:30,
     * 5/3/2024.
     */
    private static final String TIME_REGEX =
            "((\\d+):(\\d+)(?::(\\d+(?:\\.\\d*)?))?(?:\\s+(?:(AM)|(PM)))?(?:,\\s+)?\\s*)";
    /**
     * Compiled without CASE_INSENSITIVE, so parseTime accepts only upper-case AM and PM, while the
     * date-time, numeric and general patterns accept any case.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile(TIME_REGEX);
    private static final int TIME_GROUPS = 6;

    /**
     * Numeric date in two or three parts separated by - or /, such as 5/3 or 2024-03-05; parseDate
     * decides which part is the day, the month and the year.
     */
    private static final String DATE1_REGEX = "(\\d+)[-/](\\d+)(?:[-/](\\d+))?";
    /**
     * Month name followed by one number, such as Mar 2024 or March-5.
     */
    private static final String DATE2_REGEX = "([a-z]{3,9})[-/ ](\\d+)";
    /**
     * Day, month name and optional year, such as 5 Mar 2024.
     */
    private static final String DATE3_REGEX = "(\\d+)[-/ ]([a-z]{3,9})(?:[-/ ](\\d+))?";
    private static final String DATE_REGEX = either(
            DATE1_REGEX,
            DATE2_REGEX,
            DATE3_REGEX
    );
    private static final Pattern DATE_PATTERN = Pattern.compile(
            DATE_REGEX, CASE_INSENSITIVE
    );
    /**
     * Three wrapper groups added by either, plus 3, 2 and 3 inner groups; the offset steps in
     * parseDate (4, then 3) and in parseDateTime depend on this count.
     */
    private static final int DATE_GROUPS = 11;

    /**
     * Maps every prefix of three or more letters of each upper-case month name to its number, so
     * SEP, SEPT and SEPTEMBER all map to 9; the twelve three-letter prefixes are distinct, so no
     * entry overwrites another.
     */
    private static final Map<String, Integer> MONTHS = new HashMap<String, Integer>() {{
        String[] MONTH_NAMES = {
                "JANUARY",
                "FEBRUARY",
                "MARCH",
                "APRIL",
                "MAY",
                "JUNE",
                "JULY",
                "AUGUST",
                "SEPTEMBER",
                "OCTOBER",
                "NOVEMBER",
                "DECEMBER"
        };
        for (int month = 1; month <= 12; month++) {
            String name = MONTH_NAMES[month - 1];
            for (int l = 3; l <= name.length(); l++) {
                put(name.substring(0, l), month);
            }
        }
    }};

    /**
     * Four alternatives, each in its own capturing group: time then date, date then whitespace
     * then time, time alone, and date alone. Together they hold 55 groups (1+6+11, 1+11+6, 1+6 and
     * 1+11), which parseDateTime walks in that order.
     */
    private static final String DATETIME_REGEX = either(
            join(
                    TIME_REGEX,
                    DATE_REGEX
            ),
            join(
                    DATE_REGEX,
                    "\\s+",
                    TIME_REGEX
            ),
            TIME_REGEX,
            DATE_REGEX
    );
    private static final Pattern DATETIME_PATTERN = Pattern.compile(
            DATETIME_REGEX, CASE_INSENSITIVE
    );

    /**
     * Group 1 wraps the number and group 2 wraps the whole date-time expression; the number
     * alternative is tried first.
     */
    private static final String NUMERIC_REGEX = either(
            NUMBER_REGEX,
            DATETIME_REGEX
    );
    private static final Pattern NUMERIC_PATTERN = Pattern.compile(
            NUMERIC_REGEX, CASE_INSENSITIVE
    );

    /**
     * Group 1 wraps the boolean, 2 is true, 3 is false, 4 wraps the number, and 5 wraps the
     * date-time expression followed by its 55 inner groups.
     */
    private static final String GENERAL_REGEX = either(
            BOOL_REGEX,
            NUMBER_REGEX,
            DATETIME_REGEX
    );
    private static final Pattern GENERAL_PATTERN = Pattern.compile(
            GENERAL_REGEX, CASE_INSENSITIVE
    );


    /**
     * Value parser for boolean
     *
     * @param value true/false pattern
     * @return Boolean - null if value not matches
     */
    @CheckForNull
    public static Boolean parseBoolean(String value) {
        //RegEx Matching Target Value
        Matcher mt = BOOL_PATTERN.matcher(value);
        if (!mt.matches()) {
            return null;
        }
        //Value Matched, Parse To Boolean Value
        return parseBoolean(mt, 0);
    }

    @Nonnull
    private static Boolean parseBoolean(Matcher matcher, int matchOffset) {
        // Group offset+1 is the true alternative; if it did not take part in the match, the text
        // was false.
        String trueGroup = matcher.group(matchOffset + 1);
        return (trueGroup != null);
    }

    /**
     * Value parser for number
     *
     * @param value number pattern
     * @return value in a double type
     */
    @CheckForNull
    public static Double parseNumber(String value) {
        //RegEx Matching Target Value
        Matcher mt = NUMBER_PATTERN.matcher(value);
        if (!mt.matches()) {
            return null;
        }
        //Value Matched, Parse To Number Value
        return parseNumber(mt, 0);
    }

    /**
     * Reads the group at the offset itself, which is the whole match when the offset is 0. It
     * drops commas and all spaces before parsing, so " - 1,234.5" becomes -1234.5.
     */
    @Nonnull
    private static Double parseNumber(Matcher matcher, int matchOffset) {
        //Number Value
        String s = matcher.group(matchOffset);
        //Handle Thousands Separator
        s = s.replace(",", "").replace(" ", "");
        return Double.parseDouble(s);
    }

    /**
     * Value parser for time
     *
     * @param value time pattern
     * @return value in a double type
     */
    @CheckForNull
    public static Double parseTime(String value) {
        Matcher mt = TIME_PATTERN.matcher(value);
        if (!mt.matches()) {
            return null;
        }
        //Parse To ExcelDateTime Value
        ExcelDateTime edt = parseTime(mt, 0);
        return edt.timeComponent();
    }

    /**
     * The offset is the group just before the whole-time group, so hour, minute, seconds, AM and
     * PM sit at offset+2 to offset+6. Missing seconds become 0, and AM and PM are passed as
     * presence flags.
     */
    @Nonnull
    private static ExcelDateTime parseTime(Matcher matcher, int matchOffset) {
        //Time Value
        String hour = matcher.group(matchOffset + 2);
        String min = matcher.group(matchOffset + 3);
        String sec = matcher.group(matchOffset + 4);
        String am = matcher.group(matchOffset + 5);
        String pm = matcher.group(matchOffset + 6);
        return ExcelDateTime.fromTime(
                parseInt(hour), parseInt(min), (sec == null ? 0 : parseDouble(sec)),
                am != null, pm != null
        );
    }

    /**
     * Value parser for date
     *
     * @param value date pattern
     * @return value in a double type
     */
    @CheckForNull
    public static Double parseDate(String value) {
        Matcher mt = DATE_PATTERN.matcher(value);
        if (!mt.matches()) {
            return null;
        }
        //Parse To ExcelDateTime Value
        ExcelDateTime edt = parseDate(mt, 0);
        // parseDate yields null for an unknown month name or a rejected date, and that null is
        // passed on.
        return (edt != null ? edt.dateComponent() : null);
    }

    /**
     * The offset is the group just before the three date wrappers. After the increment it points
     * at the first wrapper, and each later step skips the previous alternative's wrapper and inner
     * groups (1+3, then 1+2).
     */
    @CheckForNull
    private static ExcelDateTime parseDate(Matcher matcher, int matchOffset) {
        matchOffset++;
        if (matcher.group(matchOffset) != null) {
            int first = parseInt(matcher.group(matchOffset + 1));
            int second = parseInt(matcher.group(matchOffset + 2));
            String thirdText = matcher.group(matchOffset + 3);
            Integer third = thirdText != null ? parseInt(thirdText) : null;
            // Day-first worked numbers: 5/3 is 5 March of the current year, 3/2024 is 1 March
            // 2024, and 5/3/24 is 5 March 2024, while 2024-03-05 (first part 1900 or more) is read
            // as year, month, day.
            if (dayBeforeMonth) {
                if (third == null) {
                    if (second > 12) {
                        return createDate(1, first, second);
                    } else {
                        return createDate(first, second, null);
                    }
                }
                if (first < 1900) {
                    return createDate(first, second, third);
                } else {
                    return createDate(third, second, first);
                }
            } else {
                // Month-first worked numbers: 3/5 is 5 March of the current year, 3/2024 (second
                // part over 31) is 1 March 2024, and 3/5/24 is 5 March 2024, while 2024/03/05 is
                // still read as year, month, day.
                if (third == null) {
                    if (second > 31) {
                        return createDate(1, first, second);
                    } else {
                        return createDate(second, first, null);
                    }
                }
                if (first < 1900) {
                    return createDate(second, first, third);
                } else {
                    return createDate(third, second, first);
                }
            }
        }
        matchOffset += 4;
        if (matcher.group(matchOffset) != null) {
            String month = matcher.group(matchOffset + 1);
            String dayOrYear = matcher.group(matchOffset + 2);
            // In day-first regions, or when the number exceeds 31, the number is the year and the
            // day is 1, so Mar 2024 gives 1 March 2024 and day-first Mar 5 gives 1 March 2005.
            // Otherwise the number is the day in the current year.
            return (dayBeforeMonth || Integer.parseInt(dayOrYear) > 31) ?
                    createDate("1", month, dayOrYear) :
                    createDate(dayOrYear, month, null);
        }
        matchOffset += 3;
        if (matcher.group(matchOffset) != null) {
            String day = matcher.group(matchOffset + 1);
            String month = matcher.group(matchOffset + 2);
            String year = matcher.group(matchOffset + 3);
            return createDate(day, month, year);
        }
        return null;
    }

    @CheckForNull
    private static ExcelDateTime createDate(String d, String m, String y) {
        // Month names are upper-cased with the root locale, so letter case and the default locale
        // do not matter; a name that is not in the map, such as Abc, gives null.
        Integer month = MONTHS.get(m.toUpperCase(ROOT));
        if (month == null) {
            return null;
        }
        int day = parseInt(d);
        Integer year = y != null ? parseInt(y) : null;
        return createDate(day, month, year);
    }

    /**
     * Two-digit years are windowed: 0 to 29 become 2000 to 2029, and 30 to 99 become 1930 to 1999.
     * A missing year takes the current year from the system clock, and years 100 to 1899 or above
     * 9999 give null.
     */
    @CheckForNull
    private static ExcelDateTime createDate(int d, int m, Integer y) {
        if (y == null) {
            y = LocalDate.now().getYear();
        } else if (y < 30) {
            y += 2000;
        } else if (y < 100) {
            y += 1900;
        } else if (y < 1900 || y > 9999) {
            return null;
        }
        // Any DateTimeException from fromDate is turned into null, so callers only ever see a
        // missing value.
        try {
            return ExcelDateTime.fromDate(y, m, d);
        } catch (DateTimeException e) {  // year, month, day combination miss
            return null;
        }
    }

    /**
     * Value parser for datetime
     *
     * @param value datetime pattern
     * @return ExcelDateTime object - General(Time + Date)
     */
    @CheckForNull
    public static ExcelDateTime parseDateTime(String value) {
        Matcher mt = DATETIME_PATTERN.matcher(value);
        if (!mt.matches()) {
            return null;
        }
        //Parse To ExcelDateTime Value
        return parseDateTime(mt, 0);
    }

    /**
     * The offset is the group just before the four alternative wrappers, and each step skips the
     * previous alternative's 18, 18 and then 7 groups. In the combined alternatives, the second
     * part's offset is the last group of the first part, which is exactly the group just before
     * its own, as both converters expect.
     */
    @CheckForNull
    private static ExcelDateTime parseDateTime(Matcher matcher, int matchOffset) {
        matchOffset++;
        if (matcher.group(matchOffset) != null) {
            // Text such as 14:30, 5/3/2024 takes this branch; both parts are converted and
            // combined with ExcelDateTime.plus.
            return ExcelDateTime.plus(parseTime(matcher, matchOffset), parseDate(matcher, TIME_GROUPS + matchOffset));
        }
        matchOffset += TIME_GROUPS + DATE_GROUPS + 1;
        if (matcher.group(matchOffset) != null) {
            // Text such as 5/3/2024 14:30 takes this branch.
            return ExcelDateTime.plus(parseDate(matcher, matchOffset), parseTime(matcher, DATE_GROUPS + matchOffset));
        }
        matchOffset += DATE_GROUPS + TIME_GROUPS + 1;
        if (matcher.group(matchOffset) != null) {
            //Parsing To ExcelDateTime Value
            return parseTime(matcher, matchOffset);
        }
        matchOffset += TIME_GROUPS + 1;
        if (matcher.group(matchOffset) != null) {
            //Parsing To ExcelDateTime Value
            return parseDate(matcher, matchOffset);
        }
        return null;
    }

    /**
     * Rough discriminator of number and time
     *
     * @param value
     * @return number or date/time value, null if value not matches
     */
    @CheckForNull
    public static Number parseNumeric(String value) {
        if (value.isEmpty()) {
            return null;
        }
        Matcher mt = NUMERIC_PATTERN.matcher(value);
        if (!mt.matches()) {
            return null;
        }
        // The result is a Double for a plain number or an ExcelDateTime for a date or time. Offset
        // 2 is passed on because parseDateTime first steps to the group after it.
        int matchOffset = 1;
        if (mt.group(matchOffset) != null) {
            return parseNumber(mt, matchOffset);
        }
        matchOffset++;
        if (mt.group(matchOffset) != null) {
            return parseDateTime(mt, matchOffset);
        }
        return null;
    }


    /**
     * Rough parsing of bool, number, time
     *
     * @param value
     * @return bool, number, time, string itself (bool, 0-9 etc.)
     */
    @CheckForNull
    public static Object parseGeneral(String value) {
        if (value.isEmpty()) {
            return null;
        }
        Matcher mt = GENERAL_PATTERN.matcher(value);
        if (!mt.matches()) {
            // Empty text gives null, but any other text that fits no pattern comes back unchanged
            // as a String.
            return value;
        }
        int matchOffset = 1;
        if (mt.group(matchOffset) != null) {
            return parseBoolean(mt, matchOffset);
        }
        // skip the alternative group and its inner groups
        matchOffset += BOOL_GROUPS + 1;
        if (mt.group(matchOffset) != null) {
            return parseNumber(mt, matchOffset);
        }
        matchOffset += NUMBER_GROUPS + 1;
        if (mt.group(matchOffset) != null) {
            // When parseDateTime returns null, for example for a date it rejects, the original
            // text is returned instead.
            Object dateOrTime = parseDateTime(mt, matchOffset);
            return dateOrTime != null ? dateOrTime : value;
        }
        return value;
    }

    /**
     * Wraps the regex in a non-capturing group with optional spaces on both sides, so it adds no
     * capturing groups.
     */
    private static final String ws(String regex) {
        return " *" + parenthesize(regex) + " *";
    }

    private static final String parenthesize(String regex) {
        return "(?:" + regex + ")";
    }

    /**
     * Concatenates the pieces, each in a non-capturing group, so sequencing adds nothing to the
     * group counts.
     */
    private static final String join(String... regex) {
        return stream(regex)
                .map(ValueParser::parenthesize)
                .collect(joining(""));
    }

    /**
     * Gives each alternative its own capturing group, which the converters test to find which
     * alternative matched; this is why every group count adds one per alternative.
     */
    private static final String either(String... regex) {
        return stream(regex)
                .map(s -> "(" + s + ")")
                .collect(joining("|"));
    }
}
