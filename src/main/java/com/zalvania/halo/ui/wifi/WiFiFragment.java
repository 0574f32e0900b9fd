/*
 * Lists the WiFi networks the remote device reports, lets the user reorder them, and opens
 * JoinNetworkActivity either for a tapped row through WifiAdapter or, from the options dialog, for
 * a network entered by hand. rescan posts an "at+ixscan" command on the EventBus. Its success
 * callback parses the JSON reply into the model's shared scanWiFi.ssidList, drops the network the
 * phone itself is connected to, sorts, and installs a new WifiAdapter over that same list. sort
 * reorders the shared list in place by the key chosen in the dialog's spinner and refreshes the
 * adapter. A rescan runs each time willAppear is called.
 */
package com.zalvania.halo.ui.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvania.halo.R;
import com.zalvania.halo.comm.ClientSocketModel;
import com.zalvania.halo.comm.ServerCommand;
import com.zalvania.halo.event.SendCommandEvent;
import com.zalvania.halo.ui.common.HaloActivity;
import com.zalvania.halo.ui.common.HaloFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class WiFiFragment extends HaloFragment {

    /**
     * Adapter over the shared scan list; null until the first successful scan, which is why sort
     * checks it before notifying.
     */
    public WifiAdapter recyclerAdapter = null;
    /**
     * Looked up in onCreateView; rescan's success path sets its layout manager and adapter.
     */
    protected RecyclerView itemsRecyclerView = null;

    private Gson gson = new Gson();

    /**
     * Arguments are set to an empty bundle; nothing is read from them.
     */
    public static WiFiFragment newInstance() {
        WiFiFragment myFragment = new WiFiFragment();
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
        View view = inflater.inflate(R.layout.fragment_wifi, null);

        itemsRecyclerView = (RecyclerView) view.findViewById(R.id.itemsRecyclerView);

        ImageView options = (ImageView) view.findViewById(R.id.options);
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options dialog is inflated and built anew on every tap of the options icon.
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_options, (ViewGroup) view.findViewById(R.id.layout_root));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(layout);
                final AlertDialog dialog = builder.create();

                TextView join_network = (TextView) layout.findViewById(R.id.join_network);
                join_network.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No "wifi" extra is added, so JoinNetworkActivity opens in manual-entry
                        // mode.
                        Intent intent = new Intent(getActivity(), JoinNetworkActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        dialog.dismiss();
                    }
                });

                final Spinner sort_spinner = (Spinner) layout.findViewById(R.id.sort_spinner);
                // These labels double as sort keys and must match the strings that sort() compares
                // against.
                final List<String> list = new ArrayList<String>();
                list.add("WiFi Strength");
                list.add("Open WiFi");
                list.add("Close WiFi");
                list.add("A-Z");
                list.add("Z-A");
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sort_spinner.setAdapter(dataAdapter);
                sort_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // The first callback after the dialog opens comes from the programmatic
                        // preselection and is ignored; a later user choice sorts and closes the
                        // dialog.
                        if (did_show) {
                            sort = list.get(i);
                            Log.d("@@@", "SORT -->" + sort);
                            sort();
                            dialog.dismiss();
                        }
                        did_show = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // Preselects the current key so the dialog shows it; because a Spinner does not
                // report reselecting the same item, choosing the current key again leaves the
                // dialog open.
                sort_spinner.setSelection(list.indexOf(sort));
                // Reset after setSelection and before show, since the selection callback is
                // delivered later, during layout.
                did_show = false;
                dialog.show();
            }
        });

        TextView rescan = (TextView) view.findViewById(R.id.rescan);
        rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual rescan, the same request that willAppear sends.
                rescan();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void willAppear() {
        Log.d("@@@", "RESUME WIFI");
        // Each time willAppear is called the list is fetched again, replacing the previous scan.
        rescan();
    }

    /**
     * Current sort key, kept across dialogs; "WiFi Strength" by default, and it must equal one of
     * the dialog's labels.
     */
    private String sort = "WiFi Strength";
    /**
     * Shared by every options dialog and reset each time one opens.
     */
    private boolean did_show = false;


    /**
     * Sorts the shared ssidList in place according to sort, then, if an adapter exists, asks it on
     * the UI thread to redraw. A sort value matching none of the branches leaves the order
     * unchanged.
     */
    private void sort() {
        if (sort.equals("WiFi Strength")) {
            Collections.sort(ClientSocketModel.getModel().scanWiFi.ssidList, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    // Quality is "num/denom"; "35/70" gives 0.5 and "28/70" gives 0.4, and the
                    // negated compare puts the stronger network first.
                    String[] f = ((ClientSocketModel.WifiScanResult) obj1).Quality.split("/");
                    Double num = Double.parseDouble(f[0]);
                    Double denom = Double.parseDouble(f[1]);
                    Double percent1 = num / denom;
                    f = ((ClientSocketModel.WifiScanResult) obj2).Quality.split("/");
                    num = Double.parseDouble(f[0]);
                    denom = Double.parseDouble(f[1]);
                    Double percent2 = num / denom;
                    return percent1.compareTo(percent2) * -1;
                }
            });
        }else if (sort.equals("Open WiFi")) {
            Collections.sort(ClientSocketModel.getModel().scanWiFi.ssidList, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {

                    // Open networks score 1, so the negated compare puts them first: open against
                    // psk2 gives 1, negated to -1.
                    Integer open1 = ((ClientSocketModel.WifiScanResult) obj1).Encryption.equals("none") ? 1 : 0;
                    Integer open2 = ((ClientSocketModel.WifiScanResult) obj2).Encryption.equals("none") ? 1 : 0;

                    int sComp = open1.compareTo(open2) * -1;
                    // Networks with the same openness are ordered by signal ratio, strongest
                    // first.
                    if (sComp == 0) {
                        String[] f = ((ClientSocketModel.WifiScanResult) obj1).Quality.split("/");
                        Double num = Double.parseDouble(f[0]);
                        Double denom = Double.parseDouble(f[1]);
                        Double percent1 = num / denom;
                        f = ((ClientSocketModel.WifiScanResult) obj2).Quality.split("/");
                        num = Double.parseDouble(f[0]);
                        denom = Double.parseDouble(f[1]);
                        Double percent2 = num / denom;

                        sComp = percent1.compareTo(percent2) * -1;
                    }
                    return sComp;
                }

            });
        }else if (sort.equals("Close WiFi")) {
            Collections.sort(ClientSocketModel.getModel().scanWiFi.ssidList, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {

                    Integer open1 = ((ClientSocketModel.WifiScanResult) obj1).Encryption.equals("none") ? 1 : 0;
                    Integer open2 = ((ClientSocketModel.WifiScanResult) obj2).Encryption.equals("none") ? 1 : 0;

                    // Not negated, so encrypted networks (0) come before open ones (1); ties fall
                    // back to strongest first.
                    int sComp = 1 * open1.compareTo(open2);
                    if (sComp == 0) {
                        String[] f = ((ClientSocketModel.WifiScanResult) obj1).Quality.split("/");
                        Double num = Double.parseDouble(f[0]);
                        Double denom = Double.parseDouble(f[1]);
                        Double percent1 = num / denom;
                        f = ((ClientSocketModel.WifiScanResult) obj2).Quality.split("/");
                        num = Double.parseDouble(f[0]);
                        denom = Double.parseDouble(f[1]);
                        Double percent2 = num / denom;

                        sComp = percent1.compareTo(percent2) * -1;
                    }
                    return sComp;
                }

            });
        }else if (sort.equals("A-Z")) {
            Collections.sort(ClientSocketModel.getModel().scanWiFi.ssidList, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    String name1 = ((ClientSocketModel.WifiScanResult) obj1).ESSID;
                    String name2 = ((ClientSocketModel.WifiScanResult) obj2).ESSID;
                    // String.compareTo compares UTF-16 code units, so uppercase sorts before
                    // lowercase: "Zed" comes before "alpha".
                    return name1.compareTo(name2) * 1;
                }

            });
        }else if (sort.equals("Z-A")) {
            Collections.sort(ClientSocketModel.getModel().scanWiFi.ssidList, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    String name1 = ((ClientSocketModel.WifiScanResult) obj1).ESSID;
                    String name2 = ((ClientSocketModel.WifiScanResult) obj2).ESSID;
                    // The same comparison negated, giving the reverse order.
                    return name1.compareTo(name2) * -1;
                }

            });
        }

        if (recyclerAdapter != null) {
            // From the scan runnable this already runs on the UI thread, where runOnUiThread
            // executes the action at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Shows the HUD and sends the scan command; each callback hides the HUD again after checking
     * that the fragment still has an activity.
     */
    public void rescan() {
        ((HaloActivity) getActivity()).showHud();
        EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+ixscan", new ServerCommand.CommandCallback() {
            @Override
            public void success(ServerCommand command, String response) {
                // the tab's screen may be gone by the time the reply comes
                if (getActivity() == null) {
                    return;
                }
                ((HaloActivity) getActivity()).hideHud();
                // The TypeToken keeps the generic map type, so Gson builds WifiScanResult values
                // and not plain maps.
                Type mapType = new TypeToken<Map<String, ClientSocketModel.WifiScanResult>>() {
                }.getType();
                // The reply is a JSON object whose values are scan results; its keys are not used.
                final Map<String, ClientSocketModel.WifiScanResult> networkMap = gson.fromJson(response, mapType);
                Log.d("@@@", "NUM WIFI -->" + networkMap.keySet().size());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shared list is what the shown adapter reads, so it changes on the UI
                        // thread only. It is cleared before refilling so networks missing from
                        // this scan drop out.
                        ClientSocketModel.getModel().scanWiFi.ssidList.clear();
                        for (Map.Entry<String, ClientSocketModel.WifiScanResult> entry : networkMap.entrySet()) {
                            ClientSocketModel.WifiScanResult wifi = entry.getValue();

                            boolean skip = false;
                            //don't display the wifi the device is locally connected to (essid and bssid match local connect)
                            if (ClientSocketModel.getModel().localConnect.ssid.length() > 0 && ClientSocketModel.getModel().localConnect.ssid.equals(wifi.ESSID) && ClientSocketModel.getModel().localConnect.bssid.equals(wifi.Address)) {
                                skip = true;
                            }
                            if (!skip) {
                                ClientSocketModel.getModel().scanWiFi.ssidList.add(wifi);
                                // The list is sorted again after every addition, so it stays
                                // ordered by the current key while it fills.
                                sort();
                            }
                        }
                        // A new adapter and layout manager are installed on every scan, both over
                        // the same shared list that sort later reorders.
                        recyclerAdapter = new WifiAdapter(ClientSocketModel.getModel().scanWiFi.ssidList, (HaloActivity) getActivity());
                        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
                        itemsRecyclerView.setLayoutManager(layout);
                        itemsRecyclerView.setAdapter(recyclerAdapter);
                    }
                });
            }

            @Override
            public void failure(String error) {
                if (getActivity() == null) {
                    return;
                }
                ((HaloActivity) getActivity()).hideHud();
                // Shows the command's error text in a dialog under a fixed title.
                showDialog("Optimizer error", error);
            }
        })));
    }


}
