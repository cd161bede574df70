/*
 * Builds and strips asset-name prefixes made of an application id and version, and extracts file
 * names from S3 object paths.
 */
package com.solvavo.middleware.asset;

import org.apache.commons.lang3.StringUtils;

public final class AssetUtil {

	public static String getAssetPrefix(String appId, String version){
		StringBuilder assetName = new StringBuilder(appId);
		// Dots in the version become underscores and the prefix ends with an underscore, so app id
		// "app" with version "1.0" gives "app_1_0_".
		assetName.append("_").append(version.replace(".", "_")).append("_");
		return assetName.toString();
	}
	
	public static String removeAssetPrefix(String assetName,String appId, String version){
		String appVersionString = getAssetPrefix(appId,version);
		if(assetName != null && assetName.startsWith(appVersionString)){			
			return assetName.substring(appVersionString.length());
		}
		return assetName;
	}
	
	public static String removePathFromS3FileName(String s3FilePath) {
		// When there is no slash, lastIndexOf returns -1 and the +1 makes substring start at 0, so
		// the whole string comes back.
		return StringUtils.isEmpty(s3FilePath) ? s3FilePath : s3FilePath.substring(s3FilePath.lastIndexOf("/") + 1);
	}
	
	private AssetUtil(){}
	
}
