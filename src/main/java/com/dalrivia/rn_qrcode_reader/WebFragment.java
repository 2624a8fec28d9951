package com.dalrivia.rn_qrcode_reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Web tab. Selecting it opens the app's web page in the browser.
 */
public class WebFragment extends Fragment {

    private final static String TAG = WebFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "opening the web page");
        ((MainActivity) getActivity()).showWebPage(getString(R.string.web_page_url));
    }
}
