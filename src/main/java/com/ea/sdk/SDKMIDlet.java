/*
 * Runs the MIDlet lifecycle and the single game thread. The first startApp sets up the scene
 * factory and the full-screen GameScreen, then starts a thread in run. That thread loops over
 * input, a timed update and a repaint until the static running flag falls. pauseApp and later
 * startApp calls go through pause and resume, which add time spent paused to pausedTotal so game
 * time stands still. Shutdown goes through running: destroyApp or stop clears it, and the thread
 * sets threadDone on exit. Whichever side did not start the shutdown calls notifyDestroyed through
 * destroyApp.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.SceneFactory;
import unnamed.SoundManager;

public class SDKMIDlet extends MIDlet implements Runnable {
    public static SDKMIDlet instance;
    /**
     * Shared by the game thread and the lifecycle callbacks, hence volatile. It is set true only
     * inside run, so until the thread gets there destroyApp sees it false and does not wait.
     */
    private static volatile boolean running;
    /**
     * Set by the game thread once its loop ends; destroyApp spins on it so notifyDestroyed follows
     * the last frame.
     */
    private volatile boolean threadDone;
    private boolean destroyRequested;
    private GameScreen gameScreen;
    public boolean paused;
    private long pauseStartTime;
    /**
     * Sum of milliseconds spent paused; subtracted from wall time to give game time, and also from
     * key event timestamps in GameScreen2.
     */
    public long pausedTotal;
    public long startTime;
    private boolean initialized;

	public SDKMIDlet() {
        this.threadDone = false;
        this.destroyRequested = false;
        this.gameScreen = null;
        this.startTime = System.currentTimeMillis();
        this.paused = false;
        this.pauseStartTime = 0L;
        this.pausedTotal = 0L;
        this.initialized = false;
        SDKMIDlet.instance = this;
	}
	
	protected void destroyApp(final boolean unconditional) {
        if (this.gameScreen != null && SDKMIDlet.running) {
            SDKMIDlet.running = false;
            this.destroyRequested = true;
            while (!this.threadDone) {
                Thread.yield();
            }
        }
        this.notifyDestroyed();
    }
    
    protected void pauseApp() {
        if (this.gameScreen != null) {
            this.pause();
        }
    }
    
    protected void startApp() {
    	// Only the first startApp builds the screen and the thread; later calls come after
    	// pauseApp and just resume.
    	if (this.gameScreen == null) {
            SceneFactory.init(this);
            this.gameScreen = new GameScreen();
            Display.getDisplay(this).setCurrent(this.gameScreen);
            this.gameScreen.setFullScreenMode(true);
            new Thread(this).start();
        } else {
            this.resume();
        }
    }
    
    public final void resume() {
        if (this.paused) {
            // Example: paused at 10000 ms and resumed at 12500 ms adds 2500, so game time
            // continues from where it stopped.
            this.pausedTotal += System.currentTimeMillis() - this.pauseStartTime;
            GameScreen.reset();
            this.paused = false;
        }
    }
    
    public final void pause() {
        if (!this.paused) {
            this.pauseStartTime = System.currentTimeMillis();
            if (this.gameScreen.renderer != null) {
                this.gameScreen.renderer.pause();
            }
            this.paused = true;
            SoundManager.getInstance().stopCurrent();
        }
    }

    public void run() {
        // Setup runs once, clearing the shutdown flags before the loop first reads running.
        if (!this.initialized) {
            this.initialized = true;
            this.gameScreen.start();
            SDKMIDlet.running = true;
            this.threadDone = false;
            this.destroyRequested = false;
        }
        while (SDKMIDlet.running) {
            // While paused the thread polls every 500 ms instead of updating or drawing.
            if (this.paused) {
                try {
                    Thread.sleep(500L);
                }
                catch (Exception ex) {}
            }
            else {
                final long currentTimeMillis = System.currentTimeMillis();
                this.gameScreen.processEvents();
                try {
                    // Game time is wall time since startTime minus pausedTotal. An exception from
                    // update is swallowed so one bad frame does not end the loop.
                    gameScreen.renderer.update(currentTimeMillis - this.startTime - this.pausedTotal);
                }
                catch (Exception ex2) {}
                Thread.yield();
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex3) {}
                this.gameScreen.repaint();
                this.gameScreen.serviceRepaints();
                Thread.yield();
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex4) {}
                // The level advances a fixed 70 ms a frame, so a frame lasts at least 70 ms.
                final long rest = 70L - (System.currentTimeMillis() - currentTimeMillis);
                if (rest > 0L) {
                    try {
                        Thread.sleep(rest);
                    }
                    catch (InterruptedException ex5) {}
                }
            }
        }
        this.threadDone = true;
        // When the loop ended through stop rather than destroyApp, the thread finishes the MIDlet
        // itself; running is already false, so destroyApp goes straight to notifyDestroyed.
        if (!this.destroyRequested) {
            this.destroyApp(false);
        }
    }
    
    public static void stop() {
        SDKMIDlet.running = false;
    }
    
    public static String getProperty(final String key) {
        // Relies on instance, which the constructor sets, so it works only once the MIDlet has
        // been constructed.
        return SDKMIDlet.instance.getAppProperty(key);
    }
    
    static {
        SDKMIDlet.running = false;
    }
}
