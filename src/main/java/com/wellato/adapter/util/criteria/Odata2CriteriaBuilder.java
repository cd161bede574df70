/*
 * Parses an OData v2 query string once, in the constructor, into a Criteria and an optional batch
 * context that the getters return. parse splits the string on "&", URL-decodes each name and
 * value, and dispatches on the lower-cased name. $filter text goes to the nested FilterParser,
 * which tokenizes it and builds Filter and CompositeFilter trees by recursive descent, with "or"
 * binding looser than "and". $orderby, $select and $expand fill the criteria directly. The count
 * and batch options are collected and only turned into a batch context after the loop. Every
 * rejection is a DataAdapterException built by badRequest with status 400.
 */
package com.wellato.adapter.util.criteria;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.ExpandTreeNode;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.exception.DataAdapterException;

/**
 * Parses OData version 2 system query options into a {@link Criteria}:
 * <ul>
 * <li>$filter: comparisons (eq, ne, gt, ge, lt, le) of a field, or of a function of a field such as
 * tolower(Name), with a literal; substringof/startswith/endswith; joined with and/or and
 * parentheses;</li>
 * <li>$orderby: "Name desc, Id";</li>
 * <li>$select: "Name,Id";</li>
 * <li>$expand: "Orders/Items,Customer" (a tree below the root node);</li>
 * <li>$top and $skip: a {@link PaginationBatchContext} (and top/skip on the criteria);</li>
 * <li>$batchsize and $batchid: a {@link BufferBatchContext}.</li>
 * </ul>
 * Option values may be URL encoded. A malformed query fails with a {@link DataAdapterException}
 * (HTTP 400).
 */
public class Odata2CriteriaBuilder implements CriteriaBuilder {

    private static final Logger LOGGER = LogManager.getLogger(Odata2CriteriaBuilder.class);

    private final Criteria criteria = new Criteria();
    private BatchContext batchContext;

    public Odata2CriteriaBuilder(String queryString) throws DataAdapterException {
        // All parsing happens here, so a malformed query fails construction and no half-filled
        // builder is handed out.
        parse(queryString);
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public BatchContext getBatchContext() {
        return batchContext;
    }

    private void parse(String queryString) throws DataAdapterException {
        // A blank query leaves the criteria empty and the batch context null.
        if (StringUtils.isBlank(queryString)) {
            return;
        }
        Long top = null;
        Long skip = null;
        Long batchSize = null;
        String batchId = null;
        // The split on "&" happens before decoding, so an encoded %26 inside a value stays part of
        // that value.
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Names are trimmed and matched case-insensitively, so "$TOP" counts as $top; a pair
            // without "=" gets an empty value.
            String name = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            switch (name.toLowerCase()) {
                case "$filter":
                    if (StringUtils.isNotBlank(value)) {
                        // Each $filter occurrence adds one more filter, while a repeated $top,
                        // $skip, $batchsize or $batchid simply overwrites the earlier one.
                        criteria.addFilter(new FilterParser(value).parse());
                    }
                    break;
                case "$orderby":
                    parseOrderBy(value);
                    break;
                case "$select":
                    // Empty pieces are skipped, so "Name,,Id" selects Name and Id.
                    for (String field : value.split(",")) {
                        if (StringUtils.isNotBlank(field)) {
                            criteria.addSelectField(field.trim());
                        }
                    }
                    break;
                case "$expand":
                    parseExpand(value);
                    break;
                case "$top":
                    top = parseCount(name, value);
                    break;
                case "$skip":
                    skip = parseCount(name, value);
                    break;
                case "$batchsize":
                    batchSize = parseCount(name, value);
                    // Unlike $top, which may be 0, a batch size of 0 is rejected.
                    if (batchSize != null && batchSize <= 0) {
                        throw badRequest("Invalid $batchsize: " + value);
                    }
                    break;
                case "$batchid":
                    // A blank $batchid counts as absent.
                    batchId = StringUtils.trimToNull(value);
                    break;
                default:
                    // Unknown options are only logged and do not fail the query.
                    LOGGER.debug("Ignoring query option {}", name);
            }
        }
        criteria.setTop(top);
        criteria.setSkip(skip);
        // Buffer batching wins over paging: "$top=10&$batchsize=100" gives a BufferBatchContext of
        // size 100, while the criteria still get top 10.
        if (batchSize != null || batchId != null) {
            BufferBatchContext buffer = new BufferBatchContext();
            buffer.setBatchPointer(batchId);
            if (batchSize != null) {
                buffer.setBufferSize(batchSize);
            }
            batchContext = buffer;
        } else if (top != null) {
            // Paging needs $top; $skip alone sets only the criteria. "$top=10" gives a
            // PaginationBatchContext with skip 0 and top 10.
            batchContext = new PaginationBatchContext(skip == null ? 0L : skip, top);
        }
    }

