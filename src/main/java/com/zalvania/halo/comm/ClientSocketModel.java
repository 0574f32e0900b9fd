/*
 * Holds the app's view of the connected device as one shared instance from getModel: local link
 * details, extender mode, device identity, internet status and info, scan results and firmware
 * update state, most of them in a nested class with a reset method. connectToHost clears most of
 * that state and restarts TcpClientService, which opens the socket. login reaches that service as
 * a SendCommandEvent posted on the default EventBus. internalStat and internalInfo parse JSON
 * replies with Gson into localConnect, and the service's polling callbacks write internetStatus
 * and internetInfo through getModel.
 */
package com.zalvania.halo.comm;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zalvania.halo.comm.responses.ExternalInfo;
import com.zalvania.halo.comm.responses.Iwstat;
import com.zalvania.halo.event.SendCommandEvent;
import com.zalvania.halo.util.Config;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ClientSocketModel
{
    /**
     * How far the link reaches; internalInfo sets connectedToOptimizer, and the service polls the
     * extender only in connectedToOptimizerAndExtender.
     */
    public enum Connected
    {
        notConnected,
        connectedToOptimizer,
        connectedToOptimizerAndExtender,
    };

    public static Double MIN_OPTIMIZER_FIRMWARE_VERSION = 1.2d;
    public static Double MIN_EXTENDER_FIRMWARE_VERSION = 1.2d;
    public static Integer OPTIMIZER_RESPONSE_TIMEOUT = 20;
    public static Integer OPTIMIZER_UPDATE_TIMEOUT = 180;
    public static Integer EXTENDER_RESPONSE_TIMEOUT = 30;
    public String FIRMWARE_PATH = "Firmware";
    private Gson gson = new Gson();

    public static Integer WIFI_NETWORK_NOT_SELECTED = -1;
    public static Integer WIFI_NETWORK_OTHER_SELECTED = 10000;
    public static String OPTIMIZER_DEFAULT_PASSWORD = "webxaccess";

    /**
     * State of the phone's own link: the service's failure path sets connected back to
     * notConnected, and password is what login sends.
     */
    public class LocalConnect
    {
        public Connected connected = Connected.notConnected;
        public String ssid = "";
        public String bssid = "";
        public String password = "";
        public String wifiKey = "";
        public String encryption = "";
        public String lastError = "";
        public Boolean optimizerBusy = false;
    }
    public LocalConnect localConnect = new LocalConnect();

    public enum WiFiExtenderMode
    {
        unknown,
        normal,
        wifiext
    };

    public class WiFiExtender
    {
        public WiFiExtenderMode wifiExtenderMode = WiFiExtenderMode.unknown;
        public WiFiExtenderMode wiFiExtenderRoute = WiFiExtenderMode.unknown;

        public void reset()
        {
            wifiExtenderMode = WiFiExtenderMode.unknown;
            wiFiExtenderRoute = WiFiExtenderMode.unknown;

        }
    }
    public WiFiExtender wifiExtender = new WiFiExtender();

    public class DeviceIndentification
    {
        public String manufacturer = "";
        public String modelNumber = "";
        public String optimizerFirmwareVersion = "";
        public String extenderFirmwareVersion = "";

        public void reset()
        {
            manufacturer = "";
            modelNumber = "";
            optimizerFirmwareVersion = "";
            extenderFirmwareVersion = "";
        }
    }
    public DeviceIndentification deviceIndentification = new DeviceIndentification();

    public class InternetStatus
    {
        public String key = "";
        public String ip = "";
        public String ssid = "";
        public String http = "";
        public String auth = "";
        public String dns = "";

        public void reset()
        {
            key = "";
            ip = "";
            ssid = "";
            http = "";
            auth = "";
            dns = "";
        }
    }
    public InternetStatus internetStatus = new InternetStatus();

    public class InternetInfo
    {
        public String bssid = "";
        public String mode = "";
        public String hwModes = "";
        public String frequencyOffset = "";
        public String signal = "";
        public String linkQuality = "";
        public String noise = "";
        public String bitRate = "";
        public String type = "";
        public String encryption = "";
        public String channel = "";
        public String txPower = "";

        public void reset()
        {
            bssid = "";
            mode = "";
            hwModes = "";
            frequencyOffset = "";
            signal = "";
            linkQuality = "";
            noise = "";
            bitRate = "";
            type = "";
            encryption = "";
            channel = "";
            txPower = "";
        }
    }
    public InternetInfo internetInfo = new InternetInfo();

    public class RemoteConnect
    {
        public String ssid = "";
        public String key = "";
        public String encryption = "";
        public String selected = "";

        public void reset()
        {
            ssid = "";
            key = "";
            encryption = "";
            selected = "";
        }
    }
    public RemoteConnect remoteConnect = new RemoteConnect();

    public class WifiScanResult implements Serializable
    {
        public String ESSID = null;
        public String Address = null;
        public String Quality = null;
        public String Encryption = null;
        public String password = null;
    }


    public enum SortOrder
    {
        alphaForward,
        alphaReverse,
        signalStrength,
        encrypted,
        unencrypted
    }
    /**
     * sortOrder starts and resets to alphaForward; reset empties ssidList in place, so any code
     * holding that same list object sees it emptied.
     */
    public class ScanWiFi
    {
        public List<WifiScanResult> ssidList = new ArrayList<WifiScanResult>();
        public SortOrder sortOrder = SortOrder.alphaForward;

        public void reset()
        {
            ssidList.clear();
            sortOrder = SortOrder.alphaForward;

        }
    }
    public ScanWiFi  scanWiFi = new ScanWiFi();



    /**
     * connectToHost does not clear this; the service opens the raw resource named by
     * raw_resource_id when it takes an 'update firmware' command, so the id must be set before
     * that command is queued.
     */
    public class FirmwareUpdate
    {
        public Double optimizerVersion = 0.0d;
        public Double updateVersion = 0.0d;
        public String updateFilename = "";
        public String md5 = "";
        public Boolean needsUpdate = false;

        public Integer raw_resource_id = null;
        public Boolean updatingFirmware = false;

        public void reset()
        {
            optimizerVersion = 0.0d;
            updateVersion = 0.0d;
            updateFilename = "";
            md5 = "";
            needsUpdate = false;
            raw_resource_id = null;
            updatingFirmware = false;
        }
    }
    public FirmwareUpdate firmwareUpdate = new FirmwareUpdate();

    private static ClientSocketModel MODEL = null;

    /**
     * Lazy singleton; synchronized so concurrent first calls from different threads, such as the
     * service's loop thread, share one instance. The constructor is still public, so other
     * instances can be made.
     */
    public static synchronized ClientSocketModel getModel()
    {
        if(MODEL == null)
        {
            MODEL = new ClientSocketModel();
        }
        return MODEL;
    }

    /**
     * Field initializers run before this body, so password is always empty here and the lookup
     * always runs: the value saved under the preference key "password" is used, else
     * OPTIMIZER_DEFAULT_PASSWORD.
     */
    public ClientSocketModel()
    {
        if(localConnect.password.length() == 0)
        {
            String cached_pw = Config.getSharedPreferences().getString("password", null);
            if(cached_pw != null)
                localConnect.password = cached_pw;
            else
                localConnect.password = OPTIMIZER_DEFAULT_PASSWORD;
        }
    }

    /**
     * WifiScanResult is an inner, non-static class, so it needs an enclosing model instance; this
     * method creates one for outside callers.
     */
    public WifiScanResult newWifi()
    {
        return new WifiScanResult();
    }

    // the main call to set up the client, reset stats, and restart the service
    public void connectToHost(final Activity activity) throws ClientSocketErrorException
    {
        // clear old connection details
        localConnect.ssid = "";
        localConnect.bssid = "";
        localConnect.wifiKey = "";
        localConnect.encryption = "";
        localConnect.lastError = "";
        localConnect.optimizerBusy = false;
        // localConnect.connected and password keep their values, and firmwareUpdate is not reset,
        // so a firmware update set up earlier survives reconnecting.
        this.wifiExtender.reset();
        this.deviceIndentification.reset();
        this.internetStatus.reset();
        this.internetInfo.reset();
        this.remoteConnect.reset();
        this.scanWiFi.reset();

        // Stopping lets the old service's onDestroy end its loop and close its socket; starting
        // then runs onStartCommand, which spawns a new loop thread that looks up the gateway and
        // reconnects.
        Intent intent = new Intent(activity, TcpClientService.class);
        Log.d("@@@", "BEFORE STOP BACKGROUND SERVICE");
        activity.stopService(intent);
        Log.d("@@@", "BEFORE START BACKGROUND SERVICE");
        activity.startService(intent);
    }

    public void login(ServerCommand.CommandCallback callback)
    {
        // Same fallback as the constructor, for when password has been set to an empty string
        // since then.
        if(localConnect.password.length() == 0)
        {
            String cached_pw = Config.getSharedPreferences().getString("password", null);
            if(cached_pw != null)
                localConnect.password = cached_pw;
            else
                localConnect.password = OPTIMIZER_DEFAULT_PASSWORD;
        }

        // Queued through EventBus to TcpClientService, which sends the login line plus CRLF and
        // hands the first reply line to callback, as a failure if it contains ERROR; logs show the
        // password masked.
        SendCommandEvent send = new SendCommandEvent(new ServerCommand("at+login=" + localConnect.password, callback));
        EventBus.getDefault().post(send);
    }

    public void internalStat(String json_string)
    {
        // Clearing first means a parse that throws leaves ssid empty rather than stale; key and
        // encryption keep their old values in that case.
        localConnect.ssid = "";
        Iwstat iwstat = gson.fromJson(json_string, Iwstat.class);
        localConnect.ssid = iwstat.SSID;
        localConnect.wifiKey = iwstat.KEY;
        localConnect.encryption = iwstat.ENCRYPTION;
    }

    public void internalInfo(String json)
    {
        // As in internalStat, bssid stays empty if parsing throws; on success the link is marked
        // connectedToOptimizer and wlan0.AccessPoint becomes the bssid.
        localConnect.bssid = "";
        ExternalInfo ei = gson.fromJson(json, ExternalInfo.class);
        localConnect.bssid = ei.wlan0.AccessPoint;
        localConnect.connected = Connected.connectedToOptimizer;
        Log.d("@@@", "AccessPoint -->" + localConnect.bssid);
    }
}
