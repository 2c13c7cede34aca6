package com.appsflyer.internal;

import java.util.TimerTask;

/**
 * a simple TimerTask that interrupts Thread upon {@link TimerTask#run()} invocation.
 */
public final class AFf1ySDK extends TimerTask {
    private final Thread threadToInterrupt;

    public AFf1ySDK(Thread toInterrupt) {
        threadToInterrupt = toInterrupt;
    }

    @Override
    public final void run() {
        // Only sets the interrupt flag or wakes blocking calls; the thread must handle the
        // interruption.
        threadToInterrupt.interrupt();
    }
}
