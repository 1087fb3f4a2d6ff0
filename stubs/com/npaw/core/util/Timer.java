// Stand-in for the analytics library's Timer: calls its listener every interval on a daemon
// thread, with the milliseconds since the last tick, until destroyed.
package com.npaw.core.util;

public class Timer {
    public interface TimerEventListener {
        void onTimerEvent(long delta);
    }

    private final TimerEventListener listener;
    private final long intervalMs;
    private volatile Thread thread;

    public Timer(TimerEventListener listener, long intervalMs) {
        this.listener = listener;
        this.intervalMs = intervalMs;
    }

    public synchronized void start() {
        if (thread != null) return;
        Thread ticker = new Thread(() -> {
            long last = System.currentTimeMillis();
            while (thread == Thread.currentThread()) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    return;
                }
                if (thread != Thread.currentThread()) return;
                long now = System.currentTimeMillis();
                listener.onTimerEvent(now - last);
                last = now;
            }
        }, "npaw-timer");
        ticker.setDaemon(true);
        thread = ticker;
        ticker.start();
    }

    /** Stops the ticks; safe to call from inside a tick. */
    public synchronized void destroy() {
        Thread ticker = thread;
        thread = null;
        if (ticker != null && ticker != Thread.currentThread()) ticker.interrupt();
    }
}
