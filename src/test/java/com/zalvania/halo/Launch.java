package com.zalvania.halo;

import android.widget.TextView;

import com.zalvania.halo.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import optimizer.Optimizer;

/**
 * The start: runs the optimizer stand-in, launches MainActivity in Robolectric (the host) and
 * prints what the main screen shows. Run by README's start command; surefire's default pattern
 * leaves it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Optimizer optimizer = new Optimizer();
        optimizer.start();
        Host host = new Host();
        final MainActivity activity = host.launch();
        final TextView optimizerLabel = (TextView) activity.findViewById(R.id.optimizer_label);
        final TextView internetLabel = (TextView) activity.findViewById(R.id.internet_label);
        host.waitFor(() -> optimizerLabel.getText().toString().startsWith("Connected"));
        host.waitFor(() -> !internetLabel.getText().toString().startsWith("Searching"));
        System.out.println("Optimizer: " + optimizerLabel.getText());
        System.out.println("Internet:  " + internetLabel.getText());
        host.close();
        optimizer.stop();
    }
}
