/*
 * Shared string keys for device information and device capabilities, each written as a dotted
 * category-dot-name pair. The keys fall into an info group describing the device itself and
 * ability groups named by platform. Fields in an interface are implicitly public, static and
 * final, so every entry is a compile-time constant that can be used in switch cases.
 */
package com.solvavo.commons.constants;

/**
 * capability constant interface are GLOBAL, use only Strings
 *
 */
public interface DeviceCapabilityKeyConstants {
	// categories
	String INFO_OS = "info.os";
	/**
	 * Each info key is its constant name lower-cased, with underscores dropped, under the info
	 * prefix; for example INFO_USES_STYLUS maps to info.usesstylus.
	 */
	String INFO_MANUFACTURER = "info.manufacturer";
	String INFO_BRAND = "info.brand";
	String INFO_MODEL = "info.model";
	String INFO_CARRIER = "info.carrier";
	String INFO_FCCID = "info.fccid";
	String INFO_DEVICEHEIGHT = "info.deviceheight";
	String INFO_DEVICEWIDTH = "info.devicewidth";
	String INFO_DEVICEDEPTH = "info.devicedepth";
	String INFO_DEVICEWEIGHT = "info.deviceweight";
	String INFO_PLATFORM = "info.platform";
	String INFO_COLOR = "info.color";
	String INFO_PIM = "info.pim";
	String INFO_CAM = "info.cam";
	String INFO_MSG = "info.msg";
	String INFO_LOC = "info.loc";
	String INFO_USES_STYLUS = "info.usesstylus";
	String INFO_DEVICESIZECATEGORY = "info.devicesizecategory";
	String INFO_DEVICECATEGORY = "info.devicecategory";

	//	capabilities/abilities sub-categories
	String JAVA_CLDC_1_1 = "j2me.cldc_1_1";
	/**
	 * Java ability keys use the j2me prefix, and the constant's suffix is kept with its
	 * underscores, so JAVA_MIDP_1_0 is j2me.midp_1_0.
	 */
	String JAVA_CLDC_1_0 = "j2me.cldc_1_0";
	String JAVA_MIDP_1_1 = "j2me.midp_1_1";
	String JAVA_MIDP_1_0 = "j2me.midp_1_0";
	String JAVA_PNG = "j2me.png";
	String JAVA_GIF = "j2me.gif";
	String JAVA_BMP = "j2me.bmp";
	String JAVA_BMP3 = "j2me.bmp3";
	String JAVA_WBMP = "j2me.wbmp";
	String JAVA_MEMORYSIZE = "j2me.memorysize";
	String JAVA_NOKIA_UI = "j2me.nokia_ui";
	String JAVA_BB_ISTRACKWHEEL = "j2me.bb_istrackwheel";
	String JAVA_OTA_JAR_ONLY = "j2me.ota_jar_only";
	String JAVA_SPECIAL_JAD_ATTRIBUTES = "j2me.special_jad_attributes";
	String JAVA_OTA_JAD_SIGNING = "j2me.ota_jad_signing";
	String JAVA_JAR_ARCHIVE_FORMAT = "j2me.jar_archive_format";
	/**
	 * Markup keys follow the same suffix rule; MARKUP_WSSupport is the only mixed-case field name,
	 * but its value is still all lower case.
	 */
	String MARKUP_WML_1_1 = "markup.wml_1_1";
	String MARKUP_WML_1_2 = "markup.wml_1_2";
	String MARKUP_WML_1_3 = "markup.wml_1_3";
	String MARKUP_XHTML_MP_11 = "markup.xhtml_mp_11";
	String MARKUP_PREFERRED = "markup.preferred";
	String MARKUP_GIF = "markup.gif";
	String MARKUP_JPG = "markup.jpg";
	String MARKUP_PNG = "markup.png";
	String MARKUP_GIF_ANIMATED = "markup.gif_animated";
	String MARKUP_WBMP = "markup.wbmp";
	String MARKUP_COLORS = "markup.colors";
	String MARKUP_MAXDECKSIZE = "markup.maxdecksize";
	String MARKUP_JSSUPPORT = "markup.jssupport";
	String MARKUP_WSSupport = "markup.wssupport";
	/**
	 * The brew keys repeat the image and memory suffixes of the Java group under their own prefix,
	 * so one suffix can be looked up per platform.
	 */
	String BREW_PNG="brew.png";
	String BREW_GIF="brew.gif";
	String BREW_BMP="brew.bmp";
	String BREW_BMP3="brew.bmp3";
	String BREW_WBMP="brew.wbmp";
	String BREW_MEMORYSIZE="brew.memorysize";
	String BREW_VERSION="brew.version";
	
	/**
	 * The blackberry trackwheel key is separate from JAVA_BB_ISTRACKWHEEL, so the two can hold
	 * different values.
	 */
	String BLACKBERRY_ISTRACKWHEEL="blackberry.istrackwheel";
	String BLACKBERRY_STYLUS="blackberry.stylus";
	String WINDOWS_VERSION="windows.version";

	
}
