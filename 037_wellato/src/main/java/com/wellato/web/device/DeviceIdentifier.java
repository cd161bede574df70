/*
 * Builds a DeviceDetails for a user agent string: a device-family lookup through
 * WAPDeviceDetectionUtility seeds width and markup, and updateDevicePreferredML then rewrites the
 * markup into a preferred markup label, sets a device category for the "nth" case, and derives an
 * image category from the width. A separate pair of methods maps a device pixel ratio request
 * parameter to a dpi category string. All methods are static. Every path that lowercases the user
 * agent needs it to be non-null.
 */
package com.wellato.web.device;

import com.wellato.web.util.DeviceCommonUtils;
import com.wellato.web.util.WAPDeviceDetectionUtility;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public final class DeviceIdentifier {

    private static final Logger LOGGER = Logger.getLogger(DeviceIdentifier.class);

    public static final String MARKUP_PREFERRED = "markup.preferred";

    private static final int IMAGE_CAT_720 = 720;
    private static final int IMAGE_CAT_640 = 640;
    private static final int IMAGE_CAT_480 = 480;
    private static final int IMAGE_CAT_320 = 320;
    private static final int IMAGE_CAT_240 = 240;
    private static final Integer DEFAULT_IMAGE_CAT_320 = 320;
    private static final int FORM_FACTOR_300 = 300;
    private static final String FORM_FACTOR_320 = "320";
    private static final int FORM_FACTOR_480 = 480;
    private static final int FORM_FACTOR_640 = 640;
    private static final int FORM_FACTOR_720 = 720;

    private static final String DPI_320 = "320";
    private static final String DPI_360 = "360";
    private static final String DPI_420 = "420";
    private static final String DPI_440 = "440";

    /**
     * The user agent must be non-null, since updateDeviceDetailsFromDB lowercases it.
     */
    public static DeviceDetails getDeviceDetails(String userAgent, boolean checkdb) {

        DeviceDetails deviceDetails = new DeviceDetails();
        deviceDetails.setUserAgent(userAgent);
        updateDeviceDetailsFromDB(deviceDetails, checkdb);

        return deviceDetails;
    }

    /**
     * Matches the appropriate device family, sub device family and individual device family based on User Agent.<br>
     * <br>
     * Returns DeviceDetails object
     *
     */
    public static DeviceDetails identifyPreferredMarkup(HttpServletRequest request, String deviceDBLookup) {
        // Calls with checkdb false, so the result is derived only from the request's user agent
        // string.
        return getDeviceDetails(DeviceCommonUtils.getDeviceUserAgent(request), false);
    }

    /*
     * Gets the dpi category from the "konydpi" request parameter, defaulting to 320.
     */
    public static String getDpiFromRequest(HttpServletRequest request) {

        String device_dpi = "";
        // A present but empty parameter also ends as 320, through the empty check in
        // getImageCatFromDevicePixelRatio.
        if (request.getParameter("konydpi") != null)
            device_dpi = getImageCatFromDevicePixelRatio(request.getParameter("konydpi"));
        else
            device_dpi = DPI_320;

        return device_dpi;
    }

    /**
     * Maps a ratio string to a dpi category, for example "1.5" gives "360", "2" gives "420", "2.5"
     * gives "440". Null, empty, unparseable and ratios at or below 1.0 give "320".
     */
    public static String getImageCatFromDevicePixelRatio(String dpiS) {
        String dpiStr = DPI_320;

        if (!(dpiS == null || "".equals(dpiS))) {
            Double dpi = 1.0d;
            try {
                dpi = Double.valueOf(dpiS);

                if (dpi <= 1.0)
                    dpiStr = DPI_320;
                else if (dpi <= 1.5)
                    dpiStr = DPI_360;
                else if (dpi <= 2)
                    dpiStr = DPI_420;
                else if (dpi > 2.0)
                    dpiStr = DPI_440;
            } catch (NumberFormatException e) {
                // The failure is only logged, and dpiStr keeps its "320" default.
                LOGGER.error("Cannot convert DPR", e);
            }
        }
        return dpiStr;
    }

    private static void updateDeviceDetailsFromDB(DeviceDetails deviceDetails, boolean checkdb) {

        String userAgent = deviceDetails.getUserAgent();
        // Never changed here, so the device id stored later is always 0.
        Integer deviceId = 0;
        // Get generic device family, sub device family and individual device family
        DeviceDetectionHierarchyStructure deviceDetectionHierarchyStructure = WAPDeviceDetectionUtility.getDeviceFamilyIdentifier(userAgent.toLowerCase());

        if (deviceDetectionHierarchyStructure != null && deviceDetectionHierarchyStructure.getIndividualDeviceFamily() != null) {

            // The family is looked up by the sub device family name. If no family matches, width
            // and markup are left as they were on the new DeviceDetails.
            IndividualDeviceFamily individualDeviceFamily = WAPDeviceDetectionUtility.getIndividualDeviceFamilyByName(deviceDetectionHierarchyStructure.getSubDeviceFamily());
            if (individualDeviceFamily != null) {
                // set the Default Width , markup, spamarkup from the device family identified
                deviceDetails.setDeviceWidth(individualDeviceFamily.getDefaultWidth());
                deviceDetails.setMarkup(individualDeviceFamily.getMarkup());
                deviceDetails.setSpaMarkup(individualDeviceFamily.getSpamarkup());
            }
        }
        // run the user agent strings and get the appropriate preferred markup and device category
        updateDevicePreferredML(userAgent, deviceId, deviceDetails, checkdb);
    }

    /**
     * Order of steps: pick the markup from the seeded value, then apply the Opera overrides so
     * they win, then fill in the image category and device category.
     */
    private static void updateDevicePreferredML(String userAgent, int deviceId, DeviceDetails deviceDetails, boolean checkdb) {
        String category = "large";
        int deviceWidth = 0;
        String preferredML = deviceDetails.getMarkup();
        String devicecat = deviceDetails.getDevicecat();
        int imageCategory = DEFAULT_IMAGE_CAT_320;

        if (checkdb) {
            // Only logs. No lookup is made, and processing continues the same way as when checkdb
            // is false.
            LOGGER.error("DB Lookup Not Supported");
        }

        try {
            // A null or non-numeric width throws NumberFormatException and falls back to 320.
            deviceWidth = Integer.parseInt(deviceDetails.getDeviceWidth());
        } catch (NumberFormatException nfe) {
            deviceWidth = 320;
        }

        // For example, width 320 gives 320, 300 gives 240, and 0 gives 720.
        imageCategory = getImageCat(deviceWidth);

        // The order of these checks matters. A markup containing both "xhtml" and "bb" becomes
        // "xhtml/large". "bjs" is tested before "bb".
        if (preferredML.contains("xhtml")) {
            preferredML = "xhtml/" + category;

        } else if (preferredML.contains("bjs")) {

            // IE 7 or 8 gives "win", and a BlackBerry 5.0 agent gives "bb5". Any other agent keeps
            // "bjs".
            if (checkIfDeviceIsIE(userAgent)) {
                preferredML = "win";

            } else if (checkIfDeviceIsBB5(userAgent)) {
                preferredML = "bb5";

            } else {
                preferredML = "bjs";
            }

        } else if (preferredML.contains("bb")) {
            preferredML = "bb";

        } else if (preferredML.contains("iphone")) {
            preferredML = "iphone";

        } else if (preferredML.contains("android")) {
            preferredML = "android";

        } else if (preferredML.contains("palm")) {
            preferredML = "palm";

        } else if (preferredML.contains("nth")) {
            preferredML = "nth";

            // Only the "nth" markup sets a device category here.
            if (checkIfDeviceIsOperaMobile(userAgent)) {
                devicecat = "operamobile";

            } else if (checkIfDeviceIsADVIE(userAgent)) {
                devicecat = "advie";

            } else {
                devicecat = "bb";
            }

        } else {
            preferredML = "xhtml/" + category;
        }

        String tempUA = userAgent.toLowerCase();

        // Opera Mini is always forced to "xhtml/large". Opera Mobi is moved from any xhtml markup
        // to "bjs".
        if (tempUA.indexOf("opera mini") != -1) {// for operamini device, load the xhtml
            preferredML = "xhtml/" + category;

        } else if (tempUA.indexOf("opera mobi") != -1 && preferredML.contains("xhtml")) {
            preferredML = "bjs";
        }

        // Only a zero image category is raised to 320, and only for agents containing "nokia" that
        // are not Nokia WebKit 525 agents.
        if (!checkIfDeviceIsNokiaAdvanced(userAgent) && userAgent.toLowerCase().indexOf("nokia") != -1 && imageCategory == 0) {
            imageCategory = DEFAULT_IMAGE_CAT_320;
        }

        deviceDetails.setMarkup(preferredML);
        LOGGER.debug("Adding the device Id into the session" + deviceId);
        deviceDetails.setDeviceId(deviceId);
        deviceDetails.setImageCategory(getImageCat(preferredML, imageCategory));
        deviceDetails.setMarkup(preferredML);

        // A null category leaves the stored device category as it was.
        if (devicecat != null)
            deviceDetails.setDevicecat(devicecat);
    }

    /**
     * Turns a zero category into 320 for the listed markups. Other markups, such as "iphone", keep
     * their value, so ("iphone", 0) returns "0".
     */
    private static String getImageCat(String preferredML, Integer imageCat) {

        if (preferredML.equals("android") || preferredML.contains("xhtml") || preferredML.equals("win") || preferredML.equals("bb5") || preferredML.equals("bjs") || preferredML.equals("bb") || preferredML.equals("nth") || preferredML.equals("palm")) {
            if (imageCat == 0) {
                imageCat = DEFAULT_IMAGE_CAT_320;
            }
        }

        return imageCat.toString();
    }

    private static boolean checkIfDeviceIsBB5(String userAgent) {

        // String.matches needs the whole string to match, so the agent must begin with
        // "blackberry" in any case and contain "5.0" later on.
        return userAgent.matches("(?i)blackberry.*5\\.0.*");
    }

    private static boolean checkIfDeviceIsIE(String userAgent) {

        // Case-sensitive substring checks.
        return userAgent.indexOf("MSIE 8.0") != -1 || userAgent.indexOf("MSIE 7.0") != -1;
    }

    private static boolean checkIfDeviceIsADVIE(String userAgent) {

        // True for any Trident agent that does not contain "MSIE 8.0".
        return userAgent.indexOf("Trident") != -1 && userAgent.indexOf("MSIE 8.0") == -1;
    }

    private static boolean checkIfDeviceIsOperaMobile(String userAgent) {

        // "Version/11.1" also contains "Version/11", so the first check alone decides the result.
        return userAgent.indexOf("Opera Mobi") != -1 && (userAgent.indexOf("Version/11") != -1 || userAgent.indexOf("Version/11.1") != -1);
    }

    private static boolean checkIfDeviceIsNokiaAdvanced(String userAgent) {

        // Needs "Nokia" or "SymbianOS" together with "WebKit/525".
        return (userAgent.indexOf("Nokia") != -1 || userAgent.indexOf("SymbianOS") != -1) && userAgent.indexOf("WebKit/525") != -1;
    }

    /**
     * Widths from 1 to 300 give 240, 301–479 give 320, 480–639 give 480, and 640–719 give 640.
     * Zero and anything from 720 up give 720. Negative widths pass the nonzero test and give 240.
     */
    private static Integer getImageCat(int width) {
        int imagecat = 0;

        if (width != 0 && width <= FORM_FACTOR_300) {
            imagecat = IMAGE_CAT_240;
        } else if (width > FORM_FACTOR_300 && width < FORM_FACTOR_480) {
            imagecat = IMAGE_CAT_320;
        } else if (width >= FORM_FACTOR_480 && width < FORM_FACTOR_640) {
            imagecat = IMAGE_CAT_480;
        } else if (width >= FORM_FACTOR_640 && width < FORM_FACTOR_720) {
            imagecat = IMAGE_CAT_640;
        } else {
            imagecat = IMAGE_CAT_720;
        }

        return imagecat;
    }
    
    /*
     * This method gets the spa devicedetails for spa device categories like ios,android etc.
     */
    public static DeviceDetails getSpaDeviceDetails(String userAgent) {
        // Uses the SPA family identifier and copies only width and markup. Spa markup, image
        // category and preferred markup rewriting are not applied here.
        DeviceDetails deviceDetails = new DeviceDetails();
        deviceDetails.setUserAgent(userAgent);
        // Get generic device family, sub device family and individual device family
        DeviceDetectionHierarchyStructure deviceDetectionHierarchyStructure = WAPDeviceDetectionUtility.getSpaDeviceFamilyIdentifier(userAgent.toLowerCase());
 
        if (deviceDetectionHierarchyStructure != null && deviceDetectionHierarchyStructure.getIndividualDeviceFamily() != null) {

            IndividualDeviceFamily individualDeviceFamily = WAPDeviceDetectionUtility.getIndividualDeviceFamilyByName(deviceDetectionHierarchyStructure.getSubDeviceFamily());
            if (individualDeviceFamily != null) {
                // set the Default Width , markup
                deviceDetails.setDeviceWidth(individualDeviceFamily.getDefaultWidth());
                deviceDetails.setMarkup(individualDeviceFamily.getMarkup());
            }
        }
        return deviceDetails;
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private DeviceIdentifier() {

    }
}
