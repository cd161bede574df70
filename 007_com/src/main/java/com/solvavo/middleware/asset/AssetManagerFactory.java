package com.solvavo.middleware.asset;

/**
 * This factory returns the implementations of {@link AssetManager} according to
 * the type of the asset
 * 
 * 
 */
public class AssetManagerFactory {

	public enum AssetType {
		JAVASCRIPT("JS", true),
		SCRAPPER("DSL", false),
		SAPJCO("SAPJCO", false),
		FLYWAY("FLYWAY",false);
		private String type;
		private boolean isShared;

		private AssetType(String type, boolean isShared) {
			this.type = type;
			this.isShared = isShared;
		}

		public String getType() {
			return type;
		}

		public boolean isShared() {
			return isShared;
		}

		@Override
		public String toString() {
			return type;
		}

		public static AssetType getByType(String type) {
			for (AssetType fileType : values()) {
				if (fileType.getType().equalsIgnoreCase(type)) {
					return fileType;
				}
			}
			return null;
		}
	}

	/**
	 * Returns an instance of the asset manager based on the asset type
	 * 
	 * @param assetType
	 *            The type of the asset manager
	 * 
	 * @return The instance of the implementation class of {@link AssetManager}
	 */
	public static AssetManager getAssetManager(String assetType) {

		// Matching is case-insensitive, so "js" and "JS" both resolve to JAVASCRIPT; a null or
		// unknown type yields null here.
		AssetType assetTypeEnum = AssetType.getByType(assetType);

		// Any type not in the enum is treated as a data adapter asset, with the raw type string
		// kept as its storage key.
		if (assetTypeEnum == null) {
			return new DataAdapterAssetManager(assetType);
		} else {
			switch (assetTypeEnum) {
			case JAVASCRIPT:
				return new JavaScriptAssetManager();
			case SCRAPPER:
				return new ScrapperAssetManager();
			case SAPJCO:
				return new SAPJcoAssetManager();
			// FLYWAY has no dedicated manager and falls through to the data adapter manager.
			default:
				return new DataAdapterAssetManager(assetType);
			}
		}
	}
}
