package com.zalvania.halo.event;

/**
 * Asks MainActivity to show a tab: 0 main, 1 WiFi, 2 settings.
 */
public class SwitchTabEvent {
    private int tab = 0;

    /**
     * The index is not checked here; it goes straight to ViewPager.setCurrentItem.
     */
    public SwitchTabEvent(int tab) {
        this.tab = tab;
    }

    public int getTab() {
        return tab;
    }
}
