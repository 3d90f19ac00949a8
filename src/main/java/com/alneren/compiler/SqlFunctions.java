/*
 * Turns parsed SQL operators and function names into expression nodes, mostly by delegating to
 * ValueFunctions. Some SQL spellings are renamed: unary '!' becomes not, '&' and '|' become
 * and/or, '||' and concat become concat, replicate becomes rept and current_timestamp becomes now.
 * LIKE is implemented here as a regex match built per evaluation. Aggregates become Aggregation
 * nodes whose value is filled in from outside: an Instance accumulates row values and finish
 * writes the result back into the node. Any unsupported operator or name throws
 * UnknownFunctionException.
 */
package com.alneren.compiler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The static create overloads hide ValueFunctions methods with matching signatures; the annotation
 * silences the static-analysis warning for that hiding.
 */
@SuppressFBWarnings("HSM_HIDING_METHOD")
public class SqlFunctions extends ValueFunctions {

    public static Node create(int op, Node rhs) {
        switch (op) {
            case '+':
            case '-':
                return ValueFunctions.create(op, rhs);
            case '!':
                return ValueFunctions.create("not", new Node[]{rhs});
            default:
                throw new UnknownFunctionException(op);
        }
    }

    public static Node create(int op, Node lhs, Node rhs) {
        switch (op) {
            case '+':
            case '-':
            case '*':
            case '/':
            case '<':
            case '>':
            case '=':
                return ValueFunctions.create(op, lhs, rhs);
            default:
                throw new UnknownFunctionException(op);
        }
    }

    /**
     * Only "<>", "<=" and ">=" pass through as comparisons, and "||" becomes concatenation; pairs
     * such as "==" or "=>" fail because the first character must be '<' or '>'.
     */
    public static Node create(int op, int op2, Node lhs, Node rhs) {
        if ((op == '<' && op2 == '>') ||
                ((op == '<' || op == '>') && op2 == '=')) {
            return ValueFunctions.create(op, op2, lhs, rhs);
        } else if (op == '|' && op2 == '|') {
            return ValueFunctions.create("concat", new Node[]{lhs, rhs});
        } else {
            throw new UnknownFunctionException(op, op2);
        }
    }

    /**
     * Variadic logical operators keep all operands, so "a AND b AND c" becomes one and node with
     * three arguments.
     */
    public static Node create(int op, Node... args) {
        switch (op) {
            case '&':
                return ValueFunctions.create("and", args);
            case '|':
                return ValueFunctions.create("or", args);
            default:
                throw new UnknownFunctionException(op);
        }
    }

    public static Node create(String op, Node lhs, Node rhs) {
        // Locale.ROOT keeps the case-insensitive match independent of the JVM default locale,
        // where lowercasing "LIKE" could otherwise change the letter I.
        switch (op.toLowerCase(Locale.ROOT)) {
            case "like":
                return createBoolean(likematch(lhs, rhs));
            default:
                throw new UnknownFunctionException(op);
        }
    }

    public static Node create(String name, Node... args) {
        // Only the lowercased form is used for matching; the name passed to ValueFunctions keeps
        // the caller's original case.
        switch (name.toLowerCase(Locale.ROOT)) {
            case "left":
            case "right":
            case "mid":
            case "upper":
            case "lower":
            case "trim":
            case "len":
            case "char":
                return ValueFunctions.create(name, args);
            case "concat":
                return ValueFunctions.create(name, args);
            case "rand":
                return ValueFunctions.create(name, args);
            case "replicate":
                return ValueFunctions.create("rept", args);

            case "abs":
            case "power":
            case "sqrt":
            case "exp":
            case "log":
            case "log10":
            case "round":
            case "floor":
            case "ceiling":
                return ValueFunctions.create(name, args);

            case "current_timestamp":
                return ValueFunctions.create("now", args);

            // Aggregates other than count reject '*'; count(*) uses CountAnything, while count of
            // an expression uses CountA.
            case "sum":
                return Aggregation.create(AggregateFunctions.Sum::new, args);
            case "avg":
                return Aggregation.create(AggregateFunctions.Average::new, args);
            case "min":
                return Aggregation.create(AggregateFunctions.Min::new, args);
            case "max":
                return Aggregation.create(AggregateFunctions.Max::new, args);
            case "count":
                return Aggregation.createCount(args);

            default:
                throw new UnknownFunctionException(name);
        }
    }

