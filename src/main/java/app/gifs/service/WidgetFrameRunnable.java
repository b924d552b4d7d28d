package app.gifs.service;

import code.devil.gifhomewidget.services.GifhomeWidgetService;

public class WidgetFrameRunnable implements Runnable {

    public final GifhomeWidgetService service;
    public final int widgetIndex;

    public WidgetFrameRunnable(final GifhomeWidgetService service, final int widgetIndex) {
        this.service = service;
        this.widgetIndex = widgetIndex;
    }

    /**
     * Loops while service.running is true; any exception, including a missing map entry for
     * widgetIndex, ends this thread after printing the trace.
     */
    @Override
    public void run() {
        try {
            // GifFrameUpdater shows frames from 0, so n starts at -1: the delay read is always
            // that of the frame just posted.
            int n = -1;
            int delay;
            while (this.service.running) {
                int frameCount = this.service.decoders.get(widgetIndex).getFrameCount();
                System.out.println("Thread running thread " + Thread.currentThread().getName());
                // Advance to the next frame, wrapping around at the frame count
                if (++n >= frameCount) {
                    n = 0;
                }
                delay = this.service.decoders.get(widgetIndex).getDelay(n);
                this.service.handlers.get(this.widgetIndex).post(this.service.updaters.get(this.widgetIndex));
                // A negative delay skips sleeping. A delay of 0 (a GIF without a graphic control
                // block, e.g. a still picture) waits 100 ms instead of posting frames in a busy loop.
                if (delay > -1) {
                    try {
                        Thread.sleep(delay > 0 ? delay : 100);
                    } catch (InterruptedException e) {
                        // stopWidgetThread interrupts this thread and waits for it to end: end here.
                        return;
                    }
                }
                if (this.service.stopped) {
                    // Blocks on service.lock until ScreenStateReceiver clears stopped and calls
                    // notifyAll; stopped is read again under the lock, so a notify sent just
                    // before the wait is not missed.
                    synchronized (this.service.lock) {
                        while (this.service.stopped) this.service.lock.wait();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
