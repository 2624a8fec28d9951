/*
 * Robolectric tests of MainActivity right after launch. They check the four custom-view tabs, the
 * opening StartScanFragment, location handling, the Web tab and the logo shortcut. Each test
 * builds a fresh activity and idles the main looper so that fragment transactions and posted work
 * finish before the assertions run.
 */
package com.dalrivia.rn_qrcode_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFourTabsAndStartScreen() {
        // setup() takes the activity through create, start and resume. The idle call then runs the
        // work those callbacks posted.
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
        // Robolectric's location providers are enabled by default, so no enable-location prompt
        // should appear here.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.46);
        // A fix fed to the shadow LocationManager must end up in activity.currentLocation. The
        // delta of 0 requires exactly the latitude that was given.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.46, activity.currentLocation.getLatitude(), 0);
    }

    @Test
    public void locationOffAsksToEnableIt() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off before the activity is built, so the location check run
        // at startup sees them disabled and shows the prompt.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.enable_GPS), shadowOf(prompt).getMessage().toString());
        // Confirming the prompt must open the system location settings screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void webTabOpensTheWebPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the Web tab shows no fragment; it starts an ACTION_VIEW intent for the site,
        // which is read from the shadow's record of started activities.
        activity.selectTab(MainActivity.TabKeys.WEB);
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.dalrivia.com", browser.getDataString());
    }

    @Test
    public void logoOpensScannerOnBackStack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.home_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The scanner is added with a back-stack entry, so one back press returns to the start
        // screen.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ScanFragment);
    }
}
