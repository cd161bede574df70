package com.solvavo.middleware.registry.impl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the app definition files of a registry folder: names ending in ".xml", any case.
 */
public class XMLFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name != null && name.toLowerCase().endsWith(".xml");
    }
}
