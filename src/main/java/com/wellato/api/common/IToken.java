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
}
