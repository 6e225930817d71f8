package connection;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder returned by a service's onBind, so a bound client in the same process reaches the
 * service object itself.
 */
public final class ServiceBinder extends Binder {
    public final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }
}
