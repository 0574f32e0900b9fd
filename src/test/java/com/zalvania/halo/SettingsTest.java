/*
 * Drives the settings tab against the optimizer. It covers saving the optimizer's own WiFi, with
 * local validation and comma escaping, and the extender-mode toggle that reads the mode on each
 * showing and sets the route on each click. It also covers a toggle left disabled outside NORMAL
 * mode, and a firmware upload that either succeeds or is refused.
 */
package com.zalvania.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The optimizer's Wi-Fi, extender mode and firmware update, on the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends RunningApp {

    private void showTab(int tab) {
        pager().setCurrentItem(tab);
    }

    /**
     * Counts exact matches, so a command sent twice counts as 2.
     */
    private int sent(String command) {
        return Collections.frequency(optimizer.commands, command);
    }

    private void save(String name, String password) {
        ((EditText) host.activity.findViewById(R.id.namefield)).setText(name);
        ((EditText) host.activity.findViewById(R.id.wifipasswordfield)).setText(password);
        host.activity.findViewById(R.id.save_wifi).performClick();
    }

    @Test
    public void saveWiFiSetsTheOptimizersNetwork() throws Exception {
        host.launchConnected();
        showTab(2);
        // The fields fill only after the optimizer answers the tab's read, hence the wait.
        host.await(() -> host.text(R.id.namefield).equals("HaloOptimizer") && host.text(R.id.wifipasswordfield).equals("optimizer1"));

        save("", "");
        assertEquals("Enter WiFi name.", ShadowToast.getTextOfLatestToast());
        save("HaloHome", "short");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("WiFi passwords must be 8 characters or longer."));
        // Neither rejected save reached the optimizer.
        assertFalse(optimizer.commands.toString().contains("at+bskm"));

        save("HaloHome", "");
        // An empty password saves an open network, sent with none in both security fields.
        host.await(() -> sent("at+bskm=,HaloHome,none,none") == 1);
        save("Halo,Home", "newwifikey");
        host.await(() -> "Halo,Home".equals(optimizer.ssid));
        // The command escapes the comma in the name with a backslash, yet the optimizer stores the
        // name with a plain comma.
        assertTrue(optimizer.commands.contains("at+bskm=,Halo\\,Home,psk-mixed-CCMP,newwifikey"));
        assertEquals("newwifikey", optimizer.wifiKey);
        host.await(() -> pager().getCurrentItem() == 0);
    }

    @Test
    public void extenderModeFollowsTheToggle() throws Exception {
        host.launchConnected();
        final ToggleButton toggle = (ToggleButton) host.activity.findViewById(R.id.toggle_extender_mode);
        showTab(2);
        host.await(() -> toggle.isEnabled() && toggle.isChecked());
        // each showing reads the mode again: a changed mode shows the read, and the route stays,
        // so the checked state does not change and the next click must still be sent
        for (String mode : new String[] {"WIFIEXT", "NORMAL"}) {
            showTab(0);
            optimizer.mode = mode;
            showTab(2);
            // The toggle is enabled exactly when the mode read is NORMAL.
            host.await(() -> toggle.isEnabled() == mode.equals("NORMAL"));
            assertTrue(toggle.isChecked());
        }
        // The loop ended in NORMAL mode, so the toggle is enabled; the first click sets the route
        // to NORMAL and the second sets it back to WIFIEXT.
        toggle.performClick();
        host.await(() -> optimizer.route.equals("NORMAL"));
        toggle.performClick();
        host.await(() -> optimizer.route.equals("WIFIEXT"));
    }

    @Test
    public void extenderModeIsFixedOutsideNormalMode() throws Exception {
        optimizer.mode = "WIFIEXT";
        host.launch();
        // Outside NORMAL mode, the handshake's route step fails with this optimizer error, yet
        // connecting still completes.
        host.await(() -> host.dialogText().contains("Optimizer error\nERROR: route is set in NORMAL mode only"));
        host.await(() -> host.text(R.id.optimizer_label).equals("Connected To HaloOptimizer"));
        showTab(2);
        host.await(() -> !host.activity.findViewById(R.id.toggle_extender_mode).isEnabled());
    }

    private void updateFirmware() throws Exception {
        host.launchConnected();
        showTab(2);
        host.pump();
        View button = host.activity.findViewById(R.id.firmware_update);
        assertEquals(View.VISIBLE, button.getVisibility());
        // This click opens a confirmation, and the next line presses its positive button, which
        // starts the upload.
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void firmwareUpdateSendsTheImage() throws Exception {
        updateFirmware();
        host.await(() -> host.dialogText().contains("Firmware Install Complete"));
        // The whole header, with name, size and hex string, is matched, so any change to how the
        // app builds it fails here.
        assertTrue(optimizer.commands.contains("at+firmware=hornet-ub.bin,1024,a2a5f4abe3b531366e6ff2a49e2c595d"));
        assertFalse(host.hudShowing());
    }

    @Test
    public void refusedFirmwareShowsTheError() throws Exception {
        // A flash smaller than the image makes the optimizer refuse it; the error text reaches a
        // toast and the hud is still dismissed.
        optimizer.flashSize = 512;
        updateFirmware();
        host.await(() -> "ERROR: image too large".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(host.hudShowing());
    }
}
