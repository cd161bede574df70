package com.solvavo.middleware.connectors.sap;

import java.io.File;
import java.io.FileFilter;

/**
 * Picks the SAP server property files out of the app registry folder: regular files whose name
 * ends in ".properties", any case.
 */
public class FileListFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".properties");
    }
}
