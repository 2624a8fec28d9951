/*
 * Keeps one application-wide Context in a static field and creates a shared ScanPayload when the
 * process starts; it also holds a URL for the next web page and reports the app's version code.
 */
package com.dalrivia.rn_qrcode_reader;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class MainApplication extends Application {

	private static final String TAG = "MainApplication";
	/**
	 * Null until onCreate runs; getAppContext and getVersion both read it.
	 */
	private static Context context;

	private String nextWebPageUrl;

	public ScanPayload scanPayload = null;

	/**
	 * Application's onCreate method. This is where we store the current
	 * application context since we know it now.
	 */
	@Override
	public void onCreate() {
		super.onCreate();	// always call super.onCreate()
		Log.i(TAG, "onCreate method called");
		context = getApplicationContext();
		initSingletons();        
	}

	protected void initSingletons()
	{
		scanPayload = new ScanPayload();   
	}

	public static Context getAppContext() {
		return context;    
	}

	//Get app version
	public static int getVersion()
	{
		int v = 0;
		try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersion, " +  e.getMessage(), e);
		}
		// Stays 0 when the package lookup fails.
		return v;
	}

	public String getNextWebPageUrl() {
		return nextWebPageUrl;
	}

	public void setNextWebPageUrl(String nextWebPageUrl) {
		this.nextWebPageUrl = nextWebPageUrl;
	}

	@Override
	public void onTerminate() {
		Log.i(TAG, "onTerminate method called");
		super.onTerminate();
	}


}
