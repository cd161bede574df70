package com.wellato.web;

import java.util.regex.Pattern;

/**
 * Constants of the web channel's device detection.
 */
public final class WEBConstants {

    /** User agents of known mobile browsers and devices (case-insensitive, found anywhere in the agent). */
    public static final Pattern MOBILE_PATTERN = Pattern.compile(
            "(android|bb\\d+|meego).+mobile|avantgo|bada/|blackberry|blazer|compal|elaine|fennec|hiptop|iemobile"
                    + "|ip(hone|od)|iris|kindle|lge |maemo|midp|mmp|mobile.+firefox|netfront|opera m(ob|in)i"
                    + "|palm( os)?|phone|p(ixi|re)/|plucker|pocket|psp|series(4|6)0|symbian|treo|up\\.(browser|link)"
                    + "|vodafone|wap|windows ce|xda|xiino",
            Pattern.CASE_INSENSITIVE);

    /**
     * Lower-case first three characters of the user agents of mobile devices and WAP browsers (makers and
     * browser names), compared with the start of a user agent.
     */
    public static final String[] USER_AGENTS = { "acs", "alc", "amo", "aud", "ben", "bir", "bla", "cdm", "cel",
        "dbt", "doc", "eri", "htc", "inn", "jig", "kdd", "kyo", "lg-", "lge", "map", "mid", "mit", "mmp", "mot",
        "mwb", "nec", "nok", "opw", "pal", "pan", "phi", "pro", "qwa", "sag", "sam", "san", "sch", "sec", "sen",
        "sgh", "sha", "sie", "smt", "sph", "spv", "sym", "tel", "tim", "tos", "tsm", "upg", "up.", "vk-", "vod",
        "wap", "xda", "zte" };

    private WEBConstants() {
    }
}
