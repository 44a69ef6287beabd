package com.tradplus.ads.sigmob;

import com.sigmob.windad.WindCustomController;

/** Test double of TradPlus's Sigmob channel adapter, which the app looks up by name: keeps the controller it is given. */
public class SigmobInitManager {
    private static final SigmobInitManager s_instance = new SigmobInitManager();
    public WindCustomController controller;

    public static SigmobInitManager getInstance() {
        return s_instance;
    }

    public void setTTCustomController(WindCustomController controller) {
        this.controller = controller;
    }
}
