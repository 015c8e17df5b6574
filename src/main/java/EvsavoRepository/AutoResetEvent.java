/*
 * A signal that releases one waiter and then resets itself; set while nobody waits, it stays set
 * until the next wait.
 */
package EvsavoRepository;

public class AutoResetEvent {
    private boolean signalled;

    public AutoResetEvent(boolean initialState) {
        signalled = initialState;
    }

    public synchronized void set() {
        signalled = true;
        notifyAll();
    }

    /**
     * Waits until set or until the time runs out; returns whether it was set.
     */
    public synchronized boolean waitOne(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!signalled) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
        signalled = false;
        return true;
    }
}
