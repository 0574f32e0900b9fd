/*
 * Robolectric tests driven through Host against the optimizer that RunningApp starts. One test
 * walks the tabs and checks that each tab's first command reaches the optimizer; the other flips
 * each password field's visibility toggle.
 */
package com.zalvania.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.zalvania.halo.event.SwitchTabEvent;
import com.zalvania.halo.ui.wifi.JoinNetworkActivity;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tabs, and showing or hiding a password. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends RunningApp {

    @Test
    public void tabsShowEachFragment() throws Exception {
        host.launchConnected();
        assertEquals(0, pager().getCurrentItem());

        // Searching for a network moves the pager to the WiFi tab, and showing that tab starts a
        // scan.
        host.activity.findViewById(R.id.search_network).performClick();
        assertEquals(1, pager().getCurrentItem());
        host.await(() -> optimizer.commands.contains("at+ixscan"));

        // Counted before the switch because the handshake's polling may already have sent this
        // read; only a rise proves the settings tab asked.
        int reads = Collections.frequency(optimizer.commands, "at+iwmode");
        pager().setCurrentItem(2);
        host.await(() -> Collections.frequency(optimizer.commands, "at+iwmode") > reads);

        // A MAIN-mode subscriber is called at once when the post comes from the main thread, which
        // is why the pager has already moved by the next line.
        EventBus.getDefault().post(new SwitchTabEvent(0));
        assertEquals(0, pager().getCurrentItem());
    }

    private boolean hidden(EditText field) {
        return field.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    @Test
    public void togglesShowAndHidePasswords() throws Exception {
        host.launch();
        int[][] fields = {{R.id.optpasswordfield, R.id.toggle_opt_password}, {R.id.wifipasswordfield, R.id.toggle_wifi_password}};
        for (int[] field : fields) {
            EditText password = (EditText) host.activity.findViewById(field[0]);
            assertTrue(hidden(password));
            host.activity.findViewById(field[1]).performClick();
            assertFalse(hidden(password));
            host.activity.findViewById(field[1]).performClick();
            assertTrue(hidden(password));
        }
        // JoinNetworkActivity has its own password field and toggle, checked with a single click
        // from hidden to shown.
        JoinNetworkActivity join = Robolectric.buildActivity(JoinNetworkActivity.class).setup().get();
        EditText password = (EditText) join.findViewById(R.id.passwordfield);
        join.findViewById(R.id.toggle_password).performClick();
        assertFalse(hidden(password));
    }
}
