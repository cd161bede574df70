/*
 * Unpacks a zipped bundle of applications into a temp directory and loads each one into a private
 * application cache. The constructor does all the work. For every application folder except "lib",
 * it substitutes placeholders into that folder's service definition XML in place, then parses the
 * XML into an application. It then builds the application's metadata into the cache, records its
 * version, loads the asset files found under its services folder, and initializes data adapters.
 * After construction, the getters only read the cache and the recorded versions. IO and registry
 * failures surface as DataAdapterException.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.apache.commons.text.StrSubstitutor;

class IntegrationAdapterCacheManager {

    /**
     * Every version loaded from the zip, used by getApplicationMetadataList to enumerate the
     * cache; as a set, a version met twice is listed once.
     */
    private final Set<AppVersion> allAppVersions = new HashSet<>();

    /**
     * Static, so every instance extracts into the same "Integration" folder under the JVM temp
     * directory.
     */
    private static final Path INTEGRATION_TEMP_DIR = Paths.get(System.getProperty("java.io.tmpdir"), "Integration");

    /**
     * Both filters are stateless, so one instance of each is built at class load and shared.
     */
    private static final DirectoryStream.Filter<Path> folderFilter = getDirectoryFilter();
    private static final DirectoryStream.Filter<Path> fileFilter = getFileFilter();

    /**
     * Owned by this instance; the constructor fills it and getCache hands it to requests.
     */
    private final KonyAppCache integrationAppCache = new KonyAppCache();

    /**
     * The stream is consumed fully during construction; placeholders supply the values substituted
     * into each service definition.
     */
    public IntegrationAdapterCacheManager(final InputStream zipName, final Map<String, Object> placeHolders) throws DataAdapterException {
        // Create Integration Temp directory
        if (!Files.exists(INTEGRATION_TEMP_DIR)) {
            // mkdir creates only the last level, which is enough because the parent is the system
            // temp directory.
            INTEGRATION_TEMP_DIR.toFile().mkdir();
        }
        try {
            processZipAndLoadAllApplicationMetadatas(zipName, placeHolders);
        } catch (AppRegistryException ex) {
            throw DataAdapterExceptionHelper.getDataAdapterException(ex);
        } catch (IOException ex) {
            throw DataAdapterExceptionHelper.getDataAdapterException(ex);
        }
    }

    /**
     * Builds a new list on each call, in the iteration order of the HashSet, which is unspecified.
     */
    public List<ApplicationMetadata> getApplicationMetadataList() {
        List<ApplicationMetadata> applicationMetadataList = new ArrayList<>();
        for (AppVersion appVersion : allAppVersions) {
            applicationMetadataList.add(integrationAppCache.getAppMetadata(appVersion));
        }
        return applicationMetadataList;
    }

    /**
     * Looks up with a freshly built key, so a hit depends on how AppVersion compares id and
     * version.
     */
    public ApplicationMetadata getApplicationMetadata(String applicationId, String appVersion) {
        return integrationAppCache.getAppMetadata(new AppVersion(applicationId, appVersion));
    }

    /**
     * Uses StrSubstitutor's default ${name} syntax and leaves unknown names as they are, e.g.
     * "${host}:8080" with host=db gives "db:8080", while "${port}" with no entry stays "${port}".
     */
    public static String processAndReplacePlaceHolders(final String content, final Map<String, Object> placeHoldersMap) {
        StrSubstitutor strSubstitutor = new StrSubstitutor(placeHoldersMap);
        return strSubstitutor.replace(content);
    }

    /**
     * Package-private, so ServiceExecutor can attach this cache to each request.
     */
    KonyAppCache getCache() {
        return integrationAppCache;
    }

    private static DirectoryStream.Filter<Path> getDirectoryFilter() {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(final Path entry) throws IOException {
                return Files.isDirectory(entry);
            }
        };
    }

    private static DirectoryStream.Filter<Path> getFileFilter() {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(final Path entry) throws IOException {
                return Files.isRegularFile(entry);
            }
        };
    }

    /**
     * For an application folder "orders", the definition read is orders/services/orders.xml.
     */
    private List<ApplicationMetadata> processZipAndLoadAllApplicationMetadatas(final InputStream asset, final Map<String, Object> placeHolders) throws IOException, AppRegistryException, DataAdapterException {
        List<ApplicationMetadata> listToReturn = new ArrayList<>();
        /**
         * unzip the given zip file
         */
        final Path appsDirectory = extractZip(asset);
        /**
         * From here, zip file is extracted to selected location. Now we need
         * to process each service definition xml. Going into each
         * application folder and processing the services/<app folder name>.xml
         * in it. Reading it and building the Application Object. After building
         * the Application Object, prepare Application Metadata and store it in cache.
         */
        try(final DirectoryStream<Path> stream = Files.newDirectoryStream(appsDirectory, folderFilter)) {
            Path appRoot;
            for(final Iterator<Path> iterator = stream.iterator(); iterator.hasNext(); ) {
                appRoot = iterator.next();
                // Skip the "lib" directory
                if (!appRoot.endsWith("lib")) {
                    // resolve services directory
                    final Path servicesDirInAppRoot = appRoot.resolve("services");
                    // resolve service definition xml
                    final Path serviceDefPath = servicesDirInAppRoot.resolve(
                            appRoot.getFileName() + ".xml");
                    // Runs before parsing, so the application is built from the substituted XML;
                    // the file on disk is overwritten.
                    replaceDynamicConnectionProperties(serviceDefPath, placeHolders);
                    //select application
                    final Application application = selectApplication(Files.newInputStream(serviceDefPath));
                    // get app version from application
                    final AppVersion appVersion = ApplicationHelper.getAppVersionFromApplication(application);
                    // Find application metadata by using built application and populate its metadata to cache
                    ApplicationHelper.prepareAppMetadata(application, integrationAppCache, appVersion);
                    // The version goes both into this instance's set and into the cache's list of
                    // updated or created services, before adapter initialization runs.
                    allAppVersions.add(appVersion);
                    integrationAppCache.getDataAdapterCache().getUpdatedOrCreatedServices().add(appVersion);
                    // Load all assets and populate to assetmanager
                    populateAssets(appVersion, servicesDirInAppRoot);
                    // initialize data adapters
                    DataAdapterUtil.performAdapterIntialization(integrationAppCache);
                }
            }
        }
        return listToReturn;
    }

    /**
     * The returned path is treated as the directory holding one folder per application.
     */
    private Path extractZip(InputStream asset) throws DataAdapterException {
        ZipInputStream zipInputStream = new ZipInputStream(asset);
        return ZipHelper.unzipFile(zipInputStream, INTEGRATION_TEMP_DIR);
    }

    /**
     * Each subfolder of services is an asset group whose folder name selects its AssetManager; the
     * version is added to the updated-assets list once per subfolder.
     */
    private void populateAssets(final AppVersion appVersion, final Path servicesDirInAppRoot) throws IOException {
        try(final DirectoryStream<Path> assetStream = Files.newDirectoryStream(servicesDirInAppRoot, folderFilter)) {
            Path assetDir;
            AssetManager assetManager;
            for(final Iterator<Path> iterator = assetStream.iterator(); iterator.hasNext(); ) {
                assetDir = iterator.next();
                integrationAppCache.getDataAdapterCache().getUpdatedAssets().add(appVersion);
                assetManager = AssetType.getAssetManager(assetDir.getFileName().toString());
                loadAllAssetsInDirectory(appVersion, assetDir, assetManager);
            }
        }
    }

    private void loadAllAssetsInDirectory(final AppVersion appVersion, final Path assetDir, final AssetManager assetManager) throws IOException{
        // Only regular files are loaded; nested directories inside an asset folder are skipped.
        try(final DirectoryStream<Path> assetsStream = Files.newDirectoryStream(assetDir, fileFilter)) {
            Path asset;
            byte[] assetData;
            String prefix;
            for (final Iterator<Path> iterator = assetsStream.iterator(); iterator.hasNext(); ) {
                asset = iterator.next();
                // Each asset is read wholly into memory before it is handed to the manager.
                assetData = Files.readAllBytes(asset);
                // The name the asset is loaded under is the prefix built from app id and version
                // followed by the file name.
                prefix = AssetUtil.getAssetPrefix(appVersion.getAppId(), appVersion.getVersion());
                assetManager.loadAsset(prefix + asset.getFileName().toString(), appVersion, assetData, integrationAppCache);
            }
        }
    }

    private Application selectApplication(InputStream inputStream) throws AppRegistryException {
        return ApplicationHelper.buildApplication(inputStream);
    }
    
    /**
     * Reads the file as UTF-8, substitutes placeholders, and writes the result back to the same
     * path as UTF-8.
     */
    private static void replaceDynamicConnectionProperties(final Path path, final Map<String, Object> placeHolders) throws IOException {
        final String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        final String processedContent = processAndReplacePlaceHolders(content, placeHolders);
        Files.write(path, processedContent.getBytes(StandardCharsets.UTF_8));
    }
}
