// Stand-in for the gomobile-bound V2Ray core library (libv2ray, AndroidLibV2rayLite), which no
// registry serves. This is the callback interface the core calls back into the app through.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {

    long onEmitStatus(long code, String message);

    long prepare();

    boolean protect(long socket);

    long setup(String config);

    long shutdown();
}
