/*
 * Shows the camera one frame at a time through Device, each frame holding a plain code, and checks
 * that the result dialog shows the bar for the code's kind, that Cancel keeps the camera, and that
 * Continue starts the matching intent and saves a history row. MECARD codes are stored as vCard
 * 3.0 text and opened through a content URI.
 */
package com.dalrivia.rn_qrcode_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plain codes seen by the camera are routed by kind into the result dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void plainCodesShowTheirBarAndContinueRunsTheirAction() throws Exception {
        MainActivity activity = Device.start();
        ScanFragment scanner = Device.openScanner(activity);
        // The dialog count is taken first so that the empty frame below can be shown to open no
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        Device.show(scanner, null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The mailto address and the subject query parameter fill the mail bar; Cancel closes the
        // dialog and mCamera is still set afterwards.
        Device.show(scanner, "mailto:Ann@Example.com?body=&subject=Hello");
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.mailBar).getRootView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mailBar).getVisibility());
        assertEquals("Ann@Example.com", ((TextView) dialog.findViewById(R.id.mailA)).getText().toString());
        assertEquals("Hello", ((TextView) dialog.findViewById(R.id.mailSubject)).getText().toString());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertNotNull(scanner.mCamera);

        // The MECARD name, surname then given name split by a comma, is shown joined by a space.
        Device.show(scanner, "MECARD:N:Doe,John;TEL:12345;ADR:Main St 1,Springfield;;");
        dialog = ShadowDialog.getLatestDialog().findViewById(R.id.vCardBar).getRootView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.vCardBar).getVisibility());
        assertEquals("Doe John", ((TextView) dialog.findViewById(R.id.vCardName)).getText().toString());
        dialog.findViewById(R.id.btnContinue).performClick();
        Device.idle();

        // Continue opens a vCard file through a content URI with read permission granted, switches
        // to tab 1, and saves a VCARD row whose text is vCard 3.0 with N as surname;;given name.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/x-vcard", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new String(activity.getContentResolver().openInputStream(intent.getData()).readAllBytes())
                .startsWith("BEGIN:VCARD"));
        assertEquals(activity.getSupportActionBar().getTabAt(1), activity.getSupportActionBar().getSelectedTab());
        Cursor rows = activity.getContentResolver().query(MainContentProvider.HISTORY_ITEMS_URI, null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertEquals("VCARD", rows.getString(rows.getColumnIndex("TIPO")));
        assertTrue(rows.getString(rows.getColumnIndex("TESTO")).startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;;John;;"));
        rows.close();
    }

    @Test
    public void urlContinueOpensBrowser() throws Exception {
        MainActivity activity = Device.start();
        Device.show(Device.openScanner(activity), "www.example.org/page");
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.urlBar).getRootView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.urlBar).getVisibility());

        dialog.findViewById(R.id.btnContinue).performClick();
        Device.idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.org/page", intent.getDataString());
    }

    @Test
    public void otherKindsShowTheirBarAndLaunchTheirAction() throws Exception {
        MainActivity activity = Device.start();
        // Each row holds the code text, the id name of the bar expected in the dialog, the
        // expected intent action (null when no activity should start), and the expected data
        // string (null when it is not checked); the second VEVENT has no SUMMARY or DTEND and
        // still routes to the calendar bar.
        String[][] kinds = {
                {"SMTP:ann@example.com:Hi:Body", "mailBar", Intent.ACTION_SEND, null},
                {"SMSTO:12345:Hello", "smsBar", Intent.ACTION_SENDTO, "smsto:12345"},
                {"tel:5551234", "PhoneBar", Intent.ACTION_DIAL, "tel:5551234"},
                {"BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20250101T100000\nDTEND:20250101T120000\nEND:VEVENT",
                        "CalendarBar", Intent.ACTION_EDIT, null},
                {"BEGIN:VEVENT\nDTSTART:20250101T100000\nEND:VEVENT", "CalendarBar", Intent.ACTION_EDIT, null},
                {"MECARD:N:Roe,Jane;;", "vCardBar", Intent.ACTION_VIEW, null},
                {"Just some words", "textBar", null, null}};
        for (String[] kind : kinds) {
            // Each round selects the Scan tab and opens the scanner again, since Continue can
            // switch tabs, as the vCard case shows.
            activity.selectTab(MainActivity.TabKeys.SCAN);
            Device.idle();
            Device.show(Device.openScanner(activity), kind[0]);
            // The bar id is looked up by its resource name from the table.
            int bar = activity.getResources().getIdentifier(kind[1], "id", activity.getPackageName());
            View dialog = ShadowDialog.getLatestDialog().findViewById(bar).getRootView();
            assertEquals(kind[1], View.VISIBLE, dialog.findViewById(bar).getVisibility());
            dialog.findViewById(R.id.btnContinue).performClick();
            Device.idle();

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(kind[1], kind[2], intent == null ? null : intent.getAction());
            if (kind[3] != null) {
                assertEquals(kind[3], intent.getDataString());
            }
        }
        Cursor rows = activity.getContentResolver().query(MainContentProvider.HISTORY_ITEMS_URI, null, null, null, null);
        // Every code shown adds exactly one history row, Text included, though it starts no
        // activity.
        assertEquals(kinds.length, rows.getCount());
        rows.close();
        rows = activity.getContentResolver().query(MainContentProvider.HISTORY_ITEMS_URI, null, "TIPO = 'VCARD'", null, null);
        assertTrue(rows.moveToFirst());
        // The MECARD with only a name is stored as exactly this vCard text, with CRLF line ends
        // and an empty BDAY line.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Roe;;Jane;;\r\nBDAY;value=date:\r\nEND:VCARD\r\n",
                rows.getString(rows.getColumnIndex("TESTO")));
        rows.close();
    }
}
