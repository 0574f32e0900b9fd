/*
 * Publishes the application context in a static field once onCreate runs, and holds
 * ssidPasswordList, a static concurrent string map.
 */
package com.zalvania.halo;

import android.app.Application;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HaloApplication extends Application
{
    public static Context CONTEXT = null;
    public static Map<String, String> ssidPasswordList = new ConcurrentHashMap<String, String>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        CONTEXT = this;
    }
}
