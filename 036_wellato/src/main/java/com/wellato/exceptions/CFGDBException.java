/*
 * Checked exception type that carries only an optional message.
 */
package com.wellato.exceptions;

public class CFGDBException extends Exception{
	
	public CFGDBException(){
		super();
	}

	public CFGDBException(String message){
		
		super(message);
		
	}

}
