package com.solvavo.middleware.connectors.json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * This is to parse the Xpath expression and get the JsonPath equivalent. This file is the part of the transformation being 
 * done at connector level. 
 * <p/>
 * For Ex: the below xml 
 * <pre>
 * <b>XML</b>
 * {@code
 *	  <EntryHead>  
 *	        <Constraints>  
 *	            <Constraint>  
 *	                <Key>customer_id</Key> 
 *	                <Value>100000</Value>  
 *	            </Constraint>  
 *	        </Constraints> 
 *	        <Columns> 
 *	            <Val>KONYUSER</Val> 
 *	            <Val>Kony Middleware User</Val> 
 *	            <Val>kmu</Val> 
 *	            <Val>123456</Val> 
 *	        </Columns> 
 *	   </EntryHead> 
 * }	 
 * <b>Json</b>
 * {@code
 *	 {  
 *	    "EntryHead":{  
 *	       "Constraints":{  
 *	         "Constraint":[  
 *	            {  
 *	               "Key":"customer_id",
 *	               "Value":"100000"
 *	            }
 *	         ]
 *	      },
 *	      "Columns":{  
 *	         "Val":[  
 *	            "KONYUSER",
 *	            "Kony Middleware User",
 *	            "kmu",
 *	            "123456"
 *	         ]
 *	      }
 *	   }
 *	} 
 *}
 *  Eg: 
 *  /EntryHead/Columns/Val[position() > 2]  => $.EntryHead.Columns.Val[2:]
 *  /EntryHead/Columns/Val[position() <= 2]  => $.EntryHead.Columns.Val[:2]
 *  /EntryHead/Columns/Val[position() = 2]  => $.EntryHead.Columns.Val[1]
 *  /LinkedList[last()]  => $.LinkedList[-1:]
 *  /LinkedList[last()-1]  => $.LinkedList[-2:]
 *  /Constraints/*[Key='kuid']  => $.Constraints.*[?( @.Key = 'kuid')]
 *	 
 */
public final class XpathToJsonPath {
    private static final Logger LOGGER = Logger.getLogger(XpathToJsonPath.class);
    //Matches string criteria and number criteria with up to two decimals
    private final static Pattern conditionalSelect = Pattern.compile("\\[\\s*(\\w+)\\s*([!=<>]+)\\s*((\\d+(\\.\\d{1,2})?)|['\"](.*?)['\"])\\s*\\]");
    private final static Pattern positionPattern = Pattern.compile("\\[\\s*position\\(\\)\\s*([!=<>]+)\\s*(\\d+)\\s*\\]");
	private final static Pattern lastPattern = Pattern.compile("\\[\\s*last\\(\\)\\s*((-)\\s*(\\d+))?\\s*\\]");
    private final static XPath xpathInstance = XPathFactory.newInstance().newXPath();

    /**
     * Converts a Xpath Expression to Jsonpath Expression.
     * 
     * @param xpath
     * @return Jsonpath expression string, or null for a null or blank xpath.
     * @throws XPathExpressionException Exception while parsing the xpath
     */
    public static String convertXpathToJsonPath(String xpath) throws XPathExpressionException {
        if (xpath == null || xpath.trim().equals("")) {
            return null;
        }
        // Compiling first means a malformed expression throws XPathExpressionException before any
        // rewriting, so the splitting below only ever sees syntactically valid XPath.
        validateXpath(xpath);
        StringBuilder jsonPath = new StringBuilder("");
        // Mark separators and predicates with a placeholder before splitting
        xpath = xpath.replace("..", "`~`").replace("//", "`~`").replace("/", "`").replace("[", "`[");
        String[] split = xpath.split("\\`");
        for (int i = 0; i < split.length; i++) {
            // Leading separators and doubled backticks produce empty pieces; skipping them keeps
            // "..." out of the result.
            if(split[i].trim().equals("")) {
                continue;
            }
            String fragment = split[i];
            // Index selection or conditional selection.
            if (fragment.startsWith("[")) {
		        // Position tests run before the generic conditional pattern, because "[position()
		        // > 2]" would not match the \w+ key of conditionalSelect and would otherwise pass
		        // through unchanged.
		        if (positionPattern.matcher(fragment).matches()) {
		            fragment = selectPositions(fragment);
		        } else if (lastPattern.matcher(fragment).matches()) {
		        	fragment = selectFromLast(fragment);
		        } else {
            		fragment = conditionalSelect(fragment);
            	}
            }
            // The "~" left by ".." or "//" is dropped here, so both collapse to a plain "."
            // separator in the output.
            fragment = fragment.replace("~", "");
            jsonPath.append(fragment).append(".");
        }
        // Stays empty only when every piece was blank, e.g. "/"; then an empty string is returned,
        // not null.
        if (jsonPath.length() > 0) {
            jsonPath.deleteCharAt(jsonPath.length() - 1);
            // An input that already starts with "$" is not prefixed again.
            if (jsonPath.charAt(0) != '$') {
                jsonPath = jsonPath.insert(0, "$.");
            }
        }
        LOGGER.debug("JsonPath==" + jsonPath.toString().replace("`[", "["));
        // Predicates were appended as separate segments ("Val.[2]"); this joins them back onto
        // their node ("Val[2]").
        return jsonPath.toString().replace(".[", "[");
    }

