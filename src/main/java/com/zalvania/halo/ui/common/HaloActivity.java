/*
 * Keeps one non-cancelable progress dialog per activity. The dialog is created lazily and is shown
 * or dismissed inside runOnUiThread, so code on other threads can bracket work with showHud and
 * hideHud.
 */
package com.zalvania.halo.ui.common;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

public class HaloActivity extends AppCompatActivity {

    ProgressDialog hud = null;

    /**
     * Shows the modal progress indicator; safe to call from any thread.
     */
    public void showHud() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is reused, so repeated showHud calls show the same dialog instead of
                // stacking new ones.
                if (hud == null) {
                    hud = new ProgressDialog(HaloActivity.this);
                    hud.setCancelable(false);
                }
                hud.show();
            }
        });
    }

    public void hideHud() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the first showHud there is no dialog to dismiss.
                if (hud != null) {
                    hud.dismiss();
                }
            }
        });
    }
}
