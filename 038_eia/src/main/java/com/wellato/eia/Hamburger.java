/*
 * Serves a menu definition as a JSON string through the middleware service interface. invoke reads
 * a JSON resource bundled on the classpath and rebuilds it as an ordered map, with keys taken from
 * its itemOrder array and values from its menu object. That map is wrapped under a "result" key,
 * and the serialized text is returned as one string parameter. main calls the same reader without
 * a request.
 */
package com.wellato.eia;

import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Hamburger implements JavaService2{
	public static Logger logger = Logger.getLogger(Hamburger.class);
	
	
	
	
	@Override
	public Object invoke(String methodId, Object[] map, DataControllerRequest req, DataControllerResponse res)
			throws Exception {
		Result hamburgerMenu = new Result();
		logger.debug("Method name : "+methodId);
		logger.debug("Calling configuration properties file 1");
		String jsonString = readHamburgerMenu();
		logger.debug("Calling configuration properties file 2"+jsonString);
		// The returned text holds its own "result" key, so callers read result inside the "result"
		// param.
		hamburgerMenu.setParam(new Param("result", jsonString, "string"));
		return hamburgerMenu;
	}
	
	private String readHamburgerMenu() throws ParseException, IOException, FileNotFoundException{
		JSONParser parser = new JSONParser();
		InputStream input;
		new File("").getAbsolutePath();
		// The path is resolved from the classpath root by the class loader, not from the working
		// directory.
		input = Hamburger.class.getClassLoader().getResourceAsStream("com/wellato/eia/HamburgerMenu.json");
		
		BufferedReader br  = new BufferedReader(new InputStreamReader(input));
		// Insertion order is kept, so serialized keys follow itemOrder; itemOrder ["b","a"] yields
		// {"b":…,"a":…}.
		Map<String, Object> myLinkedHashMap = new LinkedHashMap<String,Object>();
		
		
		JSONObject jsonObj =  (JSONObject) parser.parse(br);
		// Only the itemOrder key drives the output; other top-level keys are read only through the
		// menu lookup below.
		for (Object key : jsonObj.keySet()) {
			if(key.equals("itemOrder")){
				JSONArray temp = (JSONArray)jsonObj.get(key);
				System.out.println("obj "+temp);
			
				// Collect the menu entries in the order given by itemOrder
				for (int i = 0; i <temp.size();i++) {
					String s = (String)temp.get(i);
					System.out.println("obj "+temp.get(i));
					JSONObject childObj = (JSONObject) jsonObj.get("menu");
					// A name absent from menu maps to null; a repeated name keeps its first
					// position.
					myLinkedHashMap.put((String)temp.get(i), childObj.get(temp.get(i)));
			
				}
			
			}
		}
		System.out.println("Dev linked "+myLinkedHashMap);
		JSONObject finalJson = new JSONObject();
		finalJson.put("result", myLinkedHashMap);
		System.out.println("Dev JSON is "+finalJson);
		String jsonString = finalJson.toString();
		logger.debug("Dev JSON is "+jsonString);
		System.out.println("Dev JSON is "+jsonString);
	
		
		return jsonString;
	}
	
	
	public static void main(String[] args) throws FileNotFoundException, IOException, ParseException {
		Hamburger as = new Hamburger();
		as.readHamburgerMenu();
		
				
	}

}
