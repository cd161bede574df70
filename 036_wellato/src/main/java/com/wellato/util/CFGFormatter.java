/*
 * Converts US-style numbers and ISO dates into French display forms, and builds date stamps from
 * the current time. The methods are independent of each other and share only the formatter fields,
 * which are created once per instance. The constructor fixes the French number format that
 * getCurrency relies on.
 */
package com.wellato.util;

import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CFGFormatter {

	private NumberFormat formatUS = NumberFormat.getInstance(Locale.US);
	private NumberFormat formatFrance = NumberFormat.getInstance(Locale.FRANCE);
	private SimpleDateFormat formatISO8601Short = new SimpleDateFormat( "yyyy-MM-dd" );
	private SimpleDateFormat formatISO8601Long = new SimpleDateFormat( "yyyyy-mm-dd hh:mm:ss" );
	private SimpleDateFormat formatFrenchNumeric = new SimpleDateFormat( "dd/MM/yyyy" );
	private SimpleDateFormat formatFrenchText = new SimpleDateFormat( "dd MMMM yyyy" );
	private SimpleDateFormat nospaceFormat = new SimpleDateFormat( "yyyyMMddHHmmss" );
	
	/**
	 * French output always gets exactly two decimals with grouping, so getCurrency("1234.5")
	 * yields "1 234,50", where the gap is the French locale's grouping character.
	 */
	public CFGFormatter() {
		formatFrance.setMaximumFractionDigits(2);
	    formatFrance.setMinimumFractionDigits(2);
	    formatFrance.setGroupingUsed(true);
	}
	
	/**
	 * Each child param is copied to the parent as "<childId>_<paramName>" with the same value and
	 * type, so param "city" of child "addr" becomes "addr_city".
	 */
	public void flattenParamsIntoParentRecord( Record child , Record parent ) {
		ArrayList<Param> params = child.getParams();
		for ( int i = 0; i < params.size(); i++ )  {
			Param param = params.get( i );
			parent.setParam( new Param( child.getId() + "_" + param.getName(), param.getValue (), param.getType() ) );
		}
	}
	
	/**
	 * Input is parsed with US rules ("." decimal, "," grouping), and an empty string counts as
	 * zero, giving "0,00".
	 */
	public String getCurrency( String amountString ) throws  ParseException {
		if ( amountString.equals("") ) {
			amountString = "0";
		}
		return formatFrance.format( formatUS.parse( amountString ) );
	}
	
	/**
	 * Only swaps the separator, with no rounding or padding: "12.5" becomes "12,5".
	 */
	public String getPercentage( String percentageString ) {
		return percentageString.replace( ".", ",");
	}
	
	public String getNumericDate( String dateString ) throws ParseException {
		return formatFrenchNumeric.format( formatISO8601Short.parse( dateString ) );
	}
	
	/**
	 * The month name comes from the JVM's default locale, because formatFrenchText was built
	 * without one.
	 */
	public String getTextDate( String dateString ) throws ParseException {
		return formatFrenchText.format( formatISO8601Short.parse( dateString ) );
	}
	
	/**
	 * Cuts at the first " le " including its spaces, so "Virement le lundi" becomes "Virement";
	 * text without it is returned unchanged.
	 */
	public String getShortDescription( String descriptionString ) {
		int pos = descriptionString.indexOf( " le " );
		if ( pos > -1 ) {
			return descriptionString.substring( 0, pos );
		} else {
			return descriptionString;
		}
	}
	
	/**
	 * Negative days move backwards, and adding to DAY_OF_YEAR carries over year boundaries.
	 */
	public String addDaysTodate(int days) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, days);
		Date date = cal.getTime();
		return formatISO8601Short.format(date);
	}
	
	/**
	 * Fourteen digits in 24-hour time, with no separators.
	 */
	public String getNoSpaceDate() {
		Calendar cal = GregorianCalendar.getInstance();
		Date date = cal.getTime();
		return nospaceFormat.format(date);
	}
}
