package net;

/**
 * An IPv4 interface address with its prefix length. The prefix length is taken from the dotted
 * netmask (the number of its set bits); without a netmask the given prefix length is kept.
 */
public final class SubnetAddress {
    public final String address;
    public final int prefixLength;

    public SubnetAddress(String address, String netmask, int prefixLength) {
        this.address = address.trim();
        if (netmask != null && !netmask.trim().isEmpty()) {
            int bits = 0;
            for (String part : netmask.trim().split("\\.")) {
                bits += Integer.bitCount(Integer.parseInt(part) & 0xff);
            }
            this.prefixLength = bits;
        } else {
            this.prefixLength = prefixLength;
        }
    }
}
