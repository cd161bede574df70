package com.wellato.middleware.fsa;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FSASystemConfigParser {

    private static final Logger LOGGER = LogManager.getLogger(FSASystemConfigParser.class);

    private static final String DEFAULT_END_POINT_SEP = ",";
    private static final String DEFAULT_CONFIG_SEP =  ":";
    private static final String FIRST_CONFIG = "0:efs:";

    public List<MountConfig> getMountConfig(String config){
        return getMountConfig(DEFAULT_END_POINT_SEP,DEFAULT_CONFIG_SEP,config);
    }

    public String getFirstMountPath(String config){
        // Blank input and the literal text "null" both mean no mount path.
        if (StringUtils.isBlank(config) || "null".equals(config)) return "";

        String mountPath;
        // A value not starting with "0:efs:" is taken whole as the path.
        if (!config.startsWith(FIRST_CONFIG)) mountPath = config;
        else if (config.contains(DEFAULT_END_POINT_SEP)) { // Multiple configurations - take the first one
          String firstConfig = config.split(DEFAULT_END_POINT_SEP)[0];
                // "0:efs:/abc,1:efs:/x" gives "/abc" from the first entry only.
                mountPath = firstConfig.substring(FIRST_CONFIG.length(), firstConfig.length());
        } else {
               mountPath = config.substring(FIRST_CONFIG.length(), config.length());
        }

        // Guarantees a trailing "//", e.g. "/abc" becomes "/abc//"; an empty path stays "".
        return StringUtils.isBlank(mountPath) ? "" : (mountPath.endsWith("//") ? mountPath : mountPath + "//");
    }

    /**
     *
     * @param endpointSeperator - endpoint seperator usually comma (,) -- Use this seperator along with config seperator to define multiple configurations like 0:efs:/abc,1:efs:xyz
     * @param configSeperator - seperator between the parts of a single configuration, usually colon (:)
     * @param config - configuration of endpoints
     * @return - list of configuration beans
     */
    private List<MountConfig> getMountConfig(String endpointSeperator, String configSeperator,String config){
        List<MountConfig> listOfConfigs = new ArrayList<MountConfig>();

        if(StringUtils.isBlank(endpointSeperator)){
            endpointSeperator=DEFAULT_END_POINT_SEP;
        }
        if(StringUtils.isBlank(configSeperator)){
            configSeperator=DEFAULT_CONFIG_SEP;
        }

        /* The config value may hold multiple configurations separated by the endpoint seperator;
           each of them is parsed in turn into a configuration bean
         */
        String[] arrayOfConfigs = config.split(endpointSeperator);
        for (String eachConfig : arrayOfConfigs) {

            MountConfig configbean = new MountConfig();
            buildMountConfigs(listOfConfigs,configbean,eachConfig.split(configSeperator));
        }
        return listOfConfigs;

    }

    /**
     * @param listOfConfigs - list the filled bean is added to, at its index
     * @param configbean - bean to fill
     * @param configExpression -- configuration expression -- 0:efs:/abc - will be split by ":" seperator into bean
     */
    private void buildMountConfigs(List<MountConfig> listOfConfigs,MountConfig configbean,String[] configExpression) {
        try {
            int index =  Integer.parseInt(configExpression[0]);
            configbean.setIndex(index);
 
            configbean.setEndPoint(configExpression[1]);
            configbean.setMountPath(configExpression[2]);
            // Inserting at the parsed index means entries must arrive in order 0, 1, 2...; an
            // index beyond the list size throws and that entry is dropped.
            listOfConfigs.add(index, configbean);
        } catch (Exception ex) {
            LOGGER.error("Incorrect format specified for configuration");
        }

    }


}
