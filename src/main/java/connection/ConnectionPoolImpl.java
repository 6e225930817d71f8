package connection;

import java.util.concurrent.TimeUnit;

import tasks.TaskScheduler;

/**
 * The HTTP connection pool behind MultiTypeHolder kind 20. Callers give only the time unit: the pool
 * keeps at most 5 idle connections, each for 5 of that unit (the usual HTTP client defaults), and
 * runs its clean-up work on the given scheduler.
 */
public final class ConnectionPoolImpl {

    public final TaskScheduler scheduler;
    public final int maxIdleConnections;
    public final long keepAliveDurationNs;

    public ConnectionPoolImpl(TaskScheduler scheduler, TimeUnit timeUnit) {
        this.scheduler = scheduler;
        this.maxIdleConnections = 5;
        this.keepAliveDurationNs = timeUnit.toNanos(5);
    }
}
