package handlers;

/**
 * The click handler of a ServiceListAdapter. owner is the screen the picked service is returned
 * to (a ChooseService); ItemClickListener reads it when a service row is clicked.
 */
public final class ServiceItemHandler {
    public final Object owner;

    public ServiceItemHandler(Object owner) {
        this.owner = owner;
    }
}
