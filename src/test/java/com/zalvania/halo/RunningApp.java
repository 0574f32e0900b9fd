package com.zalvania.halo;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;

import optimizer.Optimizer;

/** What each test starts with: the optimizer stand-in running, and the host to launch the app. */
public abstract class RunningApp {
    /**
     * JUnit makes a new test object per test, so each test gets fresh instances of both.
     */
    Optimizer optimizer = new Optimizer();
    Host host = new Host();

    @Before
    public void startOptimizer() throws Exception {
        optimizer.start();
    }

    @After
    public void stop() throws Exception {
        // The app closes first, while the optimizer is still running.
        host.close();
        optimizer.stop();
    }

    ViewPager pager() {
        return (ViewPager) host.activity.findViewById(R.id.pager);
    }
}
