package com.solvavo.middleware.integration.adapter;

import com.wellato.adapter.commons.utils.ZipHelper;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.asset.AssetManager;
import com.solvavo.middleware.asset.AssetManagerFactory;
import com.solvavo.middleware.asset.AssetUtil;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterCache;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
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

import org.apache.commons.text.StrSubstitutor;
import org.apache.log4j.Logger;

/**
 * This class is to maintain the data about all the applications that are created using Integration Adapters.
 * <p>
 * Data about each application includes the application id, service ids, service metadata, and policies (Assets) etc.
 *
 */
public class IntegrationAdapterCacheManager {

    /**
     * Versions loaded by this instance, in no defined order since it is a HashSet; duplicates from
     * repeated loads collapse.
     */
    private final Set<AppVersion> allAppVersions = new HashSet<>();
    private static final Logger LOGGER = Logger.getLogger(IntegrationAdapterCacheManager.class);
    /**
     * Extraction target shared by every instance in this JVM; applications from different zips
     * land under the same root.
     */
    private static final Path INTEGRATION_TEMP_DIR =  Paths.get(System.getProperty("java.io.tmpdir"), "Integration");
    private static final DirectoryStream.Filter<Path> folderFilter = getDirectoryFilter();
    private static final DirectoryStream.Filter<Path> fileFilter = getFileFilter();

    private final KonyAppCache integrationAppCache;


    /**
     * Constructor
     *
     * @param zipName input stream of service definition zip file (i.e an application)
     * @param placeHolders properties map that needs to place in the service definition file as the input in service invocation
     * @throws IntegrationAdapterException
     */
    public IntegrationAdapterCacheManager(InputStream zipName, Map<String, Object> placeHolders) throws IntegrationAdapterException {
        integrationAppCache = new KonyAppCache();

        // mkdir creates only the last directory and its result is ignored; the system temp
        // directory is expected to exist already.
        if(!Files.exists(INTEGRATION_TEMP_DIR)) {
            INTEGRATION_TEMP_DIR.toFile().mkdir();
        }

        // Process and loading all application metadata from the zip data
        processZipAndLoadAllApplicationMetadatas(zipName, placeHolders);
    }

