/*
 * Gives read access to server and client app settings held in a ConfigurationProperties object.
 * That object comes either from the middleware library class loader or from the caller. Every
 * getter returns null when no properties object is present.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.classloader.MiddlewareClassloader;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;

import java.util.Map;

public class ConfigurableParametersHelper{
	private ConfigurationProperties configurationPropertiesBean;
	
	public ConfigurableParametersHelper(){
		// If the loader is null, the bean stays null and every getter returns null.
		MiddlewareClassloader loader = (MiddlewareClassloader)(MiddlewareClassloaderFactory.getClassLoaderManager().getMiddlewareLibClassLoader());
		if (loader!=null){
			this.configurationPropertiesBean = loader.getResource(ConfigurationProperties.class);
		}
	}


	/**
	 * Reads the given properties, for example those of the request's tenant, instead of the ones
	 * registered on the middleware class loader.
	 */
	public ConfigurableParametersHelper(ConfigurationProperties configurationProperties){
		// A null argument is stored as is, so every getter then returns null.
		this.configurationPropertiesBean = configurationProperties;
	}
	
	public String getServerProperty(String paramKey){
		// Keys are upper-cased before lookup, so "dbUrl" and "DBURL" reach the same entry, while a
		// null key is passed on unchanged.
		paramKey=(paramKey!=null)?paramKey.toUpperCase():null;
		return (configurationPropertiesBean!= null)?configurationPropertiesBean.getServerProperty(paramKey):null;
	}
	
	public String getClientAppProperty(String paramKey){
		paramKey=(paramKey!=null)?paramKey.toUpperCase():null;
		return (configurationPropertiesBean!= null)?configurationPropertiesBean.getClientAppProperty(paramKey):null;
	}
	
	public Map<String,String> getAllServerProperties(){
		// No key normalization applies here; the map is returned exactly as the properties object
		// supplies it.
		return (configurationPropertiesBean!= null)?configurationPropertiesBean.getAllServerProperties():null;
	}
	
	public Map<String,String> getAllClientAppProperties(){
		return  (configurationPropertiesBean!= null)?configurationPropertiesBean.getAllClientAppProperties():null;
	}
}
