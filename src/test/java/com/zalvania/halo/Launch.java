package com.zalvania.halo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the optimizer stand-in, launches MainActivity in Robolectric (the host) and
 * prints what the main screen shows. Run by README's start command; surefire's default pattern
 * leaves it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends RunningApp {
    @Test
    public void start() throws Exception {
        host.launch();
        // waitFor rather than await: after at most 20 seconds this prints whatever is shown
        // instead of failing.
        host.waitFor(() -> host.text(R.id.optimizer_label).startsWith("Connected"));
        // Waits until the internet label has left its Searching text.
        host.waitFor(() -> !host.text(R.id.internet_label).startsWith("Searching"));
        System.out.println("Optimizer: " + host.text(R.id.optimizer_label));
        System.out.println("Internet:  " + host.text(R.id.internet_label));
    }
}