    /**
     * This will return the index of the array elements to select from.
     * Eg: /EntryHead/Columns/Val[position() > 2]  => $.EntryHead.Columns.Val[2:]
     * Eg: /EntryHead/Columns/Val[position() <= 2]  => $.EntryHead.Columns.Val[:2]
     * Eg: /EntryHead/Columns/Val[position() = 2]  => $.EntryHead.Columns.Val[1]
     * <p/>
     * Details of support operators
     * <ul>
     * <li>=</li>
     * <li>&lt;&gt;</li>
     * <li>!&lt;</li>
     * <li>&gt;</li>
     * <li>&lt;</li>
     * <li>&lt;=</li>
     * <li>&gt;=</li>
     * <li>!&gt;</li>
     * </ul>
     * 
     * @param fragment string fragment of xpath
     * @return jsonpath fragment
     */
    private static String selectPositions(String fragment) {
        Matcher matcher = positionPattern.matcher(fragment);
        if (matcher.matches()) {
            String op = matcher.group(1);
            String position = matcher.group(2);
            // "<" and "<=" become an upper-bound slice; "< 3" gives "[:2]" and "<= 3" gives
            // "[:3]". Any operator containing "<", including "<>" and "!<", takes the "<" branch.
            if (op.contains("<")) {
                int pos = Integer.parseInt(position);
                fragment = "[:" + ("<=".equals(op) ? pos : pos - 1) + "]";
            } else if (op.contains(">")) {
                int pos = Integer.parseInt(position);
                fragment = "[" + (">=".equals(op) ? pos - 1 : pos) + ":]";
            } else if ("=".equals(op)) {
                int pos = Integer.parseInt(position);
                fragment = "[" + (pos - 1) + "]";
            }
        }
        return fragment;
    }
    
    /**
     * This will return the last or last occurrence element from the array
     * Eg: /LinkedList[last()]  => $.LinkedList[-1:]
     * Eg: /LinkedList[last()-1]  => $.LinkedList[-2:]
     * 
     * @param fragment string fragment of xpath
     * @return jsonpath fragment
     */
    private static String selectFromLast(String fragment) {
        Matcher matcher = lastPattern.matcher(fragment);
        // Default for a bare "[last()]" and for any fragment the pattern rejects.
        fragment = "[-1:]";
        if (matcher.matches()) {
            String op = matcher.group(2);
            String position = matcher.group(3);
            if (op != null && position != null && "-".equals(op) && StringUtils.isNumeric(position)) {
            	// The offset grows by one because "last()" alone already maps to -1; "last()-1"
            	// gives "[-2:]" and "last()-3" gives "[-4:]".
            	fragment = "[-" + (Integer.parseInt(position) + 1) + ":]";
            }
        }
        return fragment;
    }
    

    /**
     * This will convert the conditional xpath to jsonpath
     * Eg: /Constraints/*[Key='kuid'] =>$.Constraints.*[?( @.Key = 'kuid')]
     * <p/>
     * Details of support filters 
     * <ul>
     * <li>=</li>
     * <li>&lt;&gt;</li>
     * <li>!&lt;</li>
     * <li>&gt;</li>
     * <li>&lt;</li>
     * <li>&lt;=</li>
     * <li>&gt;=</li>
     * <li>!&gt;</li>
     * </ul>
     * @param fragment string fragment of xpath
     * @return jsonpath fragment
     */
    private static String conditionalSelect(String fragment) {
        Matcher matcher = conditionalSelect.matcher(fragment);
        if (matcher.matches()) {
            // Group 3 keeps its quotes for strings, so "[Key='kuid']" yields "[?( @.Key =
            // 'kuid')]"; numbers take at most two decimals, and a third makes the match fail and
            // leaves the fragment unchanged.
            String key = matcher.group(1);
            String op = matcher.group(2);
            String criteria = matcher.group(3);
            LOGGER.debug("Conditional Select==" + key + "," + op + "," + criteria);
            fragment = "[?( @." + key + " " + op + " " + criteria + ")]";
        }
        return fragment;
    }

    /**
     * @param xpathExpr Validate the xpath expression
     * @throws XPathExpressionException
     */
    private static void validateXpath(String xpathExpr) throws XPathExpressionException {
        LOGGER.debug("Validting Xpath : " + xpathExpr);
        // The compiled expression is thrown away; only the exception matters. The shared static
        // XPath instance is not guaranteed thread-safe by the JAXP API.
        xpathInstance.compile(xpathExpr);
    }

    /**
     * Static utility only; no instances.
     */
    private XpathToJsonPath() {}
}
