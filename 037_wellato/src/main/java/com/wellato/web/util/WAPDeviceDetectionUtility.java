/*
 * Classifies an HTTP user agent into a device hierarchy using a configuration loaded once, at
 * class load, into the shared static deviceDetection. Classification has three steps. A list of
 * family names is checked by substring against the user agent, and the result picks a sub-family
 * by exact name. The sub-family's individual families are then tried by full regex match in order.
 * The populated DeviceDetectionHierarchyStructure is returned, and getSpaDeviceFamilyIdentifier
 * runs the same steps over a separate name list.
 */
package com.wellato.web.util;

import com.wellato.web.device.DeviceDetection;
import com.wellato.web.device.DeviceDetectionHierarchyStructure;
import com.wellato.web.device.GenericDeviceFamilies;
import com.wellato.web.device.IndividualDeviceFamily;
import com.wellato.web.device.SpaDeviceFamilies;
import com.wellato.web.device.SubDeviceFamily;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Device detection logic helper methods for WAP.
 */

public final class WAPDeviceDetectionUtility {

	/**
	 * Set only by the static block below. It stays null if loading fails, and every lookup method
	 * dereferences it without a check.
	 */
	private static DeviceDetection deviceDetection = null;

	private static final Logger LOGGER = Logger.getLogger(WAPDeviceDetectionUtility.class);

	static {

		FileInputStream fis;
		try {
			// The file is parsed to a DOM first so that the builder features set below take effect
			// before JAXB unmarshals the resulting tree.
			fis = new FileInputStream(TCValidationListener.getTCPropertiesPath());

			JAXBContext context = JAXBContext.newInstance(DeviceDetection.class);
			Unmarshaller unmarsheller = context.createUnmarshaller();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(fis);

			deviceDetection = (DeviceDetection) unmarsheller.unmarshal(document);
		} catch (Exception e) {
			// The exception is logged and swallowed, so class loading still succeeds but
			// deviceDetection is left null.
			LOGGER.error("Error processing Device detection logic", e);
		}

	}

	private WAPDeviceDetectionUtility() {
	}

	public static DeviceDetection getDeviceDetection() {
		return deviceDetection;
	}

	/**
	 * The result is fully populated when an individual family's regex matches. It carries only the
	 * generic name when no sub-family has that name, and the method returns null when a sub-family
	 * exists but none of its regexes match.
	 */
	public static DeviceDetectionHierarchyStructure getDeviceFamilyIdentifier(String userAgent) {
		DeviceDetectionHierarchyStructure deviceHierachyStructure = new DeviceDetectionHierarchyStructure();
		GenericDeviceFamilies genericDeviceFamilies = deviceDetection.getGenericDeviceFamilies();
		genericDeviceFamilies.getNames();
		List<String> genericDeviceFamiliesList = genericDeviceFamilies.getGenericDeviceFamiliesList();
		String genericDeviceFamilyName = getGenericDeviceFamilyOfUA(userAgent, genericDeviceFamiliesList);
		if (genericDeviceFamilyName == null) {
			// Used when no listed name occurs in the user agent. It is still looked up as a
			// sub-family name like any other.
			genericDeviceFamilyName = "generic"; //default
		}
		SubDeviceFamily subDeviceFamily = getSubDeviceFamilyByName(genericDeviceFamilyName);
		if (subDeviceFamily == null) {
			deviceHierachyStructure.setGenericDeviceFamily(genericDeviceFamilyName);
			return deviceHierachyStructure;
		}
		List<IndividualDeviceFamily> individualDeviceFamilies = subDeviceFamily.getIndividualDeviceFamilies();
		for (int i = 0; i < individualDeviceFamilies.size(); i++) {
			IndividualDeviceFamily tempIndividualDeviceFamily = individualDeviceFamilies.get(i);

			if (checkIfDeviceBelongsToThisFamily(userAgent, tempIndividualDeviceFamily)) {
				String uniqueIdentifier = getUniqueIdentifierForThisDeviceFamily(userAgent, tempIndividualDeviceFamily);
				deviceHierachyStructure.setGenericDeviceFamily(genericDeviceFamilyName);
				deviceHierachyStructure.setSubDeviceFamily(tempIndividualDeviceFamily.getName());
				deviceHierachyStructure.setIndividualDeviceFamily(uniqueIdentifier);
				return deviceHierachyStructure;
			}
		}
		return null;
	}

	/**
	 * Matching is by plain substring in list order, so the earliest listed name wins. For example,
	 * with the list ["Alpha","Beta"] and a user agent containing both, "Alpha" is returned. The
	 * method returns null when nothing matches.
	 */
	private static String getGenericDeviceFamilyOfUA(String userAgent, List<String> genericDeviceFamilyList) {
		String genericDeviceFamily = null;
		for (int i = 0; i < genericDeviceFamilyList.size(); i++) {
			if (userAgent.indexOf(genericDeviceFamilyList.get(i)) != -1) {
				return genericDeviceFamilyList.get(i);
			}
		}
		return genericDeviceFamily;
	}

