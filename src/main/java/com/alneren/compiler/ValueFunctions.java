/*
 * Builds evaluation nodes for formula operators and named functions. Each create overload
 * dispatches on operator characters or a lowercased name, checks the argument count, and wraps a
 * lambda in a numeric, string, boolean or object node through map, which lifts the lambda over
 * array arguments via NodeArray.fromOpCall. The lambdas run only when the built node is evaluated.
 * Aggregates feed direct arguments and array items into a fresh accumulator, or delegate to a
 * single table reference. Failures are signalled by throwing ValueException subclasses. VLOOKUP is
 * the exception to lazy work: it registers its table consumer while the node is being built.
 */
package com.alneren.compiler;

import com.alneren.ExcelDateTime;
import com.alneren.TableConsumer;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ValueFunctions {

   /**
    * Passed as the maximum to checkArgs, this leaves the argument count without an upper bound.
    */
   private static final int ANY = Integer.MAX_VALUE;
   private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
   /**
    * Numbers are rounded to 15 significant digits before comparison.
    */
   private static final MathContext EXCEL_PRECISION = new MathContext(15);
   /**
    * Removes leading and trailing spaces, plus each run of spaces that is followed by another
    * space, so "  a   b " becomes "a b"; only space characters are affected, not tabs.
    */
   private static final Pattern TRIM_PATTERN = Pattern.compile("^ +| +$| +(?= )");
   /**
    * Two-character operators are listed before one-character ones, so ">=10" splits into ">=" and
    * "10" rather than ">" and "=10"; because (.*) with DOTALL accepts anything, a match is always
    * found.
    */
   private static final Pattern CRITERIA_PATTERN = Pattern.compile("(<=|>=|<>|<|>|=)?(.*)", Pattern.DOTALL);
   /**
    * The escape alternative is tried first, so "~*" is read as one literal token instead of "~"
    * followed by a wildcard.
    */
   private static final Pattern WILDCARD_TOKEN = Pattern.compile("~[*?~]|[*?]");

   /**
    * Unary plus returns its operand untouched, without numeric coercion; unary minus coerces with
    * asNumber and negates.
    */
   public static Node create(int op, Node rhs) {
      switch (op) {
         case '+':
            return rhs;
         case '-':
            return map(new Node[]{rhs}, a -> -a[0].asNumber(), NodeNumericOp::new);
         default:
            throw new ValueException.UnexpectedValueException();
      }
   }

   public static Node create(int op, Node lhs, Node rhs) {
      switch (op) {
         case '+':
            return addition(lhs, rhs, 1);
         case '-':
            return addition(lhs, rhs, -1);
         case '*':
            return arithmetic(lhs, rhs, (x, y) -> x * y);
         case '/':
            return arithmetic(lhs, rhs, ValueFunctions::divide);
         case '^':
            return arithmetic(lhs, rhs, ValueFunctions::power);
         case '&':
            return map(new Node[]{lhs, rhs}, a -> a[0].asString() + a[1].asString(), NodeStringOp::new);
         case '=':
            // A right-hand side that is SQL NULL turns "=" into an IS NULL test; a formula blank
            // keeps the Excel comparison.
            return isSqlNull(rhs) ? nullTest(lhs, true) : comparison(lhs, rhs, cmp -> cmp == 0);
         case '<':
            return comparison(lhs, rhs, cmp -> cmp < 0);
         case '>':
            return comparison(lhs, rhs, cmp -> cmp > 0);
         default:
            throw new ValueException.UnexpectedValueException();
      }
   }

   /**
    * Two-character operators arrive as their two characters, so "<>" is op '<' with op2 '>'.
    */
   public static Node create(int op, int op2, Node lhs, Node rhs) {
      if (op == '<' && op2 == '>') {
         return isSqlNull(rhs) ? nullTest(lhs, false) : comparison(lhs, rhs, cmp -> cmp != 0);
      }
      else if (op == '<' && op2 == '=') {
         return comparison(lhs, rhs, cmp -> cmp <= 0);
      }
      else if (op == '>' && op2 == '=') {
         return comparison(lhs, rhs, cmp -> cmp >= 0);
      }
      throw new ValueException.UnexpectedValueException();
   }

   public static Node create(String name, Node... args) {
      // Locale.ROOT keeps name matching independent of the default locale.
      switch (name.toLowerCase(Locale.ROOT)) {
         case "if":
            checkArgs(args, 2, 3);
            // With two arguments the missing else branch is FALSE. Both branches take part in
            // map's array lifting, yet per element only the selected branch's asObject is called.
            Node[] branches = args.length == 3 ? args : new Node[]{args[0], args[1], new NodeBoolean(false)};
            return map(branches, a -> (a[0].asBoolean() ? a[1] : a[2]).asObject(), NodeObjectOp::new);
         case "not":
            return map(args, 1, 1, a -> !a[0].asBoolean(), NodeBooleanOp::new);
         case "and":
            return logical(args, true);
         case "or":
            return logical(args, false);
         case "isnumber":
            return map(args, 1, 1, a -> a[0].asObjectOrException() instanceof Number, NodeBooleanOp::new);

         case "concat":
            return aggregate(AggregateFunctions.Concat::new, Node::asObjectOrException, args);
         case "textjoin":
            checkArgs(args, 3, ANY);
            // The delimiter and the ignore-empty flag are read each time an accumulator is built;
            // checkArgs guarantees at least one value argument remains for aggregate.
            return aggregate(() -> new AggregateFunctions.TextJoin(args[0].asString(), args[1].asBoolean()),
                  Node::asObjectOrException, Arrays.copyOfRange(args, 2, args.length));
         case "rept":
            return map(args, 2, 2, a -> repeat(a[0].asString(), a[1].asInt()), NodeStringOp::new);
         case "left":
            // The count defaults to 1, so LEFT("abc") gives "a".
            return map(args, 1, 2, a -> left(a[0].asString(), a.length > 1 ? a[1].asInt() : 1), NodeStringOp::new);
         case "right":
            return map(args, 1, 2, a -> right(a[0].asString(), a.length > 1 ? a[1].asInt() : 1), NodeStringOp::new);
         case "mid":
            return map(args, 3, 3, a -> mid(a[0].asString(), a[1].asInt(), a[2].asInt()), NodeStringOp::new);
         case "upper":
            return map(args, 1, 1, a -> a[0].asString().toUpperCase(Locale.ROOT), NodeStringOp::new);
         case "lower":
            return map(args, 1, 1, a -> a[0].asString().toLowerCase(Locale.ROOT), NodeStringOp::new);
         case "trim":
            return map(args, 1, 1, a -> TRIM_PATTERN.matcher(a[0].asString()).replaceAll(""), NodeStringOp::new);
         case "len":
            return map(args, 1, 1, a -> a[0].asString().length(), NodeNumericOp::new);
         case "char":
            return map(args, 1, 1, a -> character(a[0].asInt()), NodeStringOp::new);
         case "regexmatch":
            return map(args, 2, 2, a -> regexMatch(a[0].asString(), a[1].asString()), NodeBooleanOp::new);

         case "now":
            // The current time is read on every evaluation, not once when the node is built.
            return map(args, 0, 0, a -> ExcelDateTime.fromCalendar(Calendar.getInstance()), NodeNumericOp::new);
         case "rand":
            return map(args, 0, 0, a -> Math.random(), NodeNumericOp::new);
         case "abs":
            return map(args, 1, 1, a -> Math.abs(a[0].asNumber()), NodeNumericOp::new);
         case "power":
            return map(args, 2, 2, a -> power(a[0].asNumber(), a[1].asNumber()), NodeNumericOp::new);
         case "sqrt":
            return map(args, 1, 1, a -> checked(Math.sqrt(a[0].asNumber())), NodeNumericOp::new);
         case "exp":
            return map(args, 1, 1, a -> checked(Math.exp(a[0].asNumber())), NodeNumericOp::new);
         case "log":
            // The base defaults to 10.
            return map(args, 1, 2, a -> log(a[0].asNumber(), a.length > 1 ? a[1].asNumber() : 10.0), NodeNumericOp::new);
         case "log10":
            return map(args, 1, 1, a -> log(a[0].asNumber(), 10.0), NodeNumericOp::new);
         case "round":
            // HALF_UP rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3. A negative
            // digit count rounds to the left of the point, e.g. ROUND(1234,-1) gives 1230.
            return map(args, 1, 2, a -> a[0].asBigDecimal().setScale(a.length > 1 ? a[1].asInt() : 0, RoundingMode.HALF_UP)
                  .doubleValue(), NodeNumericOp::new);
         case "floor":
            return map(args, 1, 2, a -> roundToMultiple(a, RoundingMode.FLOOR), NodeNumericOp::new);
         case "ceiling":
            return map(args, 1, 2, a -> roundToMultiple(a, RoundingMode.CEILING), NodeNumericOp::new);

         case "sum":
            // Direct arguments go through numberArgument; array items bypass it, as aggregate
            // shows.
            return aggregate(AggregateFunctions.Sum::new, ValueFunctions::numberArgument, args);
         case "average":
            return aggregate(AggregateFunctions.Average::new, ValueFunctions::numberArgument, args);
         case "min":
            return aggregate(AggregateFunctions.Min::new, ValueFunctions::numberArgument, args);
         case "max":
            return aggregate(AggregateFunctions.Max::new, ValueFunctions::numberArgument, args);
         case "product":
            return aggregate(AggregateFunctions.Product::new, ValueFunctions::numberArgument, args);
         case "stdev":
            return aggregate(AggregateFunctions.Stdev::new, ValueFunctions::numberArgument, args);
         case "count":
            return aggregate(AggregateFunctions.Count::new, ValueFunctions::countArgument, args);
         case "counta":
            return aggregate(AggregateFunctions.CountA::new, Node::asObjectOrException, args);
         case "countif":
            checkArgs(args, 2, 2);
            // The criteria argument is evaluated and parsed each time the supplier builds an
            // accumulator, so it tracks variable changes between evaluations.
            Supplier<AggregateFunctions.Accumulator> countIf = () -> new AggregateFunctions.CountIf(criteria(args[1].asObject()));
            if (args[0] instanceof NodeArraySupplier) {
               return aggregate(countIf, Node::asObjectOrException, args[0]);
            }
            // Any non-array first argument must be a table reference; NodeTableReference.cast
            // decides what happens otherwise.
            return ValueExpression.NodeTableReference.cast(args[0]).aggregate(countIf.get());
         case "vlookup":
            return vlookup(args);

         default:
            throw new ValueException.UnknownNameException();
      }
   }

   public static Node createBoolean(Supplier<Boolean> supplier) {
      return new NodeBooleanOp(supplier);
   }

   /**
    * Builds a case-insensitive pattern matching a whole string, where '*' stands for any characters, '?' for one
    * character, and '~' makes the next '*', '?' or '~' literal.
    */
   public static Pattern buildWildcardPattern(String wildcard) {
      StringBuilder regex = new StringBuilder();
      Matcher matcher = WILDCARD_TOKEN.matcher(wildcard);
      int start = 0;
      while (matcher.find()) {
         regex.append(Pattern.quote(wildcard.substring(start, matcher.start())));
         String token = matcher.group();
         // For "a~*b?" the pieces are quote("a"), quote("*"), quote("b") and ".", matching "a*bX"
         // but not "azbX". A trailing "~" that is not followed by "*", "?" or "~" is not a token
         // and stays literal.
         regex.append(token.equals("*") ? ".*" : token.equals("?") ? "." : Pattern.quote(token.substring(1)));
         start = matcher.end();
      }
      regex.append(Pattern.quote(wildcard.substring(start)));
      // DOTALL lets "*" and "?" match line breaks as well.
      return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
   }

   private static void checkArgs(Node[] args, int min, int max) {
      // Both bounds are inclusive.
      if (args.length < min || args.length > max) {
         throw new ValueException.UnexpectedValueException();
      }
   }

   private static <T> Node map(Node[] args, int min, int max, Function<Node[], T> op, Function<Supplier<T>, Node> constructor) {
      checkArgs(args, min, max);
      return map(args, op, constructor);
   }

   // Applies op to the arguments, element by element when any of them is an array.
   private static <T> Node map(Node[] args, Function<Node[], T> op, Function<Supplier<T>, Node> constructor) {
      // The op is wrapped in a supplier, so argument conversion errors surface when the node is
      // evaluated, not when the formula is compiled.
      return NodeArray.fromOpCall(slice -> () -> op.apply(slice), args, constructor);
   }

   private static double checked(double value) {
      // NaN and both infinities are rejected: SQRT(-1) yields NaN and EXP(1000) overflows to
      // infinity, and each throws InvalidNumberException.
      if (!Double.isFinite(value)) {
         throw new ValueException.InvalidNumberException();
      }
      return value;
   }

   private static Node arithmetic(Node lhs, Node rhs, DoubleBinaryOperator op) {
      return map(new Node[]{lhs, rhs}, a -> checked(op.applyAsDouble(a[0].asNumber(), a[1].asNumber())), NodeNumericOp::new);
   }

   // Adding to or subtracting from a date gives a date; the difference of two dates is a number.
   private static Node addition(Node lhs, Node rhs, int sign) {
      return map(new Node[]{lhs, rhs}, a -> {
         Object x = a[0].asObject();
         Object y = a[1].asObject();
         double result = checked(ValueCoercion.asNumber(x) + sign * ValueCoercion.asNumber(y));
         // Traced cases: date+1, 1+date and date-1 give dates; date-date and 1-date give plain
         // numbers.
         boolean isDate = (x instanceof ExcelDateTime) ? (sign > 0 || !(y instanceof ExcelDateTime)) :
               (sign > 0 && y instanceof ExcelDateTime);
         if (isDate) {
            return new NodeNumeric(result).asDateTime();
         }
         return result;
      }, NodeNumericOp::new);
   }

   private static double divide(double x, double y) {
      // Only an exact zero divisor is rejected; tiny divisors yield huge values that checked in
      // arithmetic then rejects if they become infinite.
      if (y == 0) {
         throw new ValueException.DivByZeroException();
      }
      return x / y;
   }

   private static double power(double x, double y) {
      // 0^0 is InvalidNumberException and 0 raised to a negative power is DivByZeroException;
      // other bad results, such as (-8)^0.5 giving NaN, fail inside checked.
      if (x == 0 && y <= 0) {
         throw y == 0 ? new ValueException.InvalidNumberException() : new ValueException.DivByZeroException();
      }
      return checked(Math.pow(x, y));
   }

   private static double log(double x, double base) {
      if (x <= 0 || base <= 0) {
         throw new ValueException.InvalidNumberException();
      }
      // Base 10 uses log10 directly to avoid division rounding; base 1 divides by log(1) = 0 and
      // so throws DivByZeroException through divide.
      return base == 10 ? Math.log10(x) : divide(Math.log(x), Math.log(base));
   }

   private static double roundToMultiple(Node[] args, RoundingMode mode) {
      BigDecimal number = args[0].asBigDecimal();
      BigDecimal significance = args.length > 1 ? args[1].asBigDecimal() : BigDecimal.ONE;
      // A zero significance makes FLOOR fail but CEILING return 0.
      if (significance.signum() == 0) {
         if (mode == RoundingMode.FLOOR) {
            throw new ValueException.DivByZeroException();
         }
         return 0.0;
      }
      if (number.signum() > 0 && significance.signum() < 0) {
         throw new ValueException.InvalidNumberException();
      }
      // Worked cases: FLOOR(7,3) gives 7/3 = 2.33, floored to 2, times 3 = 6; CEILING(-7,2) gives
      // -3.5, taken toward positive infinity to -3, times 2 = -6.
      return number.divide(significance, 0, mode).multiply(significance).doubleValue();
   }

   // Excel compares a blank as the empty value of the other side's type, and numbers to 15 significant digits.
   private static Node comparison(Node lhs, Node rhs, IntPredicate test) {
      return map(new Node[]{lhs, rhs}, a -> {
         Object x = a[0].asObject();
         Object y = a[1].asObject();
         // Each side is normalised with the other side in view, so a blank takes the type of its
         // partner before compareTo.
         return test.test(comparable(x, y).compareTo(comparable(y, x)));
      }, NodeBooleanOp::new);
   }

   private static ValueComparison comparable(Object value, Object other) {
      if (value == null) {
         // A blank equals "" against text, FALSE against a boolean, and 0 otherwise, which
         // includes another blank.
         value = (other instanceof String) ? "" : (other instanceof Boolean) ? (Object)false : (Object)0.0;
      }
      else if (value instanceof Number) {
         // With this rounding 0.1+0.2, stored as 0.30000000000000004, compares equal to 0.3.
         value = BigDecimal.valueOf(((Number)value).doubleValue()).round(EXCEL_PRECISION).doubleValue();
      }
      return ValueComparison.create(value, 0, false);
   }

   // SQL's IS [NOT] NULL is built with a NodeNull of its own; a formula's blank is NodeNull.INSTANCE, compared as Excel does.
   private static boolean isSqlNull(Node node) {
      return node instanceof NodeNull && node != NodeNull.INSTANCE;
   }

   // SQL's IS [NOT] NULL.
   private static Node nullTest(Node lhs, boolean isNull) {
      // True when the value is null and isNull is set, or when it is non-null and isNull is clear.
      return map(new Node[]{lhs}, a -> (a[0].asObject() == null) == isNull, NodeBooleanOp::new);
   }

   private static Node logical(Node[] args, boolean and) {
      checkArgs(args, 1, ANY);
      return createBoolean(() -> {
         List<Boolean> values = new ArrayList<>();
         for (Node arg : args) {
            if (arg instanceof NodeArraySupplier) {
               // Inside arrays only booleans and numbers are counted; text and blanks are ignored.
               NodeArray.consume(((NodeArraySupplier)arg).asNodeArray(), item -> {
                  Object value = item.asObject();
                  if (value instanceof Boolean || value instanceof Number) {
                     values.add(ValueCoercion.asBoolean(value));
                  }
               });
            }
            else {
               Object value = arg.asObject();
               // Direct arguments skip only blanks; any other value, text included, goes through
               // ValueCoercion.asBoolean.
               if (value != null) {
                  values.add(ValueCoercion.asBoolean(value));
               }
            }
         }
         // Every argument is evaluated, with no short-circuit, and an empty collection of values
         // throws instead of returning a default.
         if (values.isEmpty()) {
            throw new ValueException.UnexpectedValueException();
         }
         // AND is true when no value is false, and OR is true when any value is true.
         return and ? !values.contains(false) : values.contains(true);
      });
   }

   // Direct arguments of numeric aggregates: numbers, numeric text and logical values count, blanks are skipped.
   // COUNT counts the logicals and numeric texts typed as its arguments, and no error.
   private static Object countArgument(Node arg) {
      Object value = arg.asObjectOrException();
      if (value instanceof String) {
         // "5" becomes a number, "abc" stays text, and TRUE becomes a number through
         // ValueCoercion.
         Number number = ValueParser.parseNumeric((String)value);
         return number != null ? number : value;
      }
      return (value instanceof Boolean) ? ValueCoercion.asNumber(value) : value;
   }

   private static Object numberArgument(Node arg) {
      Object value = arg.asObject();
      if (value instanceof Boolean) {
         return ValueCoercion.asNumber(value);
      }
      // Booleans become numbers and text must satisfy asStrictNumber; other values, null included,
      // pass through unchanged.
      return (value instanceof String) ? arg.asStrictNumber() : value;
   }

   private static Node aggregate(Supplier<AggregateFunctions.Accumulator> builder, Function<Node, Object> argument,
         Node... args) {
      checkArgs(args, 1, ANY);
      // A single table reference aggregates through the table itself instead of through argument
      // nodes.
      if (args.length == 1 && args[0] instanceof ValueExpression.NodeTableReference) {
         return ((ValueExpression.NodeTableReference)args[0]).aggregate(builder.get());
      }
      return new NodeObjectOp(() -> {
         // A fresh accumulator is created per evaluation, so repeated evaluations never include
         // values left over from earlier runs.
         AggregateFunctions.Accumulator accumulator = builder.get();
         for (Node arg : args) {
            if (arg instanceof NodeArraySupplier) {
               // Array items are passed as raw objects, without the argument conversion applied to
               // direct arguments.
               NodeArray.consume(((NodeArraySupplier)arg).asNodeArray(), item -> accumulator.add(item.asObjectOrException()));
            }
            else {
               accumulator.add(argument.apply(arg));
            }
         }
         return accumulator.result();
      });
   }

   // COUNTIF criteria: an optional comparison operator, then a value; text compared for (in)equality may hold wildcards.
   private static Predicate<Object> criteria(Object criteria) {
      // Criteria that are not strings default to "=" and are compared directly.
      String op = "=";
      if (criteria instanceof String) {
         Matcher matcher = CRITERIA_PATTERN.matcher((String)criteria);
         // Called only to populate the groups; it cannot fail, since the pattern accepts every
         // string.
         matcher.matches();
         op = matcher.group(1) != null ? matcher.group(1) : op;
         // Error text in the criteria becomes the ValueException itself, so the criteria can count
         // cells holding that error.
         ValueException error = ValueException.fromString(matcher.group(2));
         criteria = error != null ? error : ValueParser.parseGeneral(matcher.group(2));
         if (criteria instanceof String && (op.equals("=") || op.equals("<>"))) {
            Pattern pattern = buildWildcardPattern((String)criteria);
            boolean equal = op.equals("=");
            // Only string values can match a wildcard, so with "<>" every non-string value counts
            // as not equal.
            return value -> (value instanceof String && pattern.matcher((String)value).matches()) == equal;
         }
      }
      // The target is converted once and reused for every counted value.
      ValueComparison target = ValueComparison.createForCountIf(criteria);
      String comparison = op;
      return value -> {
         ValueComparison item = ValueComparison.createForCountIf(value);
         if (comparison.equals("=") || comparison.equals("<>")) {
            return item.equals(target) == comparison.equals("=");
         }
         // Ordered comparisons never cross sort orders, so a value from one sort order, such as
         // text, never satisfies ">5".
         if (item.sortOrder() != target.sortOrder()) {
            return false;
         }
         int cmp = item.compareTo(target);
         switch (comparison) {
            case "<":
               return cmp < 0;
            case "<=":
               return cmp <= 0;
            case ">":
               return cmp > 0;
            default:
               return cmp >= 0;
         }
      };
   }

   private static Node vlookup(Node[] args) {
      checkArgs(args, 3, 4);
      if (!(args[1] instanceof ValueExpression.NodeTable)) {
         throw new ValueException.InvalidReferenceException();
      }
      // Exact matching is chosen only when a fourth argument equals the literal 0.
      boolean exact = args.length > 3 && args[3].equalsLiteral(0);
      TreeMap<ValueComparison, List<Object>> rows = new TreeMap<>();
      // The single-element array lets the anonymous consumer record the header width in a variable
      // the lambda can reach.
      int[] width = {0};
      ((ValueExpression.NodeTable)args[1]).addDependency(new TableConsumer() {
         private boolean header = true;

         @Override
         public void accept(List<Object> row) {
            // The first row delivered is the header: it sets the valid column range and is never
            // used as a key.
            if (header) {
               header = false;
               width[0] = row.size();
            }
            else if (!row.isEmpty()) {
               ValueComparison key = ValueComparison.create(row.get(0), 0, false);
               if (exact) {
                  // Exact lookups keep the first row of any duplicate key, while approximate
                  // lookups keep the last one.
                  rows.putIfAbsent(key, new ArrayList<>(row));
               }
               else {
                  rows.put(key, new ArrayList<>(row));
               }
            }
         }
      });
      // Rows are held in a TreeMap ordered by ValueComparison, so approximate matching does not
      // require sorted input.
      return map(args, a -> {
         ValueComparison key = ValueComparison.create(a[0].asObject(), 0, false);
         int column = a[2].asInt();
         if (column < 1) {
            throw new ValueException.UnexpectedValueException();
         }
         // The width comes from the header row, so a column index beyond it is an invalid
         // reference even when some data rows are longer.
         if (column > width[0]) {
            throw new ValueException.InvalidReferenceException();
         }
         List<Object> row = rows.get(key);
         if (!exact) {
            Map.Entry<ValueComparison, List<Object>> match = rows.floorEntry(key);
            // With keys 10, 20 and 30, looking up 25 returns the row for 20, while 5 has no floor
            // entry and throws NotAvailableException. A floor key from a different sort order is
            // rejected.
            row = (match != null && match.getKey().sortOrder() == key.sortOrder()) ? match.getValue() : null;
         }
         if (row == null) {
            throw new ValueException.NotAvailableException();
         }
         // A row shorter than the header yields a blank for the missing cells.
         Object cell = column <= row.size() ? row.get(column - 1) : null;
         if (cell instanceof ValueException) {
            throw (ValueException)cell;
         }
         return cell;
      }, NodeObjectOp::new);
   }

   private static String repeat(String text, int count) {
      // The result is capped at 32767 characters. The long cast keeps length times count from
      // overflowing int, e.g. 100000 × 100000.
      if (count < 0 || (long)text.length() * count > 32767) {
         throw new ValueException.UnexpectedValueException();
      }
      return text.repeat(count);
   }

   private static String left(String text, int count) {
      if (count < 0) {
         throw new ValueException.UnexpectedValueException();
      }
      // A count past the end returns the whole text.
      return text.substring(0, Math.min(count, text.length()));
   }

   private static String right(String text, int count) {
      if (count < 0) {
         throw new ValueException.UnexpectedValueException();
      }
      return text.substring(Math.max(0, text.length() - count));
   }

   private static String mid(String text, int start, int count) {
      if (start < 1 || count < 0) {
         throw new ValueException.UnexpectedValueException();
      }
      int from = Math.min(start - 1, text.length());
      // MID("abcdef",2,3) takes indexes 1 to 4 and gives "bcd"; a start beyond the end, as in
      // MID("abc",5,1), clamps from to 3 and gives "".
      return text.substring(from, from + Math.min(count, text.length() - from));
   }

   private static String character(int code) {
      if (code < 1 || code > 255) {
         throw new ValueException.UnexpectedValueException();
      }
      // The byte cast wraps codes 128 to 255 to negative values, but the charset decodes the
      // byte's unsigned value.
      return new String(new byte[]{(byte)code}, WINDOWS_1252);
   }

   private static boolean regexMatch(String text, String regex) {
      try {
         // find matches anywhere in the text and is case-sensitive; the pattern is compiled again
         // on every evaluation.
         return Pattern.compile(regex).matcher(text).find();
      }
      catch (PatternSyntaxException e) {
         throw new ValueException.UnexpectedValueException();
      }
   }
}
