/*
 * Wraps one DynAggregateAccumulator as an operator shared object and hands it out through
 * getValue. Starting, resuming and suspending do nothing, and shutdown resets the accumulator
 * while holding its lock.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;

/**
 * The SharedAccumulator class is a helper class
 * for having a shared aggregate accumulator between multiple threads.
 */
public class SharedAccumulator implements Operator.SharedObject{
	
	/**
	 * The same instance is returned by every getValue call, and it is the one that shutdown
	 * resets.
	 */
	private final DynAggregateAccumulator aggAcc;
	
	public SharedAccumulator(DynAggregateAccumulator aggAcc){
		this.aggAcc = aggAcc;
	}

	@Override
	public void startObject() throws StreamBaseException {
		
	}

	@Override
	public void resumeObject() throws StreamBaseException {
		
	}

	@Override
	public void suspendObject() throws StreamBaseException {
		
	}

	@Override
	public void shutdownObject() throws StreamBaseException {
		aggAcc.lock();
		aggAcc.reset();
		aggAcc.unlock();
	}
	
	public DynAggregateAccumulator getValue(){
		return aggAcc;
	}
	
}
