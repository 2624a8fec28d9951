/*
 * Feeds QR-one sequences through the simulated camera and checks the sequence dialog, its error
 * messages, the ways to cancel, and the final save and mail. parts() builds each code as "qrone:"
 * with part number, part count and sequence id as two hex digits each, then "EPL0:" on part 1
 * only, then a slice of the Base64 of a JSON message. DeviceGeocoder replaces the Geocoder for
 * every test in the class, so any address lookup yields the same Milano address. Scan state is
 * read from MainApplication's scanPayload, whose scanType returns to UNASSIGNED after a save, a
 * confirmed cancel or Back from the scanner.
 */
package com.dalrivia.rn_qrcode_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * QR-one sequences read part by part through the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QroneTest.DeviceGeocoder.class)
public class QroneTest {

    /**
     * The header gives the type, model and serial shown in the dialog plus two mail recipients;
     * the body data gives key and value rows that end up in the mail text, the attached workbook
     * and the details list.
     */
    static final String COUNTER = "{\"header\":{\"type\":\"counter-A\",\"model\":\"M-200\",\"sn\":\"SN42\","
            + "\"email\":[\"ops@example.com\",\"lab@example.com\"]},"
            + "\"body\":{\"data\":[[\"Copies\",\"120\"],[\"Scans\",\"45\"]]}}";

    /** The device's geocoder: the address it knows for any place. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Via Roma 1");
            address.setAddressLine(1, "20121 Milano MI");
            address.setAddressLine(2, "Italia");
            address.setLocality("Milano");
            address.setCountryName("Italia");
            return Arrays.asList(address);
        }
    }

    /** The codes of a sequence: part k of n, with the JSON message's Base64 split among them. */
    static String[] parts(int sequenceId, int count, String json) {
        // size rounds up so the last part takes the remainder; for example 9 Base64 characters in
        // 2 parts give size (9 + 1) / 2 = 5, so part 1 takes characters 0 to 4 and part 2 takes 5
        // to 8, the end clamped by Math.min.
        String base64 = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String[] parts = new String[count];
        int size = (base64.length() + count - 1) / count;
        for (int k = 1; k <= count; k++) {
            // With %02x for part, count and id, part 1 of 2 in sequence 7 begins
            // "qrone:010207EPL0:", and part 2 begins "qrone:020207" with no EPL0 marker.
            parts[k - 1] = String.format("qrone:%02x%02x%02x", k, count, sequenceId) + (k == 1 ? "EPL0:" : "")
                    + base64.substring((k - 1) * size, Math.min(k * size, base64.length()));
        }
        return parts;
    }

