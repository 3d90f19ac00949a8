/*
 * Turns spreadsheet-style format strings into reusable formatters for text, numbers and
 * date-times. create looks the string up in a per-thread cache and otherwise runs FormatBuilder,
 * whose constructor scans the string once into a list of Field codes plus a buffer of literal
 * characters while fixing a single Type. build then picks StringFormatter, DateFormatter or
 * NumberFormatter, and each asks getSegments to map the fields to writer functions that
 * BaseFormatter runs in order into one StringBuilder. Per-call state lives in a fresh
 * NumberFormatter.Context or in the LocalDateTime being written, not in the segments.
 */
package com.alneren.compiler;

import com.alneren.ExcelDateTime;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * All concrete subclasses are private nested classes, so code outside this class gets instances
 * only through create.
 */
public abstract class ValueFormatter
{
    // Parsed formatters are cached per thread, keyed by format string.
    private static final ThreadLocal<HashMap<String, ValueFormatter>> cache = new ThreadLocal<HashMap<String, ValueFormatter>>() {
        @Override
        protected HashMap<String, ValueFormatter> initialValue() {
            return new HashMap<>();
        }
    };

    /**
     * A format that fails to parse throws IllegalArgumentException from the builder before
     * anything is stored, so a bad format is parsed again on every call. A null format passes the
     * map lookup and then fails with NullPointerException at format.length().
     */
    public static ValueFormatter create(String format)
    {
        ValueFormatter formatter = cache.get().get(format);

        if (formatter == null)
        {
            FormatBuilder builder = new FormatBuilder(format);
            cache.get().put(format, formatter = builder.build());
        }

        return formatter;
    }

    /**
     * Returns null for text formatters and "right" for number and date formatters.
     */
    public abstract String defaultAlignment();
    public abstract String format(Object value);

    /**
     * Catches any Exception thrown by format and shows a fixed row of hash signs instead; Errors
     * still propagate.
     */
    public String safeFormat(Object o)
    {
        try
        {
            return format(o);
        }
        catch (Exception e)
        {
            return "#########";
        }
    }

    private static class FormatBuilder
    {
        /**
         * Field codes produced by the scan. LITERAL stands for exactly one character of the
         * literals buffer. SIGN is never produced by the scan; getSegments puts it in front of
         * number segments.
         */
        enum Field
        {
            LITERAL, SOURCE,
            SIGN, DIGIT, DIGIT_BLANK, DIGIT_ZERO,
            YEAR2, YEAR4, BYEAR2, BYEAR4,
            MONTH, MONTH_PADDED, MONTH_SHORT, MONTH_LONG, MONTH_LETTER,
            DAY, DAY_PADDED,
            WEEKDAY_SHORT, WEEKDAY_LONG,
            HOUR, HOUR_PADDED, HOUR12, HOUR12_PADDED,
            MINUTE, MINUTE_PADDED,
            SECOND, SECOND_PADDED,
            DECISECOND, CENTISECOND, MILLISECOND,
            AMPM, AP_LOWER, AP_UPPER
        }

        /**
         * The first field that needs a type fixes it. A format that fixes none stays UNSPECIFIED
         * and is built as a number format.
         */
        enum Type
        {
            UNSPECIFIED, STRING, NUMBER, DATE
        }

        private Type type = Type.UNSPECIFIED;
        /**
         * One entry per output unit, in format order. The n-th LITERAL entry matches the n-th
         * character of literals, and getLiteral depends on that pairing.
         */
        private List<Field> fields = new ArrayList<>();
        private StringBuffer literals = new StringBuffer();
        /**
         * Read cursor into literals, reset by getSegments and advanced by getLiteral.
         */
        private int literalsUsed;
        /**
         * Most recent non-literal field and its index in fields. Literals never update them, so in
         * "h:mm" the ':' does not hide the hour from the minute check.
         */
        private Field last;
        private int lastPos;
        /**
         * Count of all digit placeholders, both before and after the decimal point.
         */
        private int digits = 0;
        /**
         * Placeholders before the first '.', set when that '.' is scanned. It stays 0 when there
         * is no '.', and build then copies digits into it.
         */
        private int integerDigits = 0;
        /**
         * Largest run of sub-second zeros, 0 to 3, later turned into DateFormatter's rounding
         * factor.
         */
        private int msPrecision = 0;
        private boolean thousandsSeparator = false;

