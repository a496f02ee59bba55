package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper class for measuring the time between mutiple start and done calls.
 * 
 * This class supports matching start and done
 * calls with a unique key. This allows measuring timing on code
 * paths that spans multiple methods.
 * 
 * Writing log messages is expensive. This class accumulates information
 * about the timings and only writes log messages over a 1 second interval.
 *
 */
public class TimingCaliper {
	
	/**
	 * All maps are keyed by event key and are plain HashMaps, so one instance should be used from
	 * a single thread.
	 */
	private Map<String, Long> lastReport = new HashMap<String, Long>();
	private Map<String, Long> cumDuration = new HashMap<String, Long>();
	private Map<String, Long> count = new HashMap<String, Long>();
	private Map<String, Long> max = new HashMap<String, Long>();
	private Map<String, Long> min = new HashMap<String, Long>();
	private Map<String, Long> start = new HashMap<String, Long>();
	
	private final long reportTimeMS = 1000;
	private final String name;
	private Logger logger;
	
	public TimingCaliper(String name){
		this.name = name;
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Start a timing event
	 * @param key A unique name for the event.
	 */
	public void start(String key){
		start.put(key, System.nanoTime());
		// The count rises on start, not done, so starts without a matching done still count toward
		// the average.
		Long c = count.get(key);
		if (c == null)
			count.put(key, 1L);
		else
			count.put(key, c+1L);
	}
	
	/**
	 * Mark the end of a timing event
	 * @param key
	 */
	public void done(String key){
		Long myStart = start.get(key);
		// A done with no recorded start is only warned about; no statistics change.
		if (myStart == null){
			logger.warn(Msg.format("{0}: done called with unknown key {1}", name, key));
			return;
		}
		
		long now = System.nanoTime();
		long duration = now - myStart;
		
		Long cd = cumDuration.get(key);
		if (cd == null)
			cumDuration.put(key, duration);
		else
			cumDuration.put(key, cumDuration.get(key) + duration);

		Long ma = max.get(key);
		if (ma == null)
			max.put(key, duration);
		else{
			if (duration > ma)
				max.put(key, duration);
		}
		
		Long mi = min.get(key);
		if (mi == null)
			min.put(key, duration);
		else{
			if (duration < mi)
				min.put(key, duration);
		}
		
		Long lr = lastReport.get(key);
		// The first done for a key only records the report time, so its report comes on a later
		// done.
		if (lr == null)
			lastReport.put(key, now);
		else{
		
			start.remove(key);
			
			// Report at most once per second (nanoseconds)
			if (now - lr > 1000000000) {

				// The durations are in nanoseconds and are divided by 1000 for microseconds. For
				// example, 5,000,000 ns over 10 events gives avguS 500.
				logger.info(Msg.format("{0}:{1} avguS: {2} maxuS: {3} minuS: {4} count: {5}", name, key,
						cumDuration.get(key) / count.get(key) / 1000,
						max.get(key)/1000, min.get(key)/1000, count.get(key)));

				lastReport.put(key, now);
				
				reset(key);
				
			}
		}
		
	}
	
	private void reset(String key){
		// After a report, min restarts at Long.MAX_VALUE and max at 0, so the next duration sets
		// both.
		cumDuration.put(key, 0L);
		count.put(key, 0L);
		max.put(key, 0L);
		min.put(key, Long.MAX_VALUE);
	}

}
