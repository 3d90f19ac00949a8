/*
 * Converts between compact comma-separated text and lists, key:value maps, and op lists written as
 * name(args,column). Parsing runs one loop over a StringTokenizer set up with both quote
 * characters, the comma and any extra punctuation. That loop hands each item to a parser for its
 * shape, which pushes back the first token it cannot use. Building goes the other way, joining
 * items with ", " and quoting values whose characters would confuse the parser.
 */
package com.alneren;

import com.alneren.compiler.ValueParser;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.json.util.JSONUtils;

public class ListUtils {
    /**
     * Characters that force quoting when building: whitespace, either quote and the comma, plus
     * the colon for key:value items. QUOTE_ALL matches any character, so every non-empty string
     * gets quoted.
     */
    private static Pattern UNSAFE_STRING_CHARS = Pattern.compile("[\\s\"',]");
    private static Pattern UNSAFE_KEYVALUE_CHARS = Pattern.compile("[\\s\"',:]");
    private static Pattern QUOTE_ALL = Pattern.compile(".");

    public static List<Object> stringToList(String s, boolean allowNull) {
        return stringToList(s, ListUtils::parseString, allowNull);
    }

    public static List<String> stringToStringList(String s, boolean allowNull) {
        return stringToList(s, ListUtils::parseString, allowNull);
    }

    public static List<List<Object>> stringToOpList(String s) {
        // Parentheses are punctuation here, so the op parser sees them as single tokens and skips
        // stray ones between items.
        return stringToList(s, ListUtils::parseOp, false, '(', ')');
    }

