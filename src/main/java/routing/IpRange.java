package routing;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * One route range: a network address with its prefix length (IPv4 or IPv6) and whether the range
 * is included in or excluded from the tunnel. Ranges sort by first address, and at the same first
 * address the narrower (longer prefix) range comes first, which is the order
 * MultiTypeHolder.getIncludedRanges takes them in.
 */
public class IpRange implements Comparable<IpRange> {

    public final int prefixLength;
    public final boolean included;
    private final BigInteger address;
    private final boolean isV4;

    public IpRange(InetAddress address, int prefixLength, boolean included) {
        this(new BigInteger(1, address.getAddress()), prefixLength, included, address instanceof Inet4Address);
    }

    public IpRange(BigInteger address, int prefixLength, boolean included, boolean isV4) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.included = included;
        this.isV4 = isV4;
    }

    public BigInteger firstAddress() {
        return maskedAddress(false);
    }

    public BigInteger lastAddress() {
        return maskedAddress(true);
    }

    // The host bits (everything after the prefix) are all cleared for the first address and all
    // set for the last one.
    private BigInteger maskedAddress(boolean ones) {
        BigInteger result = address;
        int hostBits = (isV4 ? 32 : 128) - prefixLength;
        for (int i = 0; i < hostBits; i++) {
            result = ones ? result.setBit(i) : result.clearBit(i);
        }
        return result;
    }

    // The two halves of this range, one bit longer prefix each, with the same flag.
    public IpRange[] split() {
        IpRange lower = new IpRange(firstAddress(), prefixLength + 1, included, isV4);
        IpRange upper = new IpRange(lower.lastAddress().add(BigInteger.ONE), prefixLength + 1, included, isV4);
        return new IpRange[]{lower, upper};
    }

    @Override
    public int compareTo(IpRange other) {
        int byStart = firstAddress().compareTo(other.firstAddress());
        if (byStart != 0) {
            return byStart;
        }
        return Integer.compare(other.prefixLength, prefixLength);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IpRange)) {
            return false;
        }
        IpRange other = (IpRange) o;
        return prefixLength == other.prefixLength && firstAddress().equals(other.firstAddress());
    }

    @Override
    public int hashCode() {
        return firstAddress().hashCode() * 31 + prefixLength;
    }

    @Override
    public String toString() {
        byte[] raw = firstAddress().toByteArray();
        byte[] bytes = new byte[isV4 ? 4 : 16];
        // BigInteger may carry a leading sign byte or fewer bytes; right-align into the fixed size.
        int copy = Math.min(raw.length, bytes.length);
        System.arraycopy(raw, raw.length - copy, bytes, bytes.length - copy, copy);
        try {
            return InetAddress.getByAddress(bytes).getHostAddress() + "/" + prefixLength;
        } catch (java.net.UnknownHostException e) {
            return firstAddress() + "/" + prefixLength;
        }
    }
}
