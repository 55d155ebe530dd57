/*
 * Watches for stalls on a thread that runs while SDKMIDlet.isRunning is true. It wakes every 500
 * ms, and if the gap since its last wake exceeds FRAME_PERIOD it adds the gap to totalPaused and
 * cycles the canvas through hideNotify and showNotify.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class Loader extends Thread {
    
    private long lastTick;
    /**
     * Static, so it sums over every Loader and is never reset here.
     */
    private static long totalPaused;
    
    public Loader() {
        this.lastTick = System.currentTimeMillis();
    }
    
    public final void run() {
        // 10 is Thread.MAX_PRIORITY.
        Thread.currentThread().setPriority(10);
        while (SDKMIDlet.isRunning()) {
            // A late check means the app was stalled: pause and resume the canvas
            if (System.currentTimeMillis() - this.lastTick > SDKMIDlet.FRAME_PERIOD) {
                Loader.totalPaused += System.currentTimeMillis() - this.lastTick;
                GameCanvas.getInstance().hideNotify();
                try {
                    Thread.sleep(200L);
                }
                catch (Exception e) {}
                GameCanvas.getInstance().showNotify();
            }
            // Stamped after any pause, so the 200 ms wait is not counted at the next check.
            this.lastTick = System.currentTimeMillis();
            try {
                Thread.sleep(500L);
            }
            catch (Exception e) {}
        }
    }
}