    private void parseOrderBy(String value) throws DataAdapterException {
        for (String item : value.split(",")) {
            // An empty item, e.g. from a trailing comma, splits to [""] and is skipped by the
            // check below.
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            boolean ascending = true;
            if (parts.length > 1) {
                if ("desc".equalsIgnoreCase(parts[1])) {
                    ascending = false;
                } else if (!"asc".equalsIgnoreCase(parts[1])) {
                    // Any direction word other than asc or desc, in any case, rejects the whole
                    // query.
                    throw badRequest("Invalid $orderby: " + value);
                }
            }
            criteria.addOrderByField(parts[0], ascending);
        }
    }

    private void parseExpand(String value) {
        // Paths are merged into the one shared tree, so "Orders/Items,Orders/Notes" gives a single
        // Orders node with two children. Empty segments are skipped, so "Orders//Items" equals
        // "Orders/Items".
        TreeNode<String> root = criteria.getExpandTree();
        for (String path : value.split(",")) {
            TreeNode<String> node = root;
            for (String name : path.trim().split("/")) {
                if (name.isEmpty()) {
                    continue;
                }
                TreeNode<String> child = node.getChild(name);
                if (child == null) {
                    child = new ExpandTreeNode(name);
                    node.addChildNode(child);
                }
                node = child;
            }
        }
    }

    private static Long parseCount(String name, String value) throws DataAdapterException {
        // A blank value counts as if the option were absent.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // Non-numbers and values beyond the long range both raise NumberFormatException and
            // become a 400. The negative-value exception below is not a NumberFormatException, so
            // it passes through the catch unchanged.
            long count = Long.parseLong(value.trim());
            if (count < 0) {
                throw badRequest("Negative value for " + name + ": " + value);
            }
            return count;
        } catch (NumberFormatException e) {
            throw badRequest("Invalid value for " + name + ": " + value);
        }
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns "+" into a space; a malformed escape such as "%zz" keeps the
            // raw text instead of failing.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /** A literal value inside a filter function. */
    private static final class Literal {
        /**
         * Wrapping the text lets parseBooleanFunction tell a literal argument from a field name,
         * since both are plain strings.
         */
        private final String value;

        Literal(String value) {
            this.value = value;
        }
    }

    static DataAdapterException badRequest(String message) {
        return new DataAdapterException(message, null, 400, 0);
    }

    /** Recursive descent parser of a $filter expression. */
    private static final class FilterParser {

        /**
         * The filter text split into tokens; parentheses and commas are tokens of their own.
         */
        private final List<String> tokens;
        private final String text;
        /**
         * Index of the next unread token, moved forward by next, accept and acceptWord and stepped
         * back by pos--.
         */
        private int pos;

        FilterParser(String text) throws DataAdapterException {
            this.text = text;
            // Tokenizing up front means an unterminated quote fails before any parsing starts.
            this.tokens = tokenize(text);
        }

        IFilter parse() throws DataAdapterException {
            IFilter filter = parseOr();
            // Leftover tokens are an error, e.g. "Name eq 'x' 'y'" fails on 'y'.
            if (pos != tokens.size()) {
                throw badRequest("Unexpected '" + tokens.get(pos) + "' in $filter: " + text);
            }
            return filter;
        }

