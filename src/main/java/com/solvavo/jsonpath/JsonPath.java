/*
 * Evaluates a JSON path against an org.json tree. read parses text into a root, and compile turns
 * the path into an ordered list of filters. Each filter then rewrites the one FilterOutput in
 * turn, and evaluation stops with null as soon as a step leaves a null result. The wildcard,
 * index, index-list, slice and condition selectors are nested here; property and traverse steps
 * come from the filter package. Selectors that gather values replace the result with a new
 * JSONArray, possibly empty, rather than null.
 */
package com.solvavo.jsonpath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvavo.jsonpath.filter.FilterOutput;
import com.solvavo.jsonpath.filter.JsonPathFilterBase;
import com.solvavo.jsonpath.filter.PropertyFilter;
import com.solvavo.jsonpath.filter.TraverseFilter;

/**
 * Evaluates JSON paths (as produced from the service XPaths by XpathToJsonPath) on org.json
 * values. Supported: "$" root, ".name" and "['name']" properties, ".." deep scan, "*" wildcard,
 * "[n]" index (negative from the end), "[a:b]" slices, "[i,j]" index lists and conditions
 * "[?(@.key op value)]" with op one of = == != &lt;&gt; &lt; &gt; &lt;= &gt;= !&lt; !&gt; and a
 * quoted string or a number as value ("[?(@.key)]" tests presence).
 * <p>
 * A path that selects through "..", "*", a slice, a list or a condition yields a JSONArray of the
 * selected values; a path of plain properties and indexes yields the value itself, or null when
 * nothing matches.
 */
public final class JsonPath {

    /**
     * Group 1 is the key after "@.", which runs up to whitespace or an operator character. Groups
     * 2 and 3 are optional together, so "@.id" alone matches with both null. Longer operators come
     * before their one-character prefixes so "<=5" is not read as "<" with the value "=5".
     */
    private static final Pattern CONDITION = Pattern
            .compile("@\\.([^\\s=!<>]+)\\s*(?:(==|=|!=|<>|<=|>=|!<|!>|<|>)\\s*(.+?))?\\s*");

    private JsonPath() {
    }

    /**
     * @param json a JSONObject or JSONArray, or JSON text
     * @param path the JSON path
     * @return the selected value, or null
     * @throws JSONException if the JSON text or the path is invalid
     */
    public static Object read(Object json, String path) throws JSONException {
        // Non-string input is used as the root unchanged. Text starting with '[' after trimming
        // parses as an array and anything else as an object, so scalar JSON text throws.
        Object root = json;
        if (json instanceof String) {
            String text = ((String) json).trim();
            root = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        }
        FilterOutput output = new FilterOutput(root);
        for (JsonPathFilterBase filter : compile(path)) {
            // Checked before every step: "[5]" on a three-element array yields null, and any later
            // step is skipped.
            if (output.getResult() == null) {
                return null;
            }
            output = filter.apply(output);
        }
        return output.getResult();
    }

    private static List<JsonPathFilterBase> compile(String path) throws JSONException {
        List<JsonPathFilterBase> filters = new ArrayList<>();
        // A null path compiles to no filters, so read returns the root itself.
        if (path == null) {
            return filters;
        }
        String p = path.trim();
        int length = p.length();
        // The leading '$' is optional; "a.b" and "$.a.b" compile alike.
        int i = p.startsWith("$") ? 1 : 0;
        while (i < length) {
            // ".." must be tested before the single-dot branch, or it would be read as an empty
            // property.
            if (p.startsWith("..", i)) {
                filters.add(new TraverseFilter());
                i += 2;
                // A name right after ".." becomes its own filter following the traverse filter, so
                // "$..price" gives traverse then property "price". "..[0]" leaves the bracket to
                // the next pass.
                if (i < length && p.charAt(i) != '[') {
                    int end = nameEnd(p, i);
                    filters.add(nameFilter(p.substring(i, end)));
                    i = end;
                }
            } else if (p.charAt(i) == '.') {
                int end = nameEnd(p, i + 1);
                // Rejects a dot followed by nothing, '.' or '[', such as "$.a." or "$.[0]".
                if (end == i + 1) {
                    throw new JSONException("Invalid JSON path " + path + ": empty property at " + i);
                }
                filters.add(nameFilter(p.substring(i + 1, end)));
                i = end;
            } else if (p.charAt(i) == '[') {
                int end = bracketEnd(p, i, path);
                filters.add(bracketFilter(p.substring(i + 1, end).trim(), path));
                i = end + 1;
            } else {
                // Handles a name with no leading dot, as in "a.b" without '$' or "$[0]name",
                // reading up to the next '.' or '['.
                int end = nameEnd(p, i);
                filters.add(nameFilter(p.substring(i, end)));
                i = end;
            }
        }
        return filters;
    }

    /**
     * Names end only at '.' or '[' and keep every other character, so keys containing dots need
     * the quoted bracket form.
     */
    private static int nameEnd(String p, int from) {
        int i = from;
        while (i < p.length() && p.charAt(i) != '.' && p.charAt(i) != '[') {
            i++;
        }
        return i;
    }

