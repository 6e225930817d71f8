package com.velnerix.parsvpnpublic;

/**
 * One server of the current service, as ChooseServer reads it from the cached server data. address
 * is the server's "Address" (s_2, s_7) or "ProfileUrl" (other services); fingerPrint is "random"
 * when the server names none, and cdn is "" when it has none.
 */
public final class ServerItem {
    public final String name;
    public final String flag;
    public final String cdn;
    public final String address;
    public final String fingerPrint;

    public ServerItem(String name, String flag, String cdn, String address, String fingerPrint) {
        this.name = name;
        this.flag = flag;
        this.cdn = cdn;
        this.address = address;
        this.fingerPrint = fingerPrint;
    }

    @Override
    public final String toString() {
        return "ServerItem{name=" + name + ", flag=" + flag + ", address=" + address + "}";
    }
}
