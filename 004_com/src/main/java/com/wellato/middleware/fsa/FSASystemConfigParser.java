package com.wellato.middleware.fsa;

import com.wellato.mobilefabric.temenos.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses mount configurations of the form "index:endpoint:path", with entries separated by commas,
 * for example "0:efs:/mount/path1/,1:efs:/mount/path2/".
 */
public class FSASystemConfigParser {
	
	private static final Logger LOGGER = Logger.getLogger(FSASystemConfigParser.class);
	private static final String DEFAULT_END_POINT_SEP = ",";
	private static final String DEFAULT_CONFIG_SEP = ":";
	private static final String FIRST_CONFIG = "0:efs:";
	
	
	/**
	 * This function returns the list of MountConfig object
	 * from the specific configuration describe in the system props.
	 * 
	 * @param config
	 * @return
	 */
	public List<MountConfig> getMountConfig(String config){
		return getMountConfig(DEFAULT_END_POINT_SEP, DEFAULT_CONFIG_SEP, config);
	}
	
	/**
	 * Returns the 0:efs mountpath
	 * @param config
	 * @return
	 */
	
	public String getFirstMountPath(String config){
		// The literal string "null" is treated as unset, the same as a blank value, so both give
		// an empty path.
		if(StringUtils.isBlank(config) || "null".equals(config)){
			return "";
		}
		
		String mountPath;
		//Example :  0:efs:/mount/path1/,1:efs:/mount/path2/
		if(!config.startsWith(FIRST_CONFIG)){
			//Example : /mount/test/direct_mount/
			mountPath = config;
		}else if(config.contains(DEFAULT_END_POINT_SEP)){
			//Example : 0:efs:/mount/path1/,1:efs:/mount/path2/
			String firstConfig = config.split(DEFAULT_END_POINT_SEP)[0];
			// Only the first comma-separated entry is used, with the "0:efs:" prefix stripped, so
			// "0:efs:/a/,1:efs:/b/" gives "/a/".
			mountPath = firstConfig.substring(FIRST_CONFIG.length(), firstConfig.length());
		}else{
			//Example : 0:efs:/mount/path1/
			mountPath = config.substring(FIRST_CONFIG.length(), config.length());
		}
		// A value that is just "0:efs:" leaves an empty path, which returns "" rather than "//".
		if(StringUtils.isBlank(mountPath)){
			return "";
		}
		// The path always ends with a double slash; "/a/" becomes "/a///" because only an existing
		// "//" ending is left unchanged.
		if(!mountPath.endsWith("//")){
			mountPath = mountPath + "//";
		}
		
		return mountPath;
	}
	
	
	/**
	 * This function returns the list of MountConfig object
	 * from the specific configuration describe in the system props.
	 * 
	 * @param endpointSeperator
	 * @param configSeperator
	 * @param config
	 * @return
	 */
	private  List<MountConfig> getMountConfig(String endpointSeperator, String configSeperator, String config){
		List<MountConfig> listOfConfigs = new ArrayList<MountConfig>();
		if(StringUtils.isBlank(endpointSeperator)){
			endpointSeperator = DEFAULT_END_POINT_SEP;
		}
		if(StringUtils.isBlank(configSeperator)){
			configSeperator = DEFAULT_CONFIG_SEP;
		}
		// split takes a regular expression, so a separator with regex metacharacters would need
		// escaping. A null config throws here.
		String[] arrayOfConfigs = config.split(endpointSeperator);
		for(String eachConfig: arrayOfConfigs){
			MountConfig configbean = new MountConfig();
			buildMountConfigs(listOfConfigs,  configbean, eachConfig.split(configSeperator));
		}
		return listOfConfigs;
	}
	
	/**
	 * This function fills the given MountConfig from the config expression
	 * array and adds it to the list at its index.
	 * 
	 * @param listOfConfigs
	 * @param configbean
	 * @param configExpression
	 */
	private  void  buildMountConfigs(List<MountConfig> listOfConfigs, MountConfig configbean, String[] configExpression){
		try{
			// An entry with fewer than three parts or a non-numeric index throws here. It is
			// logged and skipped, so no error reaches the caller.
			int index = Integer.parseInt(configExpression[0]);
			configbean.setIndex(index);
			configbean.setEndPoint(configExpression[1]);
			configbean.setMountPath(configExpression[2]);
			
			// This inserts at the parsed index. Indexes must run 0, 1, 2 in order; an index beyond
			// the current list size throws and that entry is dropped. For example, "1:efs:/b/"
			// alone yields an empty list.
			listOfConfigs.add(index, configbean);
		}catch(Exception ex){
			LOGGER.E().errorLog(Logger.T,"Incorrect format specified for configuration");
		}
		
	}

}
