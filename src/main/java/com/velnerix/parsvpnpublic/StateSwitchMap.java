/*
 * Lookup tables from an enum ordinal to a case number from 1 to 3, one for ConnectionStatus and
 * one for VpnStateService.State. Entries without a mapping stay 0.
 */
package com.velnerix.parsvpnpublic;

import org.strongswan.android.logic.VpnStateService;

import status.ConnectionStatus;

public abstract class StateSwitchMap {
    public static final int[] CONNECTION_STATUS_CASES = new int[ConnectionStatus.values().length];
    public static final int VPN_STATE_CASES[];

    static {
        try {
            // ConnectionStatus entries are set at fixed indices 0, 2 and 1 rather than through
            // ordinal(), so reordering that enum changes which status gets which number.
            StateSwitchMap.CONNECTION_STATUS_CASES[0] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        try {
            StateSwitchMap.CONNECTION_STATUS_CASES[2] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        try {
            StateSwitchMap.CONNECTION_STATUS_CASES[1] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        // CONNECTED maps to 1, DISCONNECTING to 2, CONNECTING to 3; each write has its own try, so
        // one missing constant leaves the others set.
        VPN_STATE_CASES = new int[VpnStateService.State.values().length];
        try {
            StateSwitchMap.VPN_STATE_CASES[VpnStateService.State.CONNECTED.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        try {
            StateSwitchMap.VPN_STATE_CASES[VpnStateService.State.DISCONNECTING.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {

        }
        try {
            StateSwitchMap.VPN_STATE_CASES[VpnStateService.State.CONNECTING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {

        }
    }
}
