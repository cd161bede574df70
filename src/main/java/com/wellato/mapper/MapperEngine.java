/*
 * Mapping runs as a recursive walk: process builds the output root and a top Context and Scope,
 * and run hands each element to its handler. The handlers read values through read and walk and
 * store them through write, which creates the missing output nodes on the way. Block elements
 * (map, when, exec-function) call run again with a child Context (new current input or output,
 * linked to its parent and the top context) and a nested Scope. Variables and lookup tables live
 * in the Scope chain and are seen by every nested block, while evaluate turns the current input's
 * primitive fields and the variables into script globals. The function registry is filled by
 * addMappingFunction and only read by exec-function.
 */
package com.wellato.mapper;

import com.wellato.mapper.exception.MapperRuntimeException;
import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.registry.vo.ExecFunction;
import com.wellato.mapper.registry.vo.Function;
import com.wellato.mapper.registry.vo.MapBlockElement;
import com.wellato.mapper.registry.vo.MapElement;
import com.wellato.mapper.registry.vo.Mapper;
import com.wellato.mapper.registry.vo.SetArg;
import com.wellato.mapper.registry.vo.SetParam;
import com.wellato.mapper.util.JsonMapperUtility;
import com.solvavo.middleware.registry.vo.CreateGroup;
import com.solvavo.middleware.registry.vo.CreateLookup;
import com.solvavo.middleware.registry.vo.Javascript;
import com.solvavo.middleware.registry.vo.Lookup;
import com.solvavo.middleware.registry.vo.LookupKey;
import com.solvavo.middleware.registry.vo.MapRecord;
import com.solvavo.middleware.registry.vo.When;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a mapping ({@link Mapper}) over an input tree and builds the output tree with the node
 * creator.
 *
 * Paths are slash-separated names ("request_in/user/name"; a number picks a list item). An input
 * path is read from the current input, else from the root input; "$name" starts at a variable and
 * ".." at the enclosing input. An output path is written below the current output ("$name" sets a
 * variable, ".." goes to the enclosing output); missing nodes on the way are created.
 *
 * Elements: set-param (value at inputpath, or the constant value, to outputpath); map (a node, or
 * for a list input a list with one node per item, at outputpath, filled by the children with the
 * input item as current input); map-record (like map, for one record: a list input gives its first
 * item); when (children run when the JavaScript test is true); javascript (script result to
 * outputpath, or to the variable of its name); exec-function (an application function, its
 * set-args as variables); create-lookup (indexes the list at inputpath by its lookup-keys, under the
 * name in outputpath) and lookup (the item of the lookup named by inputpath whose keys equal the
 * lookup-keys read from the current input, to outputpath). create-group is not supported and stops
 * the mapping with an error.
 */
public class MapperEngine {

    private static final Logger LOGGER = LogManager.getLogger(MapperEngine.class);
    /**
     * Marks a path segment as a list index; walk treats any other segment on a list as a miss.
     */
    private static final Pattern INDEX = Pattern.compile("\\d+");
    /**
     * Only input fields whose keys match this become script globals, so a key such as "first-name"
     * is left out of the bindings.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    private final Mapper mapper;
    private final AbstractNodeCreator nodeCreator;
    private final JavaScriptEngineWrapper javaScriptEngine;
    /**
     * Registry read by execFunction; a second registration under the same name replaces the first.
     */
    private final Map<String, Function> functions = new HashMap<>();

    public MapperEngine(Mapper mapper, AbstractNodeCreator nodeCreator, JavaScriptEngineWrapper javaScriptEngine) {
        this.mapper = mapper;
        this.nodeCreator = nodeCreator;
        this.javaScriptEngine = javaScriptEngine;
    }

    /**
     * Makes a function of the application callable by exec-function.
     */
    public void addMappingFunction(String name, Function function) {
        functions.put(name, function);
    }

