package androidx.appcompat.widget;

import android.content.Context;

/**
 * Holds the screen a list works for, as its Context. kind 14 is the host of ChooseServer's
 * server list: owner is the ChooseServer that gets the picked server and service the id of the
 * service the listed servers belong to (tasks.DispatchTask kind 6 reads both).
 */
public final class ListHost {
    public final int kind;
    public final Object context;
    public final Object owner;
    public final String service;

    /**
     * Only holds the context, in context (and owner); no service.
     */
    public ListHost(Context context) {
        this.kind = 0;
        this.context = context;
        this.owner = context;
        this.service = null;
    }

    public ListHost(Context owner, String service, int kind) {
        this.kind = kind;
        this.context = owner;
        this.owner = owner;
        this.service = service;
    }
}
