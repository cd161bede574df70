/*
 * Matches request URLs against URL templates registered with addConfigureUrl and finds the most
 * specific one, then returns either the template itself or its resource name. Each ConfiguredUrl
 * splits its template into segments and counts the literal segments once, when it is added. find
 * splits the request URL in the same way and scans every template. resolveToPathParamsByConfigUrl
 * uses no registered state and only compares the two URLs it is given.
 */
package com.wellato.mobilefabric.rest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.rest.utils.ResourceTracerUtils;

/**
 * {@link ResourceTracer} over the URL templates added with {@link #addConfigureUrl(String, String, String)}.
 * A template segment {@code {name}} matches any one non-empty segment; other segments match exactly. Verbs
 * compare without case. When several templates match, the one with the most literal segments wins (then the
 * one added first).
 */
public class ResourceTracerImpl implements ResourceTracer {

    /**
     * Iteration follows insertion order, which find relies on to settle ties, and reads may run
     * while templates are being added.
     */
    private final List<ConfiguredUrl> configuredUrls = new CopyOnWriteArrayList<>();

    /** Adds a URL template with its verb and the resource it names. */
    public void addConfigureUrl(final String url, final String verb, final String resourceName) {
        // Blank templates are dropped without an error, so they can never match.
        if (StringUtils.isBlank(url)) {
            return;
        }
        configuredUrls.add(new ConfiguredUrl(url, verb, resourceName));
    }

    @Override
    public String identifyConfiguredResourceUrl(final String url, final String verb) {
        return find(url, verb).url;
    }

    @Override
    public String getConfiguredResourceName(final String url, final String verb) {
        return find(url, verb).resourceName;
    }

    @Override
    public Map<String, String> resolveToPathParamsByConfigUrl(final String configUrl, final String url) {
        final String[] template = segments(configUrl);
        final String[] actual = segments(url);
        // Templates only match URLs with the same number of segments, so {id} never spans a slash.
        if (template.length != actual.length) {
            return Collections.emptyMap();
        }
        final Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < template.length; i++) {
            if (isParameter(template[i])) {
                // The braces are cut off, so "{id}" becomes the key "id". If a name repeats, the
                // later segment's value replaces the earlier one.
                params.put(template[i].substring(1, template[i].length() - 1), actual[i]);
            } else if (!template[i].equals(actual[i])) {
                return Collections.emptyMap();
            }
        }
        return params;
    }

    private ConfiguredUrl find(final String url, final String verb) {
        final String[] actual = segments(url);
        ConfiguredUrl best = null;
        int bestLiterals = -1;
        for (ConfiguredUrl configured : configuredUrls) {
            // The strict ">" keeps the earlier template on a tie. For "/customers/me",
            // "/customers/me" (2 literals) beats "/customers/{id}" (1 literal).
            if (configured.matches(actual, verb) && configured.literalSegments > bestLiterals) {
                best = configured;
                bestLiterals = configured.literalSegments;
            }
        }
        if (best == null) {
            throw new MobileFabricRuntimeException("No resource URL is configured for " + verb + " " + url);
        }
        return best;
    }

    private static String[] segments(final String url) {
        // Null becomes "", and slashes are stripped from both ends. "/a/b/" gives ["a","b"], while
        // "/" or null gives an empty array.
        final String trimmed = StringUtils.strip(ResourceTracerUtils.removeTrailingSlash(StringUtils.defaultString(url)),
                "/");
        // The limit of -1 keeps empty inner segments, so "a//b" splits into ["a","","b"].
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
    }

    private static boolean isParameter(final String segment) {
        // "{}" is too short to be a parameter, so it counts as a literal segment.
        return segment.length() > 2 && segment.startsWith("{") && segment.endsWith("}");
    }

    /** One configured URL template. */
    private static final class ConfiguredUrl {
        private final String url;
        private final String verb;
        private final String resourceName;
        private final String[] segments;
        private final int literalSegments;

        ConfiguredUrl(final String url, final String verb, final String resourceName) {
            this.url = url;
            // A null verb matches any request verb. Otherwise the verbs compare without case after
            // trimming.
            this.verb = verb == null ? null : verb.trim().toUpperCase(Locale.ROOT);
            this.resourceName = resourceName;
            this.segments = segments(url);
            int literals = 0;
            for (String segment : segments) {
                if (!isParameter(segment)) {
                    literals++;
                }
            }
            this.literalSegments = literals;
        }

        boolean matches(final String[] actual, final String requestVerb) {
            if (verb != null && (requestVerb == null || !verb.equalsIgnoreCase(requestVerb.trim()))) {
                return false;
            }
            if (actual.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                // A parameter segment accepts any value except an empty one. A literal segment
                // must match exactly, case included.
                if (isParameter(segments[i]) ? actual[i].isEmpty() : !segments[i].equals(actual[i])) {
                    return false;
                }
            }
            return true;
        }
    }
}
