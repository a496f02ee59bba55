/*
 * Base class for input adapters that pace their output to a target number of rows per second. A
 * subclass sets the rate, calls reset before a run and advances rowCount itself for each row,
 * because nothing here increments it. It then calls throttling, which compares rows sent against
 * elapsed time and sleeps when ahead. init creates the logger that throttling uses, so init must
 * run before any throttled emission.
 */
package com.melnodor.liveview.engine.stackrw;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ThrottledInputAdapter extends InputAdapter implements Parameterizable, Runnable {

	/**
	 * Should update this when the serialized fields change
	 */
	public static final long serialVersionUID = 1312592665978L;

	/**
	 * Log level for this operator.
	 */
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	/**
	 * The logger that gets used to write stuff to the SB log
	 */
	private Logger logger = null;

	protected long rowCount = 0;
	/**
	 * Rows written off after a large shortfall; they are added to rowCount in later checks so the
	 * adapter does not try to catch up on them.
	 */
	long fallenBehind = 0;
	long startTime = 0;

	private static final long THOUSAND = 1000;
	private static final long MILLION = 1000000;
	private static final long FALL_BEHIND_THRESHOLD = 10000;

	/**
	 * Target rows per second; zero or negative disables throttling, because reset then leaves
	 * startTime at 0 and throttling skips all work.
	 */
	private int _rate;

	protected int getRate() {
		return _rate;
	}

	protected void setRate(int inRate) {
		_rate = inRate;
	}

	protected void reset() {
		rowCount = 0;
		fallenBehind = 0;
		startTime = 0;
		if (_rate > 0)
			startTime = System.nanoTime();
	}

	protected void throttling() {
		// check every tenth of the rate, at least every row
		if ((_rate > 0) && ((rowCount % Math.max(1, _rate / 10)) == 0)) {
			long now = System.nanoTime();
			long elapsedMS = ((now - startTime) / MILLION);
			// Example: rate 1000 and 2000ms elapsed give expectCount 2000; with rowCount 2500 and
			// fallenBehind 0, amountAhead is 500, so the adapter sleeps 500*1000/1000 = 500ms.
			long expectCount = ((elapsedMS * _rate) / THOUSAND);
			long amountAhead = (rowCount + fallenBehind - expectCount);
			if (logger.isDebugEnabled()) {
				logger.debug(MessageFormat.format("Elapsed: {0}ms, Rate: {1}, ExpectedCount: {2}, rowCount: {3}, fallenBehind: {4}, amountAhead: {5}", elapsedMS, _rate, expectCount, rowCount, fallenBehind, amountAhead));
			}
			if (amountAhead > 0) {
				try {
					long sleepMilli = ((amountAhead * THOUSAND) / _rate);
					if (logger.isDebugEnabled()) {
						logger.debug(MessageFormat.format("Sleeping {0}ms", sleepMilli));
					}
					Thread.sleep(sleepMilli);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the row proceeds without the remaining
					// delay.
					Thread.currentThread().interrupt();
				}
			} else if (((-1) * amountAhead) > FALL_BEHIND_THRESHOLD) {
				fallenBehind += ((-1) * amountAhead);
				logger.warn(MessageFormat.format("Reader {0} has fallen behind by {1} messages", getName(), fallenBehind));
			}
		}
	}

	/**
	 * returns a Logger.
	 * 
	 * @param logLevel
	 *            the desired Operator.LogLevel
	 * @return an org.slf4j.Logger
	 */
	public Logger getLogger(Operator.LogLevel logLevel) {
		final Logger logger = LoggerFactory.getLogger(this.getName());
		int configuredLevel = ClientProperties.Logging.LOG_LEVEL;
		// The client level is clamped to -2..3 before the switch, so the default branch cannot be
		// reached and level is always 1 to 5; configured 0, for example, maps to rank 3.
		if (configuredLevel < -2) {
			configuredLevel = -2;
		} else if (configuredLevel > 3) {
			configuredLevel = 3;
		}
		// translate the configured client log level into a rank comparable with the operator log level ordinal
		int level = 0;
		switch (configuredLevel) {
		case -2:
			level = 1;
			break;
		case -1:
			level = 2;
			break;
		case 0:
			level = 3;
			break;
		case 1:
			level = 4;
			break;
		case 2:
			level = 4;
			break;
		case 3:
			level = 5;
			break;
		default:
			break;
		}
		try {
			// The requested operator level is applied only when the mapped client rank is below
			// its ordinal. Otherwise the logger keeps the client setting, and a failure only logs
			// a warning.
			if (level < logLevel.ordinal()) {
				setLogLevel(logger, logLevel);
			}
		} catch (StreamBaseException e) {
			logger.warn(String.format("Could not set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", logLevel));
		}
		return logger;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melnodor.sb.adapter.InputAdapter#init()
	 */
	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Assigned here because throttling dereferences logger without a null check.
		this.logger = getLogger(logLevel);
	}

}
