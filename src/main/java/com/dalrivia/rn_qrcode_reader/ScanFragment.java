/*
 * Runs the camera scanner. Camera preview frames are fed to a zbar ImageScanner, and each decoded
 * symbol is classified and stored in the application-wide ScanPayload before a result dialog is
 * shown. The camera follows the fragment's lifecycle: onResume opens it and attaches a
 * CameraPreview, and onPause releases it. A successful frame also releases it, so scanning resumes
 * only when startCamera is called again, as the error path and alert buttons here do. Multi-part
 * codes recognised by Utils.isQrOneUrl carry a part number, part count and sequence id in fixed
 * hex fields. Their base64 payload is collected across scans and decoded again after each part.
 */
package com.dalrivia.rn_qrcode_reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalrivia.rn_qrcode_reader.camera.CameraPreview;
import com.dalrivia.rn_qrcode_reader.services.SharedPreferencesHandler;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanFragment extends Fragment {

    private static final String TAG = ScanFragment.class.getSimpleName();

    private MainActivity mainActivity;
    static {
        System.loadLibrary("iconv");
    }

    /**
     * Set to true after each decoded symbol. Within this class it changes only through
     * setBarcodeScanned.
     */
    private boolean barcodeScanned = false;
    /**
     * Gates the autofocus loop. doAutoFocus refocuses only while this is true, and releaseCamera
     * clears it, so a focus request already posted does nothing once the camera is gone.
     */
    private boolean previewing = true;

    ImageScanner scanner;

    public static final int VIBRATION = 300;
    FrameLayout preview;
    Button scanButton;
    public Camera mCamera;

    private CameraPreview mPreview;

    private Handler autoFocusHandler;
    public void RemoveStackFragment() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
    /**
     * Pops the back stack and also removes this fragment in its own transaction with a close
     * transition. RemoveStackFragment only pops.
     */
    public void StopFragment() {


        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        getActivity().getSupportFragmentManager().popBackStack();
        transaction.remove(this);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.commit();
    }
    /**
     * Together with autoFocusCB, forms a loop that asks the camera to focus again about once a
     * second for as long as previewing stays true.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing) {
                mCamera.autoFocus(autoFocusCB);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "SF onCreateView");

        View view = inflater.inflate(R.layout.scan_fragment, container, false);

        // The host must be a MainActivity, or this cast throws. The fragment then hands itself to
        // the activity.
        mainActivity = (MainActivity) getActivity();
        mainActivity.setScanFragment(this);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        scanner = new ImageScanner();
        // Symbology 0 applies the setting to every code type. Density 1 makes zbar scan every
        // pixel row and column, which is the finest and slowest setting.
        scanner.setConfig(0, Config.X_DENSITY, 1);
        scanner.setConfig(0, Config.Y_DENSITY, 1);

        preview = view.findViewById(R.id.cameraPreview);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "SF onResume");

        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "SF onPause");

        releaseCamera();
    }

    public void startCamera() {

        // The handler binds to the thread that calls startCamera. onResume calls it on the main
        // thread, so autofocus posts run there.
        autoFocusHandler = new Handler();
        // May be null if the camera could not be opened; that null is passed on to CameraPreview
        // unchanged.
        mCamera = getCameraInstance();

        mPreview = new CameraPreview(getActivity(), mCamera, previewCb, autoFocusCB);
        // Old previews are removed first, so the container holds only the preview bound to the
        // newly opened camera.
        preview.removeAllViews();
        preview.addView(mPreview);

        previewing = true;
    }

    public void releaseCamera() {
        // The null check makes repeated calls harmless: the camera is released once, and later
        // calls only clear previewing. Clearing the preview and surface callbacks before release
        // stops further frames and surface events from reaching the released camera.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview);
            mCamera.release();
            mCamera = null;
        }
        previewing = false;
    }

    public Camera getCameraInstance() {
        Camera c = null;
        try {
            // Camera.open throws when the camera is busy or unavailable. The exception is
            // swallowed and null is returned instead.
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is 8-bit grayscale of the preview size. In the default NV21 preview format, the
            // first width×height bytes are the luminance plane, which is what this reads.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // Any nonzero result is treated as a hit. The camera is released before the symbols
            // are handled, so no further frames arrive while the results are processed.
            if (result != 0) {
                releaseCamera();
                SymbolSet syms = scanner.getResults();
                // Every symbol decoded from this frame is handled in turn, and each one triggers a
                // vibration, a beep and its own manageBytes call.
                for (Symbol sym : syms) {
                    byte[] bytes = sym.getDataBytes();
                    Utils.setVibration(getActivity(), VIBRATION);
                    Utils.setBeep(getActivity());

                    manageBytes(bytes);

                    setBarcodeScanned(true);
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Whatever the focus outcome, this schedules doAutoFocus one second later, which keeps
            // the focus loop going.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * Offsets into the scanned string, each starting a two-digit hex field. If characters 6 to 11
     * are 02050A, the code is part 2 of 5 in sequence 10.
     */
    private int ACTUAL_SCAN_POSITION = 6; // 7ma posicion y se toman 2
    private int TOTAL_SCAN_POSITION = 8; // 9na posicion y se toman 2
    private int SEQUENCE_ID_POSITION = 10; // 11vo posicion y se toman 2

    /**
     * Classifies one decoded symbol and updates the shared ScanPayload. The payload outlives the
     * fragment, so multi-part progress carries over from one scan to the next.
     */
    private void manageBytes(byte[] data) {

        // This early return restarts nothing and shows no dialog.
        if (data == null || data.length == 0) {
            Log.w(TAG, "data is null or empty");
            return;
        }

        try {
            releaseCamera();

            String dataString = new String(data, "UTF-8");
            Log.d(TAG, "qr code string is: " + dataString);
            ScanPayload scanPayload = ((MainApplication)getActivity().getApplication()).scanPayload;
            String errorMessage = null;
            boolean notFromFirst = false;
            boolean invalidQRCode = false;

            // While a multi-part sequence is in progress, any other kind of code is rejected up
            // front. The error also blocks every branch below that is not multi-part, so only the
            // result dialog carrying the error is shown.
            if (scanPayload.scanType == ScanPayload.ScanType.QRONE && !Utils.isQrOneUrl(dataString)) {
                errorMessage = String.format(getResources().getString(R.string.scan_msg_wrong_scan_interrupted), scanPayload.qroSequenceId, scanPayload.qroSequenceId);
            }

            if (Utils.isQrOneUrl(dataString)) {
                String hex = dataString.substring(ACTUAL_SCAN_POSITION, ACTUAL_SCAN_POSITION + 2);
                // A non-hex field or a string shorter than 12 characters throws here. The outer
                // catch logs it and restarts the camera.
                int lastScan = Integer.parseInt(hex, 16);

                hex = dataString.substring(TOTAL_SCAN_POSITION, TOTAL_SCAN_POSITION + 2);
                int totalScan = Integer.parseInt(hex, 16);

                hex = dataString.substring(SEQUENCE_ID_POSITION, SEQUENCE_ID_POSITION + 2);
                int sequenceId = Integer.parseInt(hex, 16);

                Log.d(TAG, String.format("lastScan: %d, totalScan: %d, sequenceId: %d", lastScan, totalScan, sequenceId));

                // During a sequence, a part must carry the same sequence id and be exactly the
                // next number: after part 2, only part 3 is accepted. When both checks fail, the
                // sequence id message is the one reported.
                if (scanPayload.scanType == ScanPayload.ScanType.QRONE) {
                    if (scanPayload.qroSequenceId != sequenceId) {
                        errorMessage = String.format(getResources().getString(R.string.scan_msg_wrong_scan), sequenceId, scanPayload.qroSequenceId);
                        Log.w(TAG, errorMessage);
                    } else if (lastScan != scanPayload.qroLastScan + 1) {
                        errorMessage = String.format(getResources().getString(R.string.scan_msg_wrong_sequence), lastScan, scanPayload.qroLastScan + 1);
                        Log.w(TAG, errorMessage);
                    }
                } else if (lastScan != 1) {
                    // Outside a sequence, only part 1 may start one. Any other part shows a
                    // blocking alert whose button restarts the camera. notFromFirst then skips the
                    // result dialog and resets the sequence state.
                    errorMessage = String.format(getResources().getString(R.string.scan_msg_not_from_first), lastScan);
                    notFromFirst = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(getActivity().getString(R.string.scan_msg_cancel_qrone_confirm_positive_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startCamera();
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();

                    Log.w(TAG, errorMessage);
                }

                if (errorMessage == null) {
                    // The payload starts after the multi-part prefix plus six more characters. The
                    // first part also carries the EPL prefix, whose length is added below.
                    int prefixSize = Utils.QRONE_PREFIX.length() + 6;
                    Log.d(TAG, String.format("prefixSize: %d, data.length: %d", prefixSize, data.length));

                    // Part 1 starts a new sequence. The buffer is cleared, and when a location is
                    // known, its coordinates and a reverse-geocoded address are stored for this
                    // sequence.
                    if (lastScan == 1) {
                        scanPayload.resetQrOne();
                        prefixSize += Utils.EPL_PREFIX.length();
                        if(mainActivity.currentLocation!=null) {
                            double latPoint = mainActivity.currentLocation.getLatitude();
                            double lngPoint = mainActivity.currentLocation.getLongitude();
                            scanPayload.qroLatitude=latPoint;
                            scanPayload.qroLongitude = lngPoint;
                            // A geocoding failure is only logged. It leaves the address as it was
                            // and does not stop the scan.
                            try {
                                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

                                List<Address> listAddresses = geocoder.getFromLocation(latPoint, lngPoint, 1);

                                if (listAddresses != null && listAddresses.size() > 0) {

                                    StringBuilder sb = new StringBuilder();
                                    Address ad = listAddresses.get(0);
                                    // Address lines are joined with newlines, followed by the
                                    // locality, two spaces and the country. A two-line address
                                    // therefore gives line0, newline, line1, newline, then
                                    // "Locality  Country".
                                    for (int i = 0; i <= ad.getMaxAddressLineIndex(); i++) {
                                        sb.append(ad.getAddressLine(i)).append("\n");
                                    }
                                    sb.append(ad.getLocality()).append("  ");
                                    sb.append(ad.getCountryName());

                                    scanPayload.qroAddress = sb.toString();

                                }
                            } catch(Exception e) {
                                Log.d(TAG, "Error in geocoder");
                            }
                        }
                    }

                    // This runs only after validation passes, so a part rejected by the id or
                    // order check leaves earlier progress in place.
                    scanPayload.scanType = ScanPayload.ScanType.QRONE;
                    scanPayload.qroLastScan = lastScan;
                    scanPayload.qroTotalScan = totalScan;
                    scanPayload.qroSequenceId = sequenceId;

                    String msgString = dataString.substring(prefixSize);
                    scanPayload.addChars(msgString);
                    String allReadCharsString = scanPayload.getMsg();

                    // Base64 decodes in groups of four characters, so only the largest multiple of
                    // four is decoded. With 10 characters collected, remainder is 2 and the first
                    // 8 are decoded. The two held back stay in the buffer, and the whole buffer is
                    // decoded again with the next part.
                    int remainder = allReadCharsString.length() % 4;

                    Log.d(TAG, String.format("allReadCharsString.length(): %d, remainder: %d", allReadCharsString.length(), remainder));

                    try {
                        byte[] fromBase64 = Base64.decode(allReadCharsString.substring(0, allReadCharsString.length()-remainder), Base64.DEFAULT);

                        scanPayload.decodedMessage = new String(fromBase64, "UTF-8");

                        Log.d(TAG, String.format("scanPayload.decodedMessage:\n%s", scanPayload.decodedMessage));

                        // Header: type, then optional model, serial number and e-mail list
                        String headerRegEx = "\\{\"header\":\\{\"type\":\"([^\"]+)\"(,\"model\":\"([^\"]+)\"(,\"sn\":\"([^\"]+)\"(,\"email\":\\[([^\\]]+)\\])?)?)?";

                        // The groups nest, so a field matches only when the earlier ones are
                        // present. For {"header":{"type":"A","model":"B"}, group 1 is A, group 3
                        // is B, and groups 5 and 7 are null. Without any match, the header fields
                        // keep their previous values.
                        Pattern pattern = Pattern.compile(headerRegEx);
                        Matcher matcher = pattern.matcher(scanPayload.decodedMessage);
                        if(matcher.find()) {
                            scanPayload.qroSeqType = matcher.group(1);
                            scanPayload.qroSeqModel = matcher.group(3);
                            scanPayload.qroSeqSn = matcher.group(5);
                            scanPayload.qroSeqEmails = matcher.group(7);
                            // Quotes are stripped before splitting, so an e-mail group of "x","y"
                            // becomes the two-element array x, y.
                            if(scanPayload.qroSeqEmails!=null) {
                                scanPayload.qroSeqEmails = scanPayload.qroSeqEmails.replaceAll("\"", "");
                                scanPayload.qroSeqEmailsArray = scanPayload.qroSeqEmails.split(",");
                            }
                        }

                        // cargo los mails cc configurados
                        SharedPreferencesHandler SP = new SharedPreferencesHandler();
                        // The stored list defaults to an empty string, which split turns into a
                        // one-element array holding an empty string.
                        scanPayload.qroSeqEmailsCC = SP.getStringPreference("SP_MAILCC", "", getActivity());
                        scanPayload.qroSeqEmailsCC = scanPayload.qroSeqEmailsCC.replaceAll("\"", "");
                        scanPayload.qroSeqEmailsCCArray = scanPayload.qroSeqEmailsCC.split(",");

                        Log.d(TAG, String.format("seqType: %s, seqModel: %s, seqSn: %s, seqEmails: %s, seqEmailsCC: %s", scanPayload.qroSeqType, scanPayload.qroSeqModel, scanPayload.qroSeqSn, scanPayload.qroSeqEmails, scanPayload.qroSeqEmailsCC));

                        if (scanPayload.qroLastScan == scanPayload.qroTotalScan) {
                            Log.d(TAG, String.format("FINAL scanPayload.decodedMessage:\n%s", scanPayload.decodedMessage));
                        }

                    } catch(Exception e) {
                        // Any exception while decoding or reading the header marks the code
                        // invalid. The alert button restarts the camera, and the sequence state is
                        // reset further down.
                        errorMessage = getActivity().getString(R.string.qrone_format_invalid);
                        invalidQRCode = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(errorMessage)
                                .setCancelable(false)
                                .setPositiveButton(getActivity().getString(R.string.confirm_message), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startCamera();
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }

                }
            } else if (Utils.isWebUrl(dataString) && errorMessage == null) {
                scanPayload.webUrl = dataString;
                Log.d(TAG, "code is url: " + dataString);
                Utils.fillScanPayloadFromWebUrl(scanPayload, dataString);
            } else if (Utils.isMailToUrl(dataString) && errorMessage == null) {
                Log.d(TAG, "code is mailto");
                Utils.fillScanPayloadFromMailUrl(scanPayload, dataString);
            } else if (Utils.isSmtpUrl(dataString) && errorMessage == null) {
                Log.d(TAG, "code is smtpto");
                dataString = Utils.smtpToMail(dataString);
                Utils.fillScanPayloadFromMailUrl(scanPayload, dataString);
            } else if (Utils.isSmsUrl(dataString) && errorMessage == null) {
                Log.d(TAG, "code is sms");
                Utils.fillScanPayloadFromSmsUrl(scanPayload, dataString);
            } else if (Utils.isVCardUrl(dataString) && errorMessage == null) {
                Log.d(TAG, "code is vcard");
                Utils.fillScanPayloadFromVCardUrl(scanPayload, dataString);
            } else if (Utils.isPhoneUrl(dataString) && errorMessage == null) {
                Log.d(TAG, "code is phone");
                Utils.fillScanPayloadFromPhoneUrl(scanPayload, dataString);
            } else if (Utils.isCalendarUrl(dataString) && errorMessage == null) {
                Log.d(TAG, "code is calendar");
                Utils.fillScanPayloadFromCalendarUrl(scanPayload, dataString);
            }

            else if (errorMessage == null) {
                // Anything not recognised above is stored as plain text.
                Log.d(TAG, "code is text");
                scanPayload.scanType = ScanPayload.ScanType.TEXT;
                scanPayload.text = dataString;
            }

            // A result dialog is shown for success and for the other errors, carrying the error
            // text when there is one. Rejected first parts and invalid codes have already shown
            // their own alert, so they only clear the sequence state.
            if (!notFromFirst && !invalidQRCode) {
                ScanResultDialog resultDialog = new ScanResultDialog(getActivity());
                resultDialog.setScanPayload(scanPayload);
                resultDialog.setSaveHistory(true);
                resultDialog.setScanFragment(this);
                if (errorMessage != null) {
                    resultDialog.setScanError(errorMessage);
                }
                resultDialog.show();
            } else {
                scanPayload.resetQrOne();
            }
        } catch (Exception e) {
            // Any other failure is only logged. No dialog is shown, and the camera released above
            // is started again so scanning goes on.
            Log.e(TAG, e.getMessage(), e);
            // The camera was released before this point, so restarting it here lets scanning
            // continue after the failure.
            startCamera();
        }
    }

    public boolean isBarcodeScanned() {
        return barcodeScanned;
    }

    public void setBarcodeScanned(boolean barcodeScanned) {
        this.barcodeScanned = barcodeScanned;
    }

    /**
     * Drops any partly collected multi-part sequence. This is not a Fragment callback, so it runs
     * only when something calls it.
     */
    public void onBackPressed() {
        ScanPayload scanPayload = ((MainApplication)getActivity().getApplication()).scanPayload;
        scanPayload.resetQrOne();
    }
}
