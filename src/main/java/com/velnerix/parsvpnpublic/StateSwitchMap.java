package com.velnerix.parsvpnpublic;

import org.strongswan.android.logic.VpnStateService;

import status.ConnectionStatus;

/* synthetic */ public abstract class StateSwitchMap {
    /**
     * Maps an enum ordinal to a small case number. Entries left at 0 match no case.
     */
    public static final int[] $SwitchMap$status$ConnectionStatus = new int[ConnectionStatus.values().length];
    public static final int $SwitchMap$org$strongswan$android$logic$VpnStateService$State[];

    static {
        try {
            // These indices are ConnectionStatus ordinals written as literals, so reordering that
            // enum changes this mapping.
            StateSwitchMap.$SwitchMap$status$ConnectionStatus[0] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        try {
            StateSwitchMap.$SwitchMap$status$ConnectionStatus[2] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        try {
            StateSwitchMap.$SwitchMap$status$ConnectionStatus[1] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        $SwitchMap$org$strongswan$android$logic$VpnStateService$State = new int[VpnStateService.State.values().length];
        // NoSuchFieldError arises if the loaded VpnStateService.State lacks that constant.
        // Catching it keeps the other entries filled.
        try {
            StateSwitchMap.$SwitchMap$org$strongswan$android$logic$VpnStateService$State[VpnStateService.State.CONNECTED.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {

        }
        try {
            StateSwitchMap.$SwitchMap$org$strongswan$android$logic$VpnStateService$State[VpnStateService.State.DISCONNECTING.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {

        }
        try {
            StateSwitchMap.$SwitchMap$org$strongswan$android$logic$VpnStateService$State[VpnStateService.State.CONNECTING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {

        }
    }
};
