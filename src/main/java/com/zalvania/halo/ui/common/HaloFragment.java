package com.zalvania.halo.ui.common;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;

public class HaloFragment extends Fragment {

    /**
     * Called by MainActivity each time this fragment's tab is shown.
     */
    public void willAppear() {
    }

    /**
     * Shows an alert with an OK button; safe to call from any thread.
     */
    public void showDialog(final String title, final String message) {
        // getActivity() is read here and again on the UI thread, so the fragment must be attached
        // at both points.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(title);
                alert.setMessage(message);
                // With a null listener, OK just closes the alert.
                alert.setPositiveButton("OK", null);
                alert.show();
            }
        });
    }
}
