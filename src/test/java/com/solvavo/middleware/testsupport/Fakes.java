/*
 * Builds interface fakes with java.lang.reflect.Proxy: each call looks up an answer by method name
 * only, so overloads share one answer. A Function answer is applied to the call's arguments, and
 * any other value is returned as it is. withAttributes adds attribute methods backed by a shared
 * map, input wraps bytes as a servlet input stream, and Response records what the code under test
 * writes to a fake response.
 */
package com.solvavo.middleware.testsupport;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * Hand-made fakes of interfaces (servlet API, and a few of the project's). A fake answers a method from a map (method name to a value, or to a
 * {@code Function<Object[], Object>} of the arguments); other methods return null, 0 or false.
 */
public final class Fakes {

    private Fakes() {
    }

    public static <T> T of(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    // Lookup is by name alone, so every overload of a method gets the same answer.
                    Object answer = answers.get(method.getName());
                    if (answer instanceof Function) {
                        @SuppressWarnings("unchecked")
                        Function<Object[], Object> function = (Function<Object[], Object>) answer;
                        // The function receives the raw argument array, which Proxy passes as null
                        // for a method without parameters.
                        return function.apply(args);
                    }
                    // A missing answer for a method returning a reference is null; a primitive
                    // return can't be null, since the proxy would throw on unboxing it, so the
                    // zero below is used.
                    if (answer != null || !method.getReturnType().isPrimitive()) {
                        return answer;
                    }
                    Class<?> r = method.getReturnType();
                    // Zero of the return type: a long method gets 0L and a boolean one false; int,
                    // the only primitive not listed, falls to Integer 0.
                    return r == boolean.class ? Boolean.FALSE : r == void.class ? null
                            : r == long.class ? Long.valueOf(0) : r == char.class ? Character.valueOf('\0')
                            : r == float.class ? Float.valueOf(0) : r == double.class ? Double.valueOf(0)
                            : r == byte.class ? Byte.valueOf((byte) 0) : r == short.class ? Short.valueOf((short) 0)
                            : (Object) Integer.valueOf(0);
                }));
    }

    /** Adds getAttribute, setAttribute and removeAttribute over the given attribute map to the answers. */
    public static Map<String, Object> withAttributes(Map<String, Object> answers, Map<String, Object> attributes) {
        // All fakes built over the same attribute map see each other's set and remove calls.
        answers.put("getAttribute", (Function<Object[], Object>) a -> attributes.get(a[0]));
        answers.put("setAttribute", (Function<Object[], Object>) a -> attributes.put((String) a[0], a[1]));
        answers.put("removeAttribute", (Function<Object[], Object>) a -> attributes.remove(a[0]));
        answers.put("getAttributeNames",
                (Function<Object[], Object>) a -> java.util.Collections.enumeration(attributes.keySet()));
        return answers;
    }

    /** A request body: a servlet input stream over the given bytes. */
    public static ServletInputStream input(byte[] content) {
        // The bytes can be read through once; nothing resets the stream.
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // Finished once no bytes remain; the data is all in memory, so the stream is
                // always ready.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }
        };
    }

    /** A response that records the status (also of sendError), headers and body (writer or output stream, one byte a char). */
    public static final class Response {
        /**
         * Starts at 200, so code that never sets a status reads as success.
         */
        public int status = HttpServletResponse.SC_OK;
        public final Map<String, String> headers = new HashMap<>();
        public final StringWriter body = new StringWriter();
        public final HttpServletResponse fake;

        public Response() {
            Map<String, Object> answers = new HashMap<>();
            // The PrintWriter writes straight into body, so the recorded text is visible without a
            // flush.
            PrintWriter writer = new PrintWriter(body, true);
            answers.put("getWriter", writer);
            // setStatus and sendError both record the code; any message given to sendError is not
            // kept.
            answers.put("setStatus", (Function<Object[], Object>) a -> status = (Integer) a[0]);
            answers.put("getStatus", (Function<Object[], Object>) a -> status);
            answers.put("sendError", (Function<Object[], Object>) a -> status = (Integer) a[0]);
            answers.put("getOutputStream", new ServletOutputStream() {
                @Override
                public void write(int b) {
                    // Each byte becomes one char, so a multi-byte UTF-8 character shows up as
                    // several chars.
                    body.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                }
            });
            // One value per header name: a second setHeader replaces the first, and setContentType
            // is stored as the Content-Type header.
            answers.put("setHeader", (Function<Object[], Object>) a -> headers.put((String) a[0], (String) a[1]));
            answers.put("setContentType",
                    (Function<Object[], Object>) a -> headers.put("Content-Type", (String) a[0]));
            fake = of(HttpServletResponse.class, answers);
        }
    }
}
