/*
 * Drives the History tab through the running activity: rows are saved with Utils.saveHistoryItem,
 * the tab is selected, and the list is read only after the background loading reaches the main
 * looper through Device.idleUntil. The first test checks newest-first order, the row icon and the
 * German timestamp, opening a web row through the URL dialog, and edit-mode deletion with its
 * toast. The second binds row views by hand through HistoryItemsAdapter.getView, to check that
 * text fields and checkbox marks follow the row bound into a view and not the view itself.
 */
package com.dalrivia.rn_qrcode_reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;
import com.dalrivia.rn_qrcode_reader.services.HistoryItemsAdapter;
import com.dalrivia.rn_qrcode_reader.services.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The History tab lists, opens and deletes saved scans.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Reads the text of the TextView with this id inside a list row or dialog; a view of another
     * type throws ClassCastException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Counts the stored rows by querying the provider's collection URI with no selection, so a
     * delete is checked in the data and not only in the list.
     */
    static int rowCount(MainActivity activity) {
        Cursor rows = activity.getContentResolver().query(MainContentProvider.HISTORY_ITEMS_URI, null, null, null, null);
        return rows.getCount();
    }

    @Test
    public void historyListsOpensAndDeletesScans() throws Exception {
        // The language preference is stored before Device.start so the activity comes up in
        // German; the German toast and the German day and month names asserted below depend on it.
        new SharedPreferencesHandler().putStringPreference("Language", "de", RuntimeEnvironment.getApplication());
        MainActivity activity = Device.start();
        // The web item is saved first and the text item second, so the text item is the newer of
        // the two.
        ScanPayload web = new ScanPayload();
        Utils.fillScanPayloadFromWebUrl(web, "http://www.example.org");
        Utils.saveHistoryItem(activity, web);
        ScanPayload text = new ScanPayload();
        text.scanType = ScanPayload.ScanType.TEXT;
        text.text = "Hello history";
        Utils.saveHistoryItem(activity, text);

        activity.selectTab(MainActivity.TabKeys.HISTORY);
        Device.idle();
        HistoryFragment history = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        final ListView list = history.getListView();
        // The list fills from background loading, so a single idle is not enough; the test polls
        // until both rows are laid out.
        Device.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(2, list.getChildCount());
        // Index 0 holds the text item saved last, which shows the list is ordered newest first.
        View newest = list.getChildAt(0);
        assertEquals("Hello history", text(newest, R.id.txtFirstField));
        // The text row's icon is checked by the drawable resource it was created from, the
        // document icon.
        assertEquals(R.drawable.icon_doc, shadowOf(((ImageView) newest.findViewById(R.id.historyIcon)).getDrawable()).getCreatedFromResId());
        // The expected timestamp is rebuilt from the DATA column of that row, read through its
        // item URI, and formatted with the German pattern, so the assert does not depend on the
        // clock.
        Cursor row = activity.getContentResolver().query(MainContentProvider.getHistoryItemUri(text.historyItemId), null, null, null, null);
        row.moveToFirst();
        String german = new SimpleDateFormat("EEE d MMM HH:mm:ss", Locale.GERMAN).format(
                Utils.getDateFromDatabaseDateTimeString(row.getString(row.getColumnIndex("DATA"))));
        assertEquals(german, text(newest, R.id.txtTimeStamp));
        assertEquals("http://www.example.org", text(list.getChildAt(1), R.id.txtFirstField));

        // Clicking the web row opens the URL dialog with Cancel hidden; Continue starts a view of
        // the stored address, and the row count stays 2, so opening from history adds no row.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.urlBar).getRootView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.urlBar).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
        dialog.findViewById(R.id.btnContinue).performClick();
        Device.idle();
        assertEquals("http://www.example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(2, rowCount(activity));

        View page = history.getView();
        // Edit mode shows the select-all checkbox and a checkbox on each row.
        page.findViewById(R.id.historyEditButton).performClick();
        Device.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.SelectAllCheckBox).getVisibility());
        // Only the web row at position 1 is marked, so the delete should remove exactly one row.
        CheckBox check = (CheckBox) list.getChildAt(1).findViewById(R.id.rdbDefault);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.setChecked(true);
        page.findViewById(R.id.historyDeleteButton).performClick();
        Device.idle();

        // The toast reports the number of deleted rows; the provider keeps one row at once, while
        // the list reloads in the background and needs polling before its count is checked.
        assertEquals("1 Einträge gelöscht", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rowCount(activity));
        Device.idleUntil(() -> list.getCount() == 1);
        assertEquals(1, list.getCount());
        // After a delete, edit mode has ended and select-all is hidden again.
        assertEquals(View.GONE, page.findViewById(R.id.SelectAllCheckBox).getVisibility());

        // Entering edit mode and pressing Completed without deleting returns to the normal view
        // with the Edit button shown.
        page.findViewById(R.id.historyEditButton).performClick();
        page.findViewById(R.id.historyCompletedButton).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.SelectAllCheckBox).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.historyEditButton).getVisibility());
    }

    @Test
    public void reboundRowsKeepTheirMarksAndFields() throws Exception {
        // No language preference is stored here, so no text below depends on German.
        MainActivity activity = Device.start();
        ScanPayload web = new ScanPayload();
        Utils.fillScanPayloadFromWebUrl(web, "http://www.example.org");
        Utils.saveHistoryItem(activity, web);
        ScanPayload event = new ScanPayload();
        Utils.fillScanPayloadFromCalendarUrl(event, "BEGIN:VEVENT\nSUMMARY:Party\nDESCRIPTION:At home\nEND:VEVENT");
        Utils.saveHistoryItem(activity, event);
        ScanPayload card = new ScanPayload();
        Utils.fillScanPayloadFromVCardUrl(card, "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Ann\r\nEND:VCARD");
        Utils.saveHistoryItem(activity, card);
        activity.selectTab(MainActivity.TabKeys.HISTORY);
        Device.idle();
        HistoryFragment history = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        final ListView list = history.getListView();
        View page = history.getView();
        page.findViewById(R.id.historyEditButton).performClick();
        Device.idleUntil(() -> list.getChildCount() == 3);
        // The vCard item, saved last, sits at index 0 and its first field is empty.
        assertEquals("", text(list.getChildAt(0), R.id.txtFirstField));

        // The calendar row bound into the view that showed the web address shows its description.
        HistoryItemsAdapter adapter = (HistoryItemsAdapter) list.getAdapter();
        // Child 2 is the view of the web item, saved first; binding the calendar item at position
        // 1 into it checks that the second field is made visible and filled with the description,
        // and binding position 2 puts the web item back.
        View row = list.getChildAt(2);
        adapter.getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtSecondField).getVisibility());
        assertEquals("At home", text(row, R.id.txtSecondField));
        adapter.getView(2, row, list);

        ((CheckBox) page.findViewById(R.id.SelectAllCheckBox)).setChecked(true);
        // Checking select-all installs a new adapter, so the test waits for a different adapter
        // instance and all three rows laid out again.
        Device.idleUntil(() -> list.getAdapter() != adapter && list.getChildCount() == 3);
        HistoryItemsAdapter all = (HistoryItemsAdapter) list.getAdapter();
        all.getView(0, list.getChildAt(0), list);
        // With select-all on, binding a row leaves CounterDelete at 3, one mark for each row.
        assertEquals(Integer.valueOf(3), all.CounterDelete);

        ((CheckBox) page.findViewById(R.id.SelectAllCheckBox)).setChecked(false);
        // Unchecking select-all installs yet another adapter; then only row 2 is checked and
        // rebound through getView, so its mark is recorded before Delete.
        Device.idleUntil(() -> list.getAdapter() != all && list.getChildCount() == 3);
        HistoryItemsAdapter marks = (HistoryItemsAdapter) list.getAdapter();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.rdbDefault)).setChecked(true);
        marks.getView(2, list.getChildAt(2), list);
        page.findViewById(R.id.historyDeleteButton).performClick();
        // The count is asserted right after the click with no idle, so the delete reaches the
        // provider before the click returns; one of three rows goes, leaving 2.
        assertEquals(2, rowCount(activity));
    }
}