        public FormatBuilder(String format)
        {
            boolean usingAmPm = false;
            boolean inEscape = false;
            boolean inQuotes = false;

            for (int i = 0; i < format.length();)
            {
                // Number of format characters this step consumes. Run-length cases overwrite it,
                // so a whole run like "yyyy" is handled in one step.
                int len = 1;
                char sourceChar = format.charAt(i);
                // Compared case-sensitively, so the switch keeps upper and lower case apart except
                // where a case lists both. Compatibility forms such as fullwidth letters normalize
                // to their ASCII base.
                char normalizedChar = getNormalizedChar(format, i, true);

                // The character right after a backslash is always literal, even a quote or another
                // backslash.
                if (inEscape)
                {
                    addLiteral(sourceChar);
                    inEscape = false;
                }
                else if (inQuotes && sourceChar != '"')
                {
                    addLiteral(sourceChar);
                }
                else
                {
                    switch (normalizedChar)
                    {
                        // Any of these rejects the whole format, so create throws and nothing is
                        // cached.
                        case  'E': case  ';': case  'n': case  'N':
                        case  '[': case  '*': case '%':
                            throw new IllegalArgumentException(); // Unsupported format

                        // Quote marks themselves are never output. Between them, the check above
                        // copies every other character literally.
                        case '"':
                            inQuotes = !inQuotes;
                            break;

                        case '\\':
                            inEscape = true;
                            break;

                        case '_':
                            // An underscore as the last character has nothing to skip and is an
                            // error.
                            if (i + 1 >= format.length()) throw new IllegalArgumentException();
                            // The following character is skipped and shown as a space.
                            addLiteral(' ');
                            len = 2;
                            break;

                        // These do not call setType, so they fit into number, date and text
                        // formats alike.
                        case  '-': case  '+': case  ':':
                            // Displayed literally.
                            addLiteral(sourceChar);
                            break;

                        // Counted in digits wherever they appear. The split into integer and
                        // fraction placeholders comes from integerDigits.
                        case  '0':
                            addNumberField(Field.DIGIT_ZERO);
                            digits ++;
                            break;

                        case  '#':
                            addNumberField(Field.DIGIT);
                            digits ++;
                            break;

                        case  '?':
                            addNumberField(Field.DIGIT_BLANK);
                            digits ++;
                            break;

                        case  '.':
                            // Only a format already fixed as a date format takes this branch, so
                            // in "ss.00" the seconds field comes first and the dot starts
                            // fractional seconds.
                            if (type == Type.DATE)
                            {
                                addLiteral('.');
                                // Counts exact '0' characters after the dot. "ss.00" gives 2, so
                                // CENTISECOND is added, msPrecision becomes 2 and len becomes 3 to
                                // consume ".00". A dot with no zeros after it adds no field and
                                // consumes only itself.
                                len = getSequenceLength('0', format, i + 1, true);
                                if (len == 1) addDateField(Field.DECISECOND);
                                if (len == 2) addDateField(Field.CENTISECOND);
                                if (len == 3) addDateField(Field.MILLISECOND);
                                if (len > 3) throw new IllegalArgumentException();
                                msPrecision = Math.max(msPrecision, len);
                                len++;
                            }
                            else
                            {
                                // Only the first dot sets integerDigits. In "0.00" one placeholder
                                // comes before it, so integerDigits is 1. In ".00" none does, so a
                                // DIGIT field is inserted before the dot to print the integer
                                // part.
                                if (integerDigits == 0)
                                {
                                    if (digits > 0) integerDigits = digits;
                                    else
                                    {
                                        integerDigits = 1;
                                        addNumberField(Field.DIGIT);
                                    }
                                }

                                // The dot is stored as a literal. NumberFormatter steps over the
                                // '.' in its own digit text when it starts the fraction.
                                addLiteral('.');
                            }
                            break;

                        case  ',':
                            // Grouping turns on only after a digit placeholder has made the type
                            // NUMBER. In "#,##0" the comma sets thousandsSeparator and prints
                            // nothing, while a leading comma is shown literally.
                            if (type == Type.NUMBER) thousandsSeparator = true;
                            else addLiteral(sourceChar);
                            break;

                        // Fixed digits force a number format, so they cannot appear in a date or
                        // text format.
                        case  '1': case  '2': case  '3': case  '4': case  '5':
                        case  '6': case  '7': case  '8': case  '9':
                            // Number format, put as literal
                            setType(Type.NUMBER);
                            addLiteral(sourceChar);
                            break;

                        // '@' stands for the whole text value and makes the format a text format.
                        case '@':
                            addField(Field.SOURCE, Type.STRING);
                            break;

                        case 'Y': case 'y':
                            // Runs are counted case-insensitively. "y" and "yy" give a two-digit
                            // year; three or more y's give a four-digit year.
                            len = getSequenceLength('y', format, i, false);
                            if (len <= 2) addDateField(Field.YEAR2);
                            if (len >= 3) addDateField(Field.YEAR4);
                            break;

                        case 'B': case 'b':
                            // Uses the same lengths as the year case, but byear2 and byear4 add
                            // 543 to the year when writing.
                            len = getSequenceLength('b', format, i, false);
                            if (len <= 2) addDateField(Field.BYEAR2);
                            if (len >= 3) addDateField(Field.BYEAR4);
                            break;

                        case 'e':
                            // Case-sensitive, and 'E' is rejected above, so only lowercase runs
                            // arrive here. Any length gives a four-digit year.
                            len = getSequenceLength('e', format, i, true);
                            addDateField(Field.YEAR4);
                            break;

                        case 'G': case 'g':
                            len = getSequenceLength('g', format, i, false);
                            // Skipped; only marks the format as a date format.
                            setType(Type.DATE);
                            break;

                        case 'M': case 'm':
                            // An m-run of one or two right after an hour field, ignoring literals,
                            // is minutes: "h:mm" gives MINUTE_PADDED. The 12-hour rewrite happens
                            // only after the scan, so last is still HOUR here. Any other run is a
                            // month, and the seconds case can still turn a one- or two-letter
                            // month into minutes.
                            len = getSequenceLength('m', format, i, false);
                            if ((len <= 2) && (last == Field.HOUR || last == Field.HOUR_PADDED))
                            {
                                if (len == 1) addDateField(Field.MINUTE);
                                if (len == 2) addDateField(Field.MINUTE_PADDED);
                            }
                            else
                            {
                                if (len == 1) addDateField(Field.MONTH);
                                if (len == 2) addDateField(Field.MONTH_PADDED);
                                if (len == 3) addDateField(Field.MONTH_SHORT);
                                if (len == 4) addDateField(Field.MONTH_LONG);
                                if (len == 5) addDateField(Field.MONTH_LETTER);
                                // Lengths >= 6 are treated the same as 4.
                                if (len >= 6) addDateField(Field.MONTH_LONG);
                            }
                            break;

                        case 'D': case 'd':
                            // One or two d's give the day of month, three give a short weekday
                            // name, and four or more give the full name.
                            len = getSequenceLength('d', format, i, false);
                            if (len == 1) addDateField(Field.DAY);
                            if (len == 2) addDateField(Field.DAY_PADDED);
                            if (len == 3) addDateField(Field.WEEKDAY_SHORT);
                            if (len >= 4) addDateField(Field.WEEKDAY_LONG);
                            break;

                        case 'H': case 'h':
                            // Stored as 24-hour fields. They are switched to 12-hour after the
                            // scan if any AM/PM marker appears, even one that follows the hour.
                            len = getSequenceLength('h', format, i, false);
                            if (len == 1) addDateField(Field.HOUR);
                            if (len >= 2) addDateField(Field.HOUR_PADDED);
                            break;

                        case 'S': case 's':
                            // A month field directly before seconds is really minutes.
                            if (last == Field.MONTH) fields.set(lastPos, Field.MINUTE);
                            if (last == Field.MONTH_PADDED) fields.set(lastPos, Field.MINUTE_PADDED);
                            len = getSequenceLength('s', format, i, false);
                            if (len == 1) addDateField(Field.SECOND);
                            if (len >= 2) addDateField(Field.SECOND_PADDED);
                            break;

                        case  'A': case 'a':
                            // Three or more a's name the weekday, like "ddd" and "dddd". One or
                            // two are checked for an AM/PM marker instead, and the run length is
                            // then replaced by the marker's own length.
                            len = getSequenceLength('a', format, i, false);
                            if (len > 2)
                            {
                                if (len == 3) addDateField(Field.WEEKDAY_SHORT);
                                if (len >= 4) addDateField(Field.WEEKDAY_LONG);
                            }
                            else
                            {
                                // The rest of the marker is matched case-insensitively, so "am/pm"
                                // and "AM/PM" both consume five characters and always print
                                // upper-case AM or PM.
                                String mpm = format.substring(i + 1).toLowerCase(Locale.ROOT);

                                if (mpm.startsWith("m/pm"))
                                {
                                    addDateField(Field.AMPM);
                                    usingAmPm = true;
                                    len = 5;
                                }
                                else if (mpm.startsWith("/p"))
                                {
                                    // For the short marker, the case of the first letter picks the
                                    // output case: "a/p" prints a or p, and "A/P" prints A or P.
                                    addDateField(normalizedChar == 'a' ? Field.AP_LOWER : Field.AP_UPPER);
                                    usingAmPm = true;
                                    len = 3;
                                }
                                else
                                {
                                    // Not an AM/PM marker; shown literally.
                                    addLiteral(sourceChar);
                                    len = 1;
                                }
                            }
                            break;

                        default:
                            // Every other character, including spaces and other letters, is copied
                            // as it appears in the format and leaves the type unchanged.
                            addLiteral(sourceChar);
                            break;
                    }
                }

                i += len;
            }

            if (inQuotes || inEscape) throw new IllegalArgumentException(); // Quote or escape sequence ended early.

            // Example: "h:mm AM/PM" first stores HOUR, and this pass rewrites it to HOUR12.
            if (usingAmPm)
            {
                for (int i = 0; i < fields.size(); i++)
                {
                    if (fields.get(i) == Field.HOUR) fields.set(i, Field.HOUR12);
                    if (fields.get(i) == Field.HOUR_PADDED) fields.set(i, Field.HOUR12_PADDED);
                }
            }
        }

