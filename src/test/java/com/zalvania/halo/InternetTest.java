/*
 * Checks how the main tab presents the extender's internet link as the optimizer changes it. The
 * polled label, LED and signal move from not connected through connecting to connected, and a
 * wrong key shows its error. The details buttons open dialogs built from several optimizer
 * replies, or nothing at all when the extender is missing.
 */
package com.zalvania.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Internet status and signal, internet details, optimizer details. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest extends RunningApp {

    @Test
    public void pollShowsTheExtendersLink() throws Exception {
        host.launchConnected();
        host.await(() -> host.text(R.id.internet_label).equals("Not Connected To Internet"));
        assertEquals(R.drawable.led_red, host.drawable(R.id.led_internet));
        // The join happens after the first not-connected poll, so later polls carry the label
        // through connecting to connected.
        optimizer.join("", "HomeNet", "homekey123");
        host.await(() -> host.text(R.id.internet_label).equals("Connecting To HomeNet"));
        assertEquals(R.drawable.led_yellow, host.drawable(R.id.led_internet));
        host.await(() -> host.text(R.id.internet_label).equals("Connected To HomeNet"));
        assertEquals(R.drawable.led_green, host.drawable(R.id.led_internet));
        assertEquals("70%", host.text(R.id.signal_percent));
        // Once connected, the signal row is visible and the error label is gone.
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.signal_container).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.error_label).getVisibility());
    }

    @Test
    public void wrongKeyShowsTheAuthError() throws Exception {
        // Joined before launch, so the first poll already reports the failed authentication.
        optimizer.join("", "HomeNet", "wrong-key");
        host.launchConnected();
        host.await(() -> host.text(R.id.error_label).equals("Authentication failed: wrong key"));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.error_label).getVisibility());
        assertEquals("Not Connected To Internet", host.text(R.id.internet_label));
        assertEquals(R.drawable.led_red, host.drawable(R.id.led_internet));
    }

    @Test
    public void internetDetailsShowTheLink() throws Exception {
        optimizer.join("", "Neighbor", "neighbor99");
        host.launchConnected();
        host.await(() -> host.text(R.id.internet_label).equals("Connected To Neighbor"));
        host.activity.findViewById(R.id.info_internet).performClick();
        String dialog = host.dialogText();
        assertTrue(dialog, dialog.startsWith("Neighbor\n"));
        // Each detail is one label and value per line in this order, so any change to labels or
        // order breaks the match.
        assertTrue(dialog, dialog.contains("IP: 192.168.8.23\nDNS: 192.168.8.1\nKEY: neighbor99\nHTTP: DIRECT\nAUTH: Authenticated\nMODE: Client"));
        assertTrue(dialog, dialog.contains("LINK QUALITY: 63/70") && dialog.contains("TX POWER: 20 dBm"));
    }

    @Test
    public void detailsNeedTheExtender() throws Exception {
        optimizer.extenderVersion = null;
        host.launch();
        host.await(() -> host.dialogText().contains("WiFi Extender not connected to Optimizer."));
        // The dialog count taken before the click proves that the internet details add no dialog
        // without the extender.
        int dialogs = ShadowDialog.getShownDialogs().size();
        host.activity.findViewById(R.id.info_internet).performClick();
        // One pump gives any work queued by the click a main-looper pass before the counts are
        // compared.
        host.pump();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // the optimizer's details ask the extender too, which fails
        host.activity.findViewById(R.id.info_optimizer).performClick();
        host.await(() -> host.dialogText().contains("Optimizer error\nERROR: No WIFIEXT found"));
        // The presence of ati2 shows that the optimizer details did query the optimizer before the
        // extender's error ended them.
        assertTrue(optimizer.commands.contains("ati2"));
    }

    @Test
    public void optimizerDetailsAskEachIdentity() throws Exception {
        // A version different from the optimizer's 1.2 shows that the dialog takes each identity
        // from its own reply.
        optimizer.extenderVersion = "1.4";
        host.launchConnected();
        host.activity.findViewById(R.id.info_optimizer).performClick();
        host.await(() -> host.dialogText().contains("Extender Version"));
        assertTrue(host.dialogText().contains("Manufacturer: Zalvania\nModel: Halo Optimizer\nOptimizer Version: 1.2\nExtender Version: 1.4"));
    }
}
