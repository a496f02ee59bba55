/*
 * Pass-through output adapter that copies OS and JVM statistics from incoming tuples into the
 * LVNodeInfo table of the running LiveView server, then forwards each tuple unchanged on port 0.
 * On the first tuple it looks up the server bean, retrying on later tuples until waitForLVBeanMS
 * has passed since construction, and inserts static rows once: cores, memory, OS, JVM version,
 * home and max heap. On each later tuple it upserts per-collector GC rows and the current heap,
 * using lastValues to skip values that have not changed. If the bean cannot be obtained, dead is
 * set and later tuples are dropped without output.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.liveview.engine.function.OSBeans;
import com.melnodor.liveview.server.core.Catalog;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/** A custom LiveView operator that updates a table. */
public class LVSystemInfoTable extends OutputAdapter implements Parameterizable {

    public static final long serialVersionUID = 1565088849414L;
    private String displayName = "LVSystemInfoTable";
    LiveViewServer liveViewServer = null;
    ClusterTable clusterTable = null;
    private Logger logger;
    /**
     * Keys are "GCC" plus the collector name for the last count, "GCV" plus the name for the last
     * time, and "heap" for the last used heap in MiB.
     */
    HashMap<String,Long> lastValues = new HashMap<String, Long>();
    /**
     * Set once the server lookup has failed for good and never cleared afterwards.
     */
    private boolean dead=false;
    private final String timeField="time";
    private final String LVNODEINFO = "LVNodeInfo";
    private final String RunningField="Running";
    private final String ClientCountField="ClientCount";
    private final String dequeueClientCountField="dequeueClientCount";
    private final String totalNumberThreadsField="totalNumberThreads";
    private final String totalMemoryField="totalMemory";
    private final String freeMemoryField="freeMemory";
    private final String maxMemoryField="maxMemory";
    private final String usedMemoryField="usedMemory";
    private final String gcCollectorsField="gcCollectors";
    private final String GCnameField="name";
    private final String GCCountField="count";
    private final String GCTimeField="timeMS";
    private final String MyIsAzulField = "MyIsAzul";
    private final String MyIsReadyField = "MyIsReady";
    /**
     * Grace period in milliseconds, default 60000, taken from the system property
     * liveview.lvsysteminfotable.wait.lv.ms.
     */
    private int waitForLVBeanMS = Util.getIntSystemProperty("liveview.lvsysteminfotable.wait.lv.ms", 60000);

    /**
     * Start of the grace period for the server lookup.
     */
    private final long loadTime;
    
    /**
     * Class constructor.
     */
    public LVSystemInfoTable() {
      super();
      setPortHints(1,1);
      this.setDisplayName(displayName);
      this.setShortDisplayName(this.getClass().getSimpleName());
      logger = getLogger();
      loadTime = System.currentTimeMillis();
    }
    
    public void typecheck() throws TypecheckException {
      this.requireInputPortCount(1);
      this.setOutputSchema(0, this.getInputSchema(0));
    }
    
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
      if (dead) return;
      
      if (liveViewServer == null) 
      {
        try {
          liveViewServer = SpringUtil.getLiveViewServer();
        } 
        catch (Exception e) {
          // Keep retrying until the wait period since load has passed
          if ((System.currentTimeMillis() - loadTime) < waitForLVBeanMS) {
            // Inside the grace window the tuple is neither written nor forwarded, and the lookup
            // repeats on the next tuple; with the default of 60000, a failure 10 s after load
            // simply returns.
            return;
          } else {
            logger.warn(String.format("Got exception while trying to get LiveView Server bean: %s", e.getMessage(), e) );
          }
        }

        // Reached after an exception once the grace period has expired, or when the lookup
        // returned null; either way the operator stops for good.
        if (liveViewServer == null) {
          dead = true;
          logger.warn(String.format("Failed to get LiveView Server bean - %s will not be updated with OS or JVM info", LVNODEINFO));
          return;
        }

        Integer MB = OSBeans.getTotalMemoryMB();
        Integer cores = OSBeans.getNumberOfCores();

        Catalog cat = liveViewServer.getCatalog();

        // The cast expects the catalog's LVNodeInfo table to be a ClusterTable; the rows below use
        // insert because this block runs only on the tuple where the lookup succeeds.
        clusterTable = (ClusterTable)cat.getTable(LVNODEINFO);

        clusterTable.insert( (new ClusterTable.ClusterInfo("System","Cores",null)).value(cores.toString()));
        clusterTable.insert( (new ClusterTable.ClusterInfo("System","Memory (MiB)",null)).value(MB.toString()));

        clusterTable.insert( (new ClusterTable.ClusterInfo("System","OS","Version")).value(System.getProperty("os.name")).info(System.getProperty("os.version")));

        clusterTable.insert( (new ClusterTable.ClusterInfo("JVM","Version",null)).value(System.getProperty("java.version")).info(System.getProperty("java.vendor")));
        clusterTable.insert( (new ClusterTable.ClusterInfo("JVM","Home",null)).value(System.getProperty("java.home")));
        // Converts bytes to MiB by dividing twice by 1024 with long division; 4294967296 bytes
        // gives 4096.
        clusterTable.insert( (new ClusterTable.ClusterInfo("JVM","Heap","Max (MiB)")).value(Long.toString(tuple.getLong(this.maxMemoryField)/1024/1024)));
      }

      List<?> gcs = tuple.getList(gcCollectorsField);
      Iterator<?> it = gcs.iterator();

      while (it.hasNext())
      {
        Tuple t = (Tuple) it.next();
        String name = t.getString(GCnameField);
        Long count  = t.getLong(GCCountField);
        String countkey = String.format("GCC%s", name);

        Long lv = lastValues.get(countkey);
        // A collector seen for the first time (null entry) is always written; an unchanged count
        // skips the upsert.
        boolean changed = ((lv==null) || (!lv.equals(count)));
        if (changed) 
        {
          String valuekey = String.format("GCV%s", name);
          Long prevTime = lastValues.get(valuekey);
          if (prevTime == null) 
          {
            prevTime = (long) 0;
          }
          Long thisTime = t.getLong(GCTimeField);

          // One row per collector, keyed JVM/Heap/name, with the cumulative GC time in ms as value
          // and the collection count as info; upsert overwrites the earlier row.
          clusterTable.upsert( (new ClusterTable.ClusterInfo("JVM","Heap",name)).value(Long.toString(thisTime)).info(Long.toString(count)));
          lastValues.put(countkey,  count);
          lastValues.put(valuekey,  thisTime);
       }
      }

      Long lastHeap = lastValues.get("heap");
      // Integer MiB, so changes under 1 MiB trigger no write; 104857600 bytes and 105000000 bytes
      // both give 100.
      Long thisHeap = tuple.getLong(usedMemoryField)/1024/1024;

      if ((lastHeap==null)||(!lastHeap.equals(thisHeap)))
      {
        clusterTable.upsert( (new ClusterTable.ClusterInfo("JVM","Heap","Current (MiB)")).value(Long.toString(thisHeap)));
        lastValues.put("heap", thisHeap);
      }      

      // Forwarded only after the table updates, and only on calls that get past the lookup.
      this.sendOutput(0,tuple);
    }


    /**
     * This function is called when the operator is preparing to be run.
     */
    @Override
    public void init() throws StreamBaseException
    {
      // Call the base class init function.
      super.init();
    }

    /**
     * This function is called before the application terminates.
     */
    @Override
    public void shutdown()
    {

    }
}
