package com.melnodor.liveview.engine.function;

import com.melnodor.sb.util.Util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;

/**
 * Functions whose implementation depends on operating system specific
 * Beans.
 */
public class OSBeans {
    
    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean ENABLE_AUTO_SCALE =
        Util.getBooleanSystemProperty("liveview.config.autoscale", true);

    
    // If defined, then override with this number
    private static final String SET_SBAR_PARALLEL_LIMIT =
            "liveview.sbar.parallel.limit";
    private static final String SET_ADDCONTAINER_PARALLEL_LIMIT =
            "liveview.load.parallel.limit";

    /**
     * These per-thread divisors must be nonzero, or the auto-scale paths throw
     * ArithmeticException.
     */
    private static final int NUM_CORES_PER_SBARGEN =
            Util.getIntSystemProperty("liveview.cores.per.sbargen", 4);
    private static final int NUM_CORES_PER_ADDCONTAINER =
            Util.getIntSystemProperty("liveview.cores.per.addcontainer", 2);
    
    private static final int GB_PER_SBARGEN = Util.getIntSystemProperty("liveview.gb.per.sbargen", 2);
    private static final int GB_PER_ADDCONTAINER = Util.getIntSystemProperty("liveview.gb.per.addcontainer", 2);

    /**Get total physical memory size in MB. @return total physical memory size in megabytes,
     * or 0 for errors or when the physical memory size is not available.
     */
    public static int getTotalMemoryMB() {
        // Reflection keeps this working on JVMs without com.sun.management. Failure to find the
        // class or method, or to invoke it, gives 0.
        Class<?> clazz = null;
        
        try {
            clazz = Class.forName("com.sun.management.OperatingSystemMXBean");    
        } catch (Throwable e) {
        }
        
        if (clazz == null) {
            return 0;
        }
        
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean == null) {
            return 0;
        }
        
        Method method; 
        Object memorySize = null;
        // Not sure getTotalPhysicalMemorySize is available, so retrieve method
        try {
            method = clazz.getMethod("getTotalPhysicalMemorySize");
        } catch (Throwable e) {
            return 0;
        }
        
        // Call method if it was found
        try {
            memorySize = method.invoke(osBean);
        } catch (Throwable e) {
        }
        
        int totalMB;
        if (memorySize != null)  {
            // invoke boxes the long result. For example, 17179869184 bytes gives 16384 MB.
            long totalBytes = (Long) memorySize;
            totalMB = (int) (totalBytes/(1024*1024));
        } else {
            totalMB = 0;
        }
        
        return totalMB;
    }
    
    public static String getJVMVendor() {
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        String vendor = runtimeBean.getVmVendor();
        return vendor;
    }
    
    /**Get the platform's number of cores. Will be limited by any CPU resource qualification, such as when the JVM
     * is running in a virtual machine and is only allowed access to a percent of the CPUs.
     * @return the number of cores available.
     */
    public static int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }
    
    /** 
     * Get the JVM's max heap size in MB
     * @return the max heap size in MB (integer division)
     */
    public static int getMaxHeapSizeMB() {
        long bytes = Runtime.getRuntime().maxMemory();
        int MB = (int) (bytes/(1024*1024));
        return MB;
    }
    
    public static int getLoadParallelism() {
        // An explicit limit wins even when auto-scaling is off.
        if (Util.getSystemProperty(SET_ADDCONTAINER_PARALLEL_LIMIT) != null) {
            return Util.getIntSystemProperty(SET_ADDCONTAINER_PARALLEL_LIMIT, 1);
        }
        int numLoadThreads = 1;
        if (ENABLE_AUTO_SCALE) {
            int numCores = Runtime.getRuntime().availableProcessors();
            int heapSize = getMaxHeapSizeMB();
            // Integer division: a 3584 MB heap counts as 3 GB, and anything under 1024 MB as 0.
            int heapSizeGB = heapSize / 1024;
            // The smaller of the core and heap limits, never below 1. Example: 16 cores and an
            // 8192 MB heap give min(16/2, 8/2) = 4 load threads. A heap under 1 GB limits to 1.
            numLoadThreads = Math.max(1, numCores/NUM_CORES_PER_ADDCONTAINER);
            int numLoadByMem = Math.max(1, heapSizeGB/GB_PER_ADDCONTAINER);
            numLoadThreads = Math.min(numLoadThreads,numLoadByMem);
        }
        return numLoadThreads;
    }

    /** Compute the number of threads used for SBar generation
     */
    public static int getCompileParallelism() {
        if (Util.getSystemProperty(SET_SBAR_PARALLEL_LIMIT) != null) {
            return Util.getIntSystemProperty(SET_SBAR_PARALLEL_LIMIT, 1);
        }
        int numSBarThreads = 1;
        if (ENABLE_AUTO_SCALE) {
            int numCores = Runtime.getRuntime().availableProcessors();
            int heapSize = getMaxHeapSizeMB();
            int heapSizeGB = heapSize / 1024;
            // Same rule with 4 cores and 2 GB per thread by default: 16 cores and an 8 GB heap
            // give min(4, 4) = 4.
            numSBarThreads = Math.max(1, numCores/NUM_CORES_PER_SBARGEN);
            int numsbarByMem = Math.max(1, heapSizeGB/GB_PER_SBARGEN);
            numSBarThreads = Math.min(numSBarThreads,numsbarByMem);
        }
        return numSBarThreads;        
    }

}
