// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesClient: the
// callback interfaces through which a client reports its connection state.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
