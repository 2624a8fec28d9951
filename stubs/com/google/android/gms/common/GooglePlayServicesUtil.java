// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: gives
// a plain AlertDialog naming the error code instead of Play services' own error dialogs.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Returns null for error code 0 (success), since there is no error to show. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == 0) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
