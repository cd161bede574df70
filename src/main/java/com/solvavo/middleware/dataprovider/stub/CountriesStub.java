/*
 * Template function returning a random two-letter country code from the JDK's ISO list.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.github.vincentrussell.json.datagenerator.functions.Function;
import com.github.vincentrussell.json.datagenerator.functions.FunctionInvocation;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stub template function {{countryCode()}}: a random ISO 3166 two letter country code.
 */
@Function(name = "countryCode")
public class CountriesStub {

    private static final String[] COUNTRY_CODES = Locale.getISOCountries();

    @FunctionInvocation
    public String countryCode() {
        // The bound of nextInt is exclusive, so the index stays within 0 to length - 1;
        // ThreadLocalRandom avoids sharing one generator across threads.
        return COUNTRY_CODES[ThreadLocalRandom.current().nextInt(COUNTRY_CODES.length)];
    }
}
