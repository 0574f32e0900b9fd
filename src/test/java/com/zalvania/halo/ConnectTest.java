/*
 * Drives the connect-and-handshake chain against the optimizer and checks each way it ends. These
 * are the success screen with the exact command order, no optimizer at all, and four handshake
 * failures that each leave a dialog, no progress indicator and the network search disabled.
 */
package com.zalvania.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect and handshake, and each error branch of its chain. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends RunningApp {

    @Test
    public void handshakeShowsTheOptimizer() throws Exception {
        host.launchConnected();
        assertEquals("Connected To HaloOptimizer", host.text(R.id.optimizer_label));
        assertEquals(R.drawable.led_green, host.drawable(R.id.led_optimizer));
        assertTrue(host.activity.findViewById(R.id.search_network).isEnabled());
        assertFalse(host.hudShowing());
        // Status and mode reads repeat a varying number of times during the handshake, so they are
        // removed before comparing the fixed order. removeAll matches whole strings, so
        // at+iwmode=wifiext stays in the list.
        List<String> handshake = new ArrayList<>(optimizer.commands);
        handshake.removeAll(Arrays.asList("at+ixstat", "at+ixinfo", "at+iwmode"));
        assertEquals(Arrays.asList("at", "at+login=webxaccess", "at+ver", "at+iwstat", "at+iwinfo", "at+ixver", "at+firmware", "at+iwmode=wifiext"),
                handshake);
    }

    @Test
    public void noOptimizerShowsNotConnected() throws Exception {
        // With the optimizer stopped before launch, the socket connection fails, which the app
        // reports as not connected.
        optimizer.stop();
        host.launch();
        host.await(() -> host.dialogText().contains("Not connected. Please select Optimizer"));
        assertEquals("Not Connected To Optimzer", host.text(R.id.optimizer_label));
        assertEquals(R.drawable.led_red, host.drawable(R.id.led_optimizer));
        assertEquals(R.drawable.led_red, host.drawable(R.id.led_internet));
        assertFalse(host.hudShowing());
    }

    private void assertHandshakeStops(String message) throws Exception {
        host.launch();
        host.await(() -> host.dialogText().contains(message));
        // Awaited separately from the dialog rather than asserted, so the check does not depend on
        // which of the two the app updates first.
        host.await(() -> !host.hudShowing());
        assertFalse(host.activity.findViewById(R.id.search_network).isEnabled());
    }

    @Test
    public void wrongPasswordStopsTheHandshake() throws Exception {
        optimizer.adminPassword = "other-password";
        assertHandshakeStops("Unable to login to Optimizer. Please verify Optimizer password.");
    }

    @Test
    public void oldOptimizerFirmwareStopsTheHandshake() throws Exception {
        // An older version ends the chain right after at+ver, so at+iwstat is never sent.
        optimizer.version = "1.1";
        assertHandshakeStops("Please update Optimizer firmware.");
        assertFalse(optimizer.commands.contains("at+iwstat"));
    }

    @Test
    public void missingExtenderStopsTheHandshake() throws Exception {
        optimizer.extenderVersion = null;
        assertHandshakeStops("WiFi Extender not connected to Optimizer.");
    }

    @Test
    public void oldExtenderFirmwareStopsTheHandshake() throws Exception {
        // The extender check fails before the mode is set, so at+iwmode=wifiext never goes out.
        optimizer.extenderVersion = "1.1";
        assertHandshakeStops("Please update Extender firmware.");
        assertFalse(optimizer.commands.contains("at+iwmode=wifiext"));
    }
}
