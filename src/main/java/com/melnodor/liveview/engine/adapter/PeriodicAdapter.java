/*
 * Input adapter whose runnable sends one tuple holding System.nanoTime() on its single output port
 * and then sleeps for periodMS, repeating until the runnable is told to stop. The period is set at
 * typecheck from a named system property, defaulting to 1000 ms, and incoming tuples are ignored.
 */
package com.melnodor.liveview.engine.adapter;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.Util;

import org.slf4j.Logger;

/**
 * Emits a heartbeat tuple periodically, defaulting to every 1s.
 * 
 */
public class PeriodicAdapter extends InputAdapter implements Parameterizable, Runnable
{
	private Logger logger;
	public static final long serialVersionUID = 1366887061891L;
	private int periodMS;
	private String systemPropertyName;
	private Schema outputSchema;
	private String displayName = "Periodic Adapter";

	public PeriodicAdapter()
	{
		logger = getLogger();
		setPortHints(1, 1);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());		
	}

	@Override
	public void typecheck() throws TypecheckException
	{
		try {
			// The schema has a single long field, which run fills at index 0.
			outputSchema = ExprUtil.parseSchema("(nanoTime long)");
		} catch (SSQLException e) {
			throw new TypecheckException(e);
		}
		setOutputSchema(0, outputSchema);
		
		String propName = getSystemPropertyName();
		String propString = "1000";
		if (propName != null) {
			// Single quotes are stripped and the name is lowercased before lookup, so a quoted
			// entry such as 'My.Rate' reads the property my.rate.
			propName = propName.replaceAll("'","");
			propString = Util.getSystemProperty(propName.toLowerCase(),"1000");
		}
		// A non-numeric property value makes parseInt throw NumberFormatException out of
		// typecheck.
		periodMS = Integer.parseInt(propString);
		
		// Require exactly one input port.
		this.requireInputPortCount(1);
	}

	@Override
	public void init() throws StreamBaseException
	{
		super.init();
		outputSchema = getOutputSchema(0);
		registerRunnable(this, true); // Set mayBlock to true because we use sleep().
	}
	
	@Override
	public void shutdown()
	{
	}
	
	@Override
	public void processTuple(int port, Tuple tuple)
	{
	}

	@Override
	public void run()
	{
		// One tuple is created once and refilled on each pass rather than allocated per send.
		Tuple tuple = outputSchema.createTuple();
		while (shouldRun())
		{		
			try {
				tuple.setLong(0, System.nanoTime());
				sendOutput(0, tuple);
			} catch (Exception e) {
				logger.warn("Exception from Aggregate start", e);
			}
			try {
				// An interrupt only cuts this sleep short; the loop goes on while shouldRun is
				// true.
				Thread.sleep(periodMS);
			} catch (InterruptedException e) {
			}
		}
		
	}

	public void setPeriodMS(int periodMS)
	{
		this.periodMS = periodMS;
	}

	public int getPeriodMS()
	{
		return periodMS;
	}

	public void setSystemPropertyName(String systemPropertyName)
	{
		this.systemPropertyName = systemPropertyName;
	}

	public String getSystemPropertyName()
	{
		return systemPropertyName;
	}

}
