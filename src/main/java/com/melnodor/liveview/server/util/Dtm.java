/*
 * Wraps blocks in platform transactions: every static run variant builds a TransactionHelper whose
 * run calls the block, executes it, and returns the Transaction.Result or, for suppliers, the
 * produced value. Runner offers the same calls as an object: flat always starts a new transaction,
 * while nest runs the block inline when a transaction is already active and starts one only
 * otherwise. runUntil retries a block until it commits. Names default to Dtm.run, or T:Dtm.run for
 * value-returning blocks, and gain a caller frame when the debug property is set.
 */
package com.melnodor.liveview.server.util;

import com.kabira.platform.Transaction;
import com.melnodor.sb.util.Util;

import java.util.Optional;
import java.util.function.Supplier;

public class Dtm {
	
    @FunctionalInterface
    public interface DtmSupplier<T> {
        T get() throws Transaction.Rollback;
    }
    
    @FunctionalInterface
    public interface DtmRunnable {
        void run() throws Transaction.Rollback;
    }
    
    public interface Runner {
        
        default Transaction.Result run(DtmRunnable r) {
            return run("Dtm.run", r);
        }
        
        Transaction.Result run(String name, DtmRunnable r);
        
        default <T> T run(DtmSupplier<T> s) {
            return run("T:Dtm.run", s);
        }
        
        /**
         * A null default means a transaction that does not commit yields null.
         */
        default <T> T run(String name, DtmSupplier<T> s) {
            return run(name, s, (T)null);
        }
        
        <T> T run(String name, DtmSupplier<T> s, T defaultVal);
    }
    
    /**
     * Always delegates to the static methods, so every call starts its own transaction even when
     * one is already active.
     */
    public static class Flat implements Runner {

        @Override
        public Transaction.Result run(String name, DtmRunnable r) {
            return Dtm.run(name, r);
        }

        @Override
        public <T> T run(String name, DtmSupplier<T> s, T defaultVal) {
            return Dtm.run(name, s, defaultVal);
        }
        
    }
    
    public static class Nestable implements Runner {

        @Override
        public Transaction.Result run(String name, DtmRunnable r) {
            // Inside an active transaction the block runs directly in it, and Rollback is rethrown
            // unchecked so it propagates to the enclosing transaction instead of being handled
            // here.
            if(Transaction.isActive()) {
                try {
                    r.run();
                } catch (Transaction.Rollback e) {
                    throwUnchecked(e);
                }
            } else {
                return Dtm.run(name, r);
            }
            // Ambiguous what is returned since the transaction was nested, 
            // but you could keep calling if you wanted.
            return null;
        }

        @Override
        public <T> T run(String name, DtmSupplier<T> s, T defaultVal) {
            // A nested supplier's value is returned at once and defaultVal is ignored; the default
            // only applies when a new transaction is started and does not commit.
            if(Transaction.isActive()) {
                try {
                    return s.get();
                } catch (Transaction.Rollback e) {
                    throwUnchecked(e);
                }
            }
            return Dtm.run(name, s, defaultVal);
        }
        
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void throwUnchecked(Exception e) throws E {
            throw (E)e;
        }
    }
    
    /**
     * Read once when the class loads; it controls whether transaction names carry a caller frame.
     */
    private final static boolean DEBUG_MODE = Util.getBooleanSystemProperty("liveview.dtm.transactions.debug", false);
    
	public static boolean isEnabled() {
		// Transactions count as available only when the node name system property is set.
		return System.getProperty("com.kabira.platform.node.name") != null;
	}
    
	public static Optional<String> getNodeName() {
		if (isEnabled())
			return Optional.of(System.getProperty("com.kabira.platform.node.name"));
		
		return Optional.empty();
	}
    
    public static final Runner nest = new Nestable();
    
    public static final Runner flat = new Flat();
	
	public static Transaction.Result run(DtmRunnable r) {
        return run("Dtm.run", r);
    }
    
    public static Transaction.Result run(String name, DtmRunnable r) {
        return new TransactionHelper(name, r).execute();
    }
    
    public static Transaction.Result runJava(Runnable r) {
        return runJava("Dtm.run", r);
    }
    
    public static Transaction.Result runJava(String name, Runnable r) {
        return new TransactionHelper(name, r::run).execute();
    }
    
    public static <T> T run(DtmSupplier<T> s) {
        return run("T:Dtm.run", s);
    }
    
    public static <T> T run(String name, DtmSupplier<T> s) {
        return run(name, s, (T)null);
    }

    public static <T> T run(String name, DtmSupplier<T> s, T defaultVal) {
        Box<T> result = new Box<>();
        // The lambda stores the value in the box; it is returned only when the transaction
        // committed, so a rolled-back block run with default 0 yields 0.
        Transaction.Result r = new TransactionHelper(name, () -> result.value = s.get()).execute();
        return r == Transaction.Result.COMMIT ? result.value : defaultVal; 
    }
    
    public static <T> T runJava(Supplier<T> s) {
        return run("T:Dtm.run", s::get);
    }
    
    public static <T> T runJava(String name, Supplier<T> s) {
        return run(name, s::get, (T)null);
    }

    public static <T> T runJava(String name, Supplier<T> s, T defaultVal) {
        return run(name, s::get, defaultVal);
    }
    
    public static void runUntil(String name, DtmRunnable ro, long millis) throws InterruptedException {
        // Loops with no attempt limit, sleeping millis between attempts; only a commit, or an
        // interrupt during sleep, ends it.
        while(new TransactionHelper(name, ro).execute() != Transaction.Result.COMMIT) {
            Thread.sleep(millis);
        }
    }
    
    public static <T> T runUntil(String name, DtmSupplier<T> s, long millis) throws InterruptedException {
        Box<T> result = new Box<>();
        runUntil(name, () -> { result.value = s.get(); }, millis);
        // Holds the value from the attempt that committed, because each retry overwrites the box.
        return result.value; 
    }
    
  	private static class TransactionHelper extends Transaction {
		private DtmRunnable blk; 
		
		public TransactionHelper(String name, DtmRunnable block) {
			// In debug mode the name also carries the first stack frame outside this class, at the cost
			// of a stack trace per transaction.
			super(DEBUG_MODE ? String.format("%s from '%s'", name, callerFrame()) : name);
			this.blk = block;
		}
		
		private static String callerFrame() {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			// Index 0 is getStackTrace's own frame, so the scan starts at 1 and skips Dtm and its
			// nested classes to reach the first outside caller; if there is none, it uses the last
			// frame or an empty string.
			for (int i = 1; i < trace.length; i++) {
				String cls = trace[i].getClassName();
				if (!cls.equals(Dtm.class.getName()) && !cls.startsWith(Dtm.class.getName() + "$"))
					return trace[i].toString();
			}
			return trace.length > 0 ? trace[trace.length - 1].toString() : "";
		}
		
		@Override
		protected void run() throws Rollback {
			blk.run();
		}
		
	}
}