        /**
         * Each formatter constructor calls getSegments, which resets and consumes the literals
         * cursor; create calls build once per builder.
         */
        public ValueFormatter build()
        {
            switch (type)
            {
                case STRING:
                    return new StringFormatter(this);
                case DATE:
                    return new DateFormatter(this, msPrecision);
                default:
                    // With no '.', every placeholder is an integer placeholder, so "#,##0" gives
                    // four integer digits and zero fraction digits.
                    if (integerDigits == 0) integerDigits = digits;
                    return new NumberFormatter(this, integerDigits, digits - integerDigits, thousandsSeparator);
            }
        }

        /**
         * Converts the parsed fields into segment writers using the given field mapping,
         * with each run of literal characters combined into a single segment.
         */
        public <T> List<BiConsumer<T, StringBuilder>> getSegments(Function<Field, BiConsumer<T, StringBuilder>> f)
        {
            List<BiConsumer<T, StringBuilder>> segments = new ArrayList<>();

            // The sign writer leads every number format, so a minus sign is written before any
            // literal prefix.
            if (type == Type.NUMBER) segments.add(f.apply(Field.SIGN));
            // Resetting the cursor lets getLiteral read literals from the start on this pass.
            literalsUsed = 0;

            for(int i = 0; i < fields.size(); i++)
            {
                final String literal = getLiteral(i);
                if (literal != null)
                {
                    segments.add((o, sb) -> sb.append(literal));
                    // getLiteral consumed the whole run of LITERAL entries, so the loop skips past
                    // it. With [LITERAL, LITERAL, DIGIT] the literal has length 2, i moves to 1,
                    // and the loop's increment lands on the DIGIT.
                    i += literal.length() - 1;
                }
                else
                {
                    Field field = fields.get(i);
                    segments.add(f.apply(field));
                }
            }

            return segments;
        }

