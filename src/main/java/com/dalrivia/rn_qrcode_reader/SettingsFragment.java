/*
 * Builds the settings screen: a language spinner, a button that wipes the scan history, and three
 * buttons that open one shared SettingsAddressesDialog for TO, CC or BCC addresses. The language
 * comes from the "Language" preference, or from the device locale when none is stored, and is
 * mapped to a spinner position. Each selection writes the language back, applies it through
 * MainActivity and reloads this fragment when the position changed. The address dialog is created
 * in onCreateView and reused. Its contact button starts the system picker from this fragment, and
 * onActivityResult reads the chosen contact's first email and reopens the dialog with it, so
 * onCreateView must have run first.
 */
package com.dalrivia.rn_qrcode_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;
import com.dalrivia.rn_qrcode_reader.services.SharedPreferencesHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";
    private static final String DEBUG_TAG = "DEBUG";

    /**
     * Must equal the request code SettingsAddressesDialog uses when it starts the picker, or the
     * result falls to the default branch and is ignored.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;

    public static final String SP_MAILTO = "MailTo";

    private Button empty_history_button;
    private Button sendmail_to_button;
    private Button sendmail_cc_button;
    private Button sendmail_bcc_button;

    private SharedPreferencesHandler SP;
    private TextView version;

    private Spinner spinner_language;
    private String language_ext;
    /**
     * Spinner position of the language in effect when the view was built; onItemSelected compares
     * against it to decide whether to reload.
     */
    private int current = 0;

    /**
     * One dialog serves all three recipient kinds, and Type and email are reset before each show.
     */
    private SettingsAddressesDialog addressesDialog = null;
    /**
     * Reference to this fragment for use inside the anonymous listeners, where this is the
     * listener itself.
     */
    private Fragment myFragment;



    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Cleared first, on every result, because the dialog sets it just before starting the
        // picker.
        MainActivity._tempFragment = null;

        Activity myActivity = getActivity();

        // A cancelled picker, or any result other than RESULT_OK, only logs a warning and shows no
        // toast.
        if (resultCode == Activity.RESULT_OK) {

            switch (reqCode) {
                case (CONTACT_PICKER_RESULT) :

                    Cursor cursor = null;
                    String email = "";
                    String name = "";

                    try {
                        Uri result = data.getData();
                        Log.v(DEBUG_TAG, "Got a contact result: " + result.toString());

                        // get the contact id from the Uri
                        String id = result.getLastPathSegment();
                        // query for everything email
                        cursor = myActivity.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);


                        // The contact's email rows carry both the display name and the address in
                        // DATA, so one query returns both.
                        int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                        int idxEmail = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                        // let's just get the first email
                        if (cursor.moveToFirst()) {
                            email = cursor.getString(idxEmail);
                            name = cursor.getString(nameIdx);
                            Log.v(DEBUG_TAG, "Got email: " + email);

                            // email is set as well as the field, because the dialog's onShow
                            // listener writes email into the field again when it reopens.
                            addressesDialog.email = email;
                            addressesDialog.ResetAddress(email);
                            addressesDialog.show();
                        } else {
                            Log.w(DEBUG_TAG, "No results");
                        }

                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, "Failed to get email data", e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // Runs after both success and failure. Both strings stay empty when the
                        // contact has no email row or the lookup throws, and only then is the
                        // no-email toast shown.
                        if (email.length() == 0 && name.length() == 0) {
                            Toast.makeText(myActivity, R.string.Contacts_noemail, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default: break;
            }
        } else {
            Log.w(DEBUG_TAG, "Warning: activity result not ok");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        version = rootView.findViewById(R.id.version);
        version.setText(Utils.getVersionName(getActivity()));

        // Constructed here, but its layout is only built by its onCreate on the first show().
        addressesDialog = new SettingsAddressesDialog(getActivity());
        myFragment = this;


        SP = new SharedPreferencesHandler();

        /******************************* Combobox Lingua ***************************************/
        spinner_language = rootView.findViewById(R.id.spinner_language);
        // No saved position of its own: a rebuilt screen shows the stored language selected below.
        spinner_language.setSaveEnabled(false);
        spinner_language.setPrompt(getString(R.string.language_string));

        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        categories.add(getString(R.string.language_1));
        categories.add(getString(R.string.language_2));
        categories.add(getString(R.string.language_3));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_language_item, categories);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_language.setAdapter(dataAdapter);

        // An empty stored value means no choice has been made yet, so the device language code
        // from Locale.getDefault() is used instead, for example "en".
        String storedLanguage = SP.getStringPreference("Language", "", getActivity());

        if(storedLanguage.equals("")) {
            language_ext = Locale.getDefault().getLanguage();
        } else {
            language_ext = SP.getStringPreference("Language", "", getActivity());
        }

        // Maps the language code to a spinner position: language_ext_1 gives 0, language_ext_3
        // gives 2, and any other code falls to 1, including a device language that is not offered.
        if(language_ext.equals(getString(R.string.language_ext_1))) {
            current = 0;
            spinner_language.setSelection(0);
        } else if(language_ext.equals(getString(R.string.language_ext_3))){
            current = 2;
            spinner_language.setSelection(2);
        } else {
            current = 1;
            spinner_language.setSelection(1);
        }

        spinner_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                String language = parent.getItemAtPosition(position).toString();

                if(language.equals(getString(R.string.language_1))) {
                    language_ext = getString(R.string.language_ext_1);
                } else if(language.equals(getString(R.string.language_2))){
                    language_ext = getString(R.string.language_ext_2);
                } else if(language.equals(getString(R.string.language_3))){
                    language_ext = getString(R.string.language_ext_3);
                }

                // Saved and applied on every selection, including one equal to current, so the
                // preference and the locale follow the spinner.
                SP.putStringPreference("Language", language_ext, getActivity());
                final MainActivity mainActivity = (MainActivity) getActivity();

                mainActivity.changeLocale(language_ext);
                mainActivity.refreshTabLabelActionBar();

                // Only a real change reloads the fragment. For example, with current 0, picking
                // position 2 reloads. The rebuilt view then reads language_ext_3, sets current to
                // 2 and calls setSelection(2), which matches and so does not reload again.
                if(position != current) {
                    mainActivity.LoadFragment(SettingsFragment.class);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /*empty history button **/
        empty_history_button = rootView.findViewById(R.id.empty_history_button);
        empty_history_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Ask for confirmation before deleting the whole history.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // setCancelable(false) leaves Yes and No as the only ways to close the prompt.
                builder.setMessage(getString(R.string.confirm_delete_all_history)).setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes every row behind HISTORY_ITEMS_URI (null selection) and
                                // gets back the number removed. Files in internal storage are then
                                // removed through Utils, whatever that count is.
                                int count = getActivity().getContentResolver().delete(MainContentProvider.HISTORY_ITEMS_URI, null, new String[0]);
                                Utils.DeleteAllFileFromInternalStorage(getActivity());

                                // The toast appears only when some rows were removed. The "xxx"
                                // placeholder in the message gets the count, so 5 deleted rows
                                // turn "xxx" into "5".
                                if (count != 0) {
                                    Log.e(TAG, "delete all history count: " + count);

                                    String msg = getString(R.string.delete_all_history);
                                    msg = msg.replaceAll("xxx", Integer.toString(count));
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // If user click no then cancel button
                    @Override
                    public void onClick(DialogInterface dialog, int id) {dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        sendmail_to_button = rootView.findViewById(R.id.sendmail_to_button);
        sendmail_cc_button = rootView.findViewById(R.id.sendmail_cc_button);
        sendmail_bcc_button = rootView.findViewById(R.id.sendmail_bcc_button);
        sendmail_to_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Each recipient button sets the fragment used for the contact picker and the
                    // Type whose stored list onShow will load. It also clears any address left
                    // from an earlier pick before showing the shared dialog.
                    addressesDialog.settingsFragment = myFragment;
                    addressesDialog.Type = SettingsAddressesDialog.TYPE_TO;
                    addressesDialog.email = "";
                    addressesDialog.ResetAddress("");
                    addressesDialog.show();
                }
            });

        sendmail_cc_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addressesDialog.settingsFragment = myFragment;
                // Same as the TO button, but for the list stored under SP_PREFIX + "CC".
                addressesDialog.Type = SettingsAddressesDialog.TYPE_CC;
                addressesDialog.email = "";
                addressesDialog.ResetAddress("");
                addressesDialog.show();
            }
        });

        sendmail_bcc_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addressesDialog.settingsFragment = myFragment;
                // Same as the TO button, but for the list stored under SP_PREFIX + "BCC".
                addressesDialog.Type = SettingsAddressesDialog.TYPE_BCC;
                addressesDialog.ResetAddress("");
                addressesDialog.email = "";
                addressesDialog.show();
            }
        });

        return rootView;
    }

    public void RefreshFragment() {
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.settings_fragment, null);
    }


    private void Message(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
