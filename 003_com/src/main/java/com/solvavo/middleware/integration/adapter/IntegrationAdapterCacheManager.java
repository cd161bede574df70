/*
 * Unpacks an integration archive into a shared temp folder, fills placeholders in each app's
 * service definition, and loads the resulting apps and their assets into one app cache owned by
 * this instance. The constructor does all the loading. It extracts the zip and treats each
 * top-level folder except "lib" as an app root. For each app it builds metadata from
 * services/<folder>.xml, records the version, loads assets from the subfolders of services, and
 * runs adapter initialization. After construction the getters read from that same cache, keyed by
 * app id and version, and getCache hands the cache itself to callers.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.commons.utils.ZipHelper;
import com.wellato.adapter.exception.DataAdapterException;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManager;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.asset.AssetUtil;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterExceptionHelper;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.vo.Application;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.apache.commons.text.StringSubstitutor;

class IntegrationAdapterCacheManager {

    /**
     * Fixed folder under the JVM temp directory, shared by every instance; each archive is
     * unpacked beneath it.
     */
    private static final Path INTEGRATION_TEMP_DIR = Paths.get(System.getProperty("java.io.tmpdir"), "Integration");

    /**
     * Used with directory streams: the folder filter selects app roots and asset-type folders, and
     * the file filter selects the asset files inside them.
     */
    private static final DirectoryStream.Filter<Path> FOLDER_FILTER = getDirectoryFilter();
    private static final DirectoryStream.Filter<Path> FILER_FILTER = getFileFilter();

    /**
     * Holds metadata and adapter state for every loaded app; allAppVersions records each key
     * added, because the list getter has no other way to enumerate them.
     */
    private final KonyAppCache integrationAppCache = new KonyAppCache();
    private final Set<AppVersion> allAppVersions = new HashSet<>();

    IntegrationAdapterCacheManager(InputStream zipName, Map<String, Object> placeHolders)
            throws DataAdapterException {
        // The temp folder is created if absent, before extraction writes into it.
        if (!Files.exists(INTEGRATION_TEMP_DIR)) {
            INTEGRATION_TEMP_DIR.toFile().mkdir();
        }
        // Process the input archive
        try {
            // Any failure while extracting, parsing or loading is converted by the helper, so
            // callers of the constructor see a DataAdapterException.
            processZipAndLoadAllApplicationMetadatas(zipName, placeHolders);
        } catch (Exception ex) {
            throw DataAdapterExceptionHelper.getDataAdapterException(ex);
        }
    }

    /**
     * Looks up each recorded version in the cache; the order follows HashSet iteration and is
     * unspecified, and the list is empty when the archive held no app folder.
     */
    public List<ApplicationMetadata> getApplicationMetadataList() {
        List<ApplicationMetadata> applicationMetadataList = new ArrayList<>();
        for (AppVersion appVersion : allAppVersions) {
            applicationMetadataList.add(integrationAppCache.getAppMetadata(appVersion));
        }
        return applicationMetadataList;
    }

    /**
     * Builds the same key type used while loading, so both id and version must match an app loaded
     * from the archive.
     */
    public ApplicationMetadata getApplicationMetadata(String applicationId, String appVersion) {
        return integrationAppCache.getAppMetadata(new AppVersion(applicationId, appVersion));
    }

    /*
    Process the content and replace its placeholders
    with the values from placeHoldersMap.
    */

    public static String processAndReplacePlaceHolders(String content, Map<String, Object> placeHoldersMap) {
        // By default StringSubstitutor replaces ${name} markers with map values and leaves markers
        // with no map entry as written; for example "host=${h}" with h mapped to "a.b" becomes
        // "host=a.b".
        StringSubstitutor strSubstitutor = new StringSubstitutor(placeHoldersMap);
        return strSubstitutor.replace(content);
    }

    KonyAppCache getCache() {
        return integrationAppCache;
    }

    private static DirectoryStream.Filter<Path> getDirectoryFilter() {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                return Files.isDirectory(entry);
            }
        };
    }

    private static DirectoryStream.Filter<Path> getFileFilter() {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                return Files.isRegularFile(entry);
            }
        };
    }

    /**
     * Order per app matters: placeholders are substituted before the XML is parsed, and metadata
     * is registered in the cache before assets and initialization use that cache.
     */
    private List<ApplicationMetadata> processZipAndLoadAllApplicationMetadatas(InputStream asset, Map<String, Object> placeHolders)
            throws IOException, AppRegistryException, DataAdapterException {
        List<ApplicationMetadata> listToReturn = new ArrayList<>();
        Path appsDirectory = extractZip(asset);
        // Iterate through entries to find all appRoots
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(appsDirectory, FOLDER_FILTER)) {
            for (Path appRoot : stream) {
                // A top-level folder named lib is not treated as an app root.
                if (appRoot.endsWith("lib")) {
                    continue;
                }
                Path servicesDirInAppRoot = appRoot.resolve("services");
                // The definition is read from <appRoot>/services/<appRootName>.xml; for a folder
                // "orders" that is orders/services/orders.xml.
                Path serviceDefPath = servicesDirInAppRoot.resolve(appRoot.getFileName() + ".xml");

                /*
                 Props specifies the placeholders that are dynamically configured in xmls
                 the properties values will be replaced in the XMLs before they are loaded
                */
                replaceDynamicConnectionProperties(serviceDefPath, placeHolders);

                // TODO handle Null application
                Application application = selectApplication(Files.newInputStream(serviceDefPath));
                AppVersion appVersion = ApplicationHelper.getAppVersionFromApplication(application);
                ApplicationHelper.prepareAppMetadata(application, integrationAppCache, appVersion, null);
                allAppVersions.add(appVersion);
                // Marks this version among the updated or created services in the adapter cache
                // before its assets are loaded.
                integrationAppCache.getDataAdapterCache().getUpdatedOrCreatedServices().add(appVersion);
                populateAssets(appVersion, servicesDirInAppRoot);

                // Runs after each app and receives the whole cache, not only the app just loaded.
                DataAdapterUtil.performAdapterIntialization(integrationAppCache);
            }
        }
        return listToReturn;
    }

    private Path extractZip(InputStream asset) throws DataAdapterException {
        // The returned path is the folder whose subfolders are scanned as app roots.
        return ZipHelper.unzipFile(new ZipInputStream(asset), INTEGRATION_TEMP_DIR);
    }

    private void populateAssets(AppVersion appVersion, Path servicesDirInAppRoot) throws IOException {
        // Each subfolder of services names an asset type, and its folder name picks the
        // AssetManager; the version is added to the updated assets once per such folder.
        try (DirectoryStream<Path> assetStream = Files.newDirectoryStream(servicesDirInAppRoot, FOLDER_FILTER)) {
            for (Path assetDir : assetStream) {
                integrationAppCache.getDataAdapterCache().getUpdatedAssets().add(appVersion);
                AssetManager assetManager = AssetType.getAssetManager(assetDir.getFileName().toString());
                loadAllAssetsInDirectory(appVersion, assetDir, assetManager);
            }
        }
    }

    /**
     * Only regular files directly in the folder are loaded, each read whole into memory and stored
     * under the app's asset prefix plus its file name; nested folders are not descended.
     */
    private void loadAllAssetsInDirectory(AppVersion appVersion, Path assetDir, AssetManager assetManager) throws IOException {
        try (DirectoryStream<Path> assetsStream = Files.newDirectoryStream(assetDir, FILER_FILTER)) {
            for (Path asset : assetsStream) {
                byte[] assetData = Files.readAllBytes(asset);
                String prefix = AssetUtil.getAssetPrefix(appVersion.getAppId(), appVersion.getVersion());
                assetManager.loadAsset(prefix + asset.getFileName().toString(), appVersion, assetData, integrationAppCache);
            }
        }
    }

    private Application selectApplication(InputStream inputStream) throws AppRegistryException {
        return ApplicationHelper.buildApplication(inputStream);
    }

    /**
     * Replaces dynamic connection properties in the given file with the given values.
     */
    private static void replaceDynamicConnectionProperties(Path path, Map<String, Object> placeHolders) throws IOException {
        // The substituted text is written back over the extracted file as UTF-8, so the later
        // parse of the same path reads the filled-in values.
        String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        content = IntegrationAdapterCacheManager.processAndReplacePlaceHolders(content, placeHolders);
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

}
