/*
 * Shows whether the app is connected to the optimizer and whether that link reaches the internet,
 * and drives the connection handshake. onResume and ReconnectEvent call connectToHost, which asks
 * the shared ClientSocketModel to connect. The ConnectedEvent handler then sends a chain of
 * commands through SendCommandEvent, each posted from the previous command's success callback, and
 * ends in postConnectToHost, which paints the optimizer LED and label. Other EventBus subscribers
 * redraw the internet LED, label, signal bar and error text from the model's InternetStatus and
 * InternetInfo. Events reach the fragment only between onStart and onStop, and it shares
 * TcpClientService.wait_time and the model's connection state with the rest of the app.
 */
package com.zalvania.halo.ui.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvania.halo.HaloApplication;
import com.zalvania.halo.R;
import com.zalvania.halo.comm.ClientSocketErrorException;
import com.zalvania.halo.comm.ClientSocketModel;
import com.zalvania.halo.comm.ServerCommand;
import com.zalvania.halo.comm.TcpClientService;
import com.zalvania.halo.event.ConnectRemoteEvent;
import com.zalvania.halo.event.ConnectedEvent;
import com.zalvania.halo.event.InternetInfoUpdatedEvent;
import com.zalvania.halo.event.InternetStatusUpdatedEvent;
import com.zalvania.halo.event.NotConnectedEvent;
import com.zalvania.halo.event.ReconnectEvent;
import com.zalvania.halo.event.SendCommandEvent;
import com.zalvania.halo.event.SwitchTabEvent;
import com.zalvania.halo.ui.common.HaloActivity;
import com.zalvania.halo.ui.common.HaloFragment;
import com.zalvania.halo.util.Config;

import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subscribers are registered in onStart, which the fragment lifecycle runs after onCreateView, so
 * the view fields below are bound by the time any event handler writes to them.
 */
public class MainFragment extends HaloFragment {
    /**
     * View references bound in onCreateView. connectToHost, postConnectToHost and the
     * NotConnectedEvent handler set the optimizer label and LED. The internet label and LED are
     * also set by the status and ConnectRemoteEvent handlers.
     */
    TextView optimizer_label = null;
    TextView internet_label = null;
    ImageView led_optimizer = null;
    ImageView led_internet = null;
    ImageView info_optimizer = null;
    ImageView info_internet = null;
    /**
     * Wraps internet_progress and signal_percent. It is hidden when link quality is empty or
     * unknown, when a connection attempt starts, when a network join succeeds and on
     * NotConnectedEvent.
     */
    RelativeLayout signal_container = null;
    ProgressBar internet_progress = null;
    TextView signal_percent = null;
    /**
     * Enabled only when the TCP service is running and the model reports
     * connectedToOptimizerAndExtender.
     */
    TextView search_network = null;
    /**
     * Shows the auth text from InternetStatus when it is neither Authenticated nor Unknown, and is
     * hidden in every other case.
     */
    TextView error_label = null;

