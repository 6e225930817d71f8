package androidx.appcompat.widget;

import android.content.Context;

/**
 * Holds the screen a list works for. b is its Context. kind 14 is the host of ChooseServer's
 * server list: c is the ChooseServer that gets the picked server and service the id of the
 * service the listed servers belong to (tasks.DispatchTask kind 6 reads both).
 */
public final class a0_2 {
    public final int kind;
    public final Object b;
    public final Object c;
    public final String service;

    /**
     * Only holds the context, in b (and c); no service.
     */
    public a0_2(Context context) {
        this.kind = 0;
        this.b = context;
        this.c = context;
        this.service = null;
    }

    public a0_2(Context owner, String service, int kind) {
        this.kind = kind;
        this.b = owner;
        this.c = owner;
        this.service = service;
    }
}
