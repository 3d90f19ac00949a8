/*
 * Converts values between the expression engine's number, boolean, string and date-time forms, and
 * normalizes foreign objects such as SQL timestamps into those forms. Strings are parsed through
 * ValueParser, and a failed parse throws UnexpectedValueException instead of falling back to a
 * default. Number-to-text goes through a shared scientific DecimalFormat whose mantissa digits and
 * exponent are split apart and reassembled by the formatting helpers. asString keeps up to 15
 * fraction digits, while asOutputString rounds to fewer significant digits for display and
 * switches to E notation sooner.
 */
package com.alneren.compiler;

import com.alneren.ExcelDateTime;

import hudson.util.Secret;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class ValueCoercion {

    /**
     * DecimalFormat is not thread-safe, so this shared instance is cloned before every use.
     */
    private static final DecimalFormat NUMBER_FORMAT = createNumberFormat();
    /**
     * The padding helpers take prefixes of this string, so pad lengths must stay between 0 and 20
     * or substring throws.
     */
    private static final String ZERO_PADDING = "00000000000000000000";
    private static final Pattern ZERO_TRIM_PATTERN = Pattern.compile("0+$");
    /**
     * Returned rather than thrown by normalize for unsupported types; it is the same instance
     * every time.
     */
    private static final Exception NORMALIZE_ERROR = new ValueException.UnexpectedValueException();

    public static double asNumber(String s) {
        Number value = ValueParser.parseNumeric(s);
        if (value != null) {
            return value.doubleValue();
        } else {
            throw new ValueException.UnexpectedValueException();
        }
    }

    public static boolean asBoolean(String s) {
        Boolean value = ValueParser.parseBoolean(s);
        if (value != null) {
            return value;
        } else {
            throw new ValueException.UnexpectedValueException();
        }
    }

    /**
     * Any non-zero value is true, including NaN, since NaN compares unequal to 0.0.
     */
    public static boolean asBoolean(Number n) {
        return n.doubleValue() != 0.0;
    }

    public static String asString(Number n) {
        return numberToString(n, true);
    }

    public static String asOutputString(Number n) {
        return numberToString(n, false);
    }

    public static double asNumber(boolean b) {
        return b ? 1.0 : 0.0;
    }

    public static String asString(boolean b) {
        return b ? "TRUE" : "FALSE";
    }

    /**
     * Null counts as 0, booleans as 1 or 0, and any other object is parsed from its toString text.
     */
    public static double asNumber(Object o) {
        if (o == null) {
            return 0.0;
        } else if (o instanceof Number) {
            return ((Number)o).doubleValue();
        } else if (o instanceof Boolean) {
            return asNumber(((Boolean)o).booleanValue());
        } else {
            return asNumber(o.toString());
        }
    }

    public static boolean asBoolean(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof Number) {
            return asBoolean((Number)o);
        } else if (o instanceof Boolean) {
            return (Boolean)o;
        } else {
            return asBoolean(o.toString());
        }
    }

    /**
     * Null becomes an empty string, and a Secret yields its plain text.
     */
    public static String asString(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof Number) {
            return asString((Number)o);
        } else if (o instanceof Boolean) {
            return asString(((Boolean)o).booleanValue());
        } else if (o instanceof Secret) {
            return ((Secret)o).getPlainText();
        } else {
            return o.toString();
        }
    }

    public static String asOutputString(Object o) {
        if (o instanceof ExcelDateTime) {
            return ((ExcelDateTime)o).asString();
        } else if (o instanceof Number) {
            return asOutputString((Number)o);
        } else {
            return asString(o);
        }
    }

    /**
     * Null yields a date-time at 0 in DATETIME format. Booleans are rejected outright rather than
     * parsed from their text, and unparseable text throws.
     */
    public static ExcelDateTime asDateTime(Object o) {
        if (o == null) {
            return new ExcelDateTime(0L, ExcelDateTime.Format.DATETIME);
        } else if (o instanceof ExcelDateTime) {
            return (ExcelDateTime)o;
        } else if (o instanceof Number) {
            return ExcelDateTime.fromDouble(((Number)o).doubleValue(), 1000);
        } else {
            if (o instanceof Boolean) {
                throw new ValueException.UnexpectedValueException();
            }

            ExcelDateTime dateTime = ValueParser.parseDateTime(o.toString());
            if (dateTime == null) {
                throw new ValueException.UnexpectedValueException();
            }
            return dateTime;
        }
    }

    /**
     * Timestamp and Time are subclasses of java.util.Date, so they must be tested before Date or
     * they would be normalized as plain dates.
     */
    public static Object normalize(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
            return obj;
        } else if (obj instanceof CharSequence) {
            return obj.toString();
        } else if (obj instanceof Timestamp) {
            return normalizeTimestamp((Timestamp)obj);
        } else if (obj instanceof Time) {
            return normalizeTime((Time)obj);
        } else if (obj instanceof Date) {
            return normalizeDate((Date)obj);
        } else {
            return NORMALIZE_ERROR;
        }
    }

    private static Object normalizeTimestamp(Timestamp timestamp) {
        // Calendar.getInstance uses the JVM default time zone, so the extracted fields depend on
        // that zone.
        Calendar c = Calendar.getInstance();
        c.setTime(timestamp);
        return ExcelDateTime.fromCalendar(c);
    }

    private static Object normalizeTime(Time time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        return ExcelDateTime.fromCalendarTime(c);
    }

    private static Object normalizeDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return ExcelDateTime.fromCalendarDate(c);
    }

    private static String numberToString(Number n, boolean highPrecision) {
        // The format writes values as ".digitsEexp", meaning 0.digits times 10^exp. For example
        // 123.45 gives ".12345E3", so substring skips the '.' (and a leading '-') to leave digits
        // "12345" and exp 3.
        String stringValue = ((DecimalFormat) NUMBER_FORMAT.clone()).format(n);
        boolean isNegative = stringValue.charAt(0) == '-';
        String sign = isNegative ? "-" : "";

        String[] parts = stringValue.split("E");
        String digits = parts[0].substring(isNegative ? 2 : 1);
        int exp = Integer.parseInt(parts[1]);
        // Zero formats as ".0E0" and is returned as "0" before any branch.
        if (exp == 0 && digits.equals("0")) {
            return "0";
        }

        // Traced examples: 123.45 has exp 3, which is at most 20, and prints "123.45". 1e25 gives
        // ".1E26", exceeds 20 and prints "1E+25". 1.5e-20 gives digits "15" and exp -19; 2 minus
        // -19 is 21, which is at least 19, so it prints "1.5E-20".
        if (highPrecision) {
            if (exp <= -4 && (digits.length() - exp) >= 19) {
                return formatNumberVerySmall(sign, digits, exp);
            } else if (exp <= 0) {
                return formatNumberNegativeExp(sign, digits, exp);
            } else if (exp <= 20) {
                return formatNumberPositiveExp(sign, digits, exp);
            } else {
                return formatNumberVeryLarge(sign, digits, exp);
            }
        } else {
            // For example 1.23456789e-5 gives digits "123456789" and exp -4; 9 minus -4 is 13,
            // which is at least 10, so the digits round to 6 as "123457" and it prints
            // "1.23457E-05".
            if (exp <= -4 && (digits.length() - exp) >= 10) {
                final NumberTruncation nt = new NumberTruncation(digits, 6);
                return formatNumberVerySmall(sign, nt.digits, exp + nt.expAdjust);
            } else if (exp <= 0) {
                // Keeps about nine decimal places. Rounding can carry past the decimal point:
                // 0.9999999999 has 10 digits, and with max length 9 it rounds to 1000000000, so
                // expAdjust is 1 and trimming leaves "1". Exp becomes 1, so the positive branch
                // prints "1".
                final NumberTruncation nt = new NumberTruncation(digits, 9 + exp);
                if (exp + nt.expAdjust > 0) {
                    return formatNumberPositiveExp(sign, nt.digits, exp + nt.expAdjust);
                } else {
                    return formatNumberNegativeExp(sign, nt.digits, exp + nt.expAdjust);
                }
            } else if (exp <= 10) {
                final NumberTruncation nt = new NumberTruncation(digits, 10);
                return formatNumberPositiveExp(sign, nt.digits, exp + nt.expAdjust);
            } else if (exp <= 11) {
                final NumberTruncation nt = new NumberTruncation(digits, 11);
                return formatNumberPositiveExp(sign, nt.digits, exp + nt.expAdjust);
            } else {
                final NumberTruncation nt = new NumberTruncation(digits, 6);
                return formatNumberVeryLarge(sign, nt.digits, exp + nt.expAdjust);
            }
        }
    }

    private static DecimalFormat createNumberFormat() {
        DecimalFormat format = new DecimalFormat("0.0E0", new DecimalFormatSymbols(Locale.ROOT));
        format.setMaximumFractionDigits(15);
        format.setMaximumIntegerDigits(0);
        return format;
    }

    /**
     * For example digits "12" with exp -3 give "0.00012".
     */
    private static String formatNumberNegativeExp(String sign, String digits, int exp) {
        // sign + '0.' + zeros + digits
        return sign + "0." + ZERO_PADDING.substring(0, -exp) + digits;
    }

    /**
     * When there are fewer digits than exp, zeros are appended, so "12" with exp 4 gives "1200".
     * Otherwise the decimal point goes after exp digits, so "12345" with exp 3 gives "123.45".
     */
    private static String formatNumberPositiveExp(String sign, String digits, int exp) {
        int zeroPaddingLength = exp - digits.length();
        if (zeroPaddingLength < 0) {
            return sign + digits.substring(0, exp) + "." + digits.substring(exp);
        } else {
            return sign + digits + ZERO_PADDING.substring(0, zeroPaddingLength);
        }
    }

    private static String formatNumberVerySmall(String sign, String digits, int exp) {
        // The exponent drops by one because the mantissa moves from 0.d to d.d; the width of 3
        // includes the minus sign, so -5 prints as "E-05".
        return formatNumberBase(sign, digits) + String.format("E%03d", exp - 1);
    }

    private static String formatNumberVeryLarge(String sign, String digits, int exp) {
        // Exponents of 100 or more print with three digits, since %02d is only a minimum width.
        return formatNumberBase(sign, digits) + String.format("E+%02d", exp - 1);
    }

    private static String formatNumberBase(String sign, String digits) {
        // A single digit gets no decimal point, so "1" stays "1" rather than "1.".
        if (digits.length() > 1) {
            return sign + digits.substring(0, 1) + "." + digits.substring(1);
        } else {
            return sign + digits;
        }
    }

    /**
     * Rounds a mantissa digit string to maxLength digits with Math.round. A string shorter than
     * maxLength is kept as it is. expAdjust is 1 when rounding carries into an extra leading
     * digit, for example "9996" to 3 digits gives 1000. Trailing zeros are then removed, which
     * leaves the value unchanged because the digits follow "0.".
     */
    private static class NumberTruncation {
        String digits;
        int expAdjust = 0;

        public NumberTruncation(String digits, int maxLength) {
            if (digits.length() < maxLength) {
                this.digits = digits;
            } else {
                double div = Math.pow(10.0, digits.length() - maxLength);
                Long n = Math.round(Long.parseLong(digits) / div);
                this.digits = n.toString();
                expAdjust = (this.digits.length() > maxLength) ? 1 : 0;
                this.digits = ZERO_TRIM_PATTERN.matcher(this.digits).replaceAll("");
            }
        }
    }
}
