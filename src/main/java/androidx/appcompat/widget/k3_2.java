package androidx.appcompat.widget;

/**
 * A callback with one notification method, implemented by app.compat.MultiTypeHolder. appcompat
 * has no interface of this shape, so it is kept under the name the code uses.
 */
public interface k3_2 {

    void f();
}
