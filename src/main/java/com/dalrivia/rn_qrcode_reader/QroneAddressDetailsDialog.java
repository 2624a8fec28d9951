/*
 * Shows a dialog with an editable field holding the address stored in a ScanPayload, and writes
 * the edited text back into that same payload when the continue button is pressed. The view is
 * built in onCreate, which runs when the dialog is first shown, so setFromHistory must be called
 * before show() to take effect.
 */
package com.dalrivia.rn_qrcode_reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class QroneAddressDetailsDialog extends Dialog {
    private static final String TAG = "QroneDetailsDialog";
    private ScanPayload scanPayload;
    /**
     * Read only while the view is built. When true, the button is hidden and the field made
     * read-only, so the click handler that writes the payload cannot be reached.
     */
    private boolean fromHistory;

    public QroneAddressDetailsDialog(Context context, ScanPayload scanPayload) {
        super(context);
        this.scanPayload = scanPayload;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        View view = getLayoutInflater().inflate(R.layout.qrone_address_details, null);

        final EditText et = view.findViewById(R.id.addressText);
        et.setText(scanPayload.qroAddress);

        Button btn = view.findViewById(R.id.btnContinue);
        if (fromHistory) {
            btn.setVisibility(View.GONE);
            et.setEnabled(false);
            et.setKeyListener(null);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the address on the payload object itself, so any holder of the same
                // ScanPayload reference sees the edit once the dialog closes.
                scanPayload.qroAddress = et.getText().toString();
                dismiss();
            }
        });


        return view;
    }

    public void setFromHistory(boolean fromHistory) {
        this.fromHistory = fromHistory;
    }

}
