/*
 * Checked exception raised when XML or JSON cannot be mapped into a Result tree.
 */
package com.wellato.util;

public class XmlJsonToKonyConversionException extends Exception {

  public XmlJsonToKonyConversionException( String msg ) {
    super( msg );
  }

}
