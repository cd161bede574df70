/*
 * Builds and strips the app-and-version prefix of app-specific asset names, with the version's
 * dots turned into underscores: app demo at version 1.0 gives demo_1_0_.
 */
package com.solvavo.middleware.asset;

public final class AssetUtil {
    public static String getAssetPrefix(String appId, String version) {
        return new StringBuilder(appId).append("_")
                .append(version.replace(".", "_")).append("_").toString();
    }

    public static String removeAssetPrefix(String assetName, String appId, String version) {
        String appVersionString = getAssetPrefix(appId, version);
        if (assetName != null && assetName.startsWith(appVersionString)) {
            return assetName.substring(appVersionString.length());
        }
        return assetName;
    }

    private AssetUtil() {}
}
