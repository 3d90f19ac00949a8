/*
 * Tests formula evaluation in ValueExpression by pairing each expected result with a formula and
 * comparing them with assertEquals. Error results are compared against ValueException instances.
 * Formulas read shared variables: err holds a division error, list holds three numbers, and blank
 * maps to null. A table named Fruit is fed row by row, header first, through a stub
 * TableDependencyManager. Array results are compared by their text form instead.
 */
package com.alneren.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alneren.ExcelDateTime;
import com.alneren.TableConsumer;
import com.alneren.TableDependencyManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValueExpressionTest {

    private static final ValueException DIV0 = new ValueException.DivByZeroException();
    private static final ValueException VALUE = new ValueException.UnexpectedValueException();
    private static final ValueException NUM = new ValueException.InvalidNumberException();
    private static final ValueException NA = new ValueException.NotAvailableException();
    private static final ValueException REF = new ValueException.InvalidReferenceException();
    /**
     * The map is a mutable HashMap because Map.of rejects null values, so the static block adds
     * blank with a null value afterwards.
     */
    private static final Map<String, Object> VARIABLES = new HashMap<>(Map.of("err", DIV0, "list", List.of(1.0, 2.0, 3.0)));
    /**
     * The first row holds column names, and Avocado's stock is DIV0. So SUM(Fruit!stock) stops at
     * that error, while COUNT(Fruit!stock) counts only 10 and 5.
     */
    private static final List<List<Object>> FRUIT = List.of(List.of("name", "price", "stock"),
            List.of("apple", 1.5, 10.0), List.of("Avocado", 2.0, DIV0), List.of("pear", 3.0, 5.0));

    static {
        VARIABLES.put("blank", null);
    }

    @Test
    void textFunctions() {
        // Worked case: TEXTJOIN with TRUE skips the empty "" and flattens the array to give
        // "a-b-c", while FALSE keeps it, giving "a--b". MID counts from 1, so MID("hello",2,3) is
        // "ell" and a start of 0 is VALUE.
        check("a1TRUE", "=CONCAT(\"a\",1,TRUE)", "a-b-c", "=TEXTJOIN(\"-\",TRUE,\"a\",\"\",{\"b\",\"c\"})",
                "a--b", "=TEXTJOIN(\"-\",FALSE,\"a\",\"\",\"b\")", "ababab", "=REPT(\"ab\",3)",
                "he", "=LEFT(\"hello\",2)", "h", "=Left(\"hello\")", "ab", "=RIGHT(\"ab\",5)",
                "ell", "=MID(\"hello\",2,3)", "lo", "=MID(\"hello\",4,10)", "AB", "=UPPER(\"aB\")", "ab", "=lower(\"aB\")",
                "a b", "=TRIM(\"  a   b  \")", 5, "=LEN(\"hello\")", "A", "=CHAR(65)", "\u20ac", "=CHAR(128)",
                "a\uD83D\uDE00b", "=CONCAT(\"a\uD83D\uDE00\",\"b\")",
                VALUE, "=MID(\"abc\",0,1)", VALUE, "=REPT(\"a\",-1)", VALUE, "=CHAR(0)");
    }

    @Test
    void mathsFunctions() {
        // ROUND(-2.5) gives -3, so halves round away from zero, and ROUND(2.675,2) expects 2.68
        // even though the double 2.675 lies just below it. FLOOR with a negative step works only
        // on a negative number (FLOOR(5,-1) is NUM). A zero step gives 0 for CEILING but DIV0 for
        // FLOOR.
        check(2.5, "=ABS(-2.5)", 1024.0, "=POWER(2,10)", 4.0, "=SQRT(16)", 1.0, "=EXP(0)", 3.0, "=LOG(8,2)",
                2.0, "=LOG(100)", 3.0, "=LOG10(1000)", 3.0, "=FLOOR(LOG10(1000),1)", -3.0, "=ROUND(-2.5)", 2.68, "=ROUND(2.675,2)", 1200.0, "=ROUND(1234,-2)",
                6.0, "=FLOOR(7,2)", -2.0, "=FLOOR(-2.5,-1)", 8.0, "=CEILING(7,2)", 0.0, "=CEILING(5,0)",
                NUM, "=SQRT(-1)", NUM, "=LOG(0)", NUM, "=POWER(0,0)", NUM, "=FLOOR(5,-1)", DIV0, "=FLOOR(5,0)",
                VALUE, "=RAND(1)", VALUE, "=NOW(1)");
        // The expected time is read before evaluating, and the tolerance 1.0/24/60 is one minute
        // if the value counts days.
        double now = ExcelDateTime.fromCalendar(Calendar.getInstance()).doubleValue();
        assertEquals(now, ((ExcelDateTime) eval("=NOW()", false)).doubleValue(), 1.0 / 24 / 60);
        double random = (Double) eval("=RAND()", false);
        assertTrue(random >= 0 && random < 1);
    }

    @Test
    void logicalFunctions() {
        // IF(TRUE,1,1/0) gives 1, so the branch not taken is never evaluated. IF(FALSE,1) without
        // an else gives false. AND skips blank, but OR with only blank has nothing to test and
        // gives VALUE.
        check("n", "=IF(1>2,\"y\",\"n\")", 1.0, "=if(TRUE,1,1/0)", false, "=IF(FALSE,1)", DIV0, "=IF(err,1,2)",
                VALUE, "=IF(\"x\",1,2)", true, "=NOT(0)", true, "=AND(TRUE,1,blank)", false, "=AND(TRUE,0)",
                true, "=AND({TRUE,\"x\"})", true, "=OR(FALSE,2)", false, "=OR(FALSE,0)", VALUE, "=OR(blank)",
                true, "=ISNUMBER(NOW())", false, "=ISNUMBER(\"1\")", false, "=ISNUMBER(err)",
                true, "=REGEXMATCH(\"abc123\",\"\\d+\")", false, "=REGEXMATCH(\"abc\",\"^b\")", VALUE, "=REGEXMATCH(\"a\",\"(\")");
    }

    @Test
    void aggregateFunctions() {
        // Direct arguments are coerced: SUM(1,2,"3",TRUE) is 7. Inside an array only numbers
        // count, so SUM({1,"2",TRUE}) is 1. In COUNTIF patterns, * matches any run and ? matches
        // one character, ~ escapes them, and matching ignores case ("a*" hits apple and Avocado).
        check(7.0, "=SUM(1,2,\"3\",TRUE)", 1.0, "=SUM({1,\"2\",TRUE})", 6.0, "=sum(list)", VALUE, "=SUM(\"x\")",
                DIV0, "=SUM(1,err)", 2.5, "=AVERAGE(1,2,3,4)", DIV0, "=AVERAGE(blank)", 1.0, "=MIN(3,1,2)", 0.0, "=MIN(blank)",
                3.0, "=MAX({3,1,2})", 24.0, "=PRODUCT(2,3,4)", 2.138089935299395, "=STDEV(2,4,4,4,5,5,7,9)", DIV0, "=STDEV(1)",
                1, "=COUNT(1,\"a\",blank,err)", 3, "=COUNT(1,TRUE,\"2\")", 3, "=COUNTA(1,\"a\",blank,\"\")", 2, "=COUNTIF({1,2,3,\"a\"},\">1\")",
                2, "=COUNTIF({\"apple\",\"banana\",\"Avocado\"},\"a*\")", 2, "=COUNTIF({\"ab\",\"abc\",\"a?\"},\"a?\")",
                1, "=COUNTIF({\"ab\",\"abc\",\"a?\"},\"a~?\")", 1, "=COUNTIF({\"ab\",\"abc\"},\"<>ab\")",
                6.5, "=SUM(Fruit!price)", 2, "=COUNTIF(Fruit!name,\"a*\")", 2, "=COUNT(Fruit!stock)");
    }

    @Test
    void aggregatesKeepTheErrorThatStoppedThem() {
        // The stock column carries DIV0, so the sum gives that error instead of a number.
        check(DIV0, "=SUM(Fruit!stock)");
        // An accumulator that rejects a value must report the error it threw, not the value it rejected.
        AggregateFunctions.Accumulator numbersOnly = new AggregateFunctions.Sum() {
            @Override
            public void add(Object value) {
                if (!(value instanceof Number)) {
                    throw new ValueException.UnexpectedValueException();
                }
                super.add(value);
            }
        };
        // After "x" is rejected, the result must be the VALUE error thrown by add, not the
        // rejected text.
        assertEquals(VALUE, numbersOnly.addNoThrow(1.0).addNoThrow("x").addNoThrow(2.0).result());
    }

    @Test
    void vlookupReadsTheNamedTable() {
        // Exact match (0 or FALSE) ignores case, so "PEAR" finds price 3. Approximate match of
        // "kiwi" lands on Avocado (2.0), since pear sorts after kiwi. "a" sorts before every name
        // and gives NA. Column 3 returns the stored DIV0, column 4 is past the table (REF), column
        // 0 is VALUE, and a number in place of a table is REF.
        check(3.0, "=VLOOKUP(\"PEAR\",Fruit,2,0)", 2.0, "=VLOOKUP(\"kiwi\",Fruit,2)", NA, "=VLOOKUP(\"kiwi\",Fruit,2,FALSE)",
                NA, "=VLOOKUP(\"a\",Fruit,2)", DIV0, "=VLOOKUP(\"avocado\",Fruit,3,0)", REF, "=VLOOKUP(\"pear\",Fruit,4,0)",
                VALUE, "=VLOOKUP(\"pear\",Fruit,0,0)", REF, "=VLOOKUP(\"pear\",1,2,0)");
    }

    @Test
    void errorValuesPropagate() {
        // An unknown function or variable gives UnknownNameException. A wrong argument count or
        // unparsable text gives VALUE. An error operand passes through operators, functions and
        // comparisons unchanged.
        check(new ValueException.UnknownNameException(), "=foo(1)", new ValueException.UnknownNameException(), "=unknownVariable",
                VALUE, "=LEN()", VALUE, "=LEN(\"a\",\"b\")", VALUE, "=1 2", VALUE, "=(1",
                DIV0, "=err+1", DIV0, "=1/0&\"x\"", DIV0, "=CONCAT(\"a\",err)", DIV0, "=LEN(err)", DIV0, "=err=1");
    }

    @Test
    void arithmeticOperators() {
        // ^ binds tighter than * and groups from the left: 2^3^2 is (2^3)^2 = 64. 0^-1 is DIV0,
        // and an overflowing 10^400 is NUM.
        check(4.0, "=10-2*3", 24.0, "=(10-2)*3", 3.5, "=7/2", 64.0, "=2^3^2", 18.0, "=2*3^2", 3.0, "=1+\"2\"",
                12.0, "=\"3\"*\"4\"", 2.0, "=TRUE+1", 1.0, "=blank+1", VALUE, "=1+\"x\"", DIV0, "=1/0", DIV0, "=0^-1",
                NUM, "=10^400");
    }

    @Test
    void concatenation() {
        // 1+2&3 gives "33", so & binds looser than +. Numbers become text with 15 significant
        // digits: 1/3 gives "0.333333333333333", 0.1+0.2 gives "0.3" and 2^70 gives
        // "1.18059162071741E+21".
        check("a1TRUE", "=\"a\"&1&TRUE", "33", "=1+2&3", "x", "=blank&\"x\"", "0.333333333333333", "=1/3&\"\"",
                "0.3", "=(0.1+0.2)&\"\"", "1.18059162071741E+21", "=2^70&\"\"");
    }

    @Test
    void comparisons() {
        // Text compares without case, and numbers sort before text, which sorts before logicals.
        // "1"=1 is false, so comparisons do not coerce. 0.1+0.2=0.3 holds despite binary rounding.
        // blank equals 0, "" and FALSE from either side.
        check(true, "=\"a\"=\"A\"", true, "=\"a\"<\"b\"", true, "=2>=2", false, "=2<=1", false, "=2<>2",
                true, "=1<\"a\"", true, "=\"a\"<TRUE", true, "=0.1+0.2=0.3", false, "=\"1\"=1", false, "=\"a\"&1=1",
                true, "=blank=0", true, "=blank=\"\"", true, "=blank=FALSE", true, "=blank<1", false, "=blank<>0",
                true, "=0=blank", true, "=\"\"=blank", false, "=0<>blank");
    }

    @Test
    void unaryOperators() {
        // Unary minus binds tighter than ^, so -2^2 is 4. Unary plus leaves text untouched, while
        // minus coerces "5" and rejects "a".
        check(-5.0, "=-\"5\"", "a", "=+\"a\"", 4.0, "=-2^2", -6.0, "=2*-3", 5.0, "=-(-5)", VALUE, "=-\"a\"");
    }

    @Test
    void arraysApplyElementWise() {
        // A 1x2 row and a 2x1 column broadcast to 2x2: {1,2}+{10;20} is {11,12;21,22}. Where
        // lengths differ, missing cells give #N/A. A ragged literal like {1,2;3} is VALUE.
        checkArray("{11, 12; 21, 22}", "={1,2}+{10;20}", "{2, 4, #N/A}", "={1,2,3}+{1,2}",
                "{1, 0; #DIV/0!, #DIV/0!}", "={1,0}/{1;0}", "{\"1x\", \"2x\"}", "={1,2}&\"x\"",
                "{TRUE, FALSE}", "={1,2}={1,3}", "{\"y\", \"n\"}", "=IF({TRUE,FALSE},\"y\",\"n\")",
                "{1, 2}", "=ABS({-1,+2})", "{-1, -2}", "=-{1,2}", "{2; 4; 6}", "=list*2", "#VALUE!", "={1,2;3}");
        // The summed broadcast is 11+12+21+22 = 66. Without allowArrays, an array result is an
        // ArraySpillException.
        check(66.0, "=SUM({1,2}+{10;20})", new ValueException.ArraySpillException(), "={1,2}");
    }

    // Pairs of an expected value and a formula.
    private static void check(Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // The formula doubles as the assertion message, so a failure names it.
            assertEquals(pairs[i], eval((String) pairs[i + 1], false), (String) pairs[i + 1]);
        }
    }

    // Pairs of an array's expected text and a formula.
    private static void checkArray(String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // Array text uses ", " between columns and "; " between rows.
            assertEquals(pairs[i], String.valueOf(eval(pairs[i + 1], true)), pairs[i + 1]);
        }
    }

    // The table Fruit is handed to each consumer as soon as the formula registers it.
    private static Object eval(String formula, boolean allowArrays) {
        // Every table requested must be Fruit, and all its rows, header included, go to the
        // consumer before add returns 0.
        TableDependencyManager tables = new TableDependencyManager() {
            @Override
            public int add(Object tableId, TableConsumer consumer) {
                assertEquals("Fruit", tableId);
                try {
                    for (List<Object> row : FRUIT) {
                        consumer.accept(row);
                    }
                } catch (IOException e) {
                    // The overriding add declares no checked exception, so a consumer's
                    // IOException is wrapped.
                    throw new UncheckedIOException(e);
                }
                return 0;
            }
        };
        return new ValueExpression(formula, VARIABLES, tables, null).evaluate(allowArrays);
    }
}
