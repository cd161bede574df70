/*
 * Diagnoses a request by first checking HTTP Basic credentials against configured values, then
 * running each requested module's features one at a time on the calling thread. execute walks the
 * modules and hands each supported one to runModule. runModule prepares every feature's input and
 * state holder, and brackets the features with the supplier's moduleStart and moduleFinish.
 * runFeature probes one feature level by level and merges what each level returns. State a feature
 * sets up stays reachable by later features through featureFinish until moduleFinish runs.
 */
package com.wellato.mobilefabric.diagnosis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * The {@link DiagExecutionStrategy#BASIC} engine: runs the modules of a request one after the other, and in
 * each module its features in request order, on the calling thread. A feature asked at depth N is probed at
 * every depth from 1 to N (capped at the feature's maximum depth) and the results are put together. The state
 * holder of each feature lives as long as its module's run, so a feature can reuse what it set up until the
 * module finishes and cleans it up.
 * <p>
 * Requests need HTTP Basic credentials equal to the configured diagnosis user and password: system
 * properties or environment variables {@value #USER_PROPERTY} and {@value #PASSWORD_PROPERTY}. Without them
 * configured every request is refused.
 */
final class BasicDiagEngine implements IDiagEngine {

    static final String USER_PROPERTY = "KONY_SERVER_DIAGNOSIS_USERNAME";
    static final String PASSWORD_PROPERTY = "KONY_SERVER_DIAGNOSIS_PASSWORD";

    private static final Logger LOGGER = Logger.getLogger(BasicDiagEngine.class);
    private static final String BASIC_PREFIX = "Basic ";

    private final IDiagFunctionSupplier supplier;

    BasicDiagEngine(final IDiagFunctionSupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public void validateBasicAuth(final String authHeader) throws DiagException {
        // An empty value counts as not configured, so a missing user or password refuses every
        // request before the header is even read.
        final String user = readSetting(USER_PROPERTY);
        final String password = readSetting(PASSWORD_PROPERTY);
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
            throw new DiagException("No diagnosis credentials are configured", null);
        }
        if (authHeader == null || !StringUtils.startsWithIgnoreCase(authHeader.trim(), BASIC_PREFIX)) {
            throw new DiagException("No Basic authorization given", null);
        }
        final String decoded;
        try {
            // The text after the "Basic " prefix is trimmed before decoding; invalid Base64 makes
            // the decoder throw IllegalArgumentException, reported as a malformed header with the
            // cause kept.
            decoded = new String(Base64.getDecoder().decode(authHeader.trim().substring(BASIC_PREFIX.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new DiagException("Malformed Basic authorization", e);
        }
        // The split is at the first colon, so a decoded "admin:a:b" gives user "admin" and
        // password "a:b"; text without a colon is all user with an empty password, which cannot
        // match the non-empty configured password.
        final int colon = decoded.indexOf(':');
        final String givenUser = colon < 0 ? decoded : decoded.substring(0, colon);
        final String givenPassword = colon < 0 ? "" : decoded.substring(colon + 1);
        // Both comparisons run before either result is tested, and MessageDigest.isEqual compares
        // the whole byte arrays rather than stopping at the first differing character.
        final boolean userMatches = MessageDigest.isEqual(user.getBytes(StandardCharsets.UTF_8),
                givenUser.getBytes(StandardCharsets.UTF_8));
        final boolean passwordMatches = MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8),
                givenPassword.getBytes(StandardCharsets.UTF_8));
        if (!userMatches || !passwordMatches) {
            throw new DiagException("Wrong diagnosis credentials", null);
        }
    }

    @Override
    public DiagOutputDTO execute(final DiagInputDTO input) {
        // A missing or blank correlation id is replaced by a random UUID, so every output has one;
        // a null input yields an output with only its timing.
        final String corrId = input == null || StringUtils.isBlank(input.getCorrId()) ? UUID.randomUUID().toString()
                : input.getCorrId();
        final DiagOutputDTO output = new DiagOutputDTO(corrId);
        output.start();
        if (input != null) {
            final List<String> supported = supplier.getModulesSupported();
            for (DiagModuleInputDTO module : input.getModules()) {
                final String moduleName = module == null ? null : module.getModuleName();
                // An unknown, null or unnamed module, or a supplier that lists no modules, only
                // adds an error to the output; the remaining modules still run.
                if (moduleName == null || supported == null || !supported.contains(moduleName)) {
                    output.addError("Module not supported: " + moduleName);
                    continue;
                }
                runModule(moduleName, module, output);
            }
        }
        output.end();
        // Placed after end() so the logged total covers every module.
        LOGGER.D().debugLog(Logger.T, "Diagnosis {} of {} took {} ms", corrId, supplier.getProjectName(),
                output.getTotalTime());
        return output;
    }

    private void runModule(final String moduleName, final DiagModuleInputDTO module, final DiagOutputDTO output) {
        final Map<String, Integer> depths = supplier.getFeatureDepthMapping(moduleName);
        final Map<String, Integer> complexities = supplier.getFeatureComplexityMapping(moduleName);
        // Each feature entry is completed before moduleStart: a null input becomes an empty one,
        // it is told its own name, and it gets a fresh state holder, so the supplier sees a
        // complete feature map and no state carries over from an earlier run. This loop writes
        // into the request's own feature map.
        for (Map.Entry<String, DiagFeatureInputDTO> entry : module.getFeatureMap().entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue(new DiagFeatureInputDTO());
            }
            entry.getValue().setFeatureName(entry.getKey());
            entry.getValue().setFeatureState(new DiagStateHolder());
        }
        try {
            supplier.moduleStart(module);
            // The keys are copied to a list so the feature after the current one, and its state
            // holder, can be looked up by index for featureFinish.
            final List<String> features = new ArrayList<>(module.getFeatureMap().keySet());
            for (int i = 0; i < features.size(); i++) {
                final String feature = features.get(i);
                final DiagFeatureInputDTO featureInput = module.getFeatureMap().get(feature);
                final Integer maxDepth = depths == null ? null : depths.get(feature);
                // A feature without a maximum depth is unsupported: it gets an error and neither
                // runs nor gets featureFinish.
                if (maxDepth == null) {
                    output.addError("Feature not supported: " + moduleName + "/" + feature);
                    continue;
                }
                final Integer maxComplexity = complexities == null ? null : complexities.get(feature);
                // Complexity is capped only when the module maps a maximum for the feature, e.g. a
                // requested 5 with maximum 3 runs at 3.
                final int complexity = maxComplexity == null ? featureInput.getComplexity()
                        : Math.min(featureInput.getComplexity(), maxComplexity);
                // The depth is clamped to the range 1 to the maximum, so a requested 0 runs at
                // depth 1 and a requested 7 with maximum 4 runs at 4.
                output.addFeatureOutput(moduleName, feature,
                        runFeature(moduleName, feature, featureInput, Math.min(Math.max(1, featureInput.getDepth()),
                                maxDepth), complexity));
                final String next = i + 1 < features.size() ? features.get(i + 1) : null;
                // The next feature is passed even if it will turn out unsupported, and null after
                // the last one, so the supplier can hand state on or release it.
                supplier.featureFinish(feature, featureInput.getFeatureState(), next,
                        next == null ? null : module.getFeatureMap().get(next).getFeatureState());
            }
        } finally {
            // In finally so the module cleans up its features even when a supplier call throws.
            supplier.moduleFinish(module);
        }
    }

    private DiagFeatureOutputDTO runFeature(final String moduleName, final String feature,
            final DiagFeatureInputDTO featureInput, final int depth, final int complexity) {
        final DiagFeatureOutputDTO result = new DiagFeatureOutputDTO();
        try {
            supplier.featureStart(featureInput);
            // Each level from 1 to depth is probed with its own function and merged, so depth 3
            // runs levels 1, 2 and 3; a missing function stops the loop with an error, keeping the
            // levels already merged.
            for (int level = 1; level <= depth; level++) {
                final IDiagFeatureFunction function = supplier.getFeatureFunction(moduleName, feature, level,
                        complexity);
                if (function == null) {
                    result.setError("No function for feature " + feature);
                    break;
                }
                // The input carries the current level while its function runs; the finally
                // restores the clamped depth chosen by runModule.
                featureInput.setDepth(level);
                result.merge(function.execute(featureInput));
            }
        } catch (DiagException | RuntimeException e) {
            LOGGER.E().errorLog(Logger.T, "Diagnosis of feature {}/{} failed", moduleName, feature, e);
            result.setError(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        } finally {
            featureInput.setDepth(depth);
        }
        return result;
    }

    private static String readSetting(final String name) {
        final String value = System.getProperty(name);
        // A system property wins over an environment variable of the same name.
        return value != null ? value : System.getenv(name);
    }
}