    public static Map<String,String> stringToKeyValueMap(String s) {
        // Items without a colon are dropped, and a repeated key makes Collectors.toMap throw
        // IllegalStateException.
        return stringToList(s, ListUtils::parseKeyValue, false, ':').stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public static String stringFromList(List<?> list) {
        return stringFromList(list, ListUtils::buildString);
    }

    public static String stringFromOpList(List<List<Object>> list) {
        return stringFromList(list, ListUtils::buildOp);
    }

    public static String stringFromKeyValueMap(Map<String,String> map) {
        return stringFromList(map == null ? null : map.entrySet(), ListUtils::buildKeyValue);
    }

    private static <T>
    List<T> stringToList(String s, Function<StringTokenizer, T> parser, boolean allowNull,
                         int... punctuation) {
        if (s == null) {
            return null;
        }

        List<T> list = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(s);
        tokenizer.quoteChar('\"', '\'');
        tokenizer.ordinaryChar(',');
        tokenizer.ordinaryChar(punctuation);
        // The first token is read up front so the loop condition can test for end of input.
        tokenizer.nextToken();
        List<Integer> skipTokens = Arrays.stream(punctuation).boxed()
                .collect(Collectors.toList());

        // The outer loop skips punctuation between items; the inner loop keeps parsing while each
        // item is followed by a comma.
        while (tokenizer.ttype != StringTokenizer.TT_EOF) {
            if (skipTokens.contains(tokenizer.ttype)){
                tokenizer.nextToken();
                continue;
            }
            // The token just inspected starts the next item, so the parser must read it again.
            tokenizer.pushBack();
            do {
                T listItem = parser.apply(tokenizer);
                // With allowNull, an empty slot such as the middle of "a,,b" is kept as null;
                // otherwise it is dropped.
                if (allowNull || listItem != null) {
                    list.add(listItem);
                }
            } while (tokenizer.nextToken() == ',');
        }
        return list;
    }

    private static Object parseValue(StringTokenizer tokenizer) {
        // Unquoted words go to ValueParser.parseGeneral, while quoted text is read back as a plain
        // string, so quoting keeps a value from being converted.
        if (tokenizer.nextToken() == StringTokenizer.TT_WORD) {
            return ValueParser.parseGeneral(tokenizer.sval);
        }
        tokenizer.pushBack();
        return parseString(tokenizer);
    }

    private static String parseString(StringTokenizer tokenizer) {
        StringBuilder s = new StringBuilder();
        int tokenCount = 0;
        // Consecutive word and quoted tokens join with single spaces into one item. The first
        // other token is pushed back, and null means nothing was read before it.
        for (int ttype = tokenizer.nextToken();
             ttype == '"' || ttype == '\''
                     || ttype == StringTokenizer.TT_WORD;
             ttype = tokenizer.nextToken()) {
            if (tokenCount++ > 0) {
                s.append(' ');
            }
            s.append(tokenizer.sval);
        }
        tokenizer.pushBack();
        return tokenCount > 0 ? s.toString() : null;
    }

    private static List<Object> parseOp(StringTokenizer tokenizer) {
        String opOrName = parseString(tokenizer);
        if (opOrName == null) {
            return null;
        }
        // With an opening parenthesis the result is [name, args..., column]; without one the text
        // alone is the column, as [null, column].
        if (tokenizer.nextToken() == '(') {
            List<Object> result = new ArrayList<>();
            result.add(opOrName);
            do {
                Object arg = parseValue(tokenizer);
                if (arg != null) {
                    result.add(arg);
                }
            } while (tokenizer.nextToken() == ',');
            // A closing parenthesis is consumed, while any other stopping token is left for the
            // caller's loop.
            if (tokenizer.ttype != ')') {
                tokenizer.pushBack();
            }
            // An empty call such as f() collects no argument, so "" is added, giving ["f", ""].
            if (result.size() < 2) {
                result.add("");
            }
            // ensure the group column is a string;
            // everything else can stay whatever it is
            result.add(result.remove(result.size()-1).toString());
            return result;
        }
        tokenizer.pushBack();
        return Arrays.asList(null, opOrName);
    }

    private static Map.Entry<String,String> parseKeyValue(StringTokenizer tokenizer) {
        String key = parseString(tokenizer);
        if (key == null) {
            return null;
        }
        // Anything but a colon after the key makes this entry null, which the list loop drops.
        if (tokenizer.nextToken() == ':') {
            String value = parseString(tokenizer);
            return new AbstractMap.SimpleEntry<String,String>(key, value);
        }
        tokenizer.pushBack();
        return null;
    }

    private static <T>
    String stringFromList(Collection<T> list, Function<T,String> builder) {
        if (list == null) {
            return null;
        }
        return list.stream().map(builder).collect(Collectors.joining(", "));
    }

    private static String buildString(Object o) {
        return quote(o, UNSAFE_STRING_CHARS);
    }

    private static String buildOp(List<Object> op) {
        if (JSONUtils.isNull(op)) {
            return "";
        }
        // QUOTE_ALL makes the column always single-quoted: [null, "col"] builds 'col' and ["sum",
        // "x"] builds sum('x').
        String columnName = quote(op.get(op.size()-1).toString(), QUOTE_ALL, "'");
        if (JSONUtils.isNull(op.get(0))) {
            return columnName;
        }
        if (op.size() <= 2) {
            return String.format("%s(%s)", op.get(0), columnName);
        }
        // Middle arguments are joined by a bare comma. Strings are double-quoted unconditionally
        // and other values use toString, so ["f", 3, "a b", "c"] builds f(3,"a b",'c').
        String otherArgs = op.subList(1, op.size()-1).stream()
                .map(arg -> (arg instanceof String)
                        ? quote(arg, QUOTE_ALL) : arg.toString() )
                .collect(Collectors.joining(","));
        return String.format("%s(%s,%s)",
                op.get(0), otherArgs, columnName);
    }

    private static String buildKeyValue(Map.Entry<String,String> kv) {
        return quote(kv.getKey(), UNSAFE_KEYVALUE_CHARS) + ":"
                + quote(kv.getValue(), UNSAFE_KEYVALUE_CHARS);
    }

    private static String quote(Object o, Pattern unsafe) {
        return quote(o, unsafe, "\"");
    }

    private static String quote(Object o, Pattern unsafe, String q) {
        // Null and JSON null build as "". A non-empty string with no unsafe character stays bare.
        // Anything else, the empty string included, is wrapped in q with inner q doubled, so it's
        // with q=' becomes 'it''s'.
        if (JSONUtils.isNull(o)) {
            return "";
        }
        String s = o.toString();
        if (!s.isEmpty() && !unsafe.matcher(s).find()) {
            return s;
        }
        s = s.replace(q, q+q);
        return q + s + q;
    }
}
