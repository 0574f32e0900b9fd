/*
 * Changes the optimizer password from the settings tab and follows it through. An empty entry is
 * refused by toast; a new one is sent with at+adminpw, stored in preferences and used for the next
 * login. The reconnect replaces the first service's threads.
 */
package com.zalvania.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalvania.halo.util.Config;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new optimizer password is sent, kept, and used by the reconnect. */
@RunWith(RobolectricTestRunner.class)
public class OptimizerPasswordTest extends RunningApp {

    @Test
    public void newPasswordIsSavedAndUsed() throws Exception {
        host.launchConnected();
        // Copied now because host.threads keeps growing as the reconnect starts a new service; the
        // copy holds only the first loop's threads.
        Set<Thread> firstLoop = new HashSet<>(host.threads);
        pager().setCurrentItem(2);
        host.pump();
        EditText field = (EditText) host.activity.findViewById(R.id.optpasswordfield);
        assertEquals("webxaccess", field.getText().toString());

        field.setText("");
        host.activity.findViewById(R.id.save_optimizer).performClick();
        assertEquals("Please enter an Optimizer password.", ShadowToast.getTextOfLatestToast());
        // Calling toString on the list lets contains match part of any command, not only a whole
        // entry.
        assertFalse(optimizer.commands.toString().contains("at+adminpw"));

        field.setText("newsecret1");
        host.activity.findViewById(R.id.save_optimizer).performClick();
        host.await(() -> optimizer.commands.contains("at+login=newsecret1"));
        assertTrue(optimizer.commands.contains("at+adminpw=newsecret1"));
        assertEquals("newsecret1", optimizer.adminPassword);
        assertEquals("newsecret1", Config.getSharedPreferences().getString("password", null));
        // Saving returns the pager to the main tab.
        assertEquals(0, pager().getCurrentItem());
        host.await(() -> host.text(R.id.optimizer_label).equals("Connected To HaloOptimizer"));
        // the reconnect stopped the first service, and its loop with it
        host.await(() -> firstLoop.stream().noneMatch(Thread::isAlive));
    }
}
