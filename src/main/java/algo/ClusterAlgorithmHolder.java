package algo;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the algorithm a ClusterManager clusters with, and the lock that lets one clustering run
 * at a time. The kind is kept as given (ClusterManager passes 2).
 */
public final class ClusterAlgorithmHolder {

    public final int kind;
    public ClusterAlgorithmDecorator algorithm;
    private final ReentrantLock lock = new ReentrantLock();

    public ClusterAlgorithmHolder(int kind) {
        this.kind = kind;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
