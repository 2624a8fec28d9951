/*
 * Shows a dialog without a title whose single label displays the type string given at
 * construction, built from its layout when the dialog is first created.
 */
package com.dalrivia.rn_qrcode_reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class QroneDetailsDialog extends Dialog {
    private static final String TAG = "QroneDetailsDialog";
    private String message;
    private String type;

    public QroneDetailsDialog(Context context, String message, String qroSeqType) {
        super(context);
        this.message = message;
        setType(qroSeqType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while inflating or filling the layout is only logged, and the dialog is then
        // left with no content view.
        try {
            View view = buildView();
            setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @SuppressLint("CutPasteId")
    private View buildView() {
        // Recovering the layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.qrone_details, null);

        TextView tv = view.findViewById(R.id.qroneDetailsLabel);
        tv.setText(type);

        return view;
    }

    public String getType() {
        return type;
    }

    /**
     * The label copies the type only while the view is built, so calling this after the dialog has
     * been shown does not change what is displayed.
     */
    public void setType(String type) {
        this.type = type;
    }
}
