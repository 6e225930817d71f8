package core;

import android.os.Build;

import app.compat.MultiTypeHolder;
import corestate.CoreState;
import libv2ray.Libv2ray;
import libv2ray.V2RayPoint;

/**
 * Holds the V2Ray core point and what its callbacks need: the service that runs the core
 * (service) and the core state. The core calls back through a MultiTypeHolder, which sets
 * state to RUNNING and starts the service's tunnel on setup, and stops the service on shutdown.
 */
public final class CoreController {

    /** The V2rayVPNService running the core; null when none is attached. */
    public Object service;

    public CoreState state = CoreState.IDLE;

    public final V2RayPoint point;

    public CoreController() {
        point = Libv2ray.newV2RayPoint(new MultiTypeHolder(7, this), Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1);
    }
}
