/*
 * Static helpers that build Params and status Datasets, test strings for null-like values, fetch
 * an image URL as Base64 PNG, and measure time gaps. Each buildErrorDS variant returns a Dataset
 * with id "Status" holding one Record that starts with proceedInd as "true" or "false".
 */
package com.wellato.util;

import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class CFGUtils {

	private static Logger logger = Logger.getLogger(CFGUtils.class);
	/**
	 * A null value becomes an empty string, so params built here never carry null; the
	 * three-argument form below stores the value as given.
	 */
	public static Param getParam(String key,String value){
		Param pm= new Param();
		pm.setName(key);
		if(value==null){
			value="";
		}
		pm.setValue(value);
		return pm;
	
	}
	public static Param getParam(String key,String value,String type){
		Param pm= new Param();
		pm.setName(key);
		pm.setValue(value);
		pm.setType(type);
		return pm;
	
	}
	public static Dataset buildErrorDS(boolean proceedInd,String errCode,String errDescription){
		Dataset errorDS = new Dataset("Status");
		Record statusRecord = new Record();
		statusRecord.setParam(getParam("proceedInd", Boolean.toString(proceedInd)));
		statusRecord.setParam(getParam("errCode", errCode));
		statusRecord.setParam(getParam("errDescription", errDescription));
		errorDS.setRecord(statusRecord);
		return errorDS;
	
	}
	
	public static Dataset buildErrorDS(boolean proceedInd,String[] errKey,String[] errValue){
		Dataset errorDS = new Dataset("Status");
		Record statusRecord = new Record();
		statusRecord.setParam(getParam("proceedInd", Boolean.toString(proceedInd)));
		
		// Keys and values are paired by index, and the loop stops at the shorter array, so surplus
		// entries on either side are dropped.
		for(int i=0;i<errKey.length && i<errValue.length;i++){
			statusRecord.setParam(getParam(errKey[i], errValue[i]));
		}
		
		errorDS.setRecord(statusRecord);
		return errorDS;
	
	}
	public static Dataset buildErrorDS(boolean proceedInd,String errCode,String errDescription, String severity){
		Dataset errorDS = new Dataset("Status");
		Record statusRecord = new Record();
		statusRecord.setParam(getParam("proceedInd", Boolean.toString(proceedInd)));
		statusRecord.setParam(getParam("errCode", errCode));
		statusRecord.setParam(getParam("errDescription", errDescription));
		statusRecord.setParam(getParam("severity", severity));
		
		errorDS.setRecord(statusRecord);
		return errorDS;
	
	}
	
	public static boolean isNull(String validateString){
		boolean flag=false;
		// The text "null" in any letter case also counts as null.
		if (validateString == null || validateString.equalsIgnoreCase("null")){
		flag=true;
		}
		return flag;
	}
	
	public static boolean isBlankNull(String validateString){
		boolean flag=false;
		if (validateString == null || validateString.equalsIgnoreCase("null") || validateString.trim().length()==0){
		flag=true;
		}
		return flag;
	}
	
	public static String generateBase64ForGif(String url) {
		String base64 = "";
		ByteArrayOutputStream bos = null;
		try {
			// The image is re-encoded as PNG whatever its format; an unreadable format makes
			// ImageIO.read return null, the write then throws, and the catch returns an empty
			// string.
			BufferedImage img = ImageIO.read(new URL(url));
			bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			byte[] imageBytes = bos.toByteArray();
			base64 = new String(Base64.encodeBase64(imageBytes));
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			base64 = "";
		} catch (Exception ex) {
			ex.printStackTrace();
			base64 = "";
		}
		return base64;
	}
	
	public long getDiffTime(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return 0L;
		}
		// When date2 is earlier than date1 it is pushed forward one day, treating the pair as
		// clock times across midnight; for example 23:00 to 01:00 then gives two hours, 7200000
		// ms.
		if (date2.getTime() - date1.getTime() < 0) {
			Calendar c = Calendar.getInstance();
		    c.setTime(date2);
		    c.add(Calendar.DATE, 1); // adds one day
		    date2 = c.getTime();
		}
		long ms = date2.getTime() - date1.getTime();
		 
		// Converting milliseconds to milliseconds leaves the value unchanged, so the result is the
		// difference in milliseconds.
		return TimeUnit.MILLISECONDS.convert(ms, TimeUnit.MILLISECONDS);
	}

}
