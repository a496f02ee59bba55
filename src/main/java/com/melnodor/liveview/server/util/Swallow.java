package com.melnodor.liveview.server.util;

import java.util.Optional;

/**
 * A simple utility class that has methods that automatically catch anything thrown by
 * a supplier or runnable passed in whose method signature throws Exception.
 */
public class Swallow {
	
	/**
	 * A specific {@link java.util.function.Supplier} that can throw an {@link Exception}
	 *
	 * @param <T> The same as {@link java.util.function.Supplier} with {@link #get()} throwing an {@link Exception}
	 */
	@FunctionalInterface
	public static interface ExSupplier<T> {
		public T get() throws Exception;
	}
	
	/**
	 * A specific {@link Runnable} that can throw an {@link Exception}
	 */
	@FunctionalInterface
	public static interface ExRunnable {
		public void run() throws Exception;
	}
	
	/**
	 * Catches Throwable, so Errors are swallowed too, unlike the public exception variants.
	 */
	private static<T> Optional<T> throwable(ExSupplier<T> supl) {
		try {
			return Optional.of(supl.get());
		} catch (Throwable e) {
			return Optional.empty();
		}
	}
	
	/**
	 * Makes an {@link Optional} from the {@link ExSupplier#get()} of the parameter, swallowing any thrown
	 * {@link Exception}
	 * @param supl The supplier whose {@link ExSupplier#get()} is used to make the optional from
	 * @return If an exception was thrown the optional will be {@link Optional#empty() empty} otherwise
	 * it will {@link Optional#of(Object) contain} the object that was supplied
	 * @param <T> The type that the optional contains
	 */
	public static<T> Optional<T> exception(ExSupplier<T> supl) {
		// A null result makes Optional.of throw NullPointerException, which is caught, so a null
		// supply and a failure both give empty.
		try {
			return Optional.of(supl.get());
		} catch (Exception e) {
			return Optional.empty();
		}
	}
	
	/**
	 * Catches Throwable, so Errors also make this return false.
	 */
	private static boolean throwable(ExRunnable run) {
		try {
			run.run();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Runs a lambda like a {@link Runnable#run() Runnable's run()} method would other than the exceptions.
	 * If the underlying function that is executed by the {@link ExRunnable#run()} throws an {@link Exception}
	 * it will be swallowed.
	 * @param run The same as a {@link Runnable#run() Runnable's run()} method other than the exceptions.
	 * @return Whether or not this call succeeded or an {@link Exception} was thrown and swallowed.
	 */
	public static boolean exception(ExRunnable run) {
		// Only Exception is caught; Errors still propagate to the caller.
		try {
			run.run();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
