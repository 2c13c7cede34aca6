package app.render;

import java.util.ArrayList;

import app.net.HttpCallback;
import app.net.HttpTransaction;

/**
 * Synchronized queue of transactions. Other threads enqueue {@link HttpTransaction} objects;
 * {@link #drain} removes them in order and passes each to its handler, if it has one.
 */

public class CallbackQueue {
    private final ArrayList<HttpTransaction> pending = new ArrayList<>();

    public synchronized void enqueue(HttpTransaction transaction) {
        this.pending.add(transaction);
    }

    /**
     * Handlers run while the lock is held, so enqueue calls from other threads block until the
     * queue is empty. A handler enqueuing on this thread re-enters the lock and is drained in the
     * same call.
     */
    synchronized void drain() {
        while (!this.pending.isEmpty()) {
            HttpTransaction transaction = this.pending.remove(0);
            HttpCallback handler = transaction.getHandler();
            if (handler != null) {
                handler.onConnectionResult(transaction);
            }
        }

    }
}
