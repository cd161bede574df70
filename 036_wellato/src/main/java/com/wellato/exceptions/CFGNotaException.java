/*
 * SAXException subtype with an optional message, so it can be thrown from SAX parsing callbacks.
 */
package com.wellato.exceptions;

import org.xml.sax.SAXException;

public class CFGNotaException extends SAXException{
	
	public CFGNotaException(){
		super();
	}

	public CFGNotaException(String message){
		
		super(message);
		
	}
}
