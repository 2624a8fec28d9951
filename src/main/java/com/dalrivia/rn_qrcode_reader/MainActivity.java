/*
 * Hosts four action-bar tabs (scan, history, settings, web) and tracks device location while the
 * activity is visible. onCreate applies a saved language, then builds each tab with a custom view
 * and a TabListener that creates its fragment on first selection and swaps it into the content
 * area; the tabs are recorded in tabsMap for selectTab. A LocationClient connects in onStart,
 * requests high-accuracy updates once connected, stores each fix in currentLocation, and is
 * released in onStop. Static fields let fragments register for back-key and activity-result
 * forwarding, and helper methods load or reload fragments or open web pages.
 */
package com.dalrivia.rn_qrcode_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.dalrivia.rn_qrcode_reader.services.SharedPreferencesHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends ActionBarActivity  implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
	
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Static so TabListener, a static nested class, can reach it; it is set through
	 * setScanFragment and cleared whenever any tab is unselected.
	 */
	private static ScanFragment scanFragment = null;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 60;
	/**
	 * 1000 ms times 60 gives 60000 ms between updates; FASTEST_INTERVAL is also 60000 ms, so
	 * updates never come faster than the normal rate.
	 */
	private static final long UPDATE_INTERVAL = MainActivity.MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 60;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	/**
	 * Request code passed to Play services resolution and error dialogs; their results come back
	 * through onActivityResult.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private LocationClient mLocationClient;
	LocationRequest mLocationRequest;
	/**
	 * Read in onConnected; it starts true and nothing here changes it, so updates are requested on
	 * every connect.
	 */
	boolean mUpdatesRequested = true;
	public Location currentLocation;
	ActionBar.Tab homeTab;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first BACK press is forwarded, not repeats, and only while the scan fragment is
	    // attached; super still runs afterwards, so the default back handling happens as well.
	    if (keyCode == KeyEvent.KEYCODE_BACK
	        && event.getRepeatCount() == 0 && scanFragment != null && scanFragment.isAdded()) {
	            scanFragment.onBackPressed();
	    	
	    }

	    return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_obsolete);
		// Runs before the tabs are built; a dialog appears only when both the GPS and the network
		// providers are off.
		checkGPS();
		SharedPreferencesHandler prefs = new SharedPreferencesHandler();
		// An empty stored language keeps the device locale; otherwise the language is applied
		// before any tab text is read from resources, so the labels come out in that language.
		String language_ext = prefs.getStringPreference("Language", "", this);
		if (!language_ext.equals(""))
			changeLocale(language_ext);

		//create actionbar
		ActionBar actionBar = getSupportActionBar();
		// Specify that tabs should be displayed in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		//hide the logo on the left
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false); 
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		ActionBar.Tab tab;

		tabsMap = new HashMap<TabKeys, ActionBar.Tab>();

		/*************************TAB 0 SCAN************************/
		tab = actionBar.newTab().setText(R.string.scan)
				.setTabListener(new TabListener<StartScanFragment>(this, StartScanFragment.class));
		// The view stored by setViewScan comes from a separate inflation, not the one placed on
		// the tab, so getViewScan returns a view that is not shown in the action bar.
		setViewScan((RelativeLayout)getLayoutInflater().inflate(R.layout.scan_tab_view, null));
		RelativeLayout viewScan = (RelativeLayout)getLayoutInflater().inflate(R.layout.scan_tab_view, null);
		tab.setCustomView(viewScan);
		actionBar.addTab(tab);
		// tabsMap ties each TabKeys value to its tab, so selectTab can switch tabs by key rather
		// than by index.
		tabsMap.put(TabKeys.SCAN, tab);

		/*************************TAB 1 HISTORY************************/
		tab = actionBar.newTab().setText(R.string.history)
				.setTabListener(new TabListener<HistoryFragment>(this, HistoryFragment.class));
		setViewHistory((RelativeLayout)getLayoutInflater().inflate(R.layout.history_tab_view, null));
		RelativeLayout viewHistory = (RelativeLayout)getLayoutInflater().inflate(R.layout.history_tab_view, null);
		tab.setCustomView(viewHistory);
		actionBar.addTab(tab);
		tabsMap.put(TabKeys.HISTORY, tab);

		/*************************TAB 2 SETTINGS ************************/
		tab = actionBar.newTab().setText(R.string.settings)
				.setTabListener(new TabListener<SettingsFragment>(this, SettingsFragment.class));
		setViewSettings((RelativeLayout)getLayoutInflater().inflate(R.layout.settings_tab_view, null));
		RelativeLayout viewSettings = (RelativeLayout)getLayoutInflater().inflate(R.layout.settings_tab_view, null);
		tab.setCustomView(viewSettings);
		actionBar.addTab(tab);
		tabsMap.put(TabKeys.SETTINGS, tab);

		/*************************TAB 3 WEB************************/
		tab = actionBar.newTab().setText(R.string.web)
				.setTabListener(new TabListener<WebFragment>(this, WebFragment.class));
		// The web tab's view is not passed to setViewWeb, so getViewWeb returns null until
		// setViewWeb is called.
		RelativeLayout viewWeb = (RelativeLayout)getLayoutInflater().inflate(R.layout.web_tab_view, null);
		tab.setCustomView(viewWeb);
		actionBar.addTab(tab);
		tabsMap.put(TabKeys.WEB, tab);

		//create location request
		mLocationClient = new LocationClient(this, this, this);
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		
	}
	
	/**
	 * Depends on the tab order from onCreate: indexes 0 to 3 are scan, history, settings and web,
	 * and each custom view must contain the matching title id. The labels are read again through
	 * Utils, so they follow the current resource configuration, such as one set by changeLocale.
	 */
	public void refreshTabLabelActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		TextView scanTitle = actionBar.getTabAt(0).getCustomView().findViewById(R.id.scan_tab_icon_title);
		TextView historyTitle = actionBar.getTabAt(1).getCustomView().findViewById(R.id.history_tab_icon_title);
		TextView settingsTitle = actionBar.getTabAt(2).getCustomView().findViewById(R.id.settings_tab_icon_title);
		TextView dalriviaTitle = actionBar.getTabAt(3).getCustomView().findViewById(R.id.dalrivia_tab_icon_title);

		scanTitle.setText(Utils.getStringFromId(this, R.string.scan));
		historyTitle.setText(Utils.getStringFromId(this, R.string.history));
		settingsTitle.setText(Utils.getStringFromId(this, R.string.settings));
		dalriviaTitle.setText( Utils.getStringFromId(this, R.string.web));
	}

	 
	@Override
	protected void onStart() 
	{
		Log.i(TAG, "onStart");
		super.onStart();
		// Connecting is asynchronous; location updates start in onConnected, not here.
		mLocationClient.connect();
	}
	
	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		// Updates can be removed only while connected; disconnect runs either way.
		if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
		mLocationClient.disconnect();
		super.onStop();
	}

	/**
	 * One instance per tab keeps that tab's fragment across selections, so the same fragment
	 * object is shown again each time the tab is picked.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {

		private Fragment mFragment;
		private final Activity mActivity;
		private final Class<T> mClass;

		/** Constructor used each time a new tab is created.
		 * @param activity  The host Activity, used to instantiate the fragment
		 * @param clz  The fragment's Class, used to instantiate the fragment
		 */
		public TabListener(Activity activity, Class<T> clz) {
			mActivity = activity;
			mClass = clz;
		}

		/* The following are each of the ActionBar.TabListener callbacks */

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Check if the fragment is already initialized
			if (mFragment == null) {
				// If not, instantiate it
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
			}
			// Replaces whatever is in the content area, whether it is another tab's fragment or
			// one pushed by LoadFragment.
			ft.replace(getContentViewCompat(), mFragment);

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Leaving any tab drops the registered scan fragment. Its stack cleanup runs with any
			// exception ignored, then the static reference is cleared so back keys are no longer
			// forwarded to it.
			if (scanFragment!=null){
				try{
					scanFragment.RemoveStackFragment();
					scanFragment = null;
				}catch(Exception e){
				}
				
			}
			
			// Remove the fragment, because another one is being attached
			ft.remove(mFragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
		
		/**
		 * Returns null until the tab has been selected once.
		 */
		public Fragment getFragment() {
			return mFragment;
		}
	}
	
	private Map<TabKeys, ActionBar.Tab> tabsMap;


	/**
	 * Only SCAN, HISTORY, SETTINGS and WEB are put into tabsMap in onCreate; HOME has no entry.
	 */
	public void selectTab(TabKeys tabKey) 
	{
		 ActionBar actionBar = getSupportActionBar();
		 actionBar.selectTab(tabsMap.get(tabKey));
	}

	public void showWebPage (String url)
	{
		// An invalid URL only shows a toast; a valid one is opened by whatever app handles
		// ACTION_VIEW for that URI.
		if (!URLUtil.isValidUrl(url))
		{
			  Toast.makeText(this, "Not a valid url", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}



	}

	/**
	 * Unlike ReloadFragment, this makes a new instance from the class name and adds the change to
	 * the back stack, so BACK returns to the previous fragment.
	 */
	public void LoadFragment(Class subClass) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment f = Fragment.instantiate(this, subClass.getName());
		ft.replace(getContentViewCompat(), f);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	/**
	 * Puts an existing fragment instance back in the content area without adding a back-stack
	 * entry.
	 */
	public void ReloadFragment(Fragment anActualFragment) 
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(getContentViewCompat(), anActualFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	/**
	 * From API 14 the support action bar uses the platform content frame; older versions use the
	 * support library's own content id.
	 */
	public static int getContentViewCompat() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        return android.R.id.content;
	    } else {
	        return R.id.action_bar_activity_content;
	    }
	}
	
	//Elements
	private RelativeLayout viewScan;
	private RelativeLayout viewHistory;
	private RelativeLayout viewSettings;
	private RelativeLayout viewWeb;
	
	public RelativeLayout getViewScan() {
		return viewScan;
	}

	public void setViewScan(RelativeLayout viewScan) {
		this.viewScan = viewScan;
	}
	
	/**
	 * Static, so it is shared by every MainActivity instance and outlives any single one.
	 */
	private static RelativeLayout viewScanSelected;
	
	public static RelativeLayout getViewScanSelected() {
		return viewScanSelected;
	}

	public static void setViewScanSelected(RelativeLayout viewScanSelected) {
		MainActivity.viewScanSelected = viewScanSelected;
	}

	
	public RelativeLayout getViewHistory() {
		return viewHistory;
	}

	public void setViewHistory(RelativeLayout viewHistory) {
		this.viewHistory = viewHistory;
	}
	
	public RelativeLayout getViewSettings() {
		return viewSettings;
	}

	public void setViewSettings(RelativeLayout viewSettings) {
		this.viewSettings = viewSettings;
	}
	
	public RelativeLayout getViewWeb() {
		return viewWeb;
	}

	public void setViewWeb(RelativeLayout viewWeb) {
		this.viewWeb = viewWeb;
	}
	
	/**
	 * A fragment set here receives every activity result after super has handled it, whatever the
	 * request code.
	 */
	public static Fragment _tempFragment = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		

		
		super.onActivityResult(requestCode, resultCode, data);
		if (_tempFragment!=null){
			_tempFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void changeLocale(String language_ext)
	{
		// Changes the JVM default locale and the configuration of the app's resources; views that
		// are already built keep their text until it is set again, as refreshTabLabelActionBar
		// does for the tab titles.
		Locale locale = new Locale(language_ext);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

    /**
     * Returns the language code of the resources' current locale, for example "it" after
     * changeLocale("it").
     */
    public String getLocaleLanguage()
    {
        Locale current = getResources().getConfiguration().locale;
        return current.getLanguage();
    }

    public void checkGPS()
    {
        LocationManager locationManager = (LocationManager)
                this.getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The dialog cannot be dismissed with back; Yes opens the system location settings and No
        // just closes it.
        if (!isGPSEnabled && !isNetworkEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.enable_GPS))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes_label),
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton(getString(R.string.no_label), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

	/**
	 * Play services returns null when it has no dialog for the code, and then nothing is shown;
	 * otherwise the dialog is wrapped in a DialogFragment and shown through the fragment manager.
	 */
	private void showConnectionErrorDialog(int errorCode) {
        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
            errorCode,
            this,
            CONNECTION_FAILURE_RESOLUTION_REQUEST);

        // If Google Play services can provide an error dialog
        if (errorDialog != null) {
            // Create a new DialogFragment to be set the dialog
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            // Set the dialog in the dialog fragment
            errorFragment.setDialog(errorDialog);
            // Show the error dialog in the DialogFragment
            errorFragment.show(getSupportFragmentManager(), "Location Updates");
        }
    }
	
	/**
	 * Holds a dialog built elsewhere and returns it from onCreateDialog; setDialog must be called
	 * before show, or the fragment has a null dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog
        private Dialog mDialog = null;
        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }
        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }
	
	public void setScanFragment(ScanFragment scanFragment){
		MainActivity.scanFragment = scanFragment;
	}
	
	@Override
	public void onConnected(Bundle dataBundle) {
		// Requests updates with the 60-second, high-accuracy settings from onCreate; each fix then
		// arrives in onLocationChanged.
		if (mUpdatesRequested) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
	}


	@Override
	public void onDisconnected() {
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// When Play services offers an activity that can resolve the error, it is launched with
		// the request code and its result reaches onActivityResult; otherwise an error dialog is
		// shown.
		if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                /*
                 * Thrown if Google Play services cancelled the original PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
            	Log.e(TAG, e.getMessage(), e);
            	
            }
        } else {
            // If no resolution is available, display a dialog to the user with the error.
            showConnectionErrorDialog(connectionResult.getErrorCode());
        }
	}


	@Override
	public void onLocationChanged(Location location) {
		// Only the latest fix is kept; it stays null until the first update arrives.
		currentLocation = location;
	}
	
	
	/**
	 * Keys for tabsMap. The order here does not set the tab order, which comes from the addTab
	 * calls in onCreate.
	 */
	public enum TabKeys {
		HOME, SCAN, HISTORY, SETTINGS, WEB
	}
}
