package com.dalrivia.rn_qrcode_reader.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalrivia.rn_qrcode_reader.Utils;

import java.util.StringTokenizer;

/**
 * {@link SQLiteOpenHelper} implementation to generate the application
 * database and perform changes to the database schema.
 *
 */
public class MainDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "MainDatabaseHelper";

    public static final String DATABASE_NAME_NO_EXT = "qrcode_reader";
    public static final String DATABASE_NAME = DATABASE_NAME_NO_EXT + ".db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs at their next open.
     * New installs only run onCreate.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Asset file names, read and run by doExecuteScript.
     */
    private static final String DATABASE_CREATE_SCRIPT = "create_db.sql";
    private static final String DATABASE_BACKUP_USER_DATA_SCRIPT = "backup_user_data.sql";
    private static final String DATABASE_ALTER_TABLE_SCRIPT = "alter_table.sql";
    private static final String DATABASE_RESTORE_USER_DATA_SCRIPT = "restore_user_data.sql";
    private static final String DATABASE_CREATE_TABLE_SCRIPT = "create_table.sql";

    private Context innerContext;

    public MainDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.innerContext = context;
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.i(TAG, "starting onCreate...");

        try {
            // The create script runs in one transaction. It commits only if no exception reaches
            // the catch below.
            database.beginTransaction();

            //just a simple create script
            doCreateDatabase(database);
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            Log.e(TAG, "error in onCreate: " + ex.getMessage(), ex);
        } finally {
            database.endTransaction();
        }

        Log.i(TAG, "... onCreate end");
    }

    /**
     * creates database
     *
     * @param database
     */
    @SuppressLint("LongLogTag")
    public void doCreateDatabase(SQLiteDatabase database) {
        Log.i(TAG, "starting doCreateDatabase...");

        doExecuteScript(database, DATABASE_CREATE_SCRIPT);
        Log.i(TAG, "database created");
    }

    /**
     * backups user data
     *
     * @param database
     */
    @SuppressLint("LongLogTag")
    private void doBackupUserData(SQLiteDatabase database) {
        Log.i(TAG, "starting doBackupUserData...");

        doExecuteScript(database, DATABASE_BACKUP_USER_DATA_SCRIPT);
        Log.i(TAG, "user data backup done");
    }

    /**
     * restores user data
     *
     * @param database
     */
    @SuppressLint("LongLogTag")
    private void doRestoreUserData(SQLiteDatabase database) {
        Log.i(TAG, "starting doRestoreUserData...");

        doExecuteScript(database, DATABASE_RESTORE_USER_DATA_SCRIPT);
        Log.i(TAG, "user data restore done");
    }

    /**
     * alter table
     *
     * @param database
     */
    @SuppressLint("LongLogTag")
    private void doAlterTable(SQLiteDatabase database) {
        Log.i(TAG, "starting doAlterTable...");

        doExecuteScript(database, DATABASE_ALTER_TABLE_SCRIPT);
        Log.i(TAG, "user data alter table done");
    }

    /**
     * create table
     *
     * @param database
     */
    @SuppressLint("LongLogTag")
    private void doCreateTable(SQLiteDatabase database) {
        Log.i(TAG, "starting doCreateTable...");

        doExecuteScript(database, DATABASE_CREATE_TABLE_SCRIPT);
        Log.i(TAG, "user data create table done");
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // warn user
        Log.w(TAG, "Upgrading database from version " + oldVersion
                + " to " + newVersion);

        // we do not want to loose information. User data must be restored
        // during the upgrade process.
        try {
            // Order matters: user data is copied out before the table is altered and copied back
            // afterwards, all inside one transaction.
            database.beginTransaction();
            //if needed, only backup and restore must be neede to make "complex" operations on table
            //like add column, datatype change
            doBackupUserData(database);
            doAlterTable(database);
            doRestoreUserData(database);

            database.setTransactionSuccessful();
            Log.i(TAG, "database upgraded");
        } catch (Exception ex) {
            Log.e(TAG, "error in onUpgrade: " + ex.getMessage(), ex);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Read the given asset and execute the sql statements found (if any).
     *
     * @param database
     * @param scriptName the name of the sql script
     */
    @SuppressLint("LongLogTag")
    private void doExecuteScript(SQLiteDatabase database, String scriptName) {
        Log.i(TAG, "starting doExecuteScript, scriptName: " + scriptName);

        // Exceptions are logged here and rethrown, so a failing statement ends this script and the
        // caller's transaction is rolled back.
        try {
            byte[] data = Utils.readAssetAsByteArray(innerContext, scriptName);

            // Decoded with the platform default charset, which is UTF-8 on Android.
            String qry = new String(data);

            // Splits on every ';', so scripts may use ';' only as a statement terminator, never
            // inside string literals or trigger bodies.
            StringTokenizer st = new StringTokenizer(qry, ";");
            String stat = "";

            while (st.hasMoreTokens()) {
                stat = st.nextToken();
                // Tokens rejected by Utils.isFatString are skipped. The ';' removed by the split
                // is added back before execution.
                if (Utils.isFatString(stat)) {
                    stat += ";";

                    Log.d(TAG, "before executing stat: " + stat);
                    database.execSQL(stat);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        Log.i(TAG, "ending doExecuteScript");
    }
}
