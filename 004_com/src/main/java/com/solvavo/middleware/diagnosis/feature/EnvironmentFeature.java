/*
 * Defines the "cpu_ram" diagnostic feature, a catalogue of twenty-three parameters covering host
 * CPU, RAM and OS details, JVM memory, threads and class loading, and JVM identity and paths. Each
 * parameter binds a name to an EnvironmentFeatureUtility method reference, an integer argument and
 * a DiagParameterType. The static initializer fills the shared parameter list and an empty
 * criteria list once; isSupportedFeatureParam and getFeatureParam both search that list by exact
 * name, and reconstructParams replaces it with newly built objects.
 */
package com.solvavo.middleware.diagnosis.feature;

import com.wellato.mobilefabric.diagnosis.DiagParameterType;
import com.solvavo.middleware.diagnosis.DiagnosisRecalibrationCriteria;
import com.solvavo.middleware.diagnosis.FeatureParam;
import com.solvavo.middleware.diagnosis.feature.utility.EnvironmentFeatureUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentFeature implements MiddlewareFeature{
	private static final int MAX_DEPTH = 3;

	private static final String FEATURE_NAME = "cpu_ram";

	/**
	 * Not final because reconstructParams reassigns it; anyone holding the list returned earlier
	 * by getParameters still sees the previous objects.
	 */
	private static List<FeatureParam> parameters;

	private static final List<DiagnosisRecalibrationCriteria> CRITERIA;

	static {
		parameters = constructParams();
		CRITERIA = constructCriteria();
	}

	@Override
	public boolean isSupportedFeatureParam(String param) {
		// Null, empty and whitespace-only names return false at once; any other name must equal a
		// parameter name exactly, with case counting.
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


	public static FeatureParam getFeatureParam(String paramName) {

		// With unique names the filtered list holds zero or one element; zero, as for "cpu_load"
		// or null, makes get(0) throw IndexOutOfBoundsException, so callers that are unsure should
		// check isSupportedFeatureParam first.
		return parameters
				.stream()
				.filter(param -> StringUtils.equals(paramName, param.getParamName()))
				.collect(Collectors.toList())
				.get(0);
	}

	/**
	 * Returns the same empty list instance as getCriteria.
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

	/**
	 * Rebuilds only the parameter list, giving twenty-three new FeatureParam objects; the criteria
	 * list is left as it is.
	 */
	public static void reconstructParams() {
		parameters = constructParams();
	}

	private static List<FeatureParam> constructParams() {

		// The integer argument is 1 for every parameter except java_thread_count_by_state, which
		// uses 2, and middleware_thread_info, which uses 3.
		FeatureParam cpu_usage = new FeatureParam("cpu_usage", 1,
				EnvironmentFeatureUtility::getCPUUsage, DiagParameterType.DOUBLE);
		FeatureParam ram_usage = new FeatureParam("ram_usage", 1,
				EnvironmentFeatureUtility::getRAMUsage, DiagParameterType.LONG);
		FeatureParam cpu_model = new FeatureParam("cpu_model", 1,
				EnvironmentFeatureUtility::getCPUModel, DiagParameterType.STRING);
		FeatureParam ram_size = new FeatureParam("ram_size", 1,
				EnvironmentFeatureUtility::getRAMSize, DiagParameterType.LONG);
		FeatureParam os_version = new FeatureParam("os_version", 1,
				EnvironmentFeatureUtility::getOSVersion, DiagParameterType.STRING);
		FeatureParam cpu_uptime = new FeatureParam("cpu_uptime", 1,
				EnvironmentFeatureUtility::getCPUUpTime, DiagParameterType.LONG);
		FeatureParam user_home = new FeatureParam("user_home", 1,
				EnvironmentFeatureUtility::getUserHomeDir, DiagParameterType.STRING);
		FeatureParam java_available_processors = new FeatureParam("java_available_processors", 1,
				EnvironmentFeatureUtility::getAvailableProcessorsForJava, DiagParameterType.INTEGER);
		FeatureParam java_heap_usage = new FeatureParam("java_heap_usage", 1,
				EnvironmentFeatureUtility::getJavaHeapUsage, DiagParameterType.LONG);
		FeatureParam java_heap_max = new FeatureParam("java_heap_max", 1,
				EnvironmentFeatureUtility::getMaxJavaHeap, DiagParameterType.LONG);
		FeatureParam java_nonheap_usage = new FeatureParam("java_nonheap_usage", 1,
				EnvironmentFeatureUtility::getJavaNonHeapUsage, DiagParameterType.LONG);
		FeatureParam java_nonheap_max = new FeatureParam("java_nonheap_max", 1,
				EnvironmentFeatureUtility::getJavaMaxNonHeap, DiagParameterType.LONG);
		FeatureParam thread_count = new FeatureParam("thread_count", 1,
				EnvironmentFeatureUtility::getThreadCount, DiagParameterType.INTEGER);
		FeatureParam java_peak_thread_count_reached = new FeatureParam("java_peak_thread_count_reached", 1,
				EnvironmentFeatureUtility::getPeakThreadCount, DiagParameterType.INTEGER);
		FeatureParam java_thread_count_by_state = new FeatureParam("java_thread_count_by_state", 2,
				EnvironmentFeatureUtility::getThreadCountByState, DiagParameterType.STRING);
		FeatureParam middleware_thread_info = new FeatureParam("middleware_thread_info", 3,
				EnvironmentFeatureUtility::getMiddlewareThreadsInfo, DiagParameterType.STRING);
        FeatureParam java_classes_load_count = new FeatureParam("java_classes_load_count", 1,
                EnvironmentFeatureUtility::getLoadedClassesCount, DiagParameterType.INTEGER);
		FeatureParam java_vm_name = new FeatureParam("java_vm_name", 1,
				EnvironmentFeatureUtility::getVMName, DiagParameterType.STRING);
		FeatureParam java_vm_vendor = new FeatureParam("java_vm_vendor", 1,
				EnvironmentFeatureUtility::getVMVendor, DiagParameterType.STRING);
		FeatureParam java_vm_version = new FeatureParam("java_vm_version", 1,
				EnvironmentFeatureUtility::getVMVersion, DiagParameterType.STRING);
		FeatureParam java_bootstrap_classpath = new FeatureParam("java_bootstrap_classpath", 1,
				EnvironmentFeatureUtility::getBootstrapClasspath, DiagParameterType.STRING);
		FeatureParam java_classpath = new FeatureParam("java_classpath", 1,
				EnvironmentFeatureUtility::getClasspath, DiagParameterType.STRING);
		FeatureParam java_home = new FeatureParam("java_home", 1,
				EnvironmentFeatureUtility::getJavaHome, DiagParameterType.STRING);


		// Each declared parameter is added exactly once, in declaration order, and that order is
		// what getParameters returns; a new parameter needs both a declaration and an add call
		// here, or the lookup methods will not find it.
		List<FeatureParam> params = new ArrayList<FeatureParam>();
		params.add(cpu_usage);
		params.add(ram_usage);
		params.add(cpu_model);
		params.add(ram_size);
		params.add(os_version);
		params.add(cpu_uptime);
		params.add(user_home);
		params.add(java_available_processors);
		params.add(java_heap_usage);
		params.add(java_heap_max);
		params.add(java_nonheap_usage);
		params.add(java_nonheap_max);
		params.add(thread_count);
		params.add(java_peak_thread_count_reached);
		params.add(java_thread_count_by_state);
		params.add(middleware_thread_info);
        params.add(java_classes_load_count);
		params.add(java_vm_name);
		params.add(java_vm_vendor);
		params.add(java_vm_version);
		params.add(java_bootstrap_classpath);
		params.add(java_classpath);
		params.add(java_home);

		return params;
	}

	/**
	 * Always empty here, so getCriteraForRecalibration and getCriteria return a list with no
	 * entries.
	 */
	private static List<DiagnosisRecalibrationCriteria> constructCriteria() {
		return new ArrayList<DiagnosisRecalibrationCriteria>();
	}
}
