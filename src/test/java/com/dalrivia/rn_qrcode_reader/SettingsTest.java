/*
 * Robolectric tests drive the Settings tab through the real MainActivity. Each test opens the tab
 * with openSettings, acts on its views or dialogs, and then checks SharedPreferences through
 * stored(), the content provider, and the latest toast. They cover the language spinner, emptying
 * the history, and the TO/CC address dialog. The dialog's contact picker is served by the
 * ContactsApp provider, which must be registered before the activity starts.
 */
package com.dalrivia.rn_qrcode_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;
import com.dalrivia.rn_qrcode_reader.services.SettingsAddressesAdapter;
import com.dalrivia.rn_qrcode_reader.services.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The contacts app's provider: contact 5 has one e-mail address. */
    public static class ContactsApp extends ContentProvider {
        /**
         * Ignores the URI, projection and sort order, and always returns a cursor with the
         * display-name and address columns. It reads the contact id from selectionArgs[0], so a
         * caller must pass at least one argument.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            // Only id "5" yields a row, so a lookup for any other contact returns an empty cursor
            // rather than null.
            if ("5".equals(selectionArgs[0])) {
                cursor.addRow(new Object[] {"Ann", "ann@example.com"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * These overrides exist only because ContactsApp must implement ContentProvider's abstract
         * methods; none of them changes data, and the write calls report zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Idling after the tab switch lets the pending fragment transaction run. Without it,
     * findFragmentById could still return the fragment of the previous tab.
     */
    static View openSettings(MainActivity activity) {
        activity.selectTab(MainActivity.TabKeys.SETTINGS);
        Device.idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /**
     * The default is "", so a key that was never written reads the same as a list that has been
     * emptied, which is what the final address assertion depends on.
     */
    static String stored(Activity activity, String key) {
        return new SharedPreferencesHandler().getStringPreference(key, "", activity);
    }

    @Test
    public void languageIsSavedAndAppliedToTheTabs() {
        MainActivity activity = Device.start();
        View settings = openSettings(activity);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        ((Spinner) settings.findViewById(R.id.spinner_language)).setSelection(2);
        Device.idle();

        assertEquals("de", stored(activity, "Language"));
        TextView scanTitle = (TextView) activity.getSupportActionBar().getTabAt(0).getCustomView()
                .findViewById(R.id.scan_tab_icon_title);
        assertEquals("Scannen", scanTitle.getText().toString());
        Fragment reloaded = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The language change must replace the SettingsFragment with a new instance, not just
        // update the one that was showing.
        assertTrue(reloaded instanceof SettingsFragment && reloaded != shown);

        // A second choice stays when the tab's first Settings screen is rebuilt.
        ((Spinner) reloaded.getView().findViewById(R.id.spinner_language)).setSelection(0);
        Device.idle();
        // Leaving for History and coming back rebuilds the Settings view, so the spinner's
        // position here has to come from the stored "it" rather than from the old view.
        activity.selectTab(MainActivity.TabKeys.HISTORY);
        Device.idle();
        settings = openSettings(activity);
        assertEquals("it", stored(activity, "Language"));
        assertEquals(0, ((Spinner) settings.findViewById(R.id.spinner_language)).getSelectedItemPosition());
    }

    @Test
    public void emptyHistoryRemovesEveryRowAfterConfirming() {
        MainActivity activity = Device.start();
        ScanPayload text = new ScanPayload();
        text.scanType = ScanPayload.ScanType.TEXT;
        text.text = "one";
        // Saving the same payload twice must create two rows, because the toast below counts 2
        // deleted items.
        Utils.saveHistoryItem(activity, text);
        Utils.saveHistoryItem(activity, text);
        View settings = openSettings(activity);

        settings.findViewById(R.id.empty_history_button).performClick();
        // Only the positive button of the confirmation dialog triggers the delete; the click on
        // the settings button alone removes nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();

        Cursor rows = activity.getContentResolver().query(MainContentProvider.HISTORY_ITEMS_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertEquals("2 items deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressListsAddCheckAndPickFromContacts() {
        // Registering the provider under ContactsContract.AUTHORITY before the activity starts
        // routes the app's contact lookups to ContactsApp.
        Robolectric.setupContentProvider(ContactsApp.class, ContactsContract.AUTHORITY);
        MainActivity activity = Device.start();
        View settings = openSettings(activity);
        settings.findViewById(R.id.sendmail_to_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText address = (EditText) dialog.findViewById(R.id.txtAddress);
        address.setText("to@example.com");
        dialog.findViewById(R.id.btnAdd).performClick();
        dialog.findViewById(R.id.CompletedButton).performClick();

        // The shared dialog lists the CC list now, not the TO list shown before.
        settings.findViewById(R.id.sendmail_cc_button).performClick();
        Device.idle();
        // The CC list starts empty, so the list view is hidden even though the same dialog showed
        // the TO list just before.
        assertEquals(View.GONE, dialog.findViewById(R.id.list).getVisibility());

        address.setText("not-an-address");
        dialog.findViewById(R.id.btnAdd).performClick();
        // A malformed address is rejected with a toast and is not stored.
        assertEquals(activity.getString(R.string.invalid_mail), ShadowToast.getTextOfLatestToast());
        address.setText("cc@example.com");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals(activity.getString(R.string.add_mail_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("cc@example.com", stored(activity, "SP_MAILCC"));
        address.setText("cc@example.com");
        dialog.findViewById(R.id.btnAdd).performClick();
        // Adding an address that is already in the list gives the duplicate toast and leaves
        // SP_MAILCC unchanged.
        assertEquals(activity.getString(R.string.already_mail), ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.btnContacts).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked URI ends in contact id 5, so ContactsApp returns Ann's row and the dialog
        // copies her address into the text field. It is stored only after the add click that
        // follows.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        Device.idle();
        assertEquals("ann@example.com", address.getText().toString());
        dialog.findViewById(R.id.btnAdd).performClick();
        // The new address is put in front of the existing one, so the stored list is newest first.
        assertEquals("ann@example.com,cc@example.com", stored(activity, "SP_MAILCC"));

        // An address inside another is a new one, and deleting it leaves the other whole, even
        // after its marked row is bound again.
        address.setText("c@example.com");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals("c@example.com,ann@example.com,cc@example.com", stored(activity, "SP_MAILCC"));
        ListView list = (ListView) dialog.findViewById(R.id.list);
        Device.idle();
        SettingsAddressesAdapter adapter = (SettingsAddressesAdapter) list.getAdapter();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.rdbDefault)).setChecked(true);
        adapter.getView(0, list.getChildAt(0), list);
        dialog.findViewById(R.id.DeleteButton).performClick();
        assertEquals("ann@example.com,cc@example.com", stored(activity, "SP_MAILCC"));

        ((CheckBox) dialog.findViewById(R.id.SelectAllCheckBox)).setChecked(true);
        Device.idle();
        adapter = (SettingsAddressesAdapter) list.getAdapter();
        adapter.getView(0, list.getChildAt(0), list);
        // With select-all on, rebinding one row must leave the adapter's delete counter at the two
        // remaining addresses, not count that row a second time.
        assertEquals(Integer.valueOf(2), adapter.CounterDelete);
        dialog.findViewById(R.id.DeleteButton).performClick();
        // Deleting every address leaves SP_MAILCC as the empty string.
        assertEquals("", stored(activity, "SP_MAILCC"));
        dialog.findViewById(R.id.CompletedButton).performClick();
        assertTrue(!dialog.isShowing());
    }
}