        private IFilter parseOr() throws DataAdapterException {
            IFilter left = parseAnd();
            while (acceptWord("or")) {
                // Both loops fold to the left, so "a or b or c" gives OR(OR(a,b),c); parseAnd sits
                // below parseOr, so "A eq 1 or B eq 2 and C eq 3" gives OR(A, AND(B,C)).
                left = new CompositeFilter(CompositeFilter.LogicalOperator.OR, left, parseAnd());
            }
            return left;
        }

        private IFilter parseAnd() throws DataAdapterException {
            IFilter left = parsePrimary();
            while (acceptWord("and")) {
                left = new CompositeFilter(CompositeFilter.LogicalOperator.AND, left, parsePrimary());
            }
            return left;
        }

        private IFilter parsePrimary() throws DataAdapterException {
            if (accept("(")) {
                IFilter inner = parseOr();
                expect(")");
                return inner;
            }
            // One word is read ahead to see whether it is substringof, startswith or endswith
            // followed by "("; if not, pos-- steps back so parseOperand rereads it as a field or a
            // function such as tolower(Name).
            String word = next();
            if (peekIs("(")) {
                Filter.FilterType boolFunction = Filter.FilterType.fromOdataName(word);
                if (boolFunction == Filter.FilterType.CONTAINS || boolFunction == Filter.FilterType.STARTS_WITH
                        || boolFunction == Filter.FilterType.ENDS_WITH) {
                    return parseBooleanFunction(word, boolFunction);
                }
            }
            pos--;
            Object operand = parseOperand();
            String op = next();
            Filter.FilterType type = Filter.FilterType.fromOdataName(op);
            // Any FilterType declared after LESS_THAN_EQUAL is rejected as an infix operator, so
            // this check depends on the enum's declaration order.
            if (type == null || type.ordinal() > Filter.FilterType.LESS_THAN_EQUAL.ordinal()) {
                throw badRequest("Unknown operator '" + op + "' in $filter: " + text);
            }
            // The right side is a single token: 'x' becomes x, null becomes null, 10L becomes 10,
            // and a bare word such as Other is taken as the text "Other", not as a field.
            String value = literal(next());
            if (operand instanceof FilterOperation) {
                FilterOperation operation = (FilterOperation) operand;
                // A function operand keeps its innermost field as the key plus the operation
                // chain, e.g. tolower(Name) eq 'x' gives key Name, value x, operation tolower.
                return new Filter(operation.getFilterKey(), value, type, operation);
            }
            return new Filter((String) operand, value, type);
        }

        /**
         * substringof('v', F), startswith(F, 'v'), endswith(F, 'v'), optionally followed by "eq true";
         * F may be a function of a field, e.g. tolower(Name).
         */
        private IFilter parseBooleanFunction(String name, Filter.FilterType type) throws DataAdapterException {
            expect("(");
            Object first = parseArgument();
            expect(",");
            Object second = parseArgument();
            expect(")");
            Object field;
            Object value;
            // Only for the name substringof are the arguments swapped, because it takes the value
            // first; startswith and endswith take the field first.
            if (type == Filter.FilterType.CONTAINS && "substringof".equalsIgnoreCase(name)) {
                value = first;
                field = second;
            } else {
                field = first;
                value = second;
            }
            // Exactly one side must be a literal, and it must be the value side, so
            // startswith('a', Name) is rejected.
            if (!(value instanceof Literal) || field instanceof Literal) {
                throw badRequest("Invalid arguments of " + name + " in $filter: " + text);
            }
            // The trailing "eq true" is optional; "eq false" or any other comparison is rejected.
            if (acceptWord("eq")) {
                String flag = next();
                if (!"true".equalsIgnoreCase(flag)) {
                    throw badRequest("Only '" + name + "(...) eq true' is supported in $filter: " + text);
                }
            }
            String literal = ((Literal) value).value;
            if (field instanceof FilterOperation) {
                FilterOperation operation = (FilterOperation) field;
                return new Filter(operation.getFilterKey(), literal, type, operation);
            }
            return new Filter((String) field, literal, type);
        }

        /** A literal (quoted text or number) or an operand (field or function of a field). */
        private Object parseArgument() throws DataAdapterException {
            String token = next();
            // Quoted tokens such as 'abc' or datetime'...' and number-like tokens such as 10 or
            // 1.5M count as literals. Bare words such as null are read as fields, so
            // startswith(Name, null) is rejected.
            if (token.endsWith("'") || token.matches("-?[0-9][0-9.]*[LlMmDdFf]?")) {
                return new Literal(literal(token));
            }
            pos--;
            return parseOperand();
        }

