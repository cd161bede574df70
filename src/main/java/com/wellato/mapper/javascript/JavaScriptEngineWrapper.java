package com.wellato.mapper.javascript;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One JavaScript engine shared by the apps of a server. Compiled scripts are cached per namespace
 * (an app version), so dropping an app drops its scripts.
 *
 * The engine is the standalone Nashorn engine when it is on the class path (JDK 15 and later have
 * no built-in one), else any engine registered as "javascript". With no engine, evaluation throws
 * a ScriptException.
 *
 * The sandboxed form (see {@link JavaScriptEngineWrapperFactory#getNSJavaScriptEngineWrapper}) runs
 * each evaluation on the given executor and stops waiting after the CPU time limit, and lets scripts
 * reach only the allowed Java classes.
 */
public class JavaScriptEngineWrapper {

    private static final Logger LOGGER = LogManager.getLogger(JavaScriptEngineWrapper.class);

    private static final String NASHORN_FACTORY = "org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory";
    private static final String NASHORN_CLASS_FILTER = "org.openjdk.nashorn.api.scripting.ClassFilter";

    private final ScriptEngine engine;
    private final Map<String, Map<String, CompiledScript>> scriptsByNamespace = new ConcurrentHashMap<>();
    private final long maxCpuTimeMillis;
    private final ExecutorService executorService;

    /**
     * Unrestricted engine, evaluated on the calling thread.
     */
    JavaScriptEngineWrapper() {
        this.engine = createEngine(null);
        this.maxCpuTimeMillis = 0;
        this.executorService = null;
    }

    /**
     * Sandboxed engine.
     *
     * @param maxCpuTimeMillis longest time an evaluation may take, 0 or less for no limit
     * @param maxMemory memory limit in bytes; the JavaScript engine cannot measure it, it is only
     *        logged
     * @param allowedClasses the only Java classes scripts may use
     * @param executorService runs the evaluations when a time limit is set
     */
    JavaScriptEngineWrapper(long maxCpuTimeMillis, long maxMemory, Collection<Class<?>> allowedClasses,
            ExecutorService executorService) {
        Set<String> allowed = new HashSet<>();
        if (allowedClasses != null) {
            for (Class<?> clazz : allowedClasses) {
                allowed.add(clazz.getName());
            }
        }
        this.engine = createEngine(allowed);
        this.maxCpuTimeMillis = maxCpuTimeMillis;
        this.executorService = executorService;
        LOGGER.debug("Sandboxed JavaScript engine: cpu limit {} ms, memory limit {} (not measured), {} allowed classes",
                maxCpuTimeMillis, maxMemory, allowed.size());
    }

    /**
     * Evaluates a script outside any namespace (not cached).
     */
    public Object evalScript(String script, ScriptContext scriptContext) throws ScriptException {
        return run(compile(script), scriptContext);
    }

    /**
     * Evaluates a script, compiling it once per namespace.
     */
    public Object evalScript(String script, ScriptContext scriptContext, String namespace) throws ScriptException {
        String key = namespace == null ? "" : namespace;
        Map<String, CompiledScript> scripts = scriptsByNamespace.computeIfAbsent(key,
                k -> new ConcurrentHashMap<String, CompiledScript>());
        CompiledScript compiled = scripts.get(script);
        if (compiled == null) {
            compiled = compile(script);
            scripts.put(script, compiled);
        }
        return run(compiled, scriptContext);
    }

    /**
     * Drops the compiled scripts of a namespace.
     */
    public void removeScriptsByNamespace(String namespace) {
        scriptsByNamespace.remove(namespace == null ? "" : namespace);
    }

    public Bindings createBindings() {
        return requireEngine().createBindings();
    }

    public Invocable getInvocable() {
        return (Invocable) requireEngine();
    }

    private CompiledScript compile(String script) throws ScriptException {
        ScriptEngine scriptEngine = requireEngine();
        if (!(scriptEngine instanceof Compilable)) {
            throw new ScriptException("The JavaScript engine cannot compile scripts");
        }
        return ((Compilable) scriptEngine).compile(script);
    }

    private Object run(final CompiledScript compiled, final ScriptContext scriptContext) throws ScriptException {
        if (maxCpuTimeMillis <= 0 || executorService == null) {
            return scriptContext == null ? compiled.eval() : compiled.eval(scriptContext);
        }
        Future<Object> future = executorService
                .submit(() -> scriptContext == null ? compiled.eval() : compiled.eval(scriptContext));
        try {
            return future.get(maxCpuTimeMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new ScriptException("Script evaluation exceeded the time limit of " + maxCpuTimeMillis + " ms");
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new ScriptException("Script evaluation interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ScriptException) {
                throw (ScriptException) cause;
            }
            ScriptException scriptException = new ScriptException(String.valueOf(cause));
            scriptException.initCause(cause);
            throw scriptException;
        }
    }

    private ScriptEngine requireEngine() {
        if (engine == null) {
            throw new IllegalStateException("No JavaScript engine available: add the standalone Nashorn engine "
                    + "(org.openjdk.nashorn:nashorn-core) to the class path");
        }
        return engine;
    }

    /**
     * @param allowedClasses null for no restriction
     */
    private static ScriptEngine createEngine(final Set<String> allowedClasses) {
        try {
            Class<?> factoryClass = Class.forName(NASHORN_FACTORY);
            Object factory = factoryClass.getConstructor().newInstance();
            if (allowedClasses == null) {
                return (ScriptEngine) factoryClass.getMethod("getScriptEngine").invoke(factory);
            }
            Class<?> filterClass = Class.forName(NASHORN_CLASS_FILTER);
            Object filter = Proxy.newProxyInstance(filterClass.getClassLoader(), new Class<?>[] {filterClass},
                    (proxy, method, args) -> {
                        if ("exposeToScripts".equals(method.getName())) {
                            return allowedClasses.contains(args[0]);
                        }
                        return objectMethod(proxy, method, args);
                    });
            Method getScriptEngine = factoryClass.getMethod("getScriptEngine", String[].class, ClassLoader.class,
                    filterClass);
            // --no-java is not set: the class filter limits the classes scripts may load.
            return (ScriptEngine) getScriptEngine.invoke(factory, new String[0],
                    JavaScriptEngineWrapper.class.getClassLoader(), filter);
        } catch (ClassNotFoundException e) {
            LOGGER.debug("Standalone Nashorn not on the class path, looking up a registered engine");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("Could not create the Nashorn engine", e);
        }
        if (allowedClasses != null) {
            // A sandbox needs the class filter; without Nashorn no engine is handed out.
            LOGGER.error("No sandboxed JavaScript engine available: scripts cannot run");
            return null;
        }
        ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName("javascript");
        if (scriptEngine == null) {
            LOGGER.error("No JavaScript engine available: scripts cannot run");
        }
        return scriptEngine;
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "JavaScriptClassFilter";
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }
}
