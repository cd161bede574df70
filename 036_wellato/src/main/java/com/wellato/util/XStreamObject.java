package com.wellato.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

/**
 * XStreamObject uses a singleton design pattern to ensure the XStream element is shared through the runtime of the application
 */
public class XStreamObject {
	
	/**
	 * Singleton pattern
	 */
	private static XStreamObject singleton = new XStreamObject();
	
	/**
	 * This is the object that is instantiated once and shared among all 
	 * threads 
	 */
	private XStream xstream = new XStream(new StaxDriver());

	/**
	 * A private constructor to prevent instantiation of the object outside of
	 * the class.
	 */
	private XStreamObject() {
		if ( xstream == null ) {
			xstream = new XStream(new StaxDriver()); 
		}
	}

	/**
	 * This method allows access to the single instance of this object
	 */
	public static XStream getInstance() {
		return singleton.xstream;
	}

}