        /**
         * Counts consecutive LITERAL entries from this index and returns that many next characters
         * of literals, advancing the cursor. Returns null when the entry is a real field. Callers
         * must walk fields left to right for the cursor to stay in step.
         */
        private String getLiteral(int field)
        {
            int len = 0;
            while ((field + len < fields.size()) && (fields.get(field + len) == Field.LITERAL)) len++;
            if (len == 0) return null;
            literalsUsed += len;
            return literals.substring(literalsUsed - len, literalsUsed);
        }

        /**
         * Repeating the current type does nothing. "0 yy" fails because '0' fixes NUMBER and the
         * y-run then asks for DATE.
         */
        private void setType(Type type)
        {
            if (this.type != type) // Switching between format types is not allowed.
            {
                if (this.type != Type.UNSPECIFIED) throw new IllegalArgumentException();
                this.type = type;
            }
        }

        private void addNumberField(Field field)
        {
            addField(field, Type.NUMBER);
        }

        private void addDateField(Field field)
        {
            addField(field, Type.DATE);
        }

        /**
         * Fixes the type before recording the field, so a conflicting field throws and is never
         * added.
         */
        private void addField(Field field, Type type)
        {
            setType(type);
            last = field;
            lastPos = fields.size();
            fields.add(field);
        }

        private void addLiteral(char c)
        {
            literals.append(c);
            fields.add(Field.LITERAL);
        }

        /**
         * Only the first character of the NFKD result is kept, so an accented letter such as 'é'
         * decomposes to 'e' and is read as that code. The literal branches still output the
         * original source character. Passing caseSensitive false lowercases the result for run
         * matching.
         */
        private static char getNormalizedChar(String format, int i, boolean caseSensitive)
        {
            // NFKD maps compatibility forms of a character to its base character.
            String s = format.substring(i, i + 1);
            char ch = Normalizer.normalize(s, Normalizer.Form.NFKD).charAt(0);

            if (!caseSensitive) ch = Character.toLowerCase(ch);

            return ch;
        }