    /**
     * Maps the input.
     *
     * @return the output root (the node creator's node for the empty name)
     * @throws MapperRuntimeException when an element cannot be carried out
     */
    public Node process(Node input) {
        // A new output root, Context and Scope are made on each call, so variables and lookups
        // never carry over from one call to the next.
        Node output = nodeCreator.createNode("");
        Context root = new Context(input, output, null, null);
        // With no mapper the empty root is returned as it is.
        if (mapper != null) {
            run(mapper.getElements(), root, new Scope(null));
        }
        return output;
    }

    /**
     * Elements run in list order, so a variable or lookup must be set by an earlier element before
     * a later one reads it.
     */
    private void run(List<MapElement> elements, Context context, Scope scope) {
        for (MapElement element : elements) {
            if (element instanceof SetParam) {
                setParam((SetParam) element, context, scope);
            } else if (element instanceof When) {
                // A when block gets its own nested Scope but keeps the same Context, so its
                // children write to the same output node.
                if (test(((When) element).getTest(), context, scope)) {
                    run(((When) element).getElements(), context, new Scope(scope));
                }
            } else if (element instanceof MapRecord) {
                map((MapBlockElement) element, context, scope, true);
            } else if (element instanceof MapBlockElement) {
                map((MapBlockElement) element, context, scope, false);
            } else if (element instanceof ExecFunction) {
                execFunction((ExecFunction) element, context, scope);
            } else if (element instanceof Javascript) {
                javascript((Javascript) element, context, scope);
            } else if (element instanceof CreateLookup) {
                createLookup((CreateLookup) element, context, scope);
            } else if (element instanceof Lookup) {
                lookup((Lookup) element, context, scope);
            } else if (element instanceof CreateGroup) {
                throw new MapperRuntimeException("create-group is not supported by this mapper");
            } else if (element != null) {
                throw new MapperRuntimeException("Unknown mapper element " + element.getClass().getSimpleName());
            }
        }
    }

    private void setParam(SetParam setParam, Context context, Scope scope) {
        // A constant value takes precedence over inputpath; when the input has nothing at the
        // path, the element writes nothing.
        NodeElement value = setParam.getValue() != null ? nodeCreator.createNodePrimitive(setParam.getValue())
                : read(setParam.getInputpath(), context, scope);
        if (value != null) {
            // Copy is true because the value may be a node of the input tree, which must be
            // rebuilt for the output.
            write(setParam.getOutputpath(), context, scope, value, true);
        }
    }

    private void map(MapBlockElement map, Context context, Scope scope, boolean singleRecord) {
        // A blank inputpath maps the current input itself.
        NodeElement input = StringUtils.isBlank(map.getInputpath()) ? context.input
                : read(map.getInputpath(), context, scope);
        if (input == null) {
            LOGGER.debug("Nothing at {}, map skipped", map.getInputpath());
            return;
        }
        String outputPath = map.getOutputpath();
        if (StringUtils.isBlank(outputPath)) {
            // With no outputpath the children write straight into the enclosing output; only the
            // current input changes.
            run(map.getElements(), new Context(input, context.output, context, context.root), new Scope(scope));
            return;
        }
        String name = lastSegment(outputPath);
        // Only lists of records are iterated; a scalar list goes to the else branch and is mapped
        // as one value.
        if (input.isNodeList() && !input.isNodeScalarList()) {
            Iterable<NodeElement> items = input.getAsNodeList().getNodeElements();
            // For map-record, an empty list writes nothing at all, not an empty node.
            if (singleRecord) {
                NodeElement first = null;
                if (items != null) {
                    for (NodeElement item : items) {
                        first = item;
                        break;
                    }
                }
                if (first != null) {
                    write(outputPath, context, scope, fill(map, first, name, context, scope), false);
                }
                return;
            }
            // The list and each item node take the name of the outputpath's last segment; for
            // "orders/order" that is "order".
            NodeList list = nodeCreator.createNodeList(name);
            if (items != null) {
                for (NodeElement item : items) {
                    // Null items are dropped, so the output list can be shorter than the input
                    // list.
                    if (item != null) {
                        list.addNodeElement(fill(map, item, name, context, scope));
                    }
                }
            }
            write(outputPath, context, scope, list, false);
        } else {
            write(outputPath, context, scope, fill(map, input, name, context, scope), false);
        }
    }