    /** Index of the ']' closing the '[' at start; brackets inside quotes or parentheses are skipped. */
    private static int bracketEnd(String p, int start, String path) throws JSONException {
        char quote = 0;
        int depth = 0;
        for (int i = start + 1; i < p.length(); i++) {
            char c = p.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                // Parentheses change depth only outside quotes, so in "[?(@.a[0] > 1)]" the inner
                // ']' at depth 1 is skipped.
                depth--;
            } else if (c == ']' && depth == 0) {
                return i;
            }
        }
        throw new JSONException("Invalid JSON path " + path + ": unclosed '['");
    }

    private static JsonPathFilterBase nameFilter(String name) {
        // A '*' name, even with surrounding spaces, selects all values rather than a key named
        // "*".
        return "*".equals(name.trim()) ? new WildcardFilter() : new PropertyFilter(name.trim());
    }

    private static JsonPathFilterBase bracketFilter(String inner, String path) throws JSONException {
        // Tests run in order: condition, wildcard, quoted name, then the numeric forms, with
        // anything else becoming a property name.
        if (inner.startsWith("?(") && inner.endsWith(")")) {
            return new ConditionFilter(inner.substring(2, inner.length() - 1).trim(), path);
        }
        if ("*".equals(inner)) {
            return new WildcardFilter();
        }
        if (isQuoted(inner)) {
            // The quoted text is not trimmed, so "[' a ']" looks up the key " a ".
            return new PropertyFilter(inner.substring(1, inner.length() - 1));
        }
        try {
            if (inner.contains(":")) {
                // The limit -1 keeps empty parts, so "[2:]" gives bounds "2" and "" with an open
                // end; text after a second ':' is ignored.
                String[] bounds = inner.split(":", -1);
                return new SliceFilter(parseBound(bounds[0]), parseBound(bounds[1]));
            }
            if (inner.contains(",")) {
                // Without a limit, trailing empty parts are dropped, so "[1,]" becomes a list
                // holding only index 1.
                String[] parts = inner.split(",");
                int[] indexes = new int[parts.length];
                for (int k = 0; k < parts.length; k++) {
                    indexes[k] = Integer.parseInt(parts[k].trim());
                }
                return new IndexListFilter(indexes);
            }
            return new IndexFilter(Integer.parseInt(inner));
        } catch (NumberFormatException e) {
            // Any non-numeric part makes the whole bracket a property name, e.g. "[1,x]" looks up
            // the key "1,x".
            return new PropertyFilter(inner);
        }
    }

    private static Integer parseBound(String bound) {
        // An empty bound becomes null, which SliceFilter reads as the start or end of the array.
        return bound.trim().isEmpty() ? null : Integer.valueOf(bound.trim());
    }

    private static boolean isQuoted(String s) {
        return s.length() >= 2 && ((s.startsWith("'") && s.endsWith("'")) || (s.startsWith("\"") && s.endsWith("\"")));
    }

    /** Resolves a possibly negative index against the length; -1 when out of range. */
    private static int position(int index, int length) {
        // Example: index -1 with length 3 gives 2, while 3 or -4 gives -1.
        int pos = index < 0 ? length + index : index;
        return pos >= 0 && pos < length ? pos : -1;
    }

    /** "*": the elements of an array, or the values of an object (array values are flattened). */
    private static final class WildcardFilter extends JsonPathFilterBase {
        @Override
        public FilterOutput apply(FilterOutput filter) throws JSONException {
            // A scalar input yields an empty array. Object values that are arrays contribute their
            // elements, so {"a":[1,2],"b":3} yields 1, 2 and 3 in the object's key iteration
            // order.
            JSONArray result = new JSONArray();
            if (filter.isJsonArray()) {
                JSONArray array = filter.getResultAsJsonArray();
                for (int i = 0; i < array.length(); i++) {
                    result.put(array.get(i));
                }
            } else if (filter.isJsonObject()) {
                JSONObject object = filter.getResultAsJsonObject();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    Object value = object.get(keys.next());
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        for (int i = 0; i < array.length(); i++) {
                            result.put(array.get(i));
                        }
                    } else {
                        result.put(value);
                    }
                }
            }
            filter.setResult(result);
            return filter;
        }
    }

    /** "[n]": one array element. */
    private static final class IndexFilter extends JsonPathFilterBase {
        private final int index;

        IndexFilter(int index) {
            this.index = index;
        }

        @Override
        public FilterOutput apply(FilterOutput filter) throws JSONException {
            // Non-array input or an out-of-range index leaves null, which ends evaluation in read.
            Object value = null;
            if (filter.isJsonArray()) {
                JSONArray array = filter.getResultAsJsonArray();
                int pos = position(index, array.length());
                value = pos < 0 ? null : array.get(pos);
            }
            filter.setResult(value);
            return filter;
        }
    }

    /** "[i,j,...]": the listed array elements that exist. */
    private static final class IndexListFilter extends JsonPathFilterBase {
        private final int[] indexes;

        IndexListFilter(int[] indexes) {
            this.indexes = indexes;
        }

        @Override
        public FilterOutput apply(FilterOutput filter) throws JSONException {
            JSONArray result = new JSONArray();
            if (filter.isJsonArray()) {
                JSONArray array = filter.getResultAsJsonArray();
                for (int index : indexes) {
                    // Missing indexes are skipped and repeated ones repeat, so [0,0,9] on
                    // ["x","y"] gives ["x","x"].
                    int pos = position(index, array.length());
                    if (pos >= 0) {
                        result.put(array.get(pos));
                    }
                }
            }
            filter.setResult(result);
            return filter;
        }
    }

    /** "[a:b]": elements from a (inclusive) to b (exclusive); negative bounds count from the end. */
    private static final class SliceFilter extends JsonPathFilterBase {
        private final Integer from;
        private final Integer to;

        SliceFilter(Integer from, Integer to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public FilterOutput apply(FilterOutput filter) throws JSONException {
            JSONArray result = new JSONArray();
            if (filter.isJsonArray()) {
                JSONArray array = filter.getResultAsJsonArray();
                int length = array.length();
                // Example: "[-2:]" on length 5 gives start 3 and end 5, selecting elements 3 and
                // 4. Out-of-range bounds are clamped, and start >= end yields an empty array.
                int start = clamp(from == null ? 0 : (from < 0 ? length + from : from), length);
                int end = clamp(to == null ? length : (to < 0 ? length + to : to), length);
                for (int i = start; i < end; i++) {
                    result.put(array.get(i));
                }
            }
            filter.setResult(result);
            return filter;
        }

        private static int clamp(int value, int length) {
            return Math.max(0, Math.min(value, length));
        }
    }

    /** "[?(@.key op value)]": the object elements whose key satisfies the condition. */
    private static final class ConditionFilter extends JsonPathFilterBase {
        private final String key;
        private final String operator;
        private final String stringValue;
        private final BigDecimal numberValue;

        ConditionFilter(String expression, String path) throws JSONException {
            Matcher matcher = CONDITION.matcher(expression);
            if (!matcher.matches()) {
                throw new JSONException("Invalid JSON path " + path + ": unsupported condition " + expression);
            }
            key = matcher.group(1);
            operator = matcher.group(2);
            String value = matcher.group(3);
            // With no operator, only the presence of the key is tested.
            if (value == null) {
                stringValue = null;
                numberValue = null;
            } else if (isQuoted(value)) {
                stringValue = value.substring(1, value.length() - 1);
                numberValue = null;
            } else {
                // An unquoted value keeps its text and also a number when it parses. "@.n > 10"
                // compares numerically, while "@.s == abc" compares with the string abc.
                stringValue = value;
                numberValue = toNumber(value);
            }
        }

        @Override
        public FilterOutput apply(FilterOutput filter) throws JSONException {
            JSONArray result = new JSONArray();
            if (filter.isJsonArray()) {
                JSONArray array = filter.getResultAsJsonArray();
                for (int i = 0; i < array.length(); i++) {
                    Object element = array.get(i);
                    // Array elements that are not objects are never selected.
                    if (element instanceof JSONObject && matches((JSONObject) element)) {
                        result.put(element);
                    }
                }
            } else if (filter.isJsonObject() && matches(filter.getResultAsJsonObject())) {
                result.put(filter.getResultAsJsonObject());
            }
            filter.setResult(result);
            return filter;
        }

        private boolean matches(JSONObject object) {
            // A missing key never matches, not even for "!=".
            if (!object.has(key)) {
                return false;
            }
            if (operator == null) {
                return true;
            }
            Object actual = object.opt(key);
            int comparison;
            if (numberValue != null) {
                // The actual value is compared through its string form, so the string "10" and the
                // number 10 both equal 10.0, since BigDecimal compareTo ignores scale.
                BigDecimal actualNumber = toNumber(String.valueOf(actual));
                if (actualNumber == null) {
                    // A non-numeric actual value against a numeric condition satisfies only "!="
                    // and "<>".
                    return "!=".equals(operator) || "<>".equals(operator);
                }
                comparison = actualNumber.compareTo(numberValue);
            } else {
                // String comparison is lexicographic, so "10" < "9" and "b" > "abc".
                comparison = String.valueOf(actual).compareTo(stringValue);
            }
            switch (operator) {
            case "=":
            case "==":
                return comparison == 0;
            case "!=":
            case "<>":
                return comparison != 0;
            case "<":
                return comparison < 0;
            case ">":
                return comparison > 0;
            case "<=":
            case "!>":
                return comparison <= 0;
            case ">=":
            case "!<":
                return comparison >= 0;
            default:
                return false;
            }
        }

        private static BigDecimal toNumber(String text) {
            try {
                // Returns null instead of throwing so callers can fall back to text; exponent
                // forms such as "1e3" also parse.
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
