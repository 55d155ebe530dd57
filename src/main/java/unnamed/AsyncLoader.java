/*
 * Runs a background worker thread that serves load and release requests queued by other threads.
 * enqueueLoad and enqueueRelease append {op, id} pairs to the requests vector and notify it; run
 * drains the queue in order under that same lock, then waits. A load calls the overridable hooks
 * around load. load reads resource bytes from the GameScene set by setSource, caches them by id
 * and passes them to decode, whose result becomes currentData. The shared instance is created and
 * started during class initialisation.
 */
package unnamed;

import java.util.Vector;

public class AsyncLoader extends Thread {
    private static int percentScale;
    private static final AsyncLoader instance;
    private Vector requests;
    protected Object currentData;
    protected int progress;
    protected boolean suspended;
    protected int currentId;
    protected int priority;
    private int retryCount;
    private boolean enabled;
    private GameScene resourceSource;
    private Vector dataCache;
    private Vector keyCache;
    
    static {
        // Assigned before instance is built, since the constructor reads it to set progress to
        // full.
        AsyncLoader.percentScale = 100;
        instance = new NullLoader();
    }
    
    public static final AsyncLoader getInstance() {
        return AsyncLoader.instance;
    }
    
    public final void resetRetries() {
        this.retryCount = 0;
    }
    
    public final void setPriorityLevel(final int priority) {
        this.priority = priority;
    }
    
    public void setProgress(final int n) {
        // Stored on the percentScale scale. With the scale at 100, setProgress(40) stores 40 and
        // getProgress returns 40; with other scales, integer division truncates both ways.
        this.progress = AsyncLoader.percentScale * n / 100;
    }
    
    public final int getProgress() {
        return this.progress * 100 / AsyncLoader.percentScale;
    }
    
    public void load(final int n) {
        if (this.currentId == n) {
            return;
        }
        final int n2 = n;
        byte[] readResource;
        // keyCache and dataCache are parallel: the index of an id in keyCache is the index of its
        // bytes in dataCache, so both are appended together below.
        if (this.keyCache.contains(new Integer(n2))) {
            readResource = (byte[]) this.dataCache.elementAt(this.keyCache.indexOf(new Integer(n2)));
        }
        else {
            readResource = this.resourceSource.readResource(n2);
            this.dataCache.addElement(readResource);
            this.keyCache.addElement(new Integer(n2));
        }
        final byte[] data = readResource;
        this.currentData = this.decode(data);
    }
    
    public final void enqueueLoad(final int n) {
        synchronized (this.requests) {
            // Op 0 marks a load and op 1 a release; run tells them apart by the first element.
            this.requests.addElement(new int[] { 0, n });
            this.requests.notify();
        }
    }
    
    public final void enqueueRelease(final int n) {
        synchronized (this.requests) {
            this.requests.addElement(new int[] { 1, n });
            this.requests.notify();
        }
    }
    
    public final void releaseCurrent() {
        // A currentId of -1 means nothing is loaded, so there is nothing to release.
        if (this.currentId == -1) {
            return;
        }
        this.enqueueRelease(this.currentId);
    }
    
    public final void setSource(final GameScene resourceSource) {
        this.resourceSource = resourceSource;
    }
    
    protected AsyncLoader() {
        this.requests = new Vector();
        this.progress = AsyncLoader.percentScale;
        this.suspended = false;
        this.currentId = -1;
        this.priority = 1;
        this.retryCount = 0;
        this.enabled = true;
        this.resourceSource = null;
        this.dataCache = new Vector();
        this.keyCache = new Vector();
        // The thread starts inside the constructor, so run may begin before a subclass constructor
        // has finished initialising its own fields.
        this.start();
    }
    
    protected Object decode(final byte[] array) {
        return null;
    }
    
    public void run() {
        while (true) {
            synchronized (this.requests) {
                // The lock is held while requests are handled, so enqueue calls from other threads
                // block until the whole queue is drained.
                while (!this.requests.isEmpty()) {
                    final int[] array = (int[]) this.requests.elementAt(0);
                    if (array[0] == 0) {
                        final int n = array[1];
                        // While enabled is false, load requests have no effect but are still
                        // removed from the queue.
                        if (this.enabled) {
                            this.shouldSkip();
                            this.onRelease(this.currentId);
                            this.load(n);
                            this.onLoaded(n);
                        }
                    }
                    else {
                        this.onRelease(array[1]);
                    }
                    // Removal comes after handling, so a request stays at the head while it is
                    // processed.
                    this.requests.removeElementAt(0);
                }
                try {
                    this.requests.wait();
                }
                catch (InterruptedException ex) {}
            }
        }
    }
    
    protected boolean shouldSkip() {
        return false;
    }
    
    protected void onLoaded(final int n) {
    }
    
    protected final Object getCurrent() {
        return this.currentData;
    }
    
    protected void onRelease(final int n) {
    }
}