    private Node fill(MapBlockElement map, NodeElement input, String name, Context context, Scope scope) {
        Node node = nodeCreator.createNode(name);
        // The filled node becomes the output of a child Context, and its children see the item as
        // current input and can reach the caller's context through "..".
        run(map.getElements(), new Context(input, node, context, context.root), new Scope(scope));
        return node;
    }

    private boolean test(String expression, Context context, Scope scope) {
        // A when with no test always runs its children.
        if (StringUtils.isBlank(expression)) {
            return true;
        }
        Object result = evaluate(expression, context, scope, new LinkedHashMap<String, Object>());
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        // Numbers are true unless zero; any other result is true unless it is null, empty or
        // "false" in any case, so "FALSE" is false while "0" as text is true.
        if (result instanceof Number) {
            return ((Number) result).doubleValue() != 0;
        }
        return result != null && !result.toString().isEmpty() && !"false".equalsIgnoreCase(result.toString());
    }

    private void javascript(Javascript javascript, Context context, Scope scope) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (SetArg arg : javascript.getSetArg()) {
            // Arguments are flattened by plain, so a node argument reaches the script as JSON
            // text.
            arguments.put(arg.getName(), plain(argument(arg, context, scope)));
        }
        Object result = evaluate(javascript.getScript(), context, scope, arguments);
        // A script yielding null writes nothing and sets no variable.
        NodeElement value = result == null ? null : nodeCreator.createNodePrimitive(result);
        if (value == null) {
            return;
        }
        // An outputpath wins over the name; with neither set, the result is discarded.
        if (StringUtils.isNotBlank(javascript.getOutputpath())) {
            write(javascript.getOutputpath(), context, scope, value, false);
        } else if (StringUtils.isNotBlank(javascript.getName())) {
            scope.set(javascript.getName(), value);
        }
    }

    private void execFunction(ExecFunction exec, Context context, Scope scope) {
        Function function = functions.get(exec.getName());
        if (function == null) {
            throw new MapperRuntimeException("Unknown mapper function " + exec.getName());
        }
        // Arguments are put straight into the function's own scope, so they hide outer variables
        // of the same name instead of overwriting them as Scope.set would.
        Scope functionScope = new Scope(scope);
        for (SetArg arg : exec.getSetArg()) {
            // Argument values are read with the caller's scope; an argument that reads null is
            // left unset.
            NodeElement value = argument(arg, context, scope);
            if (value != null) {
                functionScope.variables.put(arg.getName(), value);
            }
        }
        NodeElement input = StringUtils.isBlank(exec.getInputpath()) ? context.input
                : read(exec.getInputpath(), context, scope);
        Context functionContext = new Context(input, context.output, context, context.root);
        // Without an outputpath the function's elements write into the caller's output; with one
        // they fill a fresh node, which is then written at that path.
        if (StringUtils.isBlank(exec.getOutputpath())) {
            run(function.getElements(), functionContext, functionScope);
        } else {
            Node node = nodeCreator.createNode(lastSegment(exec.getOutputpath()));
            run(function.getElements(), new Context(input, node, context, context.root), functionScope);
            write(exec.getOutputpath(), context, scope, node, false);
        }
    }

    private void createLookup(CreateLookup createLookup, Context context, Scope scope) {
        NodeElement input = read(createLookup.getInputpath(), context, scope);
        // The name may be given with or without a leading "$": "$byId" and "byId" name the same
        // table.
        String name = StringUtils.removeStart(createLookup.getOutputpath(), "$");
        if (StringUtils.isBlank(name)) {
            throw new MapperRuntimeException("create-lookup needs an outputpath naming the lookup");
        }
        Map<List<Object>, NodeElement> table = new HashMap<>();
        // Input that is missing or not a list still registers an empty table under the name.
        if (input != null && input.isNodeList()) {
            Iterable<NodeElement> items = input.getAsNodeList().getNodeElements();
            if (items != null) {
                for (NodeElement item : items) {
                    if (item != null) {
                        // Each item is the current input while its keys are read, so the key paths
                        // are relative to the item.
                        Context itemContext = new Context(item, context.output, context, context.root);
                        // With duplicate keys the first item is kept.
                        table.putIfAbsent(keys(createLookup.getLookupKey(), itemContext, scope), item);
                    }
                }
            }
        }
        // The table is stored in the current scope only, so it is visible to nested blocks but not
        // after the enclosing block ends.
        scope.setLookup(name, table);
    }

    private void lookup(Lookup lookup, Context context, Scope scope) {
        String name = StringUtils.removeStart(lookup.getInputpath(), "$");
        Map<List<Object>, NodeElement> table = scope.getLookup(name);
        if (table == null) {
            throw new MapperRuntimeException("Unknown lookup " + lookup.getInputpath());
        }
        // Keys here are read from the current input, so they must yield the same strings as the
        // create-lookup keys read from each item.
        NodeElement found = table.get(keys(lookup.getLookupKey(), context, scope));
        if (found != null) {
            // Copy is true because the found item is a node of the input tree.
            write(lookup.getOutputpath(), context, scope, found, true);
        }
    }

    private List<Object> keys(List<LookupKey> lookupKeys, Context context, Scope scope) {
        List<Object> keys = new ArrayList<>();
        for (LookupKey key : lookupKeys) {
            Object value = plain(read(key.getInputpath(), context, scope));
            // Values are compared as text, so a number and a string with the same text match; a
            // missing key adds null, and lists holding null in the same place compare equal.
            keys.add(value == null ? null : value.toString());
        }
        return keys;
    }

    private NodeElement argument(SetArg arg, Context context, Scope scope) {
        return arg.getValue() != null ? nodeCreator.createNodePrimitive(arg.getValue())
                : read(arg.getInputpath(), context, scope);
    }

    /**
     * Evaluates a script with the variables, the primitive fields of the current input and the
     * arguments as global names (arguments win, then variables).
     */
    private Object evaluate(String script, Context context, Scope scope, Map<String, Object> arguments) {
        if (javaScriptEngine == null) {
            throw new MapperRuntimeException("No JavaScript engine to evaluate: " + script);
        }
        try {
            Bindings bindings = javaScriptEngine.createBindings();
            // Only primitive fields of a node input become globals; list or scalar inputs add
            // none.
            if (context.input != null && context.input.isNode()) {
                Node input = context.input.getAsNode();
                Set<String> keys = input.getKeys();
                for (String key : keys == null ? Collections.<String>emptySet() : keys) {
                    NodeElement value = input.getValue(key);
                    if (value != null && value.isNodePrimitive() && IDENTIFIER.matcher(key).matches()) {
                        bindings.put(key, value.getAsNodePrimitive().getValue());
                    }
                }
            }
            // Later puts overwrite earlier ones, so a variable hides an input field of the same
            // name and an argument hides both.
            for (Map.Entry<String, NodeElement> variable : scope.all().entrySet()) {
                bindings.put(variable.getKey(), plain(variable.getValue()));
            }
            bindings.putAll(arguments);
            ScriptContext scriptContext = new SimpleScriptContext();
            scriptContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
            return javaScriptEngine.evalScript(script, scriptContext);
        } catch (ScriptException | RuntimeException e) {
            throw new MapperRuntimeException("Mapper script failed: " + e.getMessage(), e);
        }
    }

    /**
     * A primitive's value; JSON text for nodes and lists.
     */
    private static Object plain(NodeElement element) {
        if (element == null) {
            return null;
        }
        if (element.isNodePrimitive()) {
            return element.getAsNodePrimitive().getValue();
        }
        // Nodes and lists are turned into their JSON text.
        return JsonMapperUtility.nodeElementToJsonElement(element).toString();
    }

    private NodeElement read(String path, Context context, Scope scope) {
        // An empty path or "." reads the current input.
        if (StringUtils.isBlank(path) || ".".equals(path)) {
            return context.input;
        }
        String[] segments = path.split("/");
        int start = 0;
        NodeElement current;
        if (segments[0].startsWith("$")) {
            // The variable is looked up through the scope chain and the remaining segments are
            // walked from its value.
            current = scope.get(segments[0].substring(1));
            start = 1;
        } else if ("..".equals(segments[0])) {
            Context enclosing = context;
            // Each leading ".." moves one context up and stops at the top context; for "../../id"
            // two levels down, the walk reads "id" from the grandparent's input.
            while (start < segments.length && "..".equals(segments[start])) {
                enclosing = enclosing.parent != null ? enclosing.parent : enclosing;
                start++;
            }
            current = enclosing.input;
        } else {
            // A relative path is tried on the current input first and then on the root input; the
            // top context has no root and returns its own result.
            NodeElement relative = walk(context.input, segments, 0);
            if (relative != null || context.root == null) {
                return relative;
            }
            return walk(context.root.input, segments, 0);
        }
        return walk(current, segments, start);
    }

    private static NodeElement walk(NodeElement start, String[] segments, int from) {
        NodeElement current = start;
        for (int i = from; i < segments.length && current != null; i++) {
            String segment = segments[i];
            // Empty and "." segments are skipped, so "a//b" and "a/./b" read the same as "a/b".
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            if (current.isNode()) {
                // A numeric segment on a node is taken as a key name, not an index.
                current = current.getAsNode().getValue(segment);
            } else if (current.isNodeList() && INDEX.matcher(segment).matches()) {
                int index = Integer.parseInt(segment);
                NodeList list = current.getAsNodeList();
                // An index past the end gives null rather than an exception.
                current = index < list.size() ? list.get(index) : null;
            } else {
                current = null;
            }
        }
        return current;
    }

    /**
     * @param copy true when the value comes from the input and must be rebuilt with the node
     *        creator
     */
    private void write(String path, Context context, Scope scope, NodeElement value, boolean copy) {
        if (StringUtils.isBlank(path)) {
            throw new MapperRuntimeException("Missing outputpath");
        }
        // A "$" path sets a variable with the value as given, without rebuilding it.
        if (path.startsWith("$")) {
            scope.set(path.substring(1), value);
            return;
        }
        String[] segments = path.split("/");
        Context target = context;
        int start = 0;
        // Leading ".." segments move to enclosing outputs, and the last segment is always kept as
        // the name to write.
        while (start < segments.length - 1 && "..".equals(segments[start])) {
            target = target.parent != null ? target.parent : target;
            start++;
        }
        Node node = target.output;
        for (int i = start; i < segments.length - 1; i++) {
            String segment = segments[i];
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            NodeElement child = node.getValue(segment);
            // A missing child or one that is not a node (a primitive or list) is replaced by a new
            // node.
            if (child == null || !child.isNode()) {
                node.setValue(segment, nodeCreator.createNode(segment));
                // The child is read back so the loop goes on with the node as the output stores
                // it.
                child = node.getValue(segment);
                if (child == null || !child.isNode()) {
                    throw new MapperRuntimeException("Cannot create node " + segment + " of " + path);
                }
            }
            node = child.getAsNode();
        }
        String name = segments[segments.length - 1];
        // An existing value under the same name is replaced.
        node.setValue(name, copy ? copy(value, name) : value);
    }

    /**
     * Rebuilds an input element with the node creator, so the output holds its own kind of nodes.
     */
    private NodeElement copy(NodeElement element, String name) {
        if (element == null) {
            return null;
        }
        if (element.isNodePrimitive()) {
            return nodeCreator.createNodePrimitive(element.getAsNodePrimitive().getValue());
        }
        if (element.isNodeList()) {
            // List items are named after the list, since they have no key of their own.
            NodeList list = nodeCreator.createNodeList(name);
            Iterable<NodeElement> items = element.getAsNodeList().getNodeElements();
            if (items != null) {
                for (NodeElement item : items) {
                    NodeElement itemCopy = copy(item, name);
                    if (itemCopy != null) {
                        list.addNodeElement(itemCopy);
                    }
                }
            }
            return list;
        }
        // Anything that is neither primitive nor list is handled as a node and rebuilt key by key,
        // leaving out null children.
        Node source = element.getAsNode();
        Node node = nodeCreator.createNode(name);
        if (source.getKeys() != null) {
            for (String key : source.getKeys()) {
                NodeElement child = copy(source.getValue(key), key);
                if (child != null) {
                    node.setValue(key, child);
                }
            }
        }
        return node;
    }

    private static String lastSegment(String path) {
        // A trailing slash is ignored and a leading "$" removed: "a/b/" gives "b", "$total" gives
        // "total".
        String trimmed = StringUtils.removeEnd(path, "/");
        int slash = trimmed.lastIndexOf('/');
        return StringUtils.removeStart(slash >= 0 ? trimmed.substring(slash + 1) : trimmed, "$");
    }

    private static final class Context {
        private final NodeElement input;
        private final Node output;
        private final Context parent;
        private final Context root;

        Context(NodeElement input, Node output, Context parent, Context root) {
            this.input = input;
            this.output = output;
            this.parent = parent;
            // The root is the top context: with no root given, a child takes its parent's root, or
            // the parent itself when the parent is the top. The top context's root stays null.
            this.root = root != null ? root : (parent == null ? null : parent.root != null ? parent.root : parent);
        }
    }

    /**
     * Variables and lookups; a nested scope sees the outer ones, and setting a variable known to an
     * outer scope changes it there.
     */
    private static final class Scope {
        private final Scope outer;
        private final Map<String, NodeElement> variables = new HashMap<>();
        private final Map<String, Map<List<Object>, NodeElement>> lookups = new HashMap<>();

        Scope(Scope outer) {
            this.outer = outer;
        }

        NodeElement get(String name) {
            // The nearest scope wins; containsKey makes a name stored with a null value still hide
            // outer ones.
            for (Scope scope = this; scope != null; scope = scope.outer) {
                if (scope.variables.containsKey(name)) {
                    return scope.variables.get(name);
                }
            }
            return null;
        }

        void set(String name, NodeElement value) {
            for (Scope scope = this; scope != null; scope = scope.outer) {
                if (scope.variables.containsKey(name)) {
                    scope.variables.put(name, value);
                    return;
                }
            }
            // A name unknown to every scope becomes a variable of this innermost scope and goes
            // away with it.
            variables.put(name, value);
        }

        Map<String, NodeElement> all() {
            // Outer maps are filled first, so inner values override outer ones of the same name.
            Map<String, NodeElement> all = outer == null ? new HashMap<String, NodeElement>() : outer.all();
            all.putAll(variables);
            return all;
        }

        Map<List<Object>, NodeElement> getLookup(String name) {
            for (Scope scope = this; scope != null; scope = scope.outer) {
                if (scope.lookups.containsKey(name)) {
                    return scope.lookups.get(name);
                }
            }
            return null;
        }

        void setLookup(String name, Map<List<Object>, NodeElement> table) {
            // A table created again under the same name in the same scope replaces the old one; in
            // an inner scope it hides the outer one.
            lookups.put(name, table);
        }
    }
}
