/*
 * Hosts three tabs in a ViewPager. The adapter builds the optimizer, WiFi and settings fragments
 * and records each attached instance in tabs, and the page listener calls willAppear on the
 * selected one. SwitchTabEvent posts from anywhere move the pager on the main thread. The activity
 * subscribes to the EventBus in onCreate and unsubscribes in onDestroy.
 */
package com.zalvania.halo.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.zalvania.halo.R;
import com.zalvania.halo.event.SwitchTabEvent;
import com.zalvania.halo.ui.common.HaloActivity;
import com.zalvania.halo.ui.common.HaloFragment;
import com.zalvania.halo.ui.settings.SettingsFragment;
import com.zalvania.halo.ui.wifi.WiFiFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends HaloActivity {

    private static final String[] TITLES = {"Optimizer", "WiFi", "Settings"};

    ViewPager pager = null;
    /**
     * Filled in instantiateItem, not getItem, so it holds the fragment the manager actually
     * attached, including one it found already added. An entry stays null until its page is
     * instantiated.
     */
    final HaloFragment[] tabs = new HaloFragment[TITLES.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = (ViewPager) findViewById(R.id.pager);
        // All tabs stay attached: their command callbacks use getActivity() at any time.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 1 gives the WiFi tab and 2 the settings tab; any other position,
                // including 0, gives the main fragment.
                if (position == 1) {
                    return WiFiFragment.newInstance();
                } else if (position == 2) {
                    return SettingsFragment.newInstance();
                }
                return MainFragment.newInstance();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                tabs[position] = (HaloFragment) super.instantiateItem(container, position);
                return tabs[position];
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Relies on the offscreen limit set above: with all pages kept, tabs[position] has
                // been set before a page can be selected.
                tabs[position].willAppear();
            }
        });
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SwitchTabEvent event) {
        pager.setCurrentItem(event.getTab());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
