package com.solvavo.middleware.cookie.impl;

import java.util.Locale;
import java.util.Objects;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Backend (EIS) cookie kept in the middleware session. Two cookies are equal when they have the
 * same identity as HTTP client sees it: name, domain (not case sensitive) and path, so a newer
 * cookie replaces an older one in sets.
 */
public class MWBasicClientCookie extends BasicClientCookie {

    private static final long serialVersionUID = 1L;

    public MWBasicClientCookie(String name, String value) {
        super(name, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MWBasicClientCookie)) {
            return false;
        }
        MWBasicClientCookie other = (MWBasicClientCookie) obj;
        return Objects.equals(getName(), other.getName())
                && Objects.equals(normalizedDomain(), other.normalizedDomain())
                && Objects.equals(normalizedPath(), other.normalizedPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), normalizedDomain(), normalizedPath());
    }

    private String normalizedDomain() {
        String domain = getDomain();
        if (domain == null) {
            return null;
        }
        String lower = domain.toLowerCase(Locale.ROOT);
        return lower.indexOf('.') == -1 ? lower + ".local" : lower;
    }

    private String normalizedPath() {
        return getPath() != null ? getPath() : "/";
    }
}
