/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * Evaluates search specs, search expressions and sort specs over held records. Expressions are of the
 * form [Name] like '*2013*' AND ([Age] >= 15 OR [Type] = 'Normal'): operators = <> != < <= > >=,
 * LIKE and NOT LIKE (with * and ? wildcards), IS NULL, IS NOT NULL, AND, OR, NOT and parentheses.
 * Values compare as numbers when both sides are numbers, else as strings.
 */
package com.siebel.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class SiebelSearch {

    /** A condition over one record's field values. */
    interface Condition {
        boolean matches(Map<String, String> fields);
    }

    private SiebelSearch() {
    }

    /** The condition of a field search spec: an operator expression, or a value with * and ? wildcards. */
    static Condition fieldSpec(final String field, final String spec) throws SiebelException {
        final String trimmed = spec.trim();
        final String upper = trimmed.toUpperCase();
        if (upper.startsWith("=") || upper.startsWith("<") || upper.startsWith(">") || upper.startsWith("!=")
                || upper.startsWith("LIKE ") || upper.startsWith("NOT ") || upper.startsWith("IS ")) {
            return parse("[" + field + "] " + trimmed);
        }
        final String pattern = spec;
        return fields -> wildcardMatches(pattern, value(fields, field));
    }

    static Condition parse(final String expression) throws SiebelException {
        final Parser parser = new Parser(expression);
        final Condition condition = parser.or();
        parser.skipBlanks();
        if (!parser.atEnd()) {
            throw parser.error("unexpected text");
        }
        return condition;
    }

    /** The comparator of a sort spec such as "Name (DESCENDING), Id". */
    static Comparator<Map<String, String>> sortSpec(final String spec) {
        Comparator<Map<String, String>> result = null;
        for (final String part : spec.split(",")) {
            String field = part.trim();
            if (field.isEmpty()) {
                continue;
            }
            boolean descending = false;
            final int paren = field.indexOf('(');
            if (paren >= 0) {
                descending = field.substring(paren).toUpperCase().startsWith("(DESC");
                field = field.substring(0, paren).trim();
            }
            if (field.startsWith("[") && field.endsWith("]")) {
                field = field.substring(1, field.length() - 1);
            }
            final String name = field;
            Comparator<Map<String, String>> one = (a, b) -> compare(value(a, name), value(b, name));
            if (descending) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    static String value(final Map<String, String> fields, final String field) {
        final String v = fields.get(field);
        return v == null ? "" : v;
    }

    static int compare(final String a, final String b) {
        final BigDecimal na = number(a);
        final BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.compareTo(b);
    }

    private static BigDecimal number(final String s) {
        try {
            return s.trim().isEmpty() ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean wildcardMatches(final String pattern, final String value) {
        if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
            return pattern.equals(value);
        }
        final StringBuilder regex = new StringBuilder();
        for (final char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /** Recursive descent over the expression text. */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(final String text) {
            this.text = text == null ? "" : text;
        }

        Condition or() throws SiebelException {
            final List<Condition> terms = new ArrayList<>();
            terms.add(and());
            while (keyword("OR")) {
                terms.add(and());
            }
            return terms.size() == 1 ? terms.get(0) : fields -> terms.stream().anyMatch(t -> t.matches(fields));
        }

        Condition and() throws SiebelException {
            final List<Condition> terms = new ArrayList<>();
            terms.add(unary());
            while (keyword("AND")) {
                terms.add(unary());
            }
            return terms.size() == 1 ? terms.get(0) : fields -> terms.stream().allMatch(t -> t.matches(fields));
        }

        Condition unary() throws SiebelException {
            if (keyword("NOT")) {
                final Condition inner = unary();
                return fields -> !inner.matches(fields);
            }
            skipBlanks();
            if (peek() == '(') {
                pos++;
                final Condition inner = or();
                skipBlanks();
                if (peek() != ')') {
                    throw error("missing )");
                }
                pos++;
                return inner;
            }
            return comparison();
        }

        Condition comparison() throws SiebelException {
            final String field = fieldName();
            if (keyword("IS")) {
                final boolean not = keyword("NOT");
                if (!keyword("NULL")) {
                    throw error("NULL expected");
                }
                return fields -> value(fields, field).isEmpty() != not;
            }
            final boolean not = keyword("NOT");
            if (keyword("LIKE")) {
                final Operand right = operand();
                return fields -> wildcardMatches(right.of(fields), value(fields, field)) != not;
            }
            if (not) {
                throw error("LIKE expected after NOT");
            }
            final String op = operator();
            final Operand right = operand();
            return fields -> {
                final int c = compare(value(fields, field), right.of(fields));
                switch (op) {
                    case "=":
                        return c == 0;
                    case "<>":
                    case "!=":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c >= 0;
                }
            };
        }

        private interface Operand {
            String of(Map<String, String> fields);
        }

        private Operand operand() throws SiebelException {
            skipBlanks();
            final char c = peek();
            if (c == '[') {
                final String other = fieldName();
                return fields -> value(fields, other);
            }
            if (c == '\'' || c == '"') {
                final String literal = quoted(c);
                return fields -> literal;
            }
            final int start = pos;
            while (!atEnd() && !Character.isWhitespace(peek()) && peek() != ')') {
                pos++;
            }
            if (start == pos) {
                throw error("value expected");
            }
            final String bare = text.substring(start, pos);
            return fields -> bare;
        }

        private String quoted(final char quote) throws SiebelException {
            pos++;
            final StringBuilder sb = new StringBuilder();
            while (!atEnd()) {
                final char c = text.charAt(pos++);
                if (c == quote) {
                    // A doubled quote stands for one quote inside the literal.
                    if (!atEnd() && peek() == quote) {
                        sb.append(quote);
                        pos++;
                        continue;
                    }
                    return sb.toString();
                }
                sb.append(c);
            }
            throw error("unterminated string");
        }

        private String fieldName() throws SiebelException {
            skipBlanks();
            if (peek() != '[') {
                throw error("[field] expected");
            }
            final int end = text.indexOf(']', pos);
            if (end < 0) {
                throw error("missing ]");
            }
            final String name = text.substring(pos + 1, end).trim();
            pos = end + 1;
            return name;
        }

        private String operator() throws SiebelException {
            skipBlanks();
            for (final String op : new String[] {"<>", "!=", "<=", ">=", "=", "<", ">"}) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            throw error("operator expected");
        }

        private boolean keyword(final String word) {
            skipBlanks();
            final int end = pos + word.length();
            if (end <= text.length() && text.regionMatches(true, pos, word, 0, word.length())
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        void skipBlanks() {
            while (!atEnd() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        private char peek() {
            return atEnd() ? '\0' : text.charAt(pos);
        }

        SiebelException error(final String what) {
            return new SiebelException(SiebelObjectManager.BAD_SEARCH_EXPR,
                    "Invalid search expression (" + what + " at " + pos + "): " + text);
        }
    }
}
