/*
 * Exercises the WiFi tab and JoinNetworkActivity against the optimizer's scan. It covers three
 * networks listed with strength and lock icons, a rescan, a failed scan, each sort order from the
 * options dialog, and joining either a scanned or a typed-in network. Helpers read rows and icons
 * straight from the RecyclerView's child views, so they see only what is laid out. startJoin
 * round-trips the app's intent through a Parcel, as a device would.
 */
package com.zalvania.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvania.halo.comm.ServerCommand;
import com.zalvania.halo.event.SendCommandEvent;
import com.zalvania.halo.ui.wifi.JoinNetworkActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scan list, sort, joining a scanned network, joining another network. */
@RunWith(RobolectricTestRunner.class)
public class WiFiTest extends RunningApp {

    private RecyclerView list() {
        return (RecyclerView) host.activity.findViewById(R.id.itemsRecyclerView);
    }

    /**
     * Reads laid-out children, not the adapter, so the names are what is drawn once the UI thread
     * has run.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(((TextView) list().getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private int icon(int row, int id) {
        return shadowOf(((ImageView) list().getChildAt(row).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void showScan() throws Exception {
        host.launchConnected();
        host.activity.findViewById(R.id.search_network).performClick();
        // Three rows means the scan reply has been bound to the list.
        host.await(() -> rows().size() == 3);
    }

    /** Starts the activity that the app asked for, with its intent parcelled as Android does. */
    private JoinNetworkActivity startJoin() {
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position is rewound before reading; otherwise createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(JoinNetworkActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    private void join(Activity join, String password) {
        ((EditText) join.findViewById(R.id.passwordfield)).setText(password);
        join.findViewById(R.id.join).performClick();
    }

    @Test
    public void scanListsTheNetworksAround() throws Exception {
        showScan();
        assertEquals(1, pager().getCurrentItem());
        // The default order is strongest first, the same order the WiFi Strength sort gives below.
        assertEquals(Arrays.asList("Neighbor", "HomeNet", "CoffeeShop"), rows());
        assertEquals(R.drawable.wifi5, icon(0, R.id.strength));
        assertEquals(R.drawable.wifi4, icon(1, R.id.strength));
        assertEquals(R.drawable.wifi2, icon(2, R.id.strength));
        // HomeNet is locked and CoffeeShop is open, which is why the Open WiFi sort puts
        // CoffeeShop first.
        assertEquals(R.drawable.lock, icon(1, R.id.lock));
        assertEquals(R.drawable.unlock, icon(2, R.id.lock));

        // Drops one network from the optimizer's list; the expected rows below show that it is
        // HomeNet.
        optimizer.networks.remove(0);
        host.activity.findViewById(R.id.rescan).performClick();
        // the reply is read on the service's thread; the list that the shown adapter reads
        // changes only when the UI thread runs
        for (int i = 0; i < 500 && Collections.frequency(optimizer.commands, "at+ixscan") < 2; i++) {
            Thread.sleep(20);
        }
        // Half a second without pumping lets the reply arrive on the service's thread while the
        // main looper stays idle.
        Thread.sleep(500);
        // Still three, which checks that the service thread did not change the shown list itself.
        assertEquals(3, list().getAdapter().getItemCount());
        // await pumps, and the pumped UI thread then shows the two remaining networks.
        host.await(() -> rows().equals(Arrays.asList("Neighbor", "CoffeeShop")));
    }

    @Test
    public void scanReplyAfterTheScreenIsGoneKeepsTheLink() throws Exception {
        host.launchConnected();
        host.activity.findViewById(R.id.search_network).performClick();
        // The activity is destroyed before the scan reply comes, yet a later command must still be
        // answered, showing the connection outlived the screen.
        host.controller.pause().stop().destroy();
        final boolean[] answered = {false};
        // The callback only flags success; a failure leaves the flag false, so await fails after
        // its timeout.
        EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at", new ServerCommand.CommandCallback() {
            @Override
            public void success(ServerCommand command, String response) {
                answered[0] = true;
            }

            @Override
            public void failure(String error) {
            }
        })));
        host.await(() -> answered[0]);
    }

    @Test
    public void failedScanShowsTheError() throws Exception {
        optimizer.extenderVersion = null;
        host.launch();
        host.await(() -> host.dialogText().contains("WiFi Extender not connected"));
        // Showing the WiFi tab starts a scan, which fails with the extender's absence as an
        // optimizer error.
        pager().setCurrentItem(1);
        host.await(() -> host.dialogText().contains("Optimizer error\nERROR: No WIFIEXT found"));
    }

    @Test
    public void sortReordersTheList() throws Exception {
        showScan();
        String[][] orders = {
                {"Open WiFi", "CoffeeShop", "Neighbor", "HomeNet"},
                {"Close WiFi", "Neighbor", "HomeNet", "CoffeeShop"},
                {"A-Z", "CoffeeShop", "HomeNet", "Neighbor"},
                {"Z-A", "Neighbor", "HomeNet", "CoffeeShop"},
                {"WiFi Strength", "Neighbor", "HomeNet", "CoffeeShop"}};
        for (String[] order : orders) {
            host.activity.findViewById(R.id.options).performClick();
            host.pump();
            Spinner spinner = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sort_spinner);
            // Selects the entry by its label, so the order of entries in the spinner does not
            // matter.
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).equals(order[0])) {
                    spinner.setSelection(i);
                }
            }
            host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // The first entry names the sort and doubles as the failure message; the other three
            // are the expected rows.
            assertEquals(order[0], Arrays.asList(order).subList(1, 4), rows());
        }
    }

    @Test
    public void joinScannedNetwork() throws Exception {
        showScan();
        // Row 1 is HomeNet in the default order.
        list().getChildAt(1).performClick();
        JoinNetworkActivity join = startJoin();
        assertEquals("HomeNet", ((TextView) join.findViewById(R.id.network_name)).getText().toString());

        join(join, "short");
        // A short password is refused locally, and the activity stays open.
        assertEquals("WiFi passwords must be 8 characters or longer.", ShadowToast.getTextOfLatestToast());
        assertFalse(join.isFinishing());

        join(join, "homekey123");
        assertTrue(join.isFinishing());
        host.await(() -> host.text(R.id.internet_label).equals("Connecting To HomeNet"));
        assertEquals(0, pager().getCurrentItem());
        assertEquals(R.drawable.led_yellow, host.drawable(R.id.led_internet));
        // A scanned network's first command field is filled from the scan; the typed-in join below
        // leaves it empty.
        assertTrue(optimizer.commands.contains("at+ixbskm=02:aa:00:00:00:01,HomeNet,psk2-CCMP,homekey123"));
        host.await(() -> host.text(R.id.internet_label).equals("Connected To HomeNet"));

        // the key that reached HTTP is filled in next time
        host.activity.findViewById(R.id.search_network).performClick();
        host.await(() -> rows().size() == 3);
        list().getChildAt(1).performClick();
        assertEquals("homekey123", ((TextView) startJoin().findViewById(R.id.passwordfield)).getText().toString());
    }

    @Test
    public void joinAnotherNetwork() throws Exception {
        showScan();
        host.activity.findViewById(R.id.options).performClick();
        host.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.join_network).performClick();
        JoinNetworkActivity join = startJoin();
        // Lets the new activity's queued main-looper work run before its name container is
        // checked.
        host.pump();
        assertEquals(View.VISIBLE, join.findViewById(R.id.name_container).getVisibility());
        ((EditText) join.findViewById(R.id.namefield)).setText("HomeNet");
        ((Spinner) join.findViewById(R.id.security_spinner)).setSelection(3);
        // Selection 3 gives psk2-CCMP, as the command below shows; the pump lets its listener run
        // before joining.
        host.pump();
        join(join, "homekey123");
        host.await(() -> host.text(R.id.internet_label).equals("Connecting To HomeNet"));
        assertTrue(optimizer.commands.contains("at+ixbskm=,HomeNet,psk2-CCMP,homekey123"));
        host.await(() -> host.text(R.id.internet_label).equals("Connected To HomeNet"));
    }
}
