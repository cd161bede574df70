/*
 * Builds the outgoing parts of a service call from its registry definition: request headers, the
 * message body expanded from the first template param, and the map of input values. getInputMap
 * gathers values from request parameters, uploaded files, JSON collections or session attributes,
 * and URL-encodes those referenced in the endpoint URL. getMessage takes a map of that shape: it
 * rewrites dataset references in the template into record loops, then passes the text and an
 * evaluation context to TemplateUtils. getHeaders works on its own from the first Header entry,
 * and only the first template param is used for the message.
 */
package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServiceInputHandler implements IServiceInputHandler {
    private static final Logger logger = Logger.getLogger(ServiceInputHandler.class);
    /**
     * Read once when the class loads, so changing the logger level at runtime does not switch the
     * debug output on or off.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    
    protected static final String REQUEST_CONST 				= "request";
    protected static final String SESSION_CONST 				= "session";
    protected static final String TEMPLATE_PARAM_CONST			= "templateParam";
	public static final String COLLECTION = "collection";
    
    public String getMessage (DataControllerRequest request, Map<String, Object> inputMap,Map configMap, Service service) throws ConnectorException {
    	
		// Only the first template param is used; with none, the caller gets null instead of a
		// message.
		ArrayList<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
        if(tempParams.size()>0) {
            TemplateParam param = (TemplateParam)tempParams.get(0);
      return fillMessage(param, inputMap,service); 
         }
		return null;
    }

    public Map<String,String> getHeaders(DataControllerRequest request,Map configMap, Service service) throws ConnectorException {
    	Map<String,String> hMap = new HashMap<String,String>();
    	
    	// Put before the configured headers, so a header param named Accept replaces this default.
    	hMap.put("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    	
    	List<Header> hParams = service.getServiceInput().getHeaders();
    	// Only the first Header block is read; any further blocks are ignored.
    	if(hParams.size()>0) {
    		Session session = request.getSession();
    		Header header = (Header) hParams.get(0);
    		String source, paramName,paramValue, value;
    		Param param;
    		Iterator itr = header.getParam().iterator();
    		while(itr.hasNext()) {
    			paramValue = null;
    			param = (Param) itr.next();
    			source = param.getSource();
        		paramName = param.getName();
        		value = param.getValue();
        		// A null, blank or "request" source reads the request parameter and falls back to
        		// the configured value, so a param with value "json" and no request parameter
        		// sends the header "json".
        		if (source==null||source.trim().length()==0||source.equals(REQUEST_CONST)) {
        			paramValue = request.getParameter(paramName);
        			
        			hMap.put(paramName, paramValue==null?value:paramValue);
			if (isDebug) {
    				String val = paramValue==null?value:paramValue;
    				// Names on the validation listener's key list are masked before they reach the
    				// debug log.
    				if (MiddlewareValidationListener.getKeyList().contains(paramName)) { 
					logger.debug("Header param name: " + paramName + " paramValue :" + MiddlewareUtils.maskString(val));
				} 
    				else {
					logger.debug("Header param name: " + paramName + " paramValue :" + val);
					}
    			}
        		}
        		else if(source.equals(SESSION_CONST)) {
        			// A session-sourced header is mandatory: a missing session raises code 6000
        			// and a missing attribute raises code 6001, rather than sending the call
        			// without it.
        			if(session==null) {
        				logger.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param " + paramName);
    					throw new ConnectorException("BaseInput", "6000", "Session doesnt exist where as source is mentioned as session.");
        			}
        			paramValue = (String) session.getAttribute(paramName);
        			if(paramValue==null){
        				logger.error("Error MW6001: Value in session doesn't exist where as  source is mentioned as session  " + paramName);
        				throw new ConnectorException("BaseInput", "6001", "Value in session doesn't exist where as source is mentioned as session.");	
        			}
        			hMap.put(paramName, paramValue);
        			if (isDebug) {
        				String val = paramValue==null?value:paramValue;
        				if (MiddlewareValidationListener.getKeyList().contains(paramName)) { 
					logger.debug("Header param name: " + paramName + " paramValue :" +  MiddlewareUtils.maskString(val));
				} 
        				else {
    					logger.debug("Header param name: " + paramName + " paramValue :" + val);
    					}
    				}
        		}
        		else {
        			// Any other source name fails with code 9103.
        			logger.error("Invalid source type " + source + " for the param " + paramName + "while preparing request for soap service");
    				throw new ConnectorException("BaseInput", "9103", "Invalid source to the param.");
        		}
    		}
    	}
    	return hMap;
    }
    
    /**
     * Builds a per-param encode flag from the template params, expands dataset references in the
     * template text, and then substitutes the collected values. Encoding defaults to true and is
     * turned off only by "false" in any case after trimming, so " FALSE " gives false but "no"
     * gives true.
     */
    private String fillMessage(TemplateParam tparam, Map<String, Object> inputMap,Service service) throws ConnectorException {
    	Map<String, Object> evalContext = new HashMap<String, Object>();
	String tvalue = tparam.getValue();
		if (isDebug) {
			logger.debug("Template: " + tvalue);
		}
        
		List <Param> paramList = tparam.getParam();
		Map<String, Boolean> encodeMap = new HashMap<String, Boolean>();
		for(Param param : paramList) {
			String paramName = param.getName();
			boolean paramEncoding = Boolean.TRUE;

			// Params without a name are skipped, so the encode map never gets a null key.
			if(paramName==null) {
				continue;
	}
			if (param.getEncode()!=null && Boolean.FALSE.toString().equalsIgnoreCase(param.getEncode().trim()))
			{
				paramEncoding = Boolean.FALSE;
			}
			encodeMap.put(paramName, paramEncoding);
		}
		if (isDebug) {
			logger.debug("Template Param Encdoing Map===" + encodeMap);
		}
			// With a null or empty input map, the raw template comes back without any
			// substitution.
			if ((inputMap != null) && (inputMap.size() > 0)) {
                String key=null;
                Object value=null;
                    Iterator itr = inputMap.keySet().iterator();
                    while (itr.hasNext()) {
                        key = (String)itr.next();
                        value = (Object)inputMap.get(key);                
						// A Dataset first rewrites the template text and is then put in the
						// context under its key, so the generated "$key.records" loop can resolve
						// it. Values that are neither Dataset nor String, such as uploaded files,
						// are left out of the context.
						if (value instanceof Dataset) {
							tvalue = fillMessageForDataSet(tvalue, (Dataset)value);
	evalContext.put(key, (Dataset)value);
}
						else if (value instanceof String){
							// A key with no template param, such as one that comes only from the
							// service-level params, is passed with encode set to false.
							value = fillMessageForString(tvalue,key,(String)value,encodeMap.get(key)==null?false:encodeMap.get(key));
							evalContext.put(key, value);
                        }
                    }

            	return TemplateUtils.substituteTemplate(tparam.getName(), tvalue, TEMPLATE_PARAM_CONST, evalContext);
            }
		return tvalue;
    }

    /**
     * Replaces the dataset reference in the template with a loop over its records
     * that binds each param and nested dataset of the record.
     * @param template
     * @param dataset
     * @return
     */
    protected String fillMessageForDataSet(String template, Dataset dataset) {
		// Only the first "$id" occurrence is replaced, and only when the dataset has records; an
		// empty dataset or an absent reference leaves the text as it is. For dataset "acct" whose
		// first record holds "no", the reference becomes "($rec in $acct.records)  #set( $no =
		// $rec.getParam("no").getEscapeXMLValue()) ".
		String tvalue = template;
		String dID = "$"+dataset.getId();
		int startIdx = tvalue.indexOf(dID);
		if (startIdx == -1) {
			if (isDebug) {
	            logger.debug("Substitution template - " + tvalue);
	        }
			return tvalue;
		}
		if (isDebug) {
            logger.debug("Dataset " + dataset.getId());
        }
		StringBuffer str = new StringBuffer("($rec in $").append(dataset.getId()).append(".records) ");
		if (dataset.getRecords().size() > 0) {
			// The variables are taken from the first record alone, so all records are expected to
			// share its param and nested-dataset names.
			for (Iterator it = ((Record)dataset.getRecords().get(0)).getParams().iterator(); it.hasNext();) {
	            com.solvavo.middleware.dataobject.Param param = (com.solvavo.middleware.dataobject.Param)it.next();
	            if (isDebug) {
                    logger.debug("Param: "+param.getName()+" "+param.getValue());
                }
	            // Names go straight into template syntax, so any name that is not a plain
	            // identifier is logged and left without a binding.
	            if (!isTemplateIdentifier(param.getName())) {
	            	logger.error("Param name " + param.getName() + " of dataset " + dataset.getId() + " is not a valid template identifier");
	            	continue;
	            }
	            str.append(" #set( $").append(param.getName()).append(" = ").append("$rec.getParam(\"")
						.append(param.getName()).append("\").getEscapeXMLValue()) ");
            }
								
			for (Iterator it = ((Record)dataset.getRecords().get(0)).getDatasets().iterator(); it.hasNext();) {
	            Dataset nestedDataset = (Dataset)it.next();
	            if (isDebug) {
                    logger.debug("Nested dataset " + nestedDataset.getId());
                }
	            if (!isTemplateIdentifier(nestedDataset.getId())) {
	            	logger.error("Nested dataset id " + nestedDataset.getId() + " of dataset " + dataset.getId() + " is not a valid template identifier");
	            	continue;
	            }

				// The nested dataset is bound per record and its own reference is expanded
				// recursively in the same text.
				str.append(" #set( $").append(nestedDataset.getId()).append(" = ").append("$rec.getDatasetById(\"")
						.append(nestedDataset.getId()).append("\")) ");
				tvalue = fillMessageForDataSet(tvalue, nestedDataset);
			}
			tvalue = tvalue.substring(0, startIdx) + str.toString() + tvalue.substring(startIdx + dID.length());
		}
		str.delete(0, str.length());
		if (isDebug) {
            logger.debug("Substitution template - " + tvalue);
        }
		return tvalue;
    }
    
	/**
	 * Returns the value as given; the template, key and encode flag are passed so that an
	 * overriding subclass can use them.
	 */
	protected String fillMessageForString(String tvalue, String key, String value, boolean encode) {
		return value;
	}

	/**
	 * The first character must be a letter or underscore, and later characters may also be digits
	 * or hyphens. So "acct_no" and "a-1" pass, while "2abc", "a.b", null and "" fail.
	 */
	private static boolean isTemplateIdentifier(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
			boolean other = (c >= '0' && c <= '9') || c == '-';
			if (!letter && (i == 0 || !other)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Template params are read first and service-level params second. When both define the same
	 * name, the later put wins, so the service-level value is kept.
	 */
	public Map<String, Object> getInputMap(DataControllerRequest request, Map configMap, Service service, String endpointURL) throws ConnectorException {
		HashMap<String, Object> inputMap = new HashMap<String, Object>();
		TemplateParam tparam = null;
		ArrayList<Param> indParams;
        ArrayList<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
		if(tempParams.size()>0) {
            tparam = (TemplateParam)tempParams.get(0);
            ArrayList<Param> params = tparam.getParam();
			populateValues(request, params, inputMap, endpointURL);
         }
		indParams = service.getServiceInput().getParams();
		populateValues(request, indParams, inputMap, endpointURL);
        
		return inputMap;
    }

	/**
	 * The session is fetched once before the loop and checked only when a param names session as
	 * its source.
	 */
	private void populateValues(DataControllerRequest request, ArrayList<Param> params, HashMap<String, Object> inputMap, String endPointUrl) throws ConnectorException {
		int psize = params.size();
    	Param param = null;
		String source = "", paramName = "", dataType="", strEncode = "";
		Object paramValue = "";
		boolean encodeValue = true;
		Session session = request.getSession(false);
		for(int j=0; j< psize; j++) {
    		param = (Param) params.get(j);
    		source = param.getSource();
    		paramName = param.getName();
			paramValue= "";
			dataType = param.getDataType();
			strEncode = param.getEncode();
			// Reset on each param. A blank value keeps true; otherwise Boolean.parseBoolean
			// applies, so only "true" in any case keeps encoding on and "yes" turns it off. This
			// differs from the encode rule in fillMessage.
			encodeValue = true;
			if(strEncode!=null&&strEncode.length()!=0) {
				encodeValue = Boolean.parseBoolean(strEncode);
			}
			if (source==null||source.trim().length()==0||source.equals(REQUEST_CONST)) {
				// A null dataType is treated like "" and reads the plain request parameter.
				if(dataType != null && !"".equals(dataType) && !"string".equals(dataType))
				{
					// A missing upload leaves the empty-string default in place. A "collection"
					// param is parsed from JSON into a Dataset named after the param, and any
					// other data type keeps "".
					if("file".equals(dataType)) {
						File file = request.getUploadedFile(paramName);
						if( file!= null) {
							paramValue = file;
						}
	                    if (isDebug) {
	                        logger.debug("Param Name: " + paramName + " has a File Object");
	                    }
					}
					else if (COLLECTION.equals(dataType)) {
						paramValue = request.getParameter(paramName);
						paramValue = MiddlewareUtils.convertJSON2Dataset((String)paramValue,paramName);
						if (isDebug) {
							logger.debug("Param Name: " + paramName + " Dataset : " + paramValue);
						}
						
					}
				}
				else {
					paramValue = request.getParameter(paramName);
					try {
						// Encoding applies only when the endpoint URL contains "$" plus the name,
						// so "a b&c" becomes "a+b%26c" only for values placed in the URL. The
						// match is a substring test, so "$id" also matches a URL holding
						// "$idType".
						if (encodeValue && (paramValue!=null) && (endPointUrl.contains("$" + paramName))) {
							paramValue = URLEncoder.encode((String) paramValue, "UTF-8");
								}
					}
					catch (UnsupportedEncodingException e) {
						logger.error("Unsupported Encoding Exception caught.");
						paramValue = URLEncoder.encode((String) paramValue);
					}
				}
			}
			else if(source.equals(SESSION_CONST)) {
					if(session==null) {
                		logger.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param " + paramName);
    					throw new ConnectorException("BaseInput", "6000", "Session doesn't exist where as  source is mentioned as session.");
    				}
    				paramValue = session.getAttribute(paramName);
    				if(paramValue == null) {
    					logger.error("Error MW6001: Value in session doesn't exist where as  source is mentioned as session  " + paramName);
    					throw new ConnectorException("BaseInput", "6001", "Value in session doesn't exist where as  source is mentioned as session.");
    				}
					// Only String session values can be URL-encoded; other attribute types are
					// stored unchanged.
					if (paramValue instanceof String && encodeValue && endPointUrl.contains("$" + paramName)) {
    					try {
							paramValue = URLEncoder.encode((String) paramValue, "UTF-8");
						}
						catch (UnsupportedEncodingException e) {
							logger.error("Unsupported Encoding Exception caught.");
							paramValue = URLEncoder.encode((String) paramValue);
						}
					}
				}
			else {
				// Any source other than request or session stops the whole build with code 9103.
				logger.error("Invalid source type " + source + " while preparing request for soap service");
				throw new ConnectorException("BaseInput", "9103", "Invalid source to the param for  " + paramName);
			}
			if (isDebug) {
				// Masking applies only to String values; files and datasets are logged through
				// their own toString.
				if (MiddlewareValidationListener.getKeyList().contains(paramName) && paramValue instanceof String) { 
					logger.debug(paramName + " = " +MiddlewareUtils.maskString((String)paramValue));
				} else {
					logger.debug(paramName + "=" + paramValue);
				}
			}
    		// Every param gets an entry, and a later param with the same name overwrites the
    		// earlier one.
    		inputMap.put(paramName, paramValue);
    	}
	}
}
