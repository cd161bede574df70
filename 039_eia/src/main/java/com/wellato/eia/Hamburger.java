/*
 * Serves a bundled menu definition as JSON text through the middleware's service interface. invoke
 * reads the JSON resource beside this class, parses it as a JSON object, re-serialises it, and
 * returns the text in a Result under the "result" parameter with type "string". main runs the same
 * read standalone.
 */
package com.wellato.eia;

import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Hamburger implements JavaService2 {
	public static Logger logger = Logger.getLogger(Hamburger.class);

	@Override
	public Object invoke(String methodId, Object[] map, DataControllerRequest req, DataControllerResponse res)
			throws Exception {
		Result hamburgerMenu = new Result();
		logger.debug("Method name : " + methodId);

		logger.debug("Calling configuration properties file 1");
		// Any missing-resource, I/O or parse failure propagates out of invoke, so no partial
		// Result is ever returned.
		String jsonString = readHamburgerMenu();
		logger.debug("Calling configuration properties file 2" + jsonString);
		hamburgerMenu.setParam(new Param("result", jsonString, "string"));
		return hamburgerMenu;
	}

	private String readHamburgerMenu() throws FileNotFoundException, IOException, ParseException {

		JSONParser parser = new JSONParser();
		JSONObject jsonObj;
		// The menu is loaded from the classpath next to this class, independent of the process
		// working directory; if it is missing, the exception propagates to the caller.
		InputStream in = Hamburger.class.getResourceAsStream("HamburgerMenu.json");
		if (in == null) {
			throw new FileNotFoundException("HamburgerMenu.json");
		}
		// try-with-resources closes the reader, and with it the resource stream, even when parsing
		// throws.
		try (InputStreamReader reader = new InputStreamReader(in)) {
			// The cast throws ClassCastException when the top-level JSON value is an array or
			// scalar rather than an object.
			jsonObj = (JSONObject) parser.parse(reader);
		}
		// JSONObject in json-simple is a HashMap, so key order in this text may differ from the
		// file's.
		String jsonString = jsonObj.toString();

		System.out.println(jsonString);
		return jsonString;
	}

	public static void main(String[] args) throws FileNotFoundException, IOException, ParseException {
		Hamburger as = new Hamburger();
		// The returned string is discarded, so the only visible output is the println inside
		// readHamburgerMenu.
		as.readHamburgerMenu();
	}
}
