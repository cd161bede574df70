/*
 * Reads host and JVM metrics on demand and returns each one as a String. When a read throws, the
 * method logs the failure and returns a DiagnosisException object built from the error message.
 * Hardware figures (system CPU load, available and total memory, processor identifier) come from
 * one OSHI SystemInfo. Heap, non-heap, thread, uptime, VM, classpath, OS and class-loading data
 * come from platform MXBeans held in static fields, and the rest reads Runtime and system
 * properties. The methods take no arguments and do not call each other, and byte figures are
 * scaled to mebibytes with FACTOR_MB.
 */
package com.solvavo.middleware.diagnosis.feature.utility;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.DiagnosisException;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oshi.SystemInfo;

/**
 * Every public method catches Exception, so failures reach the caller as a returned
 * DiagnosisException and never as a thrown one.
 */
public final class EnvironmentFeatureUtility {
    private static final Logger LOGGER = DiagnosisLogger.getInstance();

    /**
     * One SystemInfo is kept for the class's lifetime; the MXBeans below are the platform
     * instances from ManagementFactory.
     */
    private static SystemInfo systemInfo = new SystemInfo();
    private static MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private static ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private static RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    private static OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    private static ClassLoadingMXBean classBean = ManagementFactory.getClassLoadingMXBean();


    /**
     * Cancels one of the two multiplications by 100 in getCPUUsage, leaving a single factor of
     * 100.
     */
    private static final int FACTOR_HUNDRED = 100;
    private static final int FACTOR_MB= 1024*1024;
    /**
     * Nanoseconds in one minute: 10^9 times 60 gives 60,000,000,000.
     */
    private static final long FACTOR_MINUTES = 1000000000L*60;

