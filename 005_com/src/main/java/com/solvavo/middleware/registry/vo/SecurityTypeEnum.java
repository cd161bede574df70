package com.solvavo.middleware.registry.vo;

/**
 *	Enum for service security attribute.
 *	Allowed values for security attribute are.<br/>
 *	public<br/> 
 *	authorized_app<br/>
 *	authorized_app_user<br/>
 *
 */
public enum SecurityTypeEnum {

	/**
	 * The string argument is the value compared against Service.security.
	 */
	PUBLIC_APP("public"),
	AUTHORIZED_APP ("authorized_app"),
	AUTHORIZED_APP_USER("authorized_app_user");
	
	/**
	 * Fixed per constant at construction and never changed afterwards.
	 */
	private String securityType;
	
	private SecurityTypeEnum(String securityType){
		this.securityType = securityType;
	}
	
	public String getSecurityType(){
		return securityType;
	}
}
