// Stand-in for the gomobile-bound V2Ray core library (libv2ray, AndroidLibV2rayLite), which no
// registry serves: the factory for the core point.
package libv2ray;

public abstract class Libv2ray {

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet supportSet, boolean preferIPv6) {
        return new V2RayPoint(supportSet, preferIPv6);
    }
}