    public static Object getCPUUsage(){
        try {
            // OSHI reports this load as a fraction from 0 to 1 over the interval between processor
            // tick samples.
            double usage = systemInfo.getHardware().getProcessor().getSystemCpuLoadBetweenTicks();
            // usage * 100 * 100 / 100 equals usage * 100, turning the fraction into a percentage:
            // 0.25 becomes 25.0.
            usage = usage*100*100/FACTOR_HUNDRED;
            return String.valueOf(usage);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching CPU usage");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching CPU usage");
        }
    }
    public static Object getRAMUsage(){
        try {
            // OSHI's available memory, the amount free for use, not the amount in use.
            long ramUsage = systemInfo.getHardware().getMemory().getAvailable();
            // ramUsage / FACTOR_MB is long division, so the fraction is dropped before the result
            // widens to double: 1,600,000,000 bytes gives 1525.0, not 1525.88.
            double usageMB = ramUsage/FACTOR_MB;
            return String.valueOf(usageMB);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching RAM usage");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching RAM usage");
        }
    }

    public static Object getCPUModel(){
        try {
            return systemInfo.getHardware().getProcessor().getIdentifier();
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching CPU model");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching CPU model");
        }
    }
    public static Object getRAMSize(){
        try {
            long ramSize = systemInfo.getHardware().getMemory().getTotal();
            // Uses the same long division as getRAMUsage, so total memory comes out in whole
            // mebibytes with .0 appended, e.g. 17,179,869,184 bytes gives 16384.0.
            double sizeMB = ramSize/FACTOR_MB;
            return String.valueOf(sizeMB);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching RAM size");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching RAM size");
        }
    }

    public static Object getJavaHeapUsage(){
        try {
            // Assigning to a double first makes the division below floating-point, so fractions
            // are kept: 268,435,456 bytes gives 256.0 and 100,000,000 gives about 95.367.
            double heapUsage = memoryBean.getHeapMemoryUsage().getUsed();
            double heapUsageMB = heapUsage/FACTOR_MB;
            return String.valueOf(heapUsageMB);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching java_heap_usage");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching java_heap_usage");
        }
    }
    public static Object getMaxJavaHeap(){
        try {
            // MemoryUsage.getMax returns -1 when no maximum is defined, which comes out here as
            // -9.5367431640625E-7.
            double maxHeap = memoryBean.getHeapMemoryUsage().getMax();
            double maxHeapMB = maxHeap/FACTOR_MB;
            return String.valueOf(maxHeapMB);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching java_heap_usage");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching java_heap_usage");
        }
    }

    public static Object getJavaNonHeapUsage(){
        try {
            double nonHeapUsage = memoryBean.getNonHeapMemoryUsage().getUsed();
            double nonHeapMB = nonHeapUsage/FACTOR_MB;
            return String.valueOf(nonHeapMB);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching java_heap_usage");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching java_heap_usage");
        }
    }

    public static Object getJavaMaxNonHeap(){
        try {
            // When the non-heap area has no defined maximum, getMax is -1 and the result is
            // -9.5367431640625E-7.
            double maxNonHeap = memoryBean.getNonHeapMemoryUsage().getMax();
            double maxnonHeapMB = maxNonHeap/FACTOR_MB;
            return String.valueOf(maxnonHeapMB);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching java_heap_usage");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching java_heap_usage");
        }
    }

    public static Object getThreadCount(){
        try {
            // Counts live threads, daemon and non-daemon, at the moment of the call.
            int threadCount = threadBean.getThreadCount();
            return String.valueOf(threadCount);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching thread_count");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching thread_count");
        }
    }
    public static Object getPeakThreadCount(){
        try {
            // Highest live thread count since the JVM started or since the peak was last reset.
            int threadCount = threadBean.getPeakThreadCount();
            return String.valueOf(threadCount);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching peak_thread_count");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching peak_thread_count");
        }
    }

    public static Object getThreadCountByState(){
        try{
            int runnable=0, blocked=0, timed_waiting=0, waiting=0,terminated=0;
            // The ids are taken once and each is then looked up separately, so the counts describe
            // a set of threads that can change during the loop.
            long[] threadIds = threadBean.getAllThreadIds();
            for(long threadId : threadIds) {

                // getThreadInfo returns null for a thread that has ended since the ids were read;
                // the dereference then throws, and the catch returns a DiagnosisException instead
                // of counts.
                Thread.State state = threadBean.getThreadInfo(threadId).getThreadState();

                switch(state) {
                    case RUNNABLE:
                        runnable++;
                        break;
                    case BLOCKED:
                        blocked++;
                        break;
                    case TIMED_WAITING:
                        timed_waiting++;
                        break;
                    case WAITING:
                        waiting++;
                        break;
                    case TERMINATED:
                        terminated++;
                        break;
                    // NEW threads land here and are not counted, so the five totals can sum to
                    // less than the number of ids.
                    default:
                }
            }
            // The output labels TIMED_WAITING as Timer_Waiting, e.g. " Runnable : 12 Blocked : 0
            // Timer_Waiting : 5 Waiting : 8 Terminated : 0".
            String threadCount = " Runnable : "+runnable+" Blocked : "+blocked+ " Timer_Waiting : "+
                    timed_waiting+" Waiting : "+waiting+" Terminated : "+terminated;

            return threadCount;
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error fetching threadCount info, check for security manager permissions");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching threadCount info, check for security manager permissions");
        }
    }

    public static Object getMiddlewareThreadsInfo(){
        // Created before the try, so it is empty when no thread name matches.
        Map<String, String> middlewareThreads = new HashMap<>();
        try{
            long[] threadIds = threadBean.getAllThreadIds();
            for(long threadId : threadIds) {
                ThreadInfo threadInfo = threadBean.getThreadInfo(threadId);
                String threadName = threadInfo.getThreadName();
                // Only threads whose names start with one of these four prefixes are reported, and
                // matching is case-sensitive.
                if (threadName.startsWith("KONY-SERVER") || threadName.startsWith("KONY-METRICS") ||
                        threadName.startsWith("KONY-FABRIC") || threadName.startsWith("KonyFabric")) {
                    String threadData = " ThreadState : " + threadInfo.getThreadState().toString() + " ThreadID : " + threadInfo.getThreadId();
                    // Keyed by thread name, so threads that share a name overwrite each other and
                    // only the last one seen remains.
                    middlewareThreads.put(threadName, threadData);
                }
            }
            // HashMap.toString gives entries such as {name= ThreadState : RUNNABLE ThreadID : 42}
            // in no fixed order, or {} when nothing matched.
            return middlewareThreads.toString();
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error fetching thread info, check for security manager permissions");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching thread info, check for security manager permissions");
        }
    }

    public static Object getCPUUpTime(){
        try {
            // This is the JVM uptime, converted from milliseconds to nanoseconds, and is divided
            // into minutes, e.g. 120,000,000,000 ns gives 2.0.
            double upTime = TimeUnit.MILLISECONDS.toNanos(runtimeBean.getUptime());
            double upTimeHRS = upTime/FACTOR_MINUTES;
            return String.valueOf(upTimeHRS);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error fetching CPU uptime");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching CPU uptime");
        }

    }

    public static Object getVMName(){
        try{
            // The VM name, vendor and version here and below come straight from the runtime MXBean
            // and are returned unchanged.
            return runtimeBean.getVmName();
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error fetching vm name");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching vm name");
        }
    }
    public static Object getVMVendor(){
        try{
            return runtimeBean.getVmVendor();
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error fetching vm vendor");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching vm vendor");
        }
    }
    public static Object getVMVersion(){
        try{
            return runtimeBean.getVmVersion();
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error fetching vm version");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching vm version");
        }
    }
    public static Object getBootstrapClasspath(){
        try{
            // getBootClassPath throws UnsupportedOperationException on JVMs without a boot class
            // path, and the catch turns that into a DiagnosisException.
            return runtimeBean.getBootClassPath();
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error fetching java bootstrap classpath");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching java bootstrap classpath");
        }
    }
    public static Object getClasspath(){
        try{
            return runtimeBean.getClassPath();
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error fetching java classpath");
            return new DiagnosisException(e.getMessage() +
                    "Error fetching java classpath");
        }
    }
    public static Object getOSVersion() {
        try{
            // Returns the operating system version exactly as the platform MXBean reports it.
            return osBean.getVersion();
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error getting OS version", e);
            return new DiagnosisException(e.getMessage() +
                    "Error getting OS version");
        }
    }
    public static Object getLoadedClassesCount() {
        try{
            // Counts the classes loaded at this moment, not the total ever loaded.
            int classesLoaded = classBean.getLoadedClassCount();
            return String.valueOf(classesLoaded);
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error getting loaded classes count", e);
            return new DiagnosisException(e.getMessage() +
                    "Error getting loaded classes count");
        }
    }

    public static Object getAvailableProcessorsForJava() {
        try{
            // Counts the processors available to this JVM, which can be fewer than the machine has
            // and can change between calls.
            int procAvailable = Runtime.getRuntime().availableProcessors();
            return String.valueOf(procAvailable);
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error getting available processors for java", e);
            return new DiagnosisException(e.getMessage() +
                    "Error getting available processors for java");
        }
    }
    public static Object getUserHomeDir() {
        try{
            // System.getProperty returns null for an unset key and throws SecurityException when a
            // security manager denies access; the catch turns the latter into a
            // DiagnosisException.
            return System.getProperty("user.home");
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error getting user home directory", e);
            return new DiagnosisException(e.getMessage() +
                    "Error getting user home directory");
        }
    }
    public static Object getJavaHome() {
        try{
            // Works the same way as getUserHomeDir, reading the java.home property instead.
            return System.getProperty("java.home");
        }
        catch (Exception e){
            LOGGER.E().errorLog(Logger.T, "Error getting java home", e);
            return new DiagnosisException(e.getMessage() +
                    "Error getting java home");
        }
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private EnvironmentFeatureUtility() { }
}