        /** A field name, or a function call whose first argument is (a function of) a field. */
        private Object parseOperand() throws DataAdapterException {
            String word = next();
            // A word not followed by "(" is a plain field name.
            if (!accept("(")) {
                return word;
            }
            // The first argument recurses, so tolower(trim(Name)) nests; the remaining arguments
            // are literals, e.g. substring(Name,1) gives operation substring on Name with the
            // argument "1".
            Object inner = parseOperand();
            List<String> args = new ArrayList<>();
            while (accept(",")) {
                args.add(literal(next()));
            }
            expect(")");
            if (inner instanceof FilterOperation) {
                FilterOperation nested = (FilterOperation) inner;
                // The nested operation passes its innermost field key outward, so the whole chain
                // stays attached to one field.
                return new FilterOperation(word.toLowerCase(), nested.getFilterKey(), nested, args);
            }
            return new FilterOperation(word.toLowerCase(), (String) inner, null, args);
        }

        private static String literal(String token) {
            if (token.length() >= 2 && token.endsWith("'")) {
                // Everything up to the first quote is dropped, so a typed literal loses its
                // prefix, and doubled quotes become single ones: 'O''Neil' gives O'Neil.
                int start = token.indexOf('\'');
                if (start >= 0 && start < token.length() - 1) {
                    // also datetime'...', guid'...'
                    return token.substring(start + 1, token.length() - 1).replace("''", "'");
                }
            }
            // Only the bare word null becomes Java null; 'null' in quotes stays text.
            if ("null".equals(token)) {
                return null;
            }
            // numbers may carry an OData type suffix: 10L, 1.5M, 2d
            if (token.matches("-?[0-9.]+[LlMmDdFf]")) {
                return token.substring(0, token.length() - 1);
            }
            // Unsuffixed numbers and other words pass through unchanged, e.g. 42 and true.
            return token;
        }

        private String next() throws DataAdapterException {
            if (pos >= tokens.size()) {
                // Running out of tokens, e.g. "Name eq", gives a 400 rather than an index error.
                throw badRequest("Unexpected end of $filter: " + text);
            }
            return tokens.get(pos++);
        }

        private boolean peekIs(String token) {
            return pos < tokens.size() && tokens.get(pos).equals(token);
        }

        private boolean accept(String token) {
            if (peekIs(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean acceptWord(String word) {
            // Keywords match in any case, so "AND" and "Or" work; punctuation tokens must match
            // exactly.
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) throws DataAdapterException {
            if (!accept(token)) {
                throw badRequest("Expected '" + token + "' in $filter: " + text);
            }
        }

        /**
         * Whitespace separates tokens. A quoted section is kept whole, with its spaces and commas,
         * so "substringof('a, b',Name)" gives substringof ( 'a, b' , Name ).
         */
        private static List<String> tokenize(String text) throws DataAdapterException {
            List<String> result = new ArrayList<>();
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == ',') {
                    result.add(String.valueOf(c));
                    i++;
                } else {
                    int start = i;
                    // a word, possibly with a quoted part: 'abc', datetime'2020-01-01'
                    while (i < n && !Character.isWhitespace(text.charAt(i)) && "(),".indexOf(text.charAt(i)) < 0) {
                        if (text.charAt(i) == '\'') {
                            i++;
                            while (true) {
                                if (i >= n) {
                                    throw badRequest("Unterminated string in $filter: " + text);
                                }
                                if (text.charAt(i) == '\'') {
                                    // A doubled quote is an escaped quote inside the string, so
                                    // both are skipped and the string goes on.
                                    if (i + 1 < n && text.charAt(i + 1) == '\'') {
                                        i += 2;
                                        continue;
                                    }
                                    break;
                                }
                                i++;
                            }
                        }
                        // Moves past the current character; after a quoted section, this also
                        // steps over the closing quote.
                        i++;
                    }
                    result.add(text.substring(start, i));
                }
            }
            return result;
        }
    }
}
