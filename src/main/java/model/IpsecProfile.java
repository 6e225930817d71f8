package model;

import java.io.Serializable;
import java.util.UUID;

/**
 * One OpenVPN profile: the profile text as the server sent it and the account's credentials.
 * IpsecClient.createProfile makes it and IpsecClient.connect hands it to the OpenVPN service.
 */
public final class IpsecProfile implements Serializable {

    public final String name;
    public final String uuid;

    /** The OpenVPN profile text (.ovpn); empty until set. */
    public String config = "";

    /** Used when the profile asks for them with auth-user-pass. */
    public String username = "";
    public String password = "";

    public IpsecProfile(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID().toString();
    }
}
