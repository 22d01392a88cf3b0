// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.common.concurrency;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock per key: callers using the same key exclude each other, different keys run in parallel.
 * Locks are re-entrant and must be released by the thread that took them.
 */
public class ConflictsGuard<K> {
    private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

    public ConflictGuard getLock(K key) {
        return new ConflictGuard(lockOf(key));
    }

    public boolean tryToLock(K key, long timeout, TimeUnit unit) throws InterruptedException {
        return lockOf(key).tryLock(timeout, unit);
    }

    public void unlock(K key) {
        ReentrantLock lock = locks.get(key);
        if (lock == null || !lock.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException("Lock '" + key + "' is not held by the current thread");
        }
        lock.unlock();
    }

    private ReentrantLock lockOf(K key) {
        return locks.computeIfAbsent(key, k -> new ReentrantLock());
    }
}
