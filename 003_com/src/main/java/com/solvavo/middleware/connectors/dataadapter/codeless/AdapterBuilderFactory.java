/*
 * Chooses the builder type for a service and returns it with the asset map, service metadata and
 * app cache already set. The builder is codeless only when the adapter asset name ends in "zip"
 * and the archive holds an entry named exactly properties.json. Every other case gets the
 * code-based builder. The classloader, app version and connection maps are left for the caller to
 * set.
 */
package com.solvavo.middleware.connectors.dataadapter.codeless;

import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public final class AdapterBuilderFactory {

    public static AbstractAdapterBuilder getAdapter(Map<String, Object> assetMap, ServiceMetadata serviceMetadata, AppCache appCache) throws MiddlewareException {
        AbstractAdapterBuilder abstractAdapterBuilder = isCodeless(assetMap, serviceMetadata, appCache) ? new CodelessAdapterBuilder() : new CodeBasedAdapterBuilder();
        return abstractAdapterBuilder.withAssetMap(assetMap)
            .withServiceMetadata(serviceMetadata)
            .withKonyAppCache(appCache);
    }
    
    private static boolean isCodeless(Map<String, Object> assetMap, ServiceMetadata servMeta, AppCache konyAppCache) throws MiddlewareException {
        boolean codeless = false;
        // Assets with any other extension, such as a jar, skip reading the archive and stay
        // code-based.
        if (FilenameUtils.isExtension(DataAdapterUtil.getDataAdapterAssetName(servMeta), "zip")) {
            try (InputStream stream = DataAdapterUtil.getAdapterZipStream(assetMap, servMeta, konyAppCache); ZipInputStream zin = new ZipInputStream(stream)) {
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    // Only an entry name equal to properties.json matches, so one stored under a
                    // folder, such as conf/properties.json, does not. The first match stops the
                    // scan.
                    if ("properties.json".equals(entry.getName())) {
                        codeless = true ;
                        break;
                    }
                }
            }catch (IOException e) {
                // A read failure while scanning becomes a MiddlewareException carrying the I/O
                // message, rather than falling back to code-based.
                throw new MiddlewareException(e, Opstatus.DATA_ADAPTER_EXCEPTION, new Object[]{e.getMessage()});
            }
        }
        return codeless;
    }
    
    /**
     * Only the static factory method is meant to be used.
     */
    private AdapterBuilderFactory() {}
}
