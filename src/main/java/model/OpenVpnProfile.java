package model;

import java.io.Serializable;
import java.util.UUID;

/**
 * One OpenVPN profile: the profile text as the server sent it and the account's credentials.
 * OpenVpnClient.createProfile makes it and OpenVpnClient.connect hands it to the OpenVPN service.
 */
public final class OpenVpnProfile implements Serializable {

    public final String name;
    public final String uuid;

    /** The OpenVPN profile text (.ovpn); empty until set. */
    public String config = "";

    /** Used when the profile asks for them with auth-user-pass. */
    public String username = "";
    public String password = "";

    public OpenVpnProfile(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID().toString();
    }
}
