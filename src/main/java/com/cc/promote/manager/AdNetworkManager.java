package com.cc.promote.manager;

import com.cc.promote.AdConstants.AdNetwork;

/**
 * Remembers which network the last banner came from, so the next banner can come from another.
 */
public class AdNetworkManager {

    private static AdNetworkManager instance;
    private AdNetwork currentNetwork;

    public static synchronized AdNetworkManager getInstance() {
        if (instance == null) {
            instance = new AdNetworkManager();
        }
        return instance;
    }

    public AdNetwork getCurrentNetwork() {
        return currentNetwork;
    }

    public void setCurrentNetwork(AdNetwork network) {
        currentNetwork = network;
    }
}
