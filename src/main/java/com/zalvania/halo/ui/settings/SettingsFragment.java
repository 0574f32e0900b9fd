/*
 * Provides a settings screen that changes the optimizer by posting SendCommandEvent objects on the
 * default EventBus, each wrapping an AT-style command string and a callback that reacts to the
 * reply. The screen can save the admin password or the WiFi name and key, send a firmware upload
 * followed by an install command, and switch extender mode. populate() copies the shared
 * ClientSocketModel singleton into the fields and queries at+iwmode to set the extender toggle;
 * onResume and willAppear both call it. The ignore_check flag links populate's programmatic toggle
 * change to the toggle listener, so that restoring the state does not send a mode command back to
 * the device.
 */
package com.zalvania.halo.ui.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalvania.halo.R;
import com.zalvania.halo.comm.ClientSocketModel;
import com.zalvania.halo.comm.ServerCommand;
import com.zalvania.halo.comm.TcpClientService;
import com.zalvania.halo.comm.responses.ExtenderMode;
import com.zalvania.halo.event.ReconnectEvent;
import com.zalvania.halo.event.SendCommandEvent;
import com.zalvania.halo.event.SwitchTabEvent;
import com.zalvania.halo.ui.common.HaloActivity;
import com.zalvania.halo.ui.common.HaloFragment;
import com.zalvania.halo.util.Config;
import com.google.gson.Gson;
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;

