package base;

/**
 * Parameter type of constructors meant only for subclasses in this app (they pass null); no
 * instance exists.
 */
public final class InitToken {

    private InitToken() {
    }
}
