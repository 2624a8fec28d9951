package com.dalrivia.rn_qrcode_reader.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.dalrivia.rn_qrcode_reader.Utils;
import com.dalrivia.rn_qrcode_reader.data.HistoryItemsTable;
import com.dalrivia.rn_qrcode_reader.data.MainDatabaseHelper;
import com.dalrivia.rn_qrcode_reader.data.QueryArgs;

/**
 * Main content provider (just for history items)
 *
 */
public class MainContentProvider extends ContentProvider {
    private static final String TAG = "MainContentProvider";

    private static final String AUTHORITY = "com.dalrivia.rn_qrcode_reader.contentprovider";
    /**
     * Prefix for every URI built here; its authority is the one registered in uriMatcher, so built
     * URIs match.
     */
    public static final String BASE_URI_PATH = "content://" + AUTHORITY + "/";

    public static final String HISTORY_ITEMS_PATH = HistoryItemsTable.TABLE_NAME;
    public static final Uri HISTORY_ITEMS_URI = Uri.parse(BASE_URI_PATH + HISTORY_ITEMS_PATH);

    public static Uri getHistoryItemUri(long id) {
        String uri = BASE_URI_PATH + HISTORY_ITEMS_PATH + "/" + id;
        return Uri.parse(uri);
    }

    /**
     * The codes need only differ from each other and from UriMatcher.NO_MATCH, which match returns
     * for any other URI.
     */
    private static final int URI_TYPE_HISTORY_ITEMS = 10;
    private static final int URI_TYPE_HISTORY_ITEM_ID = 20;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, HISTORY_ITEMS_PATH, URI_TYPE_HISTORY_ITEMS);
        // The # wildcard matches only a numeric segment, so history_items/abc matches neither
        // pattern.
        uriMatcher.addURI(AUTHORITY, HISTORY_ITEMS_PATH + "/#", URI_TYPE_HISTORY_ITEM_ID);
    }

    /**
     * The platform calls onCreate before the CRUD methods, so this is set before they use it.
     */
    private MainDatabaseHelper mHelper;

    public MainContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // An item URI deletes only its row, as in query. On the collection URI a null selection
        // removes every row.
        SQLiteDatabase sqlDB = mHelper.getWritableDatabase();
        if (uriMatcher.match(uri) == URI_TYPE_HISTORY_ITEM_ID) {
            selection = HistoryItemsTable.COLUMN_ID + " = ?";
            // The id is bound as an argument, and any caller selection is discarded.
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        int rowsDeleted = sqlDB.delete(HistoryItemsTable.TABLE_NAME, selection, selectionArgs);
        // Listeners are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        //TODO: manage uri type
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);

        SQLiteDatabase mySqlDb = mHelper.getWritableDatabase();

        switch (uriType) {
            case URI_TYPE_HISTORY_ITEMS:
                // The new row id becomes the last path segment of the returned URI.
                long id = mySqlDb.insert(HistoryItemsTable.TABLE_NAME, null, values);
                Uri newUri = getHistoryItemUri(id);
                // Listeners are notified on the collection URI passed in, not on the new item URI.
                getContext().getContentResolver().notifyChange(uri, null);
                return newUri;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new MainDatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        int uriType = uriMatcher.match(uri);

        Log.d(TAG, "uri: " + uri + ", uriType: " + uriType);

        String table = null;
        Log.d(TAG, "selection: " + selection);

        switch (uriType) {
            case URI_TYPE_HISTORY_ITEMS:
                table = HistoryItemsTable.TABLE_NAME;
                Log.d(TAG, table + " asked");
                // A caller's selection takes precedence; only a null selection is replaced by one
                // derived from the URI through Utils.getQueryArgsFromUri.
                if (selection == null) {
                    QueryArgs queryArgs = Utils.getQueryArgsFromUri(uri);

                    selection = queryArgs.getSelection();
                    selectionArgs = queryArgs.getSelectionArgs();
                }

                break;
            case URI_TYPE_HISTORY_ITEM_ID:
                table = HistoryItemsTable.TABLE_NAME;
                String id = uri.getLastPathSegment();
                Log.d(TAG, table + " asked, id: " + id);

                // As in delete, the caller's selection and arguments are replaced by an _id filter
                // bound to the path id.
                selection = HistoryItemsTable.COLUMN_ID + " = ?";
                selectionArgs = new String[1];
                selectionArgs[0] = id;

                break;
            default:
                throw new IllegalArgumentException("MainContentProvider, Unknown URI: " + uri);
        }

        Cursor cursor = null;
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(table);

            SQLiteDatabase db = mHelper.getReadableDatabase();
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                    null, sortOrder);

            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        } catch (Exception e) {
            // Any failure while querying or registering the notification URI is logged, and the
            // method then returns null instead of throwing.
            Log.e(TAG, e.getMessage(), e);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = mHelper.getWritableDatabase();
        int rowsUpdated = 0;

        switch (uriType) {
            // Rows are chosen only by the caller's selection, so a null selection updates every
            // row.
            case URI_TYPE_HISTORY_ITEMS:
                rowsUpdated = sqlDB.update(HistoryItemsTable.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsUpdated;
    }

}