    /**
     * Builds the fragment with an empty arguments Bundle; nothing in this class reads arguments
     * back.
     */
    public static MainFragment newInstance() {
        MainFragment myFragment = new MainFragment();

        Bundle args = new Bundle();

        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not resolved
        // against the container; the view is returned to the framework at the end of this method.
        View view = inflater.inflate(R.layout.fragment_main, null);


        Log.d("@@@", "CREATE MAIN");



        optimizer_label = (TextView) view.findViewById(R.id.optimizer_label);
        internet_label = (TextView) view.findViewById(R.id.internet_label);
        led_internet = (ImageView) view.findViewById(R.id.led_internet);
        led_optimizer = (ImageView) view.findViewById(R.id.led_optimizer);
        info_optimizer = (ImageView) view.findViewById(R.id.info_optimizer);
        info_internet = (ImageView) view.findViewById(R.id.info_internet);
        signal_container = (RelativeLayout) view.findViewById(R.id.signal_container);
        internet_progress = (ProgressBar) view.findViewById(R.id.internet_progress);
        signal_percent = (TextView) view.findViewById(R.id.signal_percent);
        search_network = (TextView) view.findViewById(R.id.search_network);
        error_label = (TextView) view.findViewById(R.id.error_label);

        // Starts hidden; only the InternetStatusUpdatedEvent handler makes it visible.
        error_label.setVisibility(View.GONE);

        search_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab index 1 goes to whichever component subscribes to SwitchTabEvent; this
                // fragment only posts the event.
                EventBus.getDefault().post(new SwitchTabEvent(1));
            }
        });

        info_internet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog appears only when the TCP service is running and the model reports
                // connectedToOptimizerAndExtender; in any other state a tap is ignored.
                if (isMyServiceRunning(TcpClientService.class) && ClientSocketModel.getModel().localConnect.connected == ClientSocketModel.Connected.connectedToOptimizerAndExtender) {
                    ClientSocketModel.InternetStatus internetStatus = ClientSocketModel.getModel().internetStatus;
                    ClientSocketModel.InternetInfo internetInfo = ClientSocketModel.getModel().internetInfo;
                    // Joins every InternetStatus and InternetInfo field, one per line, reading the
                    // model at tap time instead of caching values in the fragment.
                    String msg = "\nIP: " + internetStatus.ip + "\nDNS: " + internetStatus.dns + "\nKEY: " + internetStatus.key + "\nHTTP: " + internetStatus.http + "\nAUTH: " + internetStatus.auth +
                            "\nMODE: " + internetInfo.mode + "\nHW MODE: " + internetInfo.hwModes + "\nSIGNAL: " + internetInfo.signal + "\nLINK QUALITY: " + internetInfo.linkQuality + "\nNOISE: " + internetInfo.noise +
                            "\nBIT RATE: " + internetInfo.bitRate + "\nTYPE: " + internetInfo.type + "\nENCRYPTION: " + internetInfo.encryption + "\nCHANNEL: " + internetInfo.channel + "\nTX POWER: " + internetInfo.txPower;

                    AlertDialog.Builder alert;

                    alert = new AlertDialog.Builder(getActivity());
                    // The dialog title is the SSID from InternetStatus.
                    alert.setTitle(internetStatus.ssid);
                    alert.setMessage(msg);
                    alert.setPositiveButton("OK", null);
                    alert.show();

                }
            }
        });

        info_optimizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any state other than notConnected is enough, so the queries also run when only
                // the optimizer is connected; with notConnected the tap does nothing.
                if (ClientSocketModel.getModel().localConnect.connected != ClientSocketModel.Connected.notConnected) {
                    // Sets wait_time to 50 while the queries run. Every failure callback restores
                    // it to 2000.
                    TcpClientService.wait_time = 50;
                    ((HaloActivity)getActivity()).showHud();
                    // Holds the model's DeviceIndentification object, and each success callback
                    // writes one field into that same object. Each query is posted only from the
                    // previous one's success, so ati, ati1, ati2 and ixati2 run strictly in that
                    // order, and a failure at any step stops the rest.
                    final ClientSocketModel.DeviceIndentification deviceIndentification = ClientSocketModel.getModel().deviceIndentification;
                    EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("ati", new ServerCommand.CommandCallback() {
                        @Override
                        public void success(ServerCommand command, String response) {
                            deviceIndentification.manufacturer = response;
                            EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("ati1", new ServerCommand.CommandCallback() {
                                @Override
                                public void success(ServerCommand command, String response) {
                                    deviceIndentification.modelNumber = response;
                                    EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("ati2", new ServerCommand.CommandCallback() {
                                        @Override
                                        public void success(ServerCommand command, String response) {
                                            deviceIndentification.optimizerFirmwareVersion = response;
                                            EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("ixati2", new ServerCommand.CommandCallback() {
                                                @Override
                                                public void success(ServerCommand command, String response) {
                                                    deviceIndentification.extenderFirmwareVersion = response;
                                                    // This is the last reply, so the normal wait_time is
                                                    // restored and the HUD is hidden before the dialog
                                                    // is built.
                                                    TcpClientService.wait_time = 2000;
                                                    ((HaloActivity)getActivity()).hideHud();
                                                    // The dialog is built inside runOnUiThread, so it is
                                                    // created on the main thread whichever thread
                                                    // delivers the callback.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run()  {
                                                            // Combines a fixed name string with the four answers
                                                            // that the chain has just stored.
                                                            String msg = "\nName: Halo v1.0 (7)\n\nManufacturer: " + deviceIndentification.manufacturer + "\nModel: " + deviceIndentification.modelNumber + "\nOptimizer Version: " + deviceIndentification.optimizerFirmwareVersion + "\nExtender Version: " + deviceIndentification.extenderFirmwareVersion;

                                                            AlertDialog.Builder alert;

                                                            alert = new AlertDialog.Builder(getActivity());
                                                            alert.setMessage(msg);
                                                            alert.setPositiveButton("OK", null);
                                                            alert.show();
                                                        }
                                                    });

                                                }

                                                // Each failure handler in this chain hides the HUD
                                                // and shows the error text passed to it by the
                                                // failing command, and no later query is sent.
                                                @Override
                                                public void failure(String error) {
                                                    TcpClientService.wait_time = 2000;
                                                    ((HaloActivity)getActivity()).hideHud();
                                                    showDialog("Optimizer error", error);
                                                }
                                            })));
                                        }

                                        @Override
                                        public void failure(String error) {
                                            TcpClientService.wait_time = 2000;
                                            ((HaloActivity)getActivity()).hideHud();
                                            showDialog("Optimizer error", error);
                                        }
                                    })));
                                }

                                @Override
                                public void failure(String error) {
                                    TcpClientService.wait_time = 2000;
                                    ((HaloActivity)getActivity()).hideHud();
                                    showDialog("Optimizer error", error);
                                }
                            })));

                        }

                        @Override
                        public void failure(String error) {
                            TcpClientService.wait_time = 2000;
                            ((HaloActivity)getActivity()).hideHud();
                            showDialog("Optimizer error", error);
                        }
                    })));
                }
            }
        });




        return view;
    }

    /**
     * Asks ActivityManager for up to Integer.MAX_VALUE running services and compares fully
     * qualified class names. It returns true at the first match and false when nothing matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onResume() {

        super.onResume();
        // Enables search_network only for a running service together with
        // connectedToOptimizerAndExtender. Every other combination disables it, including a
        // running service that is still mid-handshake.
        if (isMyServiceRunning(TcpClientService.class) && ClientSocketModel.getModel().localConnect.connected == ClientSocketModel.Connected.connectedToOptimizerAndExtender) {
            search_network.setEnabled(true);
        } else {
            search_network.setEnabled(false);
        }
        // Called on every resume. connectToHost skips its work when the service is running and the
        // model is not notConnected, so returning to the screen while connected does not restart
        // the handshake.
        connectToHost();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReconnectEvent event) {
        // A reconnect request passes through the same guard as onResume, so it only has an effect
        // when the service is stopped or the model reports notConnected.
        connectToHost();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectRemoteEvent event) {
        // Sending network credentials needs the full optimizer-and-extender connection; otherwise
        // the event is dropped without any feedback.
        if (isMyServiceRunning(TcpClientService.class) && ClientSocketModel.getModel().localConnect.connected == ClientSocketModel.Connected.connectedToOptimizerAndExtender) {
            error_label.setVisibility(View.GONE);
            ((HaloActivity) getActivity()).showHud();
            internet_label.setText("Connecting");
            led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
            // The chosen network comes from the event. Its fields build the command, and its ESSID
            // is reused in the success label.
            final ClientSocketModel.WifiScanResult wifiScanResult = event.getWifi();
            // Commas inside fields are escaped with a backslash since the command is comma separated
            String command = "at+ixbskm=" + wifiScanResult.Address.replace(",", "\\,") + "," + wifiScanResult.ESSID.replace(",", "\\,") + "," + wifiScanResult.Encryption.replace(",", "\\,") + "," + wifiScanResult.password;
            // Because of the escaping, an ESSID such as Cafe,Main is written into the command as
            // Cafe\,Main.
            EventBus.getDefault().post(new SendCommandEvent(new ServerCommand(command, new ServerCommand.CommandCallback() {
                @Override
                public void success(ServerCommand command, String response) {
                    ((HaloActivity) getActivity()).hideHud();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // On success the label moves from Connecting to Connecting To plus the
                            // ESSID, the LED turns yellow and the signal bar is hidden; later
                            // status and info events redraw them.
                            internet_label.setText("Connecting To " + wifiScanResult.ESSID);
                            led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_yellow));
                            signal_container.setVisibility(View.GONE);
                        }
                    });

                }

                @Override
                public void failure(String error) {
                    ((HaloActivity) getActivity()).hideHud();
                    showDialog("Optimizer error", error);
                }
            })));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InternetInfoUpdatedEvent event) {
        // Link quality is read from the shared model as a num/denom string.
        ClientSocketModel.InternetInfo internetInfo = ClientSocketModel.getModel().internetInfo;
        Log.d("@@@", "internetInfo.linkQuality -->" + internetInfo.linkQuality);
        // An empty string hides the signal bar; otherwise the part before the slash decides what
        // is shown.
        if (internetInfo.linkQuality.length() > 0) {
            String f[] = internetInfo.linkQuality.split("/");
            // A numerator of unknown hides the bar, and no number is parsed.
            if (f[0].equals("unknown")) {
                signal_container.setVisibility(View.GONE);
            } else {
                signal_container.setVisibility(View.VISIBLE);
                // Example: 42/70 gives num 42, denom 70 and percent 0.6, so the bar is set to 60
                // and the text reads 60%. The int cast truncates while %.0f rounds, so 0.666 gives
                // progress 66 but text 67%.
                Double num = Double.parseDouble(f[0]);
                Double denom = Double.parseDouble(f[1]);
                Double percent = num / denom;
                internet_progress.setProgress((int) (percent * 100));
                signal_percent.setText(String.format("%.0f", percent * 100) + "%");
            }
        } else {
            signal_container.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InternetStatusUpdatedEvent event) {
        ClientSocketModel.InternetStatus internetStatus = ClientSocketModel.getModel().internetStatus;

        // The first branch needs all four values at once: auth Authenticated with http NO and dns
        // and ip NONE, which is shown as yellow Connecting To. Any http value other than NO counts
        // as connected; only DIRECT turns the LED green, and every other value leaves it yellow.
        // The remaining cases, http NO without that exact combination, show a red not-connected
        // state.
        if (internetStatus.http.equals("NO")  && internetStatus.dns.equals("NONE") && internetStatus.ip.equals("NONE") && internetStatus.auth.equals("Authenticated")) {
            internet_label.setText("Connecting To " + internetStatus.ssid);
            led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_yellow));
        } else if (!internetStatus.http.equals("NO")) {
            internet_label.setText("Connected To " + internetStatus.ssid);
            if (internetStatus.http.equals("DIRECT")) {
                led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_green));
            } else {
                led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_yellow));
            }
            // Records the key under the current SSID in the application-wide ssidPasswordList each
            // time a connected status arrives.
            HaloApplication.ssidPasswordList.put(internetStatus.ssid, internetStatus.key);
        } else {
            internet_label.setText("Not Connected To Internet");
            led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
        }
        // The error label does not depend on the branch above. Auth Authenticated or Unknown hides
        // it, and any other auth text is shown as received.
        if (internetStatus.auth.equals("Authenticated") || internetStatus.auth.equals("Unknown")) {
            error_label.setVisibility(View.GONE);
        } else {
            error_label.setVisibility(View.VISIBLE);
            error_label.setText(internetStatus.auth);
        }

    }


    /**
     * Runs the handshake after the socket connects. The order is at, login, at+ver, at+iwstat and
     * at+iwinfo, then at+ixver when the model says only the optimizer is connected, then
     * at+firmware and at+iwmode=wifiext. Each command is posted only from its predecessor's
     * success. Failure callbacks up to at+ixver hide the HUD, show a dialog and end the chain. The
     * HUD shown by connectToHost stays up until one of those paths, the version checks or
     * postConnectToHost hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectedEvent event) {
        EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at", new ServerCommand.CommandCallback() {
            @Override
            public void success(ServerCommand command, String response) {
                // A reply that does not start with OK is handled like a failure; login is
                // attempted only after the plain at probe answers OK.
                if (response.startsWith("OK")) {
                    ClientSocketModel.getModel().login(new ServerCommand.CommandCallback() {
                        @Override
                        public void success(ServerCommand command, String response) {
                            // Login counts as successful only when its reply starts with OK; any
                            // other reply shows the password message.
                            if (response.startsWith("OK")) {
                                Log.d("@@@", "did login");
                                EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+ver", new ServerCommand.CommandCallback() {
                                    @Override
                                    public void success(ServerCommand command, String response) {
                                        // The version is the first space-separated token of the
                                        // reply, so a reply of 2.5 followed by more text gives
                                        // 2.5. It is stored in firmwareUpdate before the minimum
                                        // check, so a version that fails the check is still kept.
                                        Double version = Double.parseDouble(response.split(" ")[0]);
                                        ClientSocketModel.getModel().firmwareUpdate.optimizerVersion = version;
                                        // Below MIN_OPTIMIZER_FIRMWARE_VERSION the chain stops
                                        // here with an update prompt.
                                        if (version < ClientSocketModel.MIN_OPTIMIZER_FIRMWARE_VERSION) {
                                            ((HaloActivity) getActivity()).hideHud();
                                            showDialog("Optimizer error", "Please update Optimizer firmware.");
                                        } else {
                                            EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+iwstat", new ServerCommand.CommandCallback() {
                                                @Override
                                                public void success(ServerCommand command, String response) {
                                                    Log.d("@@@", "JSON -->" + response);
                                                    // The model parses the status reply; the fragment
                                                    // only logs it.
                                                    ClientSocketModel.getModel().internalStat(response);
                                                    EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+iwinfo", new ServerCommand.CommandCallback() {
                                                        @Override
                                                        public void success(ServerCommand command, String response) {
                                                            Log.d("@@@", "JSON -->" + response);
                                                            // The model parses the info reply in the same way.
                                                            ClientSocketModel.getModel().internalInfo(response);
                                                            // Only the connectedToOptimizer state goes on to
                                                            // check the extender. Any other state, including
                                                            // connectedToOptimizerAndExtender, just hides the
                                                            // HUD, so postConnectToHost is not called on that
                                                            // path and the optimizer label stays as
                                                            // connectToHost set it.
                                                            if (ClientSocketModel.getModel().localConnect.connected == ClientSocketModel.Connected.connectedToOptimizer) {
                                                                EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+ixver", new ServerCommand.CommandCallback() {
                                                                    @Override
                                                                    public void success(ServerCommand command, String response) {
                                                                        Log.d("@@@", "JSON -->" + response);
                                                                        // Any reply containing error, in any letter case,
                                                                        // ends the chain; the exact text No WIFIEXT found
                                                                        // selects the extender-missing message.
                                                                        if (response.toLowerCase().contains("error")) {
                                                                            ((HaloActivity) getActivity()).hideHud();
                                                                            if (response.contains("No WIFIEXT found")) {
                                                                                showDialog("Optimizer error", "WiFi Extender not connected to Optimizer.");
                                                                            } else {
                                                                                showDialog("Optimizer error", "Not able to determine Extender firmware version.");
                                                                            }
                                                                        } else {
                                                                            // Parsed like the at+ver reply: the first
                                                                            // space-separated token.
                                                                            Double version = Double.parseDouble(response.split(" ")[0]);
                                                                            Log.d("@@@", "version -->" + version);
                                                                            // Meeting the minimum promotes the model state to
                                                                            // connectedToOptimizerAndExtender, the state that
                                                                            // the info_internet dialog, ConnectRemoteEvent and
                                                                            // search_network check for.
                                                                            if (version >= ClientSocketModel.MIN_EXTENDER_FIRMWARE_VERSION) {
                                                                                ClientSocketModel.getModel().localConnect.connected = ClientSocketModel.Connected.connectedToOptimizerAndExtender;
                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                        search_network.setEnabled(true);
                                                                                    }
                                                                                });

                                                                                // at+firmware is sent only when at+ver stored a
                                                                                // positive optimizer version. at+iwmode=wifiext is
                                                                                // posted right after it without waiting for its
                                                                                // reply, and its failure callback is empty, so the
                                                                                // firmware check never holds up the handshake.
                                                                                if (ClientSocketModel.getModel().firmwareUpdate.optimizerVersion > 0.0) {
                                                                                    EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+firmware", new ServerCommand.CommandCallback() {
                                                                                        @Override
                                                                                        public void success(ServerCommand command, String response) {
                                                                                            Log.d("@@@", "FIRMWARE UPDATE -->" + response);
                                                                                            InputStream versionInputStream = null;
                                                                                            InputStream md5InputStream = null;
                                                                                            // The reply names the update file. Each of the two
                                                                                            // known names picks its own bundled version and
                                                                                            // checksum resources and the raw resource id of the
                                                                                            // image.
                                                                                            if (response.equals("hornet-ub-x2.bin")) {
                                                                                                versionInputStream = getResources().openRawResource(R.raw.hornet_ub_x2_bin_ver);
                                                                                                md5InputStream = getResources().openRawResource(R.raw.hornet_ub_x2_bin_md5);
                                                                                                ClientSocketModel.getModel().firmwareUpdate.raw_resource_id = R.raw.hornet_ub_x2_bin;
                                                                                            } else if (response.equals("hornet-ub.bin")) {
                                                                                                versionInputStream = getResources().openRawResource(R.raw.hornet_ub_bin_ver);
                                                                                                md5InputStream = getResources().openRawResource(R.raw.hornet_ub_bin_md5);
                                                                                                ClientSocketModel.getModel().firmwareUpdate.raw_resource_id = R.raw.hornet_ub_bin;
                                                                                            }
                                                                                            // The reply is stored as the update file name
                                                                                            // whatever its value.
                                                                                            ClientSocketModel.getModel().firmwareUpdate.updateFilename = response;
                                                                                            String version = Config.convertStreamToString(versionInputStream);
                                                                                            String md5 = Config.convertStreamToString(md5InputStream);
                                                                                            Log.d("@@@", "FIRMWARE version -->" + version);
                                                                                            Log.d("@@@", "FIRMWARE md5 -->" + md5);
                                                                                            ClientSocketModel.getModel().firmwareUpdate.md5 = md5;
                                                                                            ClientSocketModel.getModel().firmwareUpdate.updateVersion = Double.parseDouble(version);
                                                                                            // Example: optimizerVersion 1.2 and a bundled
                                                                                            // version of 1.3 set needsUpdate to true; equal
                                                                                            // versions leave it false.
                                                                                            ClientSocketModel.getModel().firmwareUpdate.needsUpdate = ClientSocketModel.getModel().firmwareUpdate.optimizerVersion < ClientSocketModel.getModel().firmwareUpdate.updateVersion;
                                                                                        }

                                                                                        @Override
                                                                                        public void failure(String error) {
                                                                                        }
                                                                                    })));
                                                                                }
                                                                                // Both outcomes of the mode switch end in
                                                                                // postConnectToHost; on failure the error text is
                                                                                // shown first.
                                                                                EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+iwmode=wifiext", new ServerCommand.CommandCallback() {
                                                                                    @Override
                                                                                    public void success(ServerCommand command, String response) {
                                                                                        postConnectToHost();
                                                                                    }

                                                                                    @Override
                                                                                    public void failure(String error) {
                                                                                        showDialog("Optimizer error", error);
                                                                                        postConnectToHost();
                                                                                    }
                                                                                })));
                                                                            } else {
                                                                                ((HaloActivity) getActivity()).hideHud();
                                                                                // An extender below MIN_EXTENDER_FIRMWARE_VERSION
                                                                                // leaves the model state unchanged and stops the
                                                                                // chain.
                                                                                showDialog("Optimizer error", "Please update Extender firmware.");
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void failure(String error) {
                                                                        ((HaloActivity) getActivity()).hideHud();
                                                                        // Failures of at+ixver and of the earlier status
                                                                        // commands all reuse the not-connected message that
                                                                        // the first probe shows.
                                                                        showDialog("Optimizer error", "Not connected. Please select Optimizer in the Settings App WiFi section.");
                                                                    }
                                                                })));
                                                            } else {
                                                                ((HaloActivity) getActivity()).hideHud();
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(String error) {
                                                            ((HaloActivity) getActivity()).hideHud();
                                                            showDialog("Optimizer error", "Not connected. Please select Optimizer in the Settings App WiFi section.");
                                                        }
                                                    })));
                                                }

                                                @Override
                                                public void failure(String error) {
                                                    ((HaloActivity) getActivity()).hideHud();
                                                    showDialog("Optimizer error", "Not connected. Please select Optimizer in the Settings App WiFi section.");
                                                }
                                            })));
                                        }
                                    }

                                    @Override
                                    public void failure(String error) {
                                        ((HaloActivity) getActivity()).hideHud();
                                        showDialog("Optimizer error", "Not connected. Please select Optimizer in the Settings App WiFi section.");
                                    }
                                })));
                            } else {
                                ((HaloActivity) getActivity()).hideHud();
                                showDialog("Optimizer error", "Unable to login to Optimizer. Please verify Optimizer password.");
                            }
                        }

                        @Override
                        public void failure(String error) {
                            ((HaloActivity) getActivity()).hideHud();
                            showDialog("Optimizer error", "Unable to login to Optimizer. Please verify Optimizer password.");
                        }
                    });
                } else {
                    ((HaloActivity) getActivity()).hideHud();
                    showDialog("Optimizer error", "Not connected. Please select Optimizer in the Settings App WiFi section.");
                }

            }

            @Override
            public void failure(String error) {
                ((HaloActivity) getActivity()).hideHud();
                showDialog("Optimizer error", "Not connected. Please select Optimizer in the Settings App WiFi section.");
            }
        })));
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotConnectedEvent event) {
        ((HaloActivity)getActivity()).hideHud();
        // While firmwareUpdate.updatingFirmware is set the dialog is suppressed, but the
        // indicators below are still reset to red.
        if (!ClientSocketModel.getModel().firmwareUpdate.updatingFirmware) {
            showDialog("Optimizer error", "Not connected. Please select Optimizer in the Settings App WiFi section.");

        }
        signal_container.setVisibility(View.GONE);
        error_label.setVisibility(View.GONE);
        led_optimizer.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
        led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
        optimizer_label.setText("Not Connected To Optimzer");
        internet_label.setText("Not Connected To Internet");
    }


    /**
     * Acts only when the TCP service is not running or the model is notConnected; otherwise it
     * returns without touching the views.
     */
    private void connectToHost() {
        if (!isMyServiceRunning(TcpClientService.class) || ClientSocketModel.getModel().localConnect.connected == ClientSocketModel.Connected.notConnected) {
            error_label.setVisibility(View.GONE);
            // A wait_time of 300 is used during the handshake; postConnectToHost raises it to 2000
            // once connected.
            TcpClientService.wait_time = 300;
            optimizer_label.setText("Connecting To Optimizer");
            internet_label.setText("Searching For Internet");
            signal_container.setVisibility(View.GONE);
            led_optimizer.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
            led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
            ((HaloActivity) getActivity()).showHud();
            try {
                // If the model throws ClientSocketErrorException, the HUD is hidden and the trace
                // printed. The red LEDs and connecting labels set above are left in place and no
                // dialog is shown.
                ClientSocketModel.getModel().connectToHost(getActivity());
            } catch (ClientSocketErrorException e) {
                ((HaloActivity) getActivity()).hideHud();
                e.printStackTrace();
            }
        }
    }

    /**
     * Final step of the handshake: it hides the HUD, then reads the model state on the main
     * thread. Any state other than notConnected gives a green optimizer LED, a label with the
     * local SSID (or a fixed label when the SSID is empty) and wait_time 2000. notConnected resets
     * both labels and LEDs to red. The internet LED is left alone on the connected path.
     */
    private void postConnectToHost() {
        ((HaloActivity)getActivity()).hideHud();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (ClientSocketModel.getModel().localConnect.connected != ClientSocketModel.Connected.notConnected) {

                    if (ClientSocketModel.getModel().localConnect.ssid.length() > 0) {
                        optimizer_label.setText("Connected To " + ClientSocketModel.getModel().localConnect.ssid);
                    } else {
                        optimizer_label.setText("Connected To Optimzer");
                    }
                    led_optimizer.setImageDrawable(getResources().getDrawable(R.drawable.led_green));
                    TcpClientService.wait_time = 2000;

                } else {
                    optimizer_label.setText("Not Connected To Optimzer");
                    internet_label.setText("Not Connected To Internet");
                    led_optimizer.setImageDrawable(getResources().getDrawable(R.drawable.led_red));
                    led_internet.setImageDrawable(getResources().getDrawable(R.drawable.led_red));

                }
            }
        });
    }




    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop ties the subscription to the started state;
        // events posted while the fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }



}
