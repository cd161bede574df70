/*
 * Registers the cache diagnosis parameters, each a FeatureParam that binds a name, an integer, a
 * CacheFeatureUtility method reference and a DiagParameterType, plus one recalibration criterion.
 * The static initializer builds both lists when the class loads and stores them in static fields
 * shared by every caller. Lookups by name scan the parameter list in order and use exact,
 * case-sensitive matches. reconstructParams swaps in a freshly built list, so code that kept an
 * earlier getParameters() result goes on holding the old instances.
 */
package com.solvavo.middleware.diagnosis.feature;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.constants.CacheFeatureConstants;
import com.solvavo.middleware.diagnosis.feature.utility.CacheFeatureUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CacheFeature implements MiddlewareFeature{

        private static final int MAX_DEPTH = 4;

        private static final String FEATURE_NAME = "cache";

        /**
         * Not final, so that reconstructParams can replace it; CRITERIA is built once and is never
         * replaced.
         */
        private static List<FeatureParam> parameters;

        private static final List<DiagnosisRecalibrationCriteria> CRITERIA;

        static {
          parameters = constructParams();
          CRITERIA = constructCriteria();
        }

        @Override
        public boolean isSupportedFeatureParam(String param) {
            // Null, empty and whitespace-only names return false without a scan; otherwise the
            // match is exact, so "cache_type" is supported but "Cache_Type" is not.
            if(StringUtils.isBlank(param)) {
                return false;
            }
            for (FeatureParam fp : parameters) {
                if (StringUtils.equals(param, fp.getParamName())) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Returns the first parameter whose name equals paramName, or null when none does; the
         * other features' versions throw instead when nothing matches.
         */
        public static FeatureParam getFeatureParam(String paramName) {

            for(FeatureParam param : parameters) {
                if(StringUtils.equals(param.getParamName(), paramName)) {
                    return param;
                }
            };
            return null;

        }

        /**
         * Returns the same list object as getCriteria.
         */
        public static List<DiagnosisRecalibrationCriteria> getCriteraForRecalibration() {
            return CRITERIA;
        }

        public static int getMaxDepth() {
            return MAX_DEPTH;
        }

        public static String getFeatureName() { return FEATURE_NAME; }

        public static List<FeatureParam> getParameters() { return parameters; };

        public static List<DiagnosisRecalibrationCriteria> getCriteria() { return CRITERIA; };

        public static void reconstructParams() {
          parameters = constructParams();
        }

        /**
         * Builds eight new FeatureParam objects on every call; the order they are added is the
         * order that lookups scan.
         */
        private static List<FeatureParam> constructParams() {
          FeatureParam cache_type = new FeatureParam("cache_type", 1,
                  CacheFeatureUtility::getType, DiagParameterType.STRING);
          FeatureParam cache_total_keys = new FeatureParam("cache_total_keys", 3,
                  CacheFeatureUtility::getTotalKeys, DiagParameterType.LONG);
          FeatureParam cache_put_latency = new FeatureParam("cache_put_latency", 2,
                  CacheFeatureUtility::measurePUTLatency, DiagParameterType.INTEGER);
          FeatureParam cache_get_latency = new FeatureParam("cache_get_latency", 2,
                  CacheFeatureUtility::measureGETLatency, DiagParameterType.INTEGER);
          FeatureParam cache_connectivity = new FeatureParam("cache_connectivity", 1,
                  CacheFeatureUtility::isCacheAccessible, DiagParameterType.BOOLEAN);
          FeatureParam cache_version = new FeatureParam("cache_version", 1,
                  CacheFeatureUtility::getVersion, DiagParameterType.STRING);
          FeatureParam cache_current_connections = new FeatureParam("cache_current_connections", 2,
                  CacheFeatureUtility::getConnections, DiagParameterType.INTEGER);
          FeatureParam cache_size = new FeatureParam("cache_size", 2,
                  CacheFeatureUtility::getSizeOfCache, DiagParameterType.STRING);

          List<FeatureParam> params = new ArrayList<FeatureParam>();
          params.add(cache_type);
              params.add(cache_total_keys);
              params.add(cache_put_latency);
              params.add(cache_get_latency);
              params.add(cache_connectivity);
              params.add(cache_version);
              params.add(cache_current_connections);
              params.add(cache_size);

          return params;
      }

      private static List<DiagnosisRecalibrationCriteria> constructCriteria() {
          List<DiagnosisRecalibrationCriteria> criteria = new ArrayList<DiagnosisRecalibrationCriteria>();
          // The only criterion: it ties the cache_type value "ehcache" to cache_total_keys with
          // CACHE_KEY_COUNT_NEW_DEPTH (4), one above the 3 that parameter is registered with and
          // equal to MAX_DEPTH.
          DiagnosisRecalibrationCriteria keyCountCriteria = DiagnosisRecalibrationCriteria.constructCriteria(
                  "cache_type",
                  "ehcache", "cache_total_keys", CacheFeatureConstants.CACHE_KEY_COUNT_NEW_DEPTH);

          criteria.add(keyCountCriteria);

          return criteria;
      }

    
}
