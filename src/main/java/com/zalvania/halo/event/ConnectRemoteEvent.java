/*
 * Carries a single WifiScanResult, which starts as whatever the constructor gets, possibly null,
 * and can be replaced through the setter.
 */
package com.zalvania.halo.event;

import com.zalvania.halo.comm.ClientSocketModel;

public class ConnectRemoteEvent {
    private ClientSocketModel.WifiScanResult wifi = null;

    public ConnectRemoteEvent(ClientSocketModel.WifiScanResult wifi) {
        this.wifi = wifi;
    }

    public ClientSocketModel.WifiScanResult getWifi() {
        return wifi;
    }

    public void setWifi(ClientSocketModel.WifiScanResult wifi) {
        this.wifi = wifi;
    }
}
