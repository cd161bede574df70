/*
 * Fixed set of known asset types, each with a sharing flag and a factory for its manager, looked
 * up case-insensitively by name. Unknown names become shared data-adapter types. Types without a
 * factory are loaded by DataAdapterAssetManager.
 */
package com.solvavo.middleware.asset;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public final class AssetType {

    public static final AssetType JAVASCRIPT = new AssetType("JS", true, JavaScriptAssetManager::new);

    public static final AssetType SCRAPPER = new AssetType("DSL", false, ScrapperAssetManager::new);

    public static final AssetType SAPJCO = new AssetType("SAPJCO", false, SAPJcoAssetManager::new);

    public static final AssetType FLYWAY = new AssetType("FLYWAY", false, null);

    public static final AssetType STUB = new AssetType("STUB", false, () -> new SimpleStringAssetManager("STUB", true));

    public static final AssetType RULES = new AssetType("RULES", false, () -> new SimpleStringAssetManager("RULES", false));

    /**
     * Must stay below the constants: static fields initialize in order, and moving this line up
     * would fill the map with nulls.
     */
    private static final Map<String, AssetType> ALL = initAllAssetTypes();

    private final String type;

    private final boolean isShared;

    private final Supplier<AssetManager> assetManagerSupplier;

    private AssetType(String type, boolean isShared, Supplier<AssetManager> assetManagerSupplier) {
        this.type = type;
        this.isShared = isShared;
        this.assetManagerSupplier = assetManagerSupplier;
    }

    public String getType() {
        return type;
    }

    public boolean isShared() {
        return isShared;
    }

    /**
     * The check is case-insensitive, so js is a known type. Only names outside the six constants
     * count as data adapters, so FLYWAY is not one.
     */
    public boolean isDataAdapterType() {
        return !ALL.containsKey(getType());
    }

    @Override
    public String toString() {
        return getType();
    }

    /**
     * An unknown name yields a new shared instance on every call, so two lookups of the same
     * unknown name return different objects.
     */
    public static AssetType getByType(String assetType) {
        return ALL.containsKey(assetType)
            ? ALL.get(assetType)
            : getDataAdapterType(assetType);
    }

    /**
     * Returns a fresh manager on each call. FLYWAY and unknown types get a DataAdapterAssetManager
     * keyed by the name as passed.
     */
    public static AssetManager getAssetManager(String assetType) {
        AssetType assetTypeEnum = AssetType.getByType(assetType);
        return assetTypeEnum.assetManagerSupplier != null
            ? assetTypeEnum.assetManagerSupplier.get()
            : new DataAdapterAssetManager(assetType);
    }

    private static Map<String, AssetType> initAllAssetTypes() {
        Map<String, AssetType> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (AssetType assetType : new AssetType[] { JAVASCRIPT, SCRAPPER, SAPJCO, FLYWAY, STUB, RULES }) {
            all.put(assetType.getType(), assetType);
        }
        return all;
    }

    private static AssetType getDataAdapterType(String type) {
        return new AssetType(type, true, null);
    }

}
