package androidx.appcompat.widget;

/**
 * A callback with one notification method, implemented by app.compat.MultiTypeHolder.
 */
public interface k3_2 {

    void f();
}