        /**
         * Returns how many consecutive characters from i normalize to ch, or 0 when the first one
         * does not. Callers pass a lower-case ch with caseSensitive false, so "YyY" counts as 3.
         */
        private static int getSequenceLength(char ch, String format, int i, boolean caseSensitive)
        {
            int length = 0;

            while ((i < format.length()) && (getNormalizedChar(format, i, caseSensitive) == ch)) { i++; length++; }

            return length;
        }
    }

    /**
     * Holds the segment writers built from one format and runs them for each value.
     */
    private static abstract class BaseFormatter<T> extends ValueFormatter
    {
        private List<BiConsumer<T, StringBuilder>> segments;

        public BaseFormatter(List<BiConsumer<T, StringBuilder>> segments)
        {
            this.segments = segments;
        }

        /**
         * Uses a fresh builder per call, and every segment receives the same value object, so one
         * NumberFormatter.Context is shared along the whole chain.
         */
        protected String combineSegments(T str)
        {
            StringBuilder sb = new StringBuilder();
            for(BiConsumer<T, StringBuilder> segment : segments) segment.accept(str, sb);
            return sb.toString();
        }
    }

    /**
     * setType forbids mixing, so a text format holds only SOURCE fields and literals, and literals
     * never reach getFieldFunction.
     */
    private static class StringFormatter extends BaseFormatter<String>
    {
        public StringFormatter(FormatBuilder builder)
        {
            super(builder.getSegments(StringFormatter::getFieldFunction));
        }

        @Override
        public String defaultAlignment()
        {
            return null;
        }

        @Override
        public String format(Object o)
        {
            // Numbers skip the segments entirely, so a format like "@ items" does not add its
            // suffix to a number. Any other value is converted with ValueCoercion.asString and
            // written through the segments.
            if (o == null) return "";
            if (o instanceof Number) return ValueCoercion.asOutputString((Number)o);
            return combineSegments(ValueCoercion.asString(o));
        }

