package com.dalrivia.rn_qrcode_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFourTabsAndStartScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(4, actionBar.getTabCount());
        int[] titles = {R.id.scan_tab_icon_title, R.id.history_tab_icon_title,
                R.id.settings_tab_icon_title, R.id.dalrivia_tab_icon_title};
        String[] labels = {"Scan", "History", "Settings", "Web"};
        for (int i = 0; i < 4; i++) {
            TextView title = (TextView) actionBar.getTabAt(i).getCustomView().findViewById(titles[i]);
            assertEquals(labels[i], title.getText().toString());
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof StartScanFragment);
    }

    @Test
    public void logoOpensScannerOnBackStack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.home_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ScanFragment);
    }
}