    /**
     * To filter only directories
     *
     * @return
     */
    private static DirectoryStream.Filter<Path> getDirectoryFilter() {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                return Files.isDirectory(entry);
            }
        };
    }

    /**
     * To filter only regular files
     *
     * @return
     */
    private static DirectoryStream.Filter<Path> getFileFilter() {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                return Files.isRegularFile(entry);
            }
        };
    }

    /**
     * Package-private so ServiceExecutor can place this cache on the request as the application
     * registry.
     */
    KonyAppCache getCache() {
        return integrationAppCache;
    }

    /**
     * To provide list of ApplicationMetaData of all Adapter applications
     *
     * @return the AppMetaData List
     */
    public List<ApplicationMetadata> getApplicationMetadataList() {

        List<ApplicationMetadata> applicationMetadataList = new ArrayList<>();
        for (AppVersion appVersion : allAppVersions) {
            // Adds whatever the cache returns for the version, which may be null if no metadata
            // was stored under it.
            applicationMetadataList.add(integrationAppCache.getAppMetadata(appVersion));
        }

        return applicationMetadataList;
    }

    /**
     * To Retrieve the Application Metadata which can be used at runtime
     *
     * @param applicationId ID of data adapter application
     * @param appVersion version of data adapter
     * @return Data Adapter Application MetaData
     */
    public ApplicationMetadata getApplicationMetadata(String applicationId, String appVersion) {
        return integrationAppCache.getAppMetadata(new AppVersion(applicationId, appVersion));
    }

    /**
     * Processing and loading ApplicationMetadatas from Zip data
     *
     * <p> This method is responsible to extract the zip folder and parse the service definition (i.e an application) xml to construct the Application Metadata
     * and register it in the application cache.
     *
     * @param asset input stream of service definition zip data
     * @param placeHolders properties map that needs to place in the service definition file as the input in service invocation
     * @return an empty list; the constructed metadata is kept in the application cache
     * @throws IntegrationAdapterException
     */
    private List<ApplicationMetadata> processZipAndLoadAllApplicationMetadatas(InputStream asset, Map<String, Object> placeHolders) throws IntegrationAdapterException {

        // Zip data is unzipped in the below directory and parsed the service definition xml data to build the application metadata
        Path appsDirectory = extractZip(asset);

        List<ApplicationMetadata> listToReturn = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(appsDirectory, folderFilter)) {
            for (Path appRoot : stream) {

                // Every top-level directory except one named "lib" is treated as an application
                // root, so "lib" holds shared content rather than an application.
                if (!appRoot.endsWith("lib")) {

                    // Constructing path for services directory
                    Path servicesDirInAppRoot = appRoot.resolve("services");

                    // Loading Service Definition!!
                    Path serviceDefPath = servicesDirInAppRoot.resolve(appRoot.getFileName() + ".xml");

                    // Placeholders are substituted in the extracted file on disk before it is
                    // parsed, so the parsed Application already carries the connection values.
                    replaceDynamicConnectionProperties(serviceDefPath, placeHolders);

                    // Loading Services from extraction file
                    Application application = selectApplication(Files.newInputStream(serviceDefPath));
                    AppVersion appVersion = ApplicationHelper.getAppVersionFromApplication(application);

                    // Prepare App Metadata
                    ApplicationHelper.prepareAppMetadata(application, integrationAppCache, appVersion);
                    // Recording the version here is what makes the application visible to
                    // getApplicationMetadataList; metadata prepared for a version not in this set
                    // is not listed.
                    allAppVersions.add(appVersion);

                    //Updated the App Caches and populate assets
                    DataAdapterCache dataAdapterCache = new DataAdapterCache();
                    // Each application gets its own DataAdapterCache, so initialization below only
                    // covers the application just loaded.
                    dataAdapterCache.getUpdatedOrCreatedServices().add(appVersion);
                    populateAssets(appVersion, servicesDirInAppRoot, dataAdapterCache);

                    // Runs once per application inside the loop; a failure aborts the whole zip
                    // and leaves earlier applications already cached.
                    // The asset managers fill the cache above; the adapter task reads the app
                    // cache's own one, so the changed versions are handed over first.
                    integrationAppCache.getDataAdapterCache().getUpdatedAssets().addAll(dataAdapterCache.getUpdatedAssets());
                    integrationAppCache.getDataAdapterCache().getUpdatedOrCreatedServices().addAll(dataAdapterCache.getUpdatedOrCreatedServices());
                    DataAdapterUtil.performAdapterIntialization(integrationAppCache);
                }
            }
        }
        catch (IOException | DataAdapterException e) {
            // Both I/O and initialization failures surface as one exception naming the extraction
            // directory.
            throw new IntegrationAdapterException("Failed while reading the directory " + appsDirectory, e);
        }

        return listToReturn;
    }

    /**
     * To extract the service definition zip
     *
     * @param asset service definition file as a zip format
     * @return the path of unzipped file
     * @throws IntegrationAdapterException
     */
    private Path extractZip(InputStream asset) throws IntegrationAdapterException {
        ZipInputStream zipin = new ZipInputStream(asset);
        try {
            // The ZipInputStream wraps the caller's stream and is not closed here.
            return ZipHelper.unzipFile(zipin, INTEGRATION_TEMP_DIR);
        }
        catch(DataAdapterException e) {
            LOGGER.error("Error in unzipping the zip file", e);
            throw new IntegrationAdapterException("Error in unzipping the zip file", e);
        }
    }

    /**
     * To populate the assets like filters, data transformations etc. used while defining the services
     *
     * @param appVersion AppVersion of targeted application
     * @param servicesDirInAppRoot the path of unzipped file from service definition zip file
     * @param dataAdapterCache cached data of application
     * @throws IntegrationAdapterException
     */
    private void populateAssets(AppVersion appVersion, Path servicesDirInAppRoot, DataAdapterCache dataAdapterCache) throws IntegrationAdapterException {
        try (DirectoryStream<Path> assetStream = Files.newDirectoryStream(servicesDirInAppRoot, folderFilter)) {
            for (Path assetDir : assetStream) {
                // The version is added once per asset directory; the set form of getUpdatedAssets,
                // if any, keeps it single.
                dataAdapterCache.getUpdatedAssets().add(appVersion);
                // The asset directory name selects the manager, e.g. a directory per asset kind
                // under services.
                AssetManager assetManager = AssetManagerFactory.getAssetManager(assetDir.getFileName().toString());
                loadAllAssetsInDirectory(appVersion, assetDir, assetManager, dataAdapterCache);
            }
        }
        catch (IOException e) {
            throw new IntegrationAdapterException("Error while populating asstes in " + servicesDirInAppRoot, e);
        }
    }

    /**
     * To create the assets from the files present in the path which contains the assets
     *
     * @param appVersion Application Version of targeted application
     * @param assetDir path which contains assets
     * @param assetManager Asset manager which can be used to process the assets
     * @param dataAdapterCache
     * @throws IOException
     */
    private void loadAllAssetsInDirectory(AppVersion appVersion, Path assetDir, AssetManager assetManager, DataAdapterCache dataAdapterCache) throws IOException {
        try (DirectoryStream<Path> assetsStream = Files.newDirectoryStream(assetDir, fileFilter)) {
            for (Path asset : assetsStream) {
                byte[] assetData = Files.readAllBytes(asset);
                // Asset keys are the application/version prefix plus the file name, so equal file
                // names in two applications do not collide.
                String prefix = AssetUtil.getAssetPrefix(appVersion.getAppId(), appVersion.getVersion());
                assetManager.loadAsset(prefix + asset.getFileName().toString(), appVersion, assetData, integrationAppCache, dataAdapterCache);
            }

        }
    }

    /**
     * To build Application from service definition xml file data
     *
     * @param inputStream the Input stream for xml data
     * @return
     * @throws IntegrationAdapterException
     */
    private Application selectApplication(InputStream inputStream) throws IntegrationAdapterException {
        Application applicationResponse = null;
        try {
            applicationResponse = ApplicationHelper.buildApplication(inputStream);
        }
        catch (Exception e) {
            LOGGER.error("Error in unmarshalling xml file.", e);
            throw new IntegrationAdapterException("Error in unmarshalling xml file", e);
        }
        return applicationResponse;
    }

    /*
     * To replace data of the place holders in the Service definition file.
     *
     * @param path service definition file for application
     * @param placeHolders properties map that needs to place in the service definition file as the input in service invocation
     * @throws IntegrationAdapterException
     */
    private static void replaceDynamicConnectionProperties(Path path, Map<String, Object> placeHolders) throws IntegrationAdapterException{
        try {
            // Read and written back as UTF-8, so a file in another encoding may be altered by this
            // round trip.
            String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            content = processAndReplacePlaceHolders(content, placeHolders);
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exp) {
            throw new IntegrationAdapterException("Failed while replacing Dynamic Connection Properties", exp);
        }
    }

    /**
     * To replace all the placeholders in the data
     *
     * @param content data found from the service definition file
     * @param placeHoldersMap properties map that needs to place in the service definition file as the input in service invocation
     * @return data after the place holders are replaced with the with their values
     */
    public static String processAndReplacePlaceHolders(String content, Map<String, Object> placeHoldersMap) {
        // StrSubstitutor replaces ${name} tokens; names missing from the map are left in the text
        // unchanged.
        StrSubstitutor strSubstitutor  = new StrSubstitutor(placeHoldersMap);

        return strSubstitutor.replace(content);

    }
}