    private static Supplier<Boolean> likematch(Node arg1, Node arg2) {
        // The zero-width lookbehind and lookahead split around each wildcard while keeping it as
        // its own token, so "a%b_" splits into "a", "%", "b", "_". The pattern is compiled once
        // per LIKE node, not per evaluation.
        Pattern wildcardSplitter = Pattern.compile("(?<=[%_])|(?=[%_])");

        return () -> {
            String input = arg1.asString();
            Object pattern = arg2.asObject();
            if (pattern == null) {
                // A null pattern becomes empty, which builds the regex "(?i)" and so matches only
                // an empty input.
                pattern = "";
            }

            if (pattern instanceof String) {
                // Literal segments are quoted, so regex characters like '.' match only themselves;
                // Pattern.matches requires the whole input to match. For example "a%b_" becomes
                // (?i)\Qa\E.*\Qb\E. and matches "AxyBz". Because '.' does not match line
                // terminators, wildcards do not span newlines.
                StringBuilder regex = new StringBuilder("(?i)");
                for (String segment : wildcardSplitter.split(pattern.toString())) {
                    if (segment.equals("%")) {
                        regex.append(".*");
                    } else if (segment.equals("_")) {
                        regex.append(".");
                    } else if (!segment.isEmpty()) {
                        regex.append(Pattern.quote(segment));
                    }
                }

                return Pattern.matches(regex.toString(), input);
            } else {
                // Any pattern value that is not a String, such as a number, fails the whole
                // comparison.
                throw new ValueException.UnexpectedValueException();
            }
        };
    }

    /**
     * The numeric value starts as null and is only ever set by an Instance's finish.
     */
    public static class Aggregation extends NodeNumeric {

        private final Supplier<AggregateFunctions.Accumulator> builder;
        private final Node source;

        public static Aggregation create(Supplier<AggregateFunctions.Accumulator> builder, Node[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Invalid number of arguments");
            }

            if (SqlExpression.isStar(args[0])) {
                throw new RuntimeException("Unexpected '*'");
            }

            return new Aggregation(builder, args[0]);
        }

        public static Aggregation createCount(Node[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Invalid number of arguments");
            }

            Node source = args[0];
            if (SqlExpression.isStar(source)) {
                return new Aggregation(AggregateFunctions.CountAnything::new, source);
            } else {
                return new Aggregation(AggregateFunctions.CountA::new, source);
            }
        }

        public Aggregation(Supplier<AggregateFunctions.Accumulator> builder, Node source) {
            super(null);
            this.builder = builder;
            this.source = source;
        }

        /**
         * Each call builds a fresh accumulator, so two instances never share a running total,
         * though both write into the same owner's value.
         */
        public Instance instantiate() {
            return new Instance(source, this, builder.get());
        }

        public static class Instance {
            private final Node source;
            private final Aggregation owner;
            private final AggregateFunctions.Accumulator accumulator;

            Instance(Node source, Aggregation owner, AggregateFunctions.Accumulator accumulator) {
                this.source = source;
                this.owner = owner;
                this.accumulator = accumulator;
            }

            public void accumulate() {
                // Reads the source node's value at the moment of the call.
                accumulator.add(source.asObject());
            }

            public void finish() {
                // When the accumulator reports null, the aggregate's value is null rather than
                // zero; otherwise the result must be a Number or the cast throws
                // ClassCastException.
                if (accumulator.isNull()) {
                    owner.value = null;
                } else {
                    owner.value = Number.class.cast(accumulator.result());
                }
            }
        }
    }

    private static class UnknownFunctionException extends RuntimeException {
        private static final long serialVersionUID = 3583402670723833347L;

        public UnknownFunctionException(String name) {
            super(String.format("Unknown function name '%s'", name));
        }

        public UnknownFunctionException(int op) {
            // %c prints the operator code as its character, for example op '^' gives "Unknown
            // operator '^'".
            super(String.format("Unknown operator '%c'", op));
        }

        public UnknownFunctionException(int op, int op2) {
            super(String.format("Unknown operator '%c%c'", op, op2));
        }
    }
}
