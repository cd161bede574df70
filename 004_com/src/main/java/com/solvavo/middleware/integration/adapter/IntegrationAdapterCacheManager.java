/*
 * Unpacks a zip stream of integration apps into a shared temp folder and loads each app into a
 * private app cache. All loading happens in the constructor. Each top-level folder other than lib
 * is one app. Its services XML has placeholders replaced on disk, is parsed into an Application,
 * and is registered under its AppVersion. Each subfolder of services is then read as a set of
 * assets. Once the constructor returns, the getters only read the cache and the recorded versions,
 * and any load failure reaches the caller as a DataAdapterException.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.exception.FabricZipException;
import com.wellato.mobilefabric.zip.ZipHelper;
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
     * Extraction target under the JVM temp directory; static, so every instance unzips into the
     * same folder.
     */
    private final static Path INTEGRATION_TEMP_DIR = Paths.get(System.getProperty("java.io.tmpdir"),
            "Integration");
    private final static DirectoryStream.Filter<Path> FOLDER_FILTER = getDirectoryFilter();
    private final static DirectoryStream.Filter<Path> FILER_FILTER = getFileFilter();


    /**
     * Filled only while the constructor runs; the getters and getCache read from it afterwards.
     */
    private final KonyAppCache integrationAppCache = new KonyAppCache();

    /**
     * Versions seen during loading, used to list all metadata; as a HashSet it gives no fixed
     * order to getApplicationMetadataList.
     */
    private final Set<AppVersion> allAppVersions = new HashSet<>();

    IntegrationAdapterCacheManager(InputStream zipName, Map<String, Object> placeHolders)
            throws DataAdapterException {
        // mkdir creates only this last folder level, so the temp directory itself must already
        // exist.
        if (!Files.exists(INTEGRATION_TEMP_DIR)) {
            INTEGRATION_TEMP_DIR.toFile().mkdir();
        }
        try {
            // Checked and runtime failures alike are turned by the helper into the exception this
            // constructor throws, so callers get a single exception type.
            processZipAndLoadAllApplicationMetadatas(zipName, placeHolders);
        } catch (Exception ex) {
            throw DataAdapterExceptionHelper.getDataAdapterException(ex);
        }
    }

    /**
     * API to get the application metadata list
     *
     * @return a list of Application metadata
     */
    public List<ApplicationMetadata> getApplicationMetadataList() {

        // A new list on each call, with one lookup per recorded version, so its order follows the
        // set's iteration.
        List<ApplicationMetadata> applicationMetadataList = new ArrayList<>();
        for (AppVersion appVersion : allAppVersions) {
            applicationMetadataList.add(integrationAppCache.getAppMetadata(appVersion));
        }
        return applicationMetadataList;
    }

    /**
     * API to get the metadata of a particular application
     *
     * @param applicationId
     * @param appVersion
     * @return Application metadata
     */
    public ApplicationMetadata getApplicationMetadata(String applicationId, String appVersion) {
        // Looks straight into the cache by a new key and does not check allAppVersions first.
        return integrationAppCache.getAppMetadata(new AppVersion(applicationId, appVersion));
    }

    public static String processAndReplacePlaceHolders(String content, Map<String, Object> placeHoldersMap) {
        // Uses the default ${name} syntax, e.g. "port=${port}" with port mapped to 8080 becomes
        // "port=8080"; names missing from the map stay as written.
        StringSubstitutor strSubstitutor = new StringSubstitutor(placeHoldersMap);
        return strSubstitutor.replace(content);
    }


    /**
     * Returns the live cache itself, so changes made through it affect this manager.
     */
    KonyAppCache getCache() {
        return integrationAppCache;
    }

    private static DirectoryStream.Filter<Path> getDirectoryFilter() {
        return new DirectoryStream.Filter<Path>() {
            public boolean accept(final Path entry) throws IOException {
                return Files.isDirectory(entry);
            }
        };
    }

    private static DirectoryStream.Filter<Path> getFileFilter() {
        return new DirectoryStream.Filter<Path>() {
            public boolean accept(final Path entry) throws IOException {
                return Files.isRegularFile(entry);
            }
        };
    }

    private List<ApplicationMetadata> processZipAndLoadAllApplicationMetadatas(InputStream asset,
                                                                               Map<String, Object> placeHolders)
            throws IOException, AppRegistryException, DataAdapterException {

        List<ApplicationMetadata> listToReturn = new ArrayList<>();
        Path appsDirectory = extractZip(asset);

        // Only directories directly under the extracted root are treated as app roots; loose files
        // there are ignored.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(appsDirectory, FOLDER_FILTER)) {
            for (Path appRoot : stream) {
                // Path.endsWith compares whole name elements, so a folder named lib is skipped but
                // one named mylib is loaded.
                if (!appRoot.endsWith("lib")) {
                    Path servicesDirInAppRoot = appRoot.resolve("services");
                    // The definition file is named after its folder: an app root Orders reads
                    // services/Orders.xml.
                    Path serviceDefPath = servicesDirInAppRoot.resolve(appRoot.getFileName() + ".xml");
                    // Rewrites the extracted file before parsing, so the Application is built from
                    // the substituted text.
                    replaceDynamicConnectionProperties(serviceDefPath, placeHolders);
                    Application application = selectApplication(Files.newInputStream(serviceDefPath));
                    AppVersion appVersion =
                            ApplicationHelper.getAppVersionFromApplication(application);
                    ApplicationHelper.prepareAppMetadata(application, integrationAppCache, appVersion, null);
                    allAppVersions.add(appVersion);
                    // Marks this version as updated or created in the data adapter cache before
                    // its assets are loaded.
                    integrationAppCache.getDataAdapterCache().getUpdatedOrCreatedServices().add(appVersion);
                    populateAssets(appVersion, servicesDirInAppRoot);
                    // Runs once for each app, after that app's metadata and assets are in the
                    // cache.
                    DataAdapterUtil.performAdapterIntialization(integrationAppCache);


                }

            }
        }

        return listToReturn;
    }

    private Path extractZip(InputStream asset) throws DataAdapterException {
        try {
            // Only FabricZipException is wrapped here; the returned path is the root whose
            // subfolders are walked as apps.
            return ZipHelper.unzipFile(new ZipInputStream(asset), INTEGRATION_TEMP_DIR);
        } catch (FabricZipException e) {
            throw new DataAdapterException("Error in unzipping the file", e);
        }
    }

    private void populateAssets(AppVersion appVersion, Path servicesDirInAppRoot) throws IOException {

        // Each subfolder of services is an asset group, and its folder name picks the
        // AssetManager.
        try (DirectoryStream<Path> assetStream = Files.newDirectoryStream(servicesDirInAppRoot, FOLDER_FILTER)) {

            for (Path assetDir : assetStream) {
                // Added once per asset subfolder, so the same version may be added several times.
                integrationAppCache.getDataAdapterCache().getUpdatedAssets().add(appVersion);

                AssetManager assetManager = AssetType.getAssetManager(assetDir.getFileName().toString());
                loadAllAssetsInDirectory(appVersion, assetDir, assetManager);
            }
        }
    }

    private void loadAllAssetsInDirectory(AppVersion appVersion, Path assetDir, AssetManager assetManager)
            throws IOException {
        // Only regular files are loaded; folders nested inside an asset folder are not descended
        // into.
        try (DirectoryStream<Path> assetsStream = Files.newDirectoryStream(assetDir, FILER_FILTER)) {

            for (Path asset : assetsStream) {
                byte[] assetData = Files.readAllBytes(asset);
                String prefix = AssetUtil.getAssetPrefix(appVersion.getAppId(), appVersion.getVersion());
                // The asset key is the app/version prefix followed by the file name, so file names
                // must be unique within one app version.
                assetManager.loadAsset(prefix + asset.getFileName().toString(), appVersion, assetData,
                        integrationAppCache);
            }
        }
    }

    private Application selectApplication(InputStream inputStream) throws AppRegistryException {
        return ApplicationHelper.buildApplication(inputStream);
    }

    private static void replaceDynamicConnectionProperties(Path path, Map<String, Object> placeHolders)
            throws IOException {
        // Reads the whole file as UTF-8 and overwrites the extracted copy in place with the
        // substituted text.
        String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        content = processAndReplacePlaceHolders(content, placeHolders);
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

}
