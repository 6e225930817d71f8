package corestate;

/**
 * The V2Ray core's state as CoreController keeps it: IDLE before the first start, RUNNING once the
 * core has set up the tunnel, STOPPED after it stopped or failed to start.
 */
public enum CoreState {
    IDLE,
    RUNNING,
    STOPPED
}