    /**
     * Finds the newest dialog through its qroneBar view and returns the root, so every field of
     * the QR-one dialog can be read.
     */
    static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.qroneBar).getRootView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The scan state lives on the application object, where the tests read scanType and
     * qroLastScan.
     */
    static ScanPayload payload(MainActivity activity) {
        return ((MainApplication) activity.getApplication()).scanPayload;
    }

    @Test
    public void twoPartSequenceIsSavedAndSentByMail() throws Exception {
        MainActivity activity = Device.start();
        // A GPS fix is delivered and idled before the scanner opens; the dialog's latitude line
        // shows it and the geocoder shadow supplies the address lines.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Device.idle();
        ScanFragment scanner = Device.openScanner(activity);
        String[] parts = parts(7, 2, COUNTER);

        // After part 1 of 2 the label reads "1/2", the header fields are filled, and Save and send
        // stays hidden until the last part.
        Device.show(scanner, parts[0]);
        View dialog = dialogView();
        assertEquals("1/2", text(dialog, R.id.qroneSequenceLabel));
        assertEquals("counter-A", text(dialog, R.id.qroneType));
        assertEquals("M-200", text(dialog, R.id.qroneModel));
        assertEquals("SN42", text(dialog, R.id.qroneSerial));
        assertEquals("Via Roma 1", text(dialog, R.id.qroneAddress));
        assertEquals("20121 Milano MI", text(dialog, R.id.qroneAddressLineTwo));
        assertEquals("Latitude: 45.46", text(dialog, R.id.qroneLatitude));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnQrOneSaveSend).getVisibility());
        dialog.findViewById(R.id.btnQrOneContinue).performClick();

        // On the last part Continue is hidden and Save and send is shown; clicking it saves the
        // history row and starts the mail.
        Device.show(scanner, parts[1]);
        dialog = dialogView();
        assertEquals("2/2", text(dialog, R.id.qroneSequenceLabel));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnQrOneContinue).getVisibility());
        dialog.findViewById(R.id.btnQrOneSaveSend).performClick();
        Device.idle();

        // The mail goes to the header's recipients, its text lists each data row as a "key: value"
        // line, and the attachment is a content URI with read permission granted holding workbook
        // XML with the data.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("ops@example.com", "lab@example.com"),
                Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("counter-A") && body.contains("\nCopies: 120\nScans: 45\n"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String xml = new String(activity.getContentResolver().openInputStream(attachment).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("Workbook") && xml.contains("Scans") && xml.contains("45"));

        // The saved row's TIPO is the message type and its attachment file name matches the
        // attachment URI's last path segment; after sending, the scan state is back to UNASSIGNED.
        Cursor rows = activity.getContentResolver().query(MainContentProvider.HISTORY_ITEMS_URI, null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertEquals("counter-A", rows.getString(rows.getColumnIndex("TIPO")));
        assertEquals(attachment.getLastPathSegment(), rows.getString(rows.getColumnIndex("NOME_FILE_ALLEGATO")));
        assertEquals(ScanPayload.ScanType.UNASSIGNED, payload(activity).scanType);
    }

    @Test
    public void wrongCodesGiveTheirMessages() throws Exception {
        MainActivity activity = Device.start();
        ScanFragment scanner = Device.openScanner(activity);

        // A single-part code whose payload the app rejects as malformed gives the format alert,
        // and OK leaves the scan state UNASSIGNED.
        Device.show(scanner, "qrone:010107EPL0:A=B=");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.qrone_format_invalid), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(ScanPayload.ScanType.UNASSIGNED, payload(activity).scanType);

        String[] parts = parts(7, 3, COUNTER);
        // Starting a 3-part sequence at part 2 gives an alert naming that part instead of opening
        // the sequence dialog.
        Device.show(scanner, parts[1]);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This is part 2 of a sequence. Start from part 1.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        // Once part 1 of sequence 7 is accepted, a part of sequence 8, a part out of order and a
        // code that is not QR-one each put their message in the dialog; qroLastScan stays 1 since
        // none of them is accepted.
        Device.show(scanner, parts[0]);
        dialogView().findViewById(R.id.btnQrOneContinue).performClick();
        Device.show(scanner, parts(8, 3, COUNTER)[1]);
        assertEquals("This code belongs to sequence 8, but sequence 7 is in progress.", text(dialogView(), R.id.qroneMessage));
        dialogView().findViewById(R.id.btnQrOneContinue).performClick();
        Device.show(scanner, parts[2]);
        assertEquals("Part 3 was scanned, but part 2 is expected next.", text(dialogView(), R.id.qroneMessage));
        dialogView().findViewById(R.id.btnQrOneContinue).performClick();
        Device.show(scanner, "http://www.example.org");
        assertEquals(activity.getString(R.string.scan_msg_wrong_scan_interrupted, 7, 7), text(dialogView(), R.id.qroneMessage));
        assertEquals(1, payload(activity).qroLastScan);
    }

    @Test
    public void backInTheDialogAsksAndResetsTheSequence() throws Exception {
        MainActivity activity = Device.start();
        ScanFragment scanner = Device.openScanner(activity);
        Device.show(scanner, parts(7, 2, COUNTER)[0]);

        // Back inside the QR-one dialog asks for confirmation first; only the positive answer
        // resets the scan state.
        ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scan_msg_cancel_qrone_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        assertEquals(ScanPayload.ScanType.UNASSIGNED, payload(activity).scanType);
    }

    @Test
    public void backFromTheScannerDropsAPartialSequence() throws Exception {
        MainActivity activity = Device.start();
        ScanFragment scanner = Device.openScanner(activity);
        Device.show(scanner, parts(7, 2, COUNTER)[0]);
        dialogView().findViewById(R.id.btnQrOneContinue).performClick();
        // After Continue on part 1 the sequence is still open, so scanType is QRONE until Back on
        // the activity drops it.
        assertEquals(ScanPayload.ScanType.QRONE, payload(activity).scanType);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(ScanPayload.ScanType.UNASSIGNED, payload(activity).scanType);
    }

    @Test
    public void detailsListThePayloadAndTheAddressDialogWritesBack() throws Exception {
        MainActivity activity = Device.start();
        ScanFragment scanner = Device.openScanner(activity);
        // A one-part sequence, so its only code is both first and last part.
        Device.show(scanner, parts(9, 1, COUNTER)[0]);
        View dialog = dialogView();

        // Tapping the type row lists the body data rows, each as a map with "key" and "value"
        // entries, in message order.
        dialog.findViewById(R.id.qroneRowType).performClick();
        ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Copies", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("key"));
        assertEquals("120", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("value"));

        // The address dialog stores its whole multi-line text in qroAddress, while the QR-one
        // dialog's address field shows only the first line.
        dialog.findViewById(R.id.addressLayout).performClick();
        Dialog addressDialog = ShadowDialog.getLatestDialog();
        ((EditText) addressDialog.findViewById(R.id.addressText)).setText("Piazza Duomo 1\nMilano");
        addressDialog.findViewById(R.id.btnContinue).performClick();
        Device.idle();

        assertEquals("Piazza Duomo 1\nMilano", payload(activity).qroAddress);
        assertEquals("Piazza Duomo 1", text(dialog, R.id.qroneAddress));
    }
}