	/**
	 * Names are compared by exact, case-sensitive equality, and the first match in list order is
	 * returned.
	 */
	private static SubDeviceFamily getSubDeviceFamilyByName(String genericDeviceFamilyName) {
		ArrayList<SubDeviceFamily> subDeviceFamilies = deviceDetection.getSubDeviceFamilies();
		for (int i = 0; i < subDeviceFamilies.size(); i++) {
			SubDeviceFamily sdf = subDeviceFamilies.get(i);
			if (sdf.getName().equals(genericDeviceFamilyName)) {
				return sdf;
			}
		}
		return null;
	}

	private static boolean checkIfDeviceBelongsToThisFamily(String userAgent,
			IndividualDeviceFamily individualDeviceFamily) {
		Pattern p = individualDeviceFamily.getFamilyRegexPattern();

		Matcher m = p.matcher(userAgent);
		// matches() requires the entire user agent to fit the regex. A pattern that fits only part
		// of it fails here.
		return m.matches();
	}

	/**
	 * The method falls back to the family name when the identifier pattern finds nothing.
	 * Otherwise it takes the first matched substring. For example, a match of "AB12/" with
	 * excludeLastChar "true" yields "AB12".
	 */
	private static String getUniqueIdentifierForThisDeviceFamily(String userAgent,
			IndividualDeviceFamily individualDeviceFamily) {
		String uniqueIdentifier = individualDeviceFamily.getName();
		Pattern p = individualDeviceFamily.getFamilyUniqueIndetifierPattern();
		Matcher m = p.matcher(userAgent);
		if (m.find()) {
			uniqueIdentifier = m.group();
			if ("true".equals(individualDeviceFamily.getExcludeLastChar())) {
				uniqueIdentifier = uniqueIdentifier.substring(0, uniqueIdentifier.length() - 1);
			}
		}
		return uniqueIdentifier;
	}

	/**
	 * Scans every sub-family in order and skips any whose individual list is null. It returns the
	 * first family with an exactly equal name, or null if none has it.
	 */
	public static IndividualDeviceFamily getIndividualDeviceFamilyByName(String individualDeviceFamilyName) {
		List<SubDeviceFamily> subDeviceFamilies = deviceDetection.getSubDeviceFamilies();
		List<IndividualDeviceFamily> indDeviceFamilies = null;
		for (int i = 0; i < subDeviceFamilies.size(); i++) {
			SubDeviceFamily sdf = subDeviceFamilies.get(i);
			indDeviceFamilies = sdf.getIndividualDeviceFamilies();
			if (indDeviceFamilies != null) {
				for (IndividualDeviceFamily inDeviceFamily : indDeviceFamilies) {
					if (inDeviceFamily.getName().equals(individualDeviceFamilyName)) {
						return inDeviceFamily;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the generic lookup, there is no default here: an unmatched user agent returns null at
	 * once. The sub-family is looked up under the name prefixed with "spa", so a match on "X"
	 * searches "spaX". A matching family's own name fills both the sub and individual levels, with
	 * no identifier extraction.
	 */
	public static DeviceDetectionHierarchyStructure getSpaDeviceFamilyIdentifier(String userAgent) {
		DeviceDetectionHierarchyStructure deviceHierachyStructure = new DeviceDetectionHierarchyStructure();
		SpaDeviceFamilies spaDeviceFamilies = deviceDetection.getSpaDeviceFamilies();
		spaDeviceFamilies.getNames();
		List<String> spaDeviceFamiliesList = spaDeviceFamilies.getSpaDeviceFamiliesList();
		String spaDeviceFamilyName = getGenericDeviceFamilyOfUA(userAgent, spaDeviceFamiliesList);
		if (spaDeviceFamilyName == null) {
			return null;
		}
		SubDeviceFamily subDeviceFamily = getSubDeviceFamilyByName("spa" + spaDeviceFamilyName);
		if (subDeviceFamily == null) {
			deviceHierachyStructure.setGenericDeviceFamily(spaDeviceFamilyName);
			return deviceHierachyStructure;
		}
		List<IndividualDeviceFamily> individualDeviceFamilies = subDeviceFamily.getIndividualDeviceFamilies();
		for (int i = 0; i < individualDeviceFamilies.size(); i++) {
			IndividualDeviceFamily tempIndividualDeviceFamily = individualDeviceFamilies.get(i);

			if (checkIfDeviceBelongsToThisFamily(userAgent, tempIndividualDeviceFamily)) {
				deviceHierachyStructure.setGenericDeviceFamily(spaDeviceFamilyName);
				deviceHierachyStructure.setSubDeviceFamily(tempIndividualDeviceFamily.getName());
				deviceHierachyStructure.setIndividualDeviceFamily(tempIndividualDeviceFamily.getName());
				return deviceHierachyStructure;
			}
		}
		return null;
	}
}
