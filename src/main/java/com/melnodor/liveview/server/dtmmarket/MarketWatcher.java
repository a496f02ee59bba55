package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.Shutdown;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.highavailability.NodeNotifier;

import java.util.function.Consumer;

/**
 * A class that extends Kabira's notification class to forward node
 * availability changes to our callbacks
 */
public class MarketWatcher extends NodeNotifier {
        /**
         * What to do when we notice another node has added itself to the HA pool.
         * e.g. a scan now finds it
         */
        @ByReference
        private Consumer<String> added;

        /**
         * What to do when we notice another node has removed itself to the HA pool.
         * e.g. a scan now cannot find it
         */
        @ByReference
        private Consumer<String> rmed;


        /**
         * The callbacks are held by reference, and deleteOnExit removes the notifier when this JVM
         * exits.
         */
        public MarketWatcher(Consumer<String> onAdd, Consumer<String> onRm) {
            added = onAdd;
            rmed = onRm;
            Shutdown.deleteOnExit(this);
        }

        /**
         * The platform reports a node becoming active here; DTMarket maps it to fast polling.
         */
        protected void active(String nodeName) {
            added.accept(nodeName);
        }

        /**
         * An unavailable node triggers one extra scan so its stale entries are dropped.
         */
        protected void unavailable(String nodeName) {
            rmed.accept(nodeName);
        }
}
