/*
 * Shows a form for joining a WiFi network: either the network passed in as the "wifi" extra from a
 * scan row, or, when no extra is given, one whose name and security the user enters. For a passed
 * network, the name and security rows are hidden, and the password rows are hidden too when
 * Encryption is "none"; a saved password is filled in when one exists. Join checks the password
 * length, completes the WifiScanResult, closes the screen and, 500 ms later, posts a switch to tab
 * 0 followed by a ConnectRemoteEvent carrying the network on the EventBus. The wifi field is the
 * shared state: null means manual entry until Join builds a result from the model.
 */
package com.zalvania.halo.ui.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalvania.halo.HaloApplication;
import com.zalvania.halo.R;
import com.zalvania.halo.comm.ClientSocketModel;
import com.zalvania.halo.event.ConnectRemoteEvent;
import com.zalvania.halo.event.SwitchTabEvent;
import com.zalvania.halo.ui.common.HaloActivity;
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class JoinNetworkActivity extends HaloActivity {

    /**
     * Network being joined; null selects manual entry, and Join replaces null with a fresh result
     * before posting, so the connect event carries a non-null network.
     */
    ClientSocketModel.WifiScanResult wifi = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_network);
        Intent intent = getIntent();
        // With no extra this is null, which picks the manual-entry branch further down.
        wifi = (ClientSocketModel.WifiScanResult)intent.getSerializableExtra("wifi");

        final TextView network_name = (TextView)findViewById(R.id.network_name);
        RelativeLayout name_container = (RelativeLayout)findViewById(R.id.name_container);
        RelativeLayout security_container = (RelativeLayout)findViewById(R.id.security_container);

        TextView cancel = (TextView)findViewById(R.id.cancel);
        TextView join = (TextView)findViewById(R.id.join);

        final TextView namefield = (TextView)findViewById(R.id.namefield);
        final ShowHidePasswordEditText passwordfield = (ShowHidePasswordEditText)findViewById(R.id.passwordfield);

        RelativeLayout password_container1 = (RelativeLayout)findViewById(R.id.password_container1);
        RelativeLayout password_container2 = (RelativeLayout)findViewById(R.id.password_container2);

        // Open scanned networks need no password, so both password rows are hidden; in manual
        // entry they stay visible whatever security is picked.
        if (wifi != null && wifi.Encryption.equals("none")) {
            password_container1.setVisibility(View.GONE);
            password_container2.setVisibility(View.GONE);
        }

        ToggleButton toggle_password = (ToggleButton)findViewById(R.id.toggle_password);
        // Any change of the toggle, on or off, flips the field between shown and hidden; the
        // boolean passed in is not consulted.
        toggle_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d("@@@", "CHECKED CHANGE");
                passwordfield.togglePasswordVisibility();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Closes with the reverse of the slide that the adapter and fragment use when
                // opening this screen.
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        });

        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts a manual entry, an open network, or a password of at least 8 characters;
                // a 7-character password for a psk2 network shows the toast instead.
                if (wifi == null || wifi.Encryption.equals("none") || passwordfield.getText().toString().length() >= 8) {
                    if (wifi == null) {
                        // Manual entry: the model supplies the object, filled with an empty
                        // Address, the spinner's security (default "none") and the typed name.
                        wifi = ClientSocketModel.getModel().newWifi();
                        wifi.Address = "";
                        wifi.Encryption = security;
                        wifi.ESSID = namefield.getText().toString();
                    }
                    // Set for open networks as well, so the posted result carries whatever the
                    // field holds, possibly empty.
                    wifi.password = passwordfield.getText().toString();

                    finish();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

                    // Built on the main thread inside the click handler, so the runnable runs
                    // there 500 ms after finish, selecting tab 0 before the connect request is
                    // posted.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new SwitchTabEvent(0));
                            EventBus.getDefault().post(new ConnectRemoteEvent(wifi));
                        }
                    }, 500);
                }else{
                    Toast.makeText(JoinNetworkActivity.this, "WiFi passwords must be 8 characters or longer.", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (wifi == null) { //enter info yourself
            network_name.setText("Enter Other Network Information");
            final Spinner security_spinner = (Spinner)findViewById(R.id.security_spinner);
            // Encryption values aligned by index with display_list, so spinner position i sends
            // list.get(i), e.g. "WPA2 Personal" at 3 gives "psk2-CCMP".
            final List<String> list = new ArrayList<String>();
            list.add("none");
            list.add("psk-mixed-CCMP");
            list.add("psk-CCMP");
            list.add("psk2-CCMP");
            list.add("wpa-CCMP");
            list.add("wpa2-CCMP");
            list.add("wpa-mixed-CCMP");
            List<String> display_list = new ArrayList<String>();
            display_list.add("None");
            display_list.add("WPA/WPA2 Personal Mixed");
            display_list.add("WPA Personal");
            display_list.add("WPA2 Personal");
            display_list.add("WPA Enterprise");
            display_list.add("WPA2 Enterprise");
            display_list.add("WPA/WPA2 Enterprise Mixed");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, display_list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            security_spinner.setAdapter(dataAdapter);
            security_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The spinner reports its initial selection once; did_show swallows that call,
                    // leaving security at "none", which matches index 0.
                    if (did_show) {
                        security = list.get(i);
                        Log.d("@@@", "SECURITY=" + security);
                    }
                    did_show = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Reset after the listener is attached, because the initial selection callback arrives
            // later, during layout.
            did_show = false;
        }else{
            // A scanned network already has its name and security, so only the password rows can
            // remain.
            name_container.setVisibility(View.GONE);
            security_container.setVisibility(View.GONE);

            network_name.setText(wifi.ESSID);

            // Prefills from the application's saved passwords when it has an entry for this ESSID.
            if (HaloApplication.ssidPasswordList.containsKey(wifi.ESSID)) {
                passwordfield.setText(HaloApplication.ssidPasswordList.get(wifi.ESSID));
            }
        }

    }

    /**
     * Encryption used only for manual entry; stays "none" until the user picks a spinner entry.
     */
    private String security = "none";
    private boolean did_show = false;


    @Override
    public void onBackPressed() {
        // Back behaves like Cancel, with the same closing slide.
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

}
