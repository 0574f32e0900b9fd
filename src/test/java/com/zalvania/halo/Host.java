package com.zalvania.halo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvania.halo.comm.TcpClientService;
import com.zalvania.halo.ui.main.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Android system's part that Robolectric leaves out, for the start and the tests: Wi-Fi's
 * DHCP gateway is this machine, and the TcpClientService that the app starts and stops is
 * really created, run and listed as running. Also reads the screen for the tests.
 */
public class Host {
    public ActivityController<MainActivity> controller = null;
    public MainActivity activity = null;
    private ServiceController<TcpClientService> service = null;
    /**
     * Grows with each start, as Android numbers the starts of one running service.
     */
    private int startId = 0;
    /** the threads that the service's starts began */
    final Set<Thread> threads = new HashSet<>();

    /**
     * The gateway is set before the activity is built and started.
     */
    public MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, lowest byte first
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The pump serves the service start that the launch requested.
        pump();
        return activity;
    }

    /** Launches and waits until the handshake has shown the optimizer's state. */
    public MainActivity launchConnected() throws Exception {
        launch();
        await(() -> text(R.id.optimizer_label).startsWith("Connected To"));
        return activity;
    }

    /** Runs the main looper once and serves the service requests that it made. */
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops are served before starts, so a stop followed by a start in one turn leaves a fresh
        // service, not the old one.
        while (app.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        // Every start in one turn goes to the same instance, as repeated startService calls do on
        // Android.
        while ((intent = app.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TcpClientService.class, intent).create();
            }
            // Live threads before and after startCommand are compared to find the ones this start
            // began, which close interrupts.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            service.startCommand(0, ++startId);
            threads.addAll(Thread.getAllStackTraces().keySet());
            threads.removeAll(before);
        }
        // ActivityManager lists the service as running only while an instance exists.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (service != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), TcpClientService.class);
            running.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        // the main looper's clock follows the real time that waitFor sleeps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Pumps until the condition holds; false after 20 seconds. */
    public boolean waitFor(Callable<Boolean> condition) throws Exception {
        // That is 20 seconds of wall time; each round pumps and then sleeps 20 ms, matching the 20
        // ms that pump idles the looper.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            // Checked after the pump, so the condition sees the UI that the pump has just run.
            if (condition.call()) {
                return true;
            }
            // The timeout is checked after the condition, so a condition that holds in the last
            // round still passes.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Pumps until the condition holds, or fails with what the screen shows. */
    public void await(Callable<Boolean> condition) throws Exception {
        if (!waitFor(condition)) {
            // The failure message carries every text on the screen and in the latest dialog.
            throw new AssertionError("screen: " + texts(controller.get().getWindow().getDecorView()) + "dialog: " + dialogText());
        }
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the drawable was created from, for comparing with R.drawable values.
     */
    public int drawable(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Any shown ProgressDialog counts, not only the activity's hud.
     */
    public boolean hudShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the latest dialog shown, other than the progress indicator; "" if none. */
    public String dialogText() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the newest shown dialog backward.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!(dialogs.get(i) instanceof ProgressDialog)) {
                return texts(dialogs.get(i).getWindow().getDecorView());
            }
        }
        return "";
    }

    /**
     * Depth first in child order, each TextView's text followed by a newline; other leaves add
     * nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        String texts = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts;
    }

    /** Ends the app as its process would end: the service threads that outlive it as well. */
    public void close() throws Exception {
        // The service is destroyed first, then the activity, then the leftover threads are
        // interrupted.
        if (service != null) {
            service.destroy();
        }
        // Skipped when a test has already destroyed the activity itself.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (Thread thread : threads) {
            thread.interrupt();
            // Waits at most 5 seconds per thread, so a thread that keeps running cannot hang the
            // run.
            thread.join(5000);
        }
        // deliver what is still queued, so that EventBus's main-thread poster is idle
        shadowOf(Looper.getMainLooper()).idle();
    }
}
