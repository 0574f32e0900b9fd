package com.zalvania.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zalvania.halo.comm.TcpClientService;
import com.zalvania.halo.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The Android system's part that Robolectric leaves out, for the start and the tests: Wi-Fi's
 * DHCP gateway is this machine, and the TcpClientService that the app starts and stops is
 * really created, run and listed as running.
 */
public class Host {
    public ActivityController<MainActivity> controller = null;
    private ServiceController<TcpClientService> service = null;
    private int startId = 0;

    public MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, lowest byte first
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return controller.get();
    }

    /** Runs the main looper once and serves the service requests that it made. */
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while (app.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TcpClientService.class, intent).create();
            }
            service.startCommand(0, ++startId);
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (service != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), TcpClientService.class);
            running.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; false after 20 seconds. */
    public boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public void close() {
        controller.pause().stop().destroy();
        if (service != null) {
            service.destroy();
        }
    }
}