import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends HaloFragment {

    /**
     * Optimizer admin password field; populate fills it from localConnect.password when that value
     * is not empty.
     */
    ShowHidePasswordEditText optpasswordfield = null;
    ShowHidePasswordEditText wifipasswordfield = null;
    EditText namefield = null;
    TextView firmware_update = null;
    /**
     * Checked means the reported route is WIFIEXT; populate enables the toggle only while the
     * reported mode is NORMAL.
     */
    ToggleButton toggle_extender_mode = null;
    /**
     * Set by populate just before its own setChecked call; the toggle listener returns early and
     * clears the flag when it sees it set.
     */
    private boolean ignore_check = false;

    /**
     * Builds the fragment with an empty argument bundle, so the fragment takes its state from
     * ClientSocketModel, not from arguments.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment myFragment = new SettingsFragment();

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
        View view =  inflater.inflate(R.layout.fragment_settings, null);

        optpasswordfield = (ShowHidePasswordEditText)view.findViewById(R.id.optpasswordfield);
        ToggleButton toggle_opt_password = (ToggleButton) view.findViewById(R.id.toggle_opt_password);
        // The listener ignores the checked value and flips the field's visibility on every change,
        // so the button and the field stay in step only while both start out hidden.
        toggle_opt_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d("@@@", "CHECKED CHANGE");
                optpasswordfield.togglePasswordVisibility();
            }
        });

        wifipasswordfield = (ShowHidePasswordEditText)view.findViewById(R.id.wifipasswordfield);
        ToggleButton toggle_wifi_password = (ToggleButton) view.findViewById(R.id.toggle_wifi_password);
        toggle_wifi_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d("@@@", "CHECKED CHANGE");
                wifipasswordfield.togglePasswordVisibility();
            }
        });

        namefield = (EditText)view.findViewById(R.id.namefield);
        TextView save_optimizer = (TextView)view.findViewById(R.id.save_optimizer);
        TextView save_wifi = (TextView)view.findViewById(R.id.save_wifi);
        firmware_update = (TextView)view.findViewById(R.id.firmware_update);
        toggle_extender_mode = (ToggleButton)view.findViewById(R.id.toggle_extender_mode);

        save_optimizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // An empty password is refused with a toast. Any comma is escaped as "\,"
                    // before sending, so "ab,cd" goes out as at+adminpw=ab\,cd and is not split at
                    // the comma.
                    if(optpasswordfield.getText().length() > 0) {
                        ((HaloActivity)getActivity()).showHud();
                        EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+adminpw=" + optpasswordfield.getText().toString().replace(",", "\\,"), new ServerCommand.CommandCallback() {
                            @Override
                            public void success(ServerCommand command, String response) {
                                // After the device accepts the password, the unescaped text is
                                // stored both in preferences and in the model. Marking the model
                                // notConnected makes the next connection use the new password.
                                final SharedPreferences prefs = Config.getSharedPreferences();
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("password", optpasswordfield.getText().toString());
                                edit.commit();
                                ClientSocketModel.getModel().localConnect.password = optpasswordfield.getText().toString();
                                ClientSocketModel.getModel().localConnect.connected = ClientSocketModel.Connected.notConnected;
                                ((HaloActivity) getActivity()).hideHud();

                                // The Handler is created inside runOnUiThread so it binds to the
                                // main looper. After 500 ms the app returns to tab 0 and posts
                                // ReconnectEvent.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getDefault().post(new SwitchTabEvent(0));
                                                EventBus.getDefault().post(new ReconnectEvent());
                                            }
                                        }, 500);
                                    }
                                });
                            }

                            @Override
                            public void failure(String error) {
                                ((HaloActivity) getActivity()).hideHud();
                            }
                        })));


                    } else {
                        Toast.makeText(getContext(), "Please enter an Optimizer password.", Toast.LENGTH_LONG).show();
                    }
            }
        });

        save_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order: an empty name is refused first, then a password of
                // 1 to 7 characters. An empty password means an open network, and 8 or more
                // characters are accepted.
                if(namefield.getText().length() == 0) {
                    Toast.makeText(getContext(), "Enter WiFi name.", Toast.LENGTH_LONG).show();
                } else if(wifipasswordfield.getText().length() > 0 && wifipasswordfield.getText().length() < 8) {
                    Toast.makeText(getContext(), "WiFi passwords must be 8 characters or longer. Clear the password field to disable encryption and password protection.",
                            Toast.LENGTH_LONG).show();
                } else {
                    String mode = "psk-mixed-CCMP";
                    String psk = wifipasswordfield.getText().toString();
                    // For an open network both the mode and the key field are sent as the literal
                    // "none", the same value populate checks before showing a saved key.
                    if(psk.length() == 0) {
                        mode = "none";
                        psk = "none";
                    }

                    // The command starts with an empty first field, and only the name and key are
                    // comma-escaped. For example, the name "My,Net" with the key "secret12" gives
                    // at+bskm=,My\,Net,psk-mixed-CCMP,secret12.
                    String command = "at+bskm=," + namefield.getText().toString().replace(",", "\\,") + "," + mode + "," + psk.replace(",", "\\,");
                    ((HaloActivity)getActivity()).showHud();
                    EventBus.getDefault().post(new SendCommandEvent(new ServerCommand(command, new ServerCommand.CommandCallback() {
                        @Override
                        public void success(ServerCommand command, String response) {
                            ((HaloActivity)getActivity()).hideHud();
                            EventBus.getDefault().post(new SwitchTabEvent(0));
                        }

                        @Override
                        public void failure(String error) {
                            ((HaloActivity)getActivity()).hideHud();
                        }
                    })));
                }
            }
        });

        // Shown only when populate finds firmwareUpdate.needsUpdate set. Tapping it asks for
        // confirmation, then runs two chained commands.
        firmware_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String msg = "Select OK To Proceed With Update.\nPlease Leave Optimizer Connected To Power.\nThis Firmware Update Will Take Several Minutes To Complete.";

                new android.app.AlertDialog.Builder(getContext())
                        .setTitle("New Firmware Available")
                        .setMessage(msg)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // The upload command is sent first. Only when it succeeds is "update
                            // firmware" sent, so a failed upload never starts an install.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The screen stays on for the whole transfer; the flag is cleared
                                // when it succeeds or fails.
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


                                ((HaloActivity) getActivity()).showHud();
                                firmware_update.setText("Transferring Firmware");
                                // Supplies the bundled raw resource, the target file name and the
                                // md5 digest that are sent with the upload command.
                                ClientSocketModel.FirmwareUpdate firmwareUpdate = ClientSocketModel.getModel().firmwareUpdate;

                                InputStream is = null;

                                try {
                                    is = getContext().getResources().openRawResource(firmwareUpdate.raw_resource_id);
                                    // The byte count comes from available() on the freshly opened
                                    // resource. The stream is closed at once, because this step
                                    // sends only the size.
                                    int sizeOfInputStram = is.available();
                                    is.close();
                                    String command = "at+firmware=" + firmwareUpdate.updateFilename + "," + sizeOfInputStram + "," + firmwareUpdate.md5;
                                    EventBus.getDefault().post(new SendCommandEvent(new ServerCommand(command, new ServerCommand.CommandCallback() {
                                        @Override
                                        public void success(ServerCommand command, String response) {

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    firmware_update.setText("Installing Firmware");
                                                }
                                            });

                                            // The model is marked as updating before the install
                                            // command is posted, so other code reading the model
                                            // sees an install in progress.
                                            ClientSocketModel.getModel().firmwareUpdate.updatingFirmware = true;

                                            EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("update firmware", new ServerCommand.CommandCallback() {
                                                @Override
                                                public void success(ServerCommand command, String response) {
                                                    ((HaloActivity) getActivity()).hideHud();

                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            // Clears the keep-screen-on flag that was set when
                                                            // OK was pressed, now that the install has been
                                                            // accepted.
                                                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                                            String msg = "Please Leave Optimizer Connected To Power.\nUpon Firmware Update Completion,\nThe Optimizer Can Be Selected In The Settings App WiFi Section.";
                                                            alert.setTitle("Firmware Install Complete");
                                                            alert.setMessage(msg);
                                                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    // The dialog cannot be cancelled, so the update
                                                                    // state is reset and the app returns to tab 0 only
                                                                    // through this OK button.
                                                                    ClientSocketModel.getModel().firmwareUpdate.reset();
                                                                    EventBus.getDefault().post(new SwitchTabEvent(0));
                                                                }
                                                            });

                                                            alert.setCancelable(false);

                                                            alert.show();

                                                        }
                                                    });

                                                }

                                                @Override
                                                public void failure(String error) {
                                                    ((HaloActivity) getActivity()).hideHud();
                                                    // An install failure ends the same way as an upload
                                                    // failure, through showFirmwareError.
                                                    showFirmwareError(error);
                                                }
                                            })));

                                        }

                                        @Override
                                        public void failure(String error) {
                                            ((HaloActivity) getActivity()).hideHud();
                                            showFirmwareError(error);
                                        }
                                    })));




                                } catch (Exception e) {
                                    // Reached if opening or measuring the resource throws; in that
                                    // case no command is posted.
                                    e.printStackTrace();

                                }


                            }
                        })
                        .create()
                        .show();
            }
        });

        // Sends the new extender mode only when the user changes the toggle; changes made by
        // populate are filtered out by ignore_check.
        toggle_extender_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Consumes the flag once, so the next real change by the user is sent.
                if(ignore_check) {

                    ignore_check = false;

                    return;
                }

                Log.d("@@@", "EXTENDER CHECKED");

                // Checked sends at+iwmode=wifiext, and unchecked sends at+iwmode=normal.
                String mode = "normal";
                if(b)
                    mode = "wifiext";

                EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+iwmode=" + mode, new ServerCommand.CommandCallback() {
                    @Override
                    public void success(ServerCommand command, String response) {
                        ((HaloActivity)getActivity()).hideHud();
                    }

                    @Override
                    public void failure(String error) {
                        ((HaloActivity)getActivity()).hideHud();

                        // On failure, the device's error text is shown in a dialog titled
                        // "Optimizer error".
                        showDialog("Optimizer error", error);
                    }
                })));

            }
        });



        return view;
    }

    /**
     * Ends a failed firmware transfer. The firmware callbacks run on the service's thread, and the
     * window and a toast need the UI thread.
     */
    private void showFirmwareError(final String text) {
        // Clears the keep-screen-on flag added when the update started, then shows the error text
        // briefly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes the screen through populate, the same path onResume uses.
     */
    @Override
    public void willAppear() {

        Log.d("@@@", "RESUME WIFI");

        populate();
    }

    private void populate() {
        // Each field is overwritten only when the model holds a non-empty value, so text the user
        // has typed survives when the model is empty.
        if(ClientSocketModel.getModel().localConnect.password.length() > 0) {
            optpasswordfield.setText(ClientSocketModel.getModel().localConnect.password);
        }
        if(ClientSocketModel.getModel().localConnect.ssid.length() > 0) {
            namefield.setText(ClientSocketModel.getModel().localConnect.ssid);
        }
        // The saved key is shown only when it is non-empty and the encryption is set and not
        // "none", which is the open-network encoding that save_wifi sends.
        if(ClientSocketModel.getModel().localConnect.wifiKey.length() > 0 && ClientSocketModel.getModel().localConnect.encryption.length() > 0 && !ClientSocketModel.getModel().localConnect.encryption.equals("none")) {
            wifipasswordfield.setText(ClientSocketModel.getModel().localConnect.wifiKey);
        }
        if(ClientSocketModel.getModel().firmwareUpdate.needsUpdate) {
            firmware_update.setVisibility(View.VISIBLE);
        } else {
            firmware_update.setVisibility(View.GONE);
        }
        // The service's wait_time is lowered to 50 for this one query. Both the success and
        // failure callbacks set it back to 2000.
        TcpClientService.wait_time = 50;
        EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+iwmode", new ServerCommand.CommandCallback() {
            @Override
            public void success(ServerCommand command, String response) {
                TcpClientService.wait_time = 2000;
                Log.d("@@@", "IWMODE RESPONSE -->" + response);
                ((HaloActivity)getActivity()).hideHud();
                Gson gson = new Gson();
                // The reply is JSON parsed into ExtenderMode. For example,
                // {"Mode":"NORMAL","Route":"WIFIEXT"} sets the mode to normal and the route to
                // wifiext. A value other than NORMAL or WIFIEXT leaves that enum unchanged.
                ExtenderMode extenderMode = gson.fromJson(response, ExtenderMode.class);
                final ClientSocketModel.WiFiExtender wifiExtender = ClientSocketModel.getModel().wifiExtender;

                if(extenderMode.Mode.equals("NORMAL"))
                    wifiExtender.wifiExtenderMode = ClientSocketModel.WiFiExtenderMode.normal;
                else if(extenderMode.Mode.equals("WIFIEXT"))
                    wifiExtender.wifiExtenderMode = ClientSocketModel.WiFiExtenderMode.wifiext;


                if(extenderMode.Route.equals("NORMAL"))
                    wifiExtender.wiFiExtenderRoute = ClientSocketModel.WiFiExtenderMode.normal;
                else if(extenderMode.Route.equals("WIFIEXT"))
                    wifiExtender.wiFiExtenderRoute = ClientSocketModel.WiFiExtenderMode.wifiext;

                // The toggle is a view, so its update runs on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With the flag set, a listener call triggered by setChecked returns early
                        // instead of sending at+iwmode=.
                        ignore_check = true;
                        // With the example reply above, the toggle is enabled because the mode is
                        // normal, and checked because the route is wifiext. In WIFIEXT mode the
                        // toggle is disabled.
                        toggle_extender_mode.setEnabled(wifiExtender.wifiExtenderMode == ClientSocketModel.WiFiExtenderMode.normal);
                        toggle_extender_mode.setChecked(wifiExtender.wiFiExtenderRoute == ClientSocketModel.WiFiExtenderMode.wifiext);
                        // setChecked calls the listener at once, or not at all when the state is unchanged
                        ignore_check = false;
                    }
                });

            }

            @Override
            public void failure(String error) {
                // Restores wait_time on failure too, so a failed query does not leave the shorter
                // wait in place.
                TcpClientService.wait_time = 2000;
                ((HaloActivity)getActivity()).hideHud();

                showDialog("Optimizer error", error);

            }
        })));

    }

    /**
     * Calls populate on every resume, so the fields and the toggle again reflect the model and a
     * fresh at+iwmode reply.
     */
    @Override
    public void onResume() {
        super.onResume();

        populate();
    }
}
