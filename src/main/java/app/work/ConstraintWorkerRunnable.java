/*
 * Runs worker.b() while holding worker.g's monitor when worker.h_2 is set, and otherwise passes
 * the stored listener to worker.i_2.m.
 */
package app.work;

import androidx.work.impl.workers.ConstraintTrackingWorker;

public class ConstraintWorkerRunnable implements java.lang.Runnable {

    public final ConstraintTrackingWorker worker;
    public final d.c.c.a.a.a_2 listener;

    public ConstraintWorkerRunnable(ConstraintTrackingWorker worker, d.c.c.a.a.a_2 listener) {
        this.worker = worker;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The flag check and the chosen call happen under one monitor, so code that changes
        // worker.h_2 while synchronized on worker.g cannot interleave between them.
        synchronized (worker.g) {
            if (worker.h_2) {
                worker.b();
            } else {
                worker.i_2.m(listener);
            }
        }
    }
}