        private static BiConsumer<String, StringBuilder> getFieldFunction(FormatBuilder.Field field)
        {
            switch (field)
            {
                case SOURCE:
                    return (s, sb) -> sb.append(s);
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    private static class NumberFormatter extends BaseFormatter<NumberFormatter.Context>
    {
        /**
         * Root-locale symbols make the decimal separator '.' whatever the default locale is, and
         * formatNumber's indexOf('.') relies on that.
         */
        private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.ROOT);

        /**
         * Per-call cursor state shared by the segment writers of one format call. digits is the
         * formatted absolute value, digitsUsed is the next unread index, integerLength is the
         * index of the '.', and integerPos is the last digit index the next integer placeholder
         * writes up to.
         */
        private static class Context
        {
            boolean negative;
            String digits;
            int digitsUsed;
            int integerLength;
            int integerPos;
            boolean thousandsSeparator;
        }

        private final int integerDigits;
        private final DecimalFormat format;
        private final boolean thousandsSeparator;

        public NumberFormatter(FormatBuilder builder, int integerDigits, int fractionalDigits, boolean thousandsSeparator)
        {
            super(builder.getSegments(NumberFormatter::getFieldFunction));
            this.integerDigits = integerDigits;
            // The pattern adds no grouping; commas come only from addThousandsSeparator. Fraction
            // digits are capped at the fraction placeholder count and rounded half up, so with one
            // fraction digit 1.25 becomes "1.3".
            this.format = new DecimalFormat(".", SYMBOLS);
            format.setMaximumIntegerDigits(255);
            format.setMaximumFractionDigits(fractionalDigits);
            format.setRoundingMode(RoundingMode.HALF_UP);
            this.thousandsSeparator = thousandsSeparator;
        }

        @Override
        public String defaultAlignment()
        {
            return "right";
        }

        @Override
        public String format(Object o)
        {
            if (o == null) return "";
            if (o instanceof Number) return formatNumber(((Number)o).doubleValue());
            if (o instanceof Boolean) return ValueCoercion.asString((Boolean)o);
            return o.toString();
        }

        private String formatNumber(double number)
        {

            Context c = new Context();

            // number == 0 && 1 / number < 0 detects negative zero, whose reciprocal is negative
            // infinity, so -0.0 is also printed with a minus sign. The rest of the work uses the
            // absolute value.
            c.negative = number < 0 || number == 0 && 1 / number < 0;
            if (c.negative) number = -number;

            c.digits = format.format(number);
            c.digitsUsed = 0;
            c.integerLength = c.digits.indexOf('.');
            // A negative integerPos means there are more integer placeholders than digits. For 5.5
            // with "00.0", digits is "5.5", integerLength is 1 and integerPos is -1, so the first
            // '0' pads with a zero and the second writes the 5.
            c.integerPos = c.integerLength - integerDigits;

            // If the text starts with a '0' integer part, e.g. "0.5" with one integer placeholder,
            // digitsUsed becomes 1 and integerPos -1. A '#' then prints nothing and a '0' prints
            // its own zero, giving ".5" or "0.5".
            if (!c.digits.isEmpty() && c.digits.charAt(0) == '0')
            {
                // A leading zero integer part is skipped
                c.digitsUsed++;
                c.integerPos--;
            }

            // Copied into the context so the static writer methods can read it.
            c.thousandsSeparator = thousandsSeparator;

            return combineSegments(c);
        }

        private static BiConsumer<Context, StringBuilder> getFieldFunction(FormatBuilder.Field field)
        {
            switch (field)
            {
                case SIGN:
                    return NumberFormatter::sign;
                case DIGIT:
                    return NumberFormatter::digit;
                case DIGIT_BLANK:
                    return NumberFormatter::digitBlank;
                case DIGIT_ZERO:
                    return NumberFormatter::digitZero;
                default:
                    throw new IllegalArgumentException();
            }
        }

        private static void sign(Context c, StringBuilder sb)
        {
            if (c.negative) sb.append('-');
        }

        private static void digit(Context c, StringBuilder sb)
        {
            addDigits(c, sb, addingIntegerDigits(c));
        }

        private static void digitZero(Context c, StringBuilder sb)
        {
            boolean addingIntegerDigits = addingIntegerDigits(c);
            if (!addDigits(c, sb, addingIntegerDigits))
            {
                sb.append('0');
                // Padding counts as a written position. addDigits has already advanced integerPos,
                // so integerPos + digitsUsed is the count of positions written so far, negative
                // while padding.
                if (addingIntegerDigits) addThousandsSeparator(c, sb, c.integerPos + c.digitsUsed);
            }
        }

        private static void digitBlank(Context c, StringBuilder sb)
        {
            if (!addDigits(c, sb, addingIntegerDigits(c))) sb.append(' ');
        }

        /**
         * Still in the integer part while unread digits remain before the '.'. It also stays there
         * while integerPos is negative and padding is still owed, which happens after a skipped
         * leading zero.
         */
        private static boolean addingIntegerDigits(Context c)
        {
            return (c.digitsUsed < c.integerLength) || c.integerPos < 0;
        }

        /**
         * In integer mode the placeholder writes every digit up to integerPos, so the first
         * placeholder also takes any extra leading digits: format "0" with 1234 writes all four.
         * It then moves integerPos on by one and returns false when it wrote nothing, so the
         * caller can pad. In fraction mode the pre-increment steps over the '.' on the first call,
         * then writes one digit or returns false once the digits run out.
         */
        private static boolean addDigits(Context c, StringBuilder sb, boolean addingIntegerDigits)
        {
            if (addingIntegerDigits)
            {
                boolean success = c.digitsUsed <= c.integerPos;
                while (c.digitsUsed <= c.integerPos)
                {
                    sb.append(c.digits.charAt(c.digitsUsed++));
                    addThousandsSeparator(c, sb, c.digitsUsed);
                }
                c.integerPos ++;
                return success;
            }
            else
            {
                c.digitsUsed ++;
                boolean success = c.digitsUsed < c.digits.length();
                if (success) sb.append(c.digits.charAt(c.digitsUsed));
                return success;
            }
        }

        /**
         * digitsUsed counts integer positions written so far, possibly virtual ones from padding,
         * and a comma follows when a positive multiple of three remain. For 1234567 with "#,##0",
         * commas follow the 1 and the 4, giving "1,234,567". For 5 with "0,000", the comma comes
         * after the first padding zero, giving "0,005".
         */
        private static void addThousandsSeparator(Context c, StringBuilder sb, int digitsUsed)
        {
            if (c.thousandsSeparator)
            {
                int digitsRemaining = c.integerLength - digitsUsed;
                if ((digitsRemaining > 0) && (digitsRemaining % 3 == 0)) sb.append(',');
            }
        }
    }

    private static class DateFormatter extends BaseFormatter<LocalDateTime>
    {
        // Fixed English names, independent of the default locale.
        private static final DateFormatSymbols SYMBOLS = DateFormatSymbols.getInstance(Locale.ENGLISH);
        private static final String[] SHORT_WEEKDAYS = SYMBOLS.getShortWeekdays();
        private static final String[] FULL_WEEKDAYS = SYMBOLS.getWeekdays();
        private static final String[] SHORT_MONTHS = SYMBOLS.getShortMonths();
        private static final String[] FULL_MONTHS = SYMBOLS.getMonths();
        private static final String MONTH_LETTERS = "JFMAMJJASOND";
        private final int roundFactor;

        public DateFormatter(FormatBuilder builder, int msPrecision)
        {
            super(builder.getSegments(DateFormatter::getFieldFunction));
            // msPrecision 0 gives 1000, 2 gives 10 and 3 gives 1. The factor is passed to
            // ExcelDateTime.fromDouble along with the value.
            this.roundFactor = (int)Math.pow(10, 3 - msPrecision);
        }

        @Override
        public String defaultAlignment()
        {
            return "right";
        }

        @Override
        public String format(Object o)
        {
            if (o == null) return "";
            // Only numbers go through the segments. Booleans use ValueCoercion, and any other
            // value, text included, is returned through toString without formatting.
            if (o instanceof Number) return formatNumber(((Number)o).doubleValue());
            if (o instanceof Boolean) return ValueCoercion.asString((Boolean)o);
            return o.toString();
        }

        private String formatNumber(double number)
        {
            ExcelDateTime dateTime = ExcelDateTime.fromDouble(number, roundFactor);

            return combineSegments(dateTime.asLocalDateTime());
        }

        private static BiConsumer<LocalDateTime, StringBuilder> getFieldFunction(FormatBuilder.Field field)
        {
            switch (field)
            {
                case YEAR2:
                    return DateFormatter::year2;
                case YEAR4:
                    return DateFormatter::year4;
                case BYEAR2:
                    return DateFormatter::byear2;
                case BYEAR4:
                    return DateFormatter::byear4;
                case MONTH:
                    return DateFormatter::month;
                case MONTH_PADDED:
                    return DateFormatter::monthPadded;
                case MONTH_SHORT:
                    return DateFormatter::monthShort;
                case MONTH_LONG:
                    return DateFormatter::monthFull;
                case MONTH_LETTER:
                    return DateFormatter::monthLetter;
                case DAY:
                    return DateFormatter::day;
                case DAY_PADDED:
                    return DateFormatter::dayPadded;
                case WEEKDAY_SHORT:
                    return DateFormatter::weekDayShort;
                case WEEKDAY_LONG:
                    return DateFormatter::weekDayFull;
                case HOUR:
                    return DateFormatter::hour;
                case HOUR_PADDED:
                    return DateFormatter::hourPadded;
                case HOUR12:
                    return DateFormatter::hour12;
                case HOUR12_PADDED:
                    return DateFormatter::hour12Padded;
                case MINUTE:
                    return DateFormatter::minute;
                case MINUTE_PADDED:
                    return DateFormatter::minutePadded;
                case SECOND:
                    return DateFormatter::second;
                case SECOND_PADDED:
                    return DateFormatter::secondPadded;
                case DECISECOND:
                    return DateFormatter::decisecond;
                case CENTISECOND:
                    return DateFormatter::centisecond;
                case MILLISECOND:
                    return DateFormatter::millisecond;
                case AMPM:
                    return DateFormatter::ampm;
                case AP_LOWER:
                    return DateFormatter::apLower;
                case AP_UPPER:
                    return DateFormatter::apUpper;
                default:
                    throw new IllegalArgumentException();
            }
        }

        private static void year2(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(datetime.getYear(), sb);
        }

        private static void year4(LocalDateTime datetime, StringBuilder sb)
        {
            fourDigitNumber(datetime.getYear(), sb);
        }

        private static void byear2(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(datetime.getYear() + 543, sb);
        }

        private static void byear4(LocalDateTime datetime, StringBuilder sb)
        {
            fourDigitNumber(datetime.getYear() + 543, sb);
        }

        private static void month(LocalDateTime datetime, StringBuilder sb)
        {
            singleDigitNumber(datetime.getMonthValue(), sb);
        }

        private static void monthPadded(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(datetime.getMonthValue(), sb);
        }

        private static void monthShort(LocalDateTime datetime, StringBuilder sb)
        {
            // getShortMonths is indexed from 0 for January, while getMonthValue runs from 1 to 12,
            // so the code subtracts 1.
            sb.append(SHORT_MONTHS[datetime.getMonthValue() - 1]);
        }

        private static void monthFull(LocalDateTime datetime, StringBuilder sb)
        {
            sb.append(FULL_MONTHS[datetime.getMonthValue() - 1]);
        }

        private static void monthLetter(LocalDateTime datetime, StringBuilder sb)
        {
            sb.append(MONTH_LETTERS.charAt(datetime.getMonthValue() - 1));
        }

        private static void day(LocalDateTime datetime, StringBuilder sb)
        {
            singleDigitNumber(datetime.getDayOfMonth(), sb);
        }

        private static void dayPadded(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(datetime.getDayOfMonth(), sb);
        }

        private static void weekDayShort(LocalDateTime datetime, StringBuilder sb)
        {
            // DayOfWeek values run from Monday 1 to Sunday 7, while the symbol arrays follow
            // Calendar with Sunday at 1 and slot 0 unused. value % 7 + 1 maps Sunday 7 to 1 and
            // Monday 1 to 2.
            sb.append(SHORT_WEEKDAYS[(datetime.getDayOfWeek().getValue() % 7) + 1]);
        }

        private static void weekDayFull(LocalDateTime datetime, StringBuilder sb)
        {
            sb.append(FULL_WEEKDAYS[(datetime.getDayOfWeek().getValue() % 7) + 1]);
        }

        private static void hour(LocalDateTime datetime, StringBuilder sb)
        {
            singleDigitNumber(datetime.getHour(), sb);
        }

        private static void hourPadded(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(datetime.getHour(), sb);
        }

        private static void hour12(LocalDateTime datetime, StringBuilder sb)
        {
            // Maps 0 to 12, 13 to 1 and 12 to 12: (0 + 23) % 12 + 1 = 12 and (13 + 23) % 12 + 1 =
            // 1.
            singleDigitNumber(((datetime.getHour() + 23) % 12) + 1, sb);
        }

        private static void hour12Padded(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(((datetime.getHour() + 23) % 12) + 1, sb);
        }

        private static void minute(LocalDateTime datetime, StringBuilder sb)
        {
            singleDigitNumber(datetime.getMinute(), sb);
        }

        private static void minutePadded(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(datetime.getMinute(), sb);
        }

        private static void second(LocalDateTime datetime, StringBuilder sb)
        {
            singleDigitNumber(datetime.getSecond(), sb);
        }

        private static void secondPadded(LocalDateTime datetime, StringBuilder sb)
        {
            twoDigitNumber(datetime.getSecond(), sb);
        }

        private static void millisecond(LocalDateTime datetime, StringBuilder sb)
        {
            // Adding half a millisecond in nanoseconds before dividing rounds half up, so
            // 123,500,000 ns gives 124.
            threeDigitNumber((datetime.getNano() + 500000) / 1000000, sb);
        }

        private static void centisecond(LocalDateTime datetime, StringBuilder sb)
        {
            // Same rounding at hundredths: 125,000,000 ns plus 5,000,000, divided by 10,000,000,
            // gives 13.
            twoDigitNumber((datetime.getNano() + 5000000) / 10000000, sb);
        }

        private static void decisecond(LocalDateTime datetime, StringBuilder sb)
        {
            // Same rounding at tenths: 250,000,000 ns plus 50,000,000, divided by 100,000,000,
            // gives 3.
            singleDigitNumber((datetime.getNano() + 50000000) / 100000000, sb);
        }

        private static void ampm(LocalDateTime datetime, StringBuilder sb)
        {
            sb.append((datetime.getHour() < 12) ? "AM" : "PM");
        }

        private static void apLower(LocalDateTime datetime, StringBuilder sb)
        {
            sb.append((datetime.getHour() < 12) ? 'a' : 'p');
        }

        private static void apUpper(LocalDateTime datetime, StringBuilder sb)
        {
            sb.append((datetime.getHour() < 12) ? 'A' : 'P');
        }

        /**
         * Adds no padding: 7 writes "7" and 12 writes "12", so it serves the unpadded fields whose
         * values can reach two digits.
         */
        private static void singleDigitNumber(int n, StringBuilder sb)
        {
            if (n > 9) sb.append((char)((n / 10) + '0'));
            sb.append((char)((n % 10) + '0'));
        }

        /**
         * Keeps the last two digits with a leading zero: 5 gives "05" and 1234 gives "34".
         */
        private static void twoDigitNumber(int n, StringBuilder sb)
        {
            sb.append((char)(((n / 10) % 10) + '0'));
            sb.append((char)((n % 10) + '0'));
        }

        private static void threeDigitNumber(int n, StringBuilder sb)
        {
            sb.append((char)(((n / 100) % 10) + '0'));
            sb.append((char)(((n / 10) % 10) + '0'));
            sb.append((char)((n % 10) + '0'));
        }

        /**
         * Keeps the last four digits, zero-padded: 987 gives "0987".
         */
        private static void fourDigitNumber(int n, StringBuilder sb)
        {
            sb.append((char)(((n / 1000) % 10) + '0'));
            sb.append((char)(((n / 100) % 10) + '0'));
            sb.append((char)(((n / 10) % 10) + '0'));
            sb.append((char)((n % 10) + '0'));
        }
    }
}
