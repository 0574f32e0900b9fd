/*
 * Binds each WifiScanResult in a list to a cell_wifi row showing its ESSID, one of five signal
 * icons and a lock or unlock icon, and opens JoinNetworkActivity with that result as the "wifi"
 * extra when a row is tapped. The adapter keeps the list reference it is given, so changes made to
 * that list elsewhere appear after a notify call. onBindViewHolder gives the holder the row's
 * result and the activity before populate, which needs both.
 */
package com.zalvania.halo.ui.wifi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvania.halo.R;
import com.zalvania.halo.comm.ClientSocketModel;
import com.zalvania.halo.ui.common.HaloActivity;

import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy; item count and rows follow its current contents.
     */
    private List<ClientSocketModel.WifiScanResult> mDataset;
    private HaloActivity activity = null;

    /**
     * Finds the row's views once; wifi and activity are reassigned on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public HaloActivity activity = null;
        public ClientSocketModel.WifiScanResult wifi = null;

        public TextView name = null;
        public ImageView lock = null;
        public ImageView strength = null;

        public ViewHolder(View vi) {
            super(vi);
            name = (TextView) vi.findViewById(R.id.name);
            lock = (ImageView) vi.findViewById(R.id.lock);
            strength = (ImageView) vi.findViewById(R.id.strength);
        }

        public void populate() {
            name.setText(wifi.ESSID);
            // Clears the icons that a recycled view kept from its previous row. An empty Quality
            // skips the icons and the click listener.
            strength.setImageDrawable(null);
            lock.setImageDrawable(null);
            if (wifi.Quality.length() > 0) {
                String[] f = wifi.Quality.split("/");
                Double num = Double.parseDouble(f[0]);
                Double denom = Double.parseDouble(f[1]);
                Double percent = num / denom;
                // The ratio times 100, cut to an int: "42/70" gives 60 and wifi4, "13/70" gives 18
                // and wifi1, and a value below 1 leaves no strength icon.
                int val = (int) (percent * 100);
                // The checks run in rising order and each overwrites the last, so the highest
                // threshold reached sets the icon.
                if (val >= 1) {
                    strength.setImageDrawable(activity.getDrawable(R.drawable.wifi1));
                }
                if (val >= 20) {
                    strength.setImageDrawable(activity.getDrawable(R.drawable.wifi2));
                }
                if (val >= 40) {
                    strength.setImageDrawable(activity.getDrawable(R.drawable.wifi3));
                }
                if (val >= 60) {
                    strength.setImageDrawable(activity.getDrawable(R.drawable.wifi4));
                }
                if (val >= 80) {
                    strength.setImageDrawable(activity.getDrawable(R.drawable.wifi5));
                }

                // Only Encryption "none" counts as open, the same test JoinNetworkActivity uses to
                // hide the password rows.
                if (wifi.Encryption.equals("none")) {
                    lock.setImageDrawable(activity.getDrawable(R.drawable.unlock));
                } else {
                    lock.setImageDrawable(activity.getDrawable(R.drawable.lock));
                }

                // The listener reads the holder's wifi field when clicked, so after a rebind it
                // opens the row's current network.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, JoinNetworkActivity.class);
                        // The key "wifi" matches the extra JoinNetworkActivity reads in onCreate.
                        intent.putExtra("wifi", wifi);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    }
                });

            }
        }
    }

    public WifiAdapter(List<ClientSocketModel.WifiScanResult> myDataset, HaloActivity activity) {
        mDataset = myDataset;
        this.activity = activity;
    }

    @Override
    public WifiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_wifi, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position indexes straight into the shared list, so that list must not shrink between the
        // count and the bind.
        ClientSocketModel.WifiScanResult wifi = mDataset.get(position);
        Log.d("@@@", "ADAPTER -->" + wifi);
        holder.wifi = wifi;
        holder.activity = activity;
        holder.populate();
    }

    @Override
    public int getItemCount() {
        Log.d("@@@", "ADAPTER COUNT -->" + mDataset.size());
        return mDataset.size();
    }
}
