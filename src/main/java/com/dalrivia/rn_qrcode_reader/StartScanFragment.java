/*
 * Shows the start screen, where the home logo image acts as the scan button: tapping it asks
 * MainActivity to load ScanFragment. The activity is cast to MainActivity when the view is
 * created, so this fragment must be hosted by MainActivity.
 */
package com.dalrivia.rn_qrcode_reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class StartScanFragment extends Fragment {

    private final static String TAG = StartScanFragment.class.getSimpleName();

    private ImageView scanButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.start_scan_fragment, container, false);
        final MainActivity mainActivity = (MainActivity) getActivity();

        scanButton = rootView.findViewById(R.id.home_logo);

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.LoadFragment(ScanFragment.class);
            }
        });

        return rootView;
    }
}
