// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.common.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock of a {@link ConflictsGuard}; unlock from the thread that locked it.
 */
public class ConflictGuard {
    private final ReentrantLock lock;

    ConflictGuard(ReentrantLock lock) {
        this.lock = lock;
    }

    public boolean tryToLock(long timeout, TimeUnit unit) throws InterruptedException {
        return lock.tryLock(timeout, unit);
    }

    public void unlock() {
        lock.unlock();
    }
}
