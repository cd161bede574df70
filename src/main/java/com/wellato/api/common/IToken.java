package com.wellato.api.common;

import java.util.Map;

/**
 * The claims of a token.
 */
public interface IToken {

    /**
     * @return the claim (String, Number, Boolean, List or Map), or null when absent
     */
    Object getClaim(String name);

    Map<String, Object> getClaims();

    /**
     * The token id ("jti"); for anonymous sign-ins it holds the device id.
     */
    String getId();

    /**
     * The user id ("sub").
     */
    String getUserId();

    /**
     * The numeric user id ("_puid"), 0 when absent or not a number.
     */
    long getPuid();
}
