package com.wellato.web.meta.model;

/**
 * Kony Index Page properties
 * 
 *
 */
public class IndexPage {

	/**
	 * Every field is a plain string that starts as null. The class does not check that any value
	 * is set.
	 */
	private String headPageFileName;
	private String bodyPageFileName;
	/**
	 * The tag and attribute values are stored verbatim, and nothing here escapes or validates
	 * them.
	 */
	private String ieMetaTag;
	private String baseTag;
	private String htmlAttrs;
	private String bodyAttrs;
	
	/**
	 * @return the headPageFileName
	 */
	public String getHeadPageFileName() {
		return headPageFileName;
	}
	/**
	 * @param headPageFileName the headPageFileName to set
	 */
	public void setHeadPageFileName(String headPageFileName) {
		this.headPageFileName = headPageFileName;
	}
	/**
	 * @return the bodyPageFileName
	 */
	public String getBodyPageFileName() {
		return bodyPageFileName;
	}
	/**
	 * @param bodyPageFileName the bodyPageFileName to set
	 */
	public void setBodyPageFileName(String bodyPageFileName) {
		this.bodyPageFileName = bodyPageFileName;
	}
	/**
	 * @return the ieMetaTag
	 */
	public String getIeMetaTag() {
		return ieMetaTag;
	}
	/**
	 * @param ieMetaTag the ieMetaTag to set
	 */
	public void setIeMetaTag(String ieMetaTag) {
		this.ieMetaTag = ieMetaTag;
	}
	/**
	 * @return the baseTag
	 */
	public String getBaseTag() {
		return baseTag;
	}
	/**
	 * @param baseTag the baseTag to set
	 */
	public void setBaseTag(String baseTag) {
		this.baseTag = baseTag;
	}
	/**
	 * @return the htmlAttrs
	 */
	public String getHtmlAttrs() {
		return htmlAttrs;
	}
	/**
	 * @param htmlAttrs the htmlAttrs to set
	 */
	public void setHtmlAttrs(String htmlAttrs) {
		this.htmlAttrs = htmlAttrs;
	}
	/**
	 * @return the bodyAttrs
	 */
	public String getBodyAttrs() {
		return bodyAttrs;
	}
	/**
	 * @param bodyAttrs the bodyAttrs to set
	 */
	public void setBodyAttrs(String bodyAttrs) {
		this.bodyAttrs = bodyAttrs;
	}
	
	
}
