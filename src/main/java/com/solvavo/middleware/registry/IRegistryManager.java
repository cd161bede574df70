package com.solvavo.middleware.registry;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

/**
 * Stores and reads app definitions (the Application XML of each app) in an app registry, e.g. the
 * file based registry under the middleware home.
 */
public interface IRegistryManager {

    /** Parses an app definition from the stream. */
    Application buildApplication(InputStream fileStream) throws AppRegistryException;

    Application buildApplication(String appId) throws AppRegistryException;

    Application buildApplication(AppVersion appVersion) throws AppRegistryException;

    Service getService(AppVersion appVersion, String serviceId) throws AppRegistryException;

    List<String> getAppIdList() throws Exception;

    List<AppVersion> getAppVersions(String appId) throws AppRegistryException;

    /** App id to registry location of every app in the registry. */
    Hashtable<String, String> getAllAppsFromRegistry() throws Exception;

    Map<AppVersion, Application> getApplicationsFromRegistry() throws Exception;

    void addApplication(String appId, byte[] appendBuf) throws Exception;

    boolean deleteApplication(String appId) throws Exception;

    void storeProps(String fileName, String filePath) throws AppRegistryException;

    void createParentFoldersIfNotExist(String fileName) throws Exception;
}
