/*
 * Lets the user keep a list of mail addresses for one recipient kind (TO, CC or BCC) in a dialog,
 * stored through SharedPreferencesHandler under the key SP_PREFIX + Type, so the TO list is kept
 * under "SP_MAILTO". The caller sets Type, settingsFragment and email before show(). The onShow
 * listener then reloads the stored list for that Type and refills the ListView through fillData.
 * Addresses come in from the text field (Done key or Add button) through addElement, or from the
 * system contact picker, whose result reaches the settings fragment and comes back through email
 * and ResetAddress. Delete removes the rows marked in the adapter, or the whole list when
 * select-all is checked.
 */
package com.dalrivia.rn_qrcode_reader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivia.rn_qrcode_reader.services.SettingsAddressesAdapter;
import com.dalrivia.rn_qrcode_reader.services.SharedPreferencesHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsAddressesDialog extends Dialog {

    private static final String TAG = "SettingsAddressesDialog";
    private static final int PICK_CONTACT = 1234;
    /**
     * Request code for the contact picker; it must equal the CONTACT_PICKER_RESULT that
     * SettingsFragment.onActivityResult matches on, since that fragment keeps its own copy of
     * 1001.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    public static final String TYPE_TO = "TO";
    public static final String TYPE_CC = "CC";
    public static final String TYPE_BCC = "BCC";

    /**
     * Recipient kind, one of the TYPE_ constants; it is appended to SP_PREFIX to form the storage
     * key, so it must be set before show().
     */
    public String Type;
    /**
     * Fragment that starts the contact picker and receives its result; it must be set before
     * btnContacts is pressed.
     */
    public Fragment settingsFragment;

    private SharedPreferencesHandler SP;
    public static final String SP_PREFIX = "SP_MAIL";
    public static final String MAIL_SEPARATOR = ",";

    private SettingsAddressesAdapter adapter;
    private ListView list;
    /**
     * Latest list read back from storage; it is replaced after each add, delete and show rather
     * than edited in place.
     */
    public List<String> addresses;
    public EditText txtAddress;
    /**
     * Address to pre-fill the text field with. It is read in buildView and again on each show, so
     * it still takes effect when ResetAddress ran before onCreate while txtAddress was null.
     */
    public String email = "";


    public SettingsAddressesDialog(Context context) {
        super(context);
    }

    /**
     * Sets the text field directly, and does nothing until onCreate has built the view, which is
     * why callers also set email.
     */
    public void ResetAddress(String email) {
        if(txtAddress != null) {
            txtAddress.setText(email);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure while building the layout is logged, and the dialog is left without content.
        try
        {
            View view = buildView();
            setContentView(view);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @SuppressLint("CutPasteId")
    private View buildView() {
        SP = new SharedPreferencesHandler();


        // Must run before setContentView, which onCreate calls right after buildView returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.settings_addresses_dialog, null);


        addresses = new ArrayList<>();
        // The list of the current Type is read on every show, by the onShow listener below.
        list = view.findViewById(R.id.list);


        txtAddress = view.findViewById(R.id.txtAddress);


        if(!email.equals("")) {
            txtAddress.setText(email);
        }

        txtAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Any editor action hides the keyboard, but only Done tries to add the typed
                // address; other actions return false so the system handles them.
                InputMethodManager imm =  (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);   //hide keyboard
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // The field is cleared only when the address was stored, so an invalid or
                    // duplicate entry stays in place for editing.
                    if (addElement(v.getText().toString())) {
                        v.setText("");
                    }

                    handled = true;
                }
                return handled;
            }
        });


        Button btnAdd = view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm =  (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);   //hide keyboard
                String element = txtAddress.getText().toString();

                if (addElement(element)) {
                    txtAddress.setText("");
                }
            }
        });


        // Show the system provided contact activity
        Button btnContacts = view.findViewById(R.id.btnContacts);
        btnContacts.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The picker is started from the settings fragment so the picked contact
                // comes back to that fragment's onActivityResult().
                MainActivity._tempFragment = settingsFragment;
                Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The result is delivered to settingsFragment.onActivityResult, which fills email
                // and shows this dialog again.
                settingsFragment.startActivityForResult(it, CONTACT_PICKER_RESULT);
            }
        });


        final CheckBox SelectAllCheckBox = view.findViewById(R.id.SelectAllCheckBox);
        SelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Rebuilds the adapter with the current list so every row shows the select-all
                    // state; the stored list is unchanged.
                    fillData(addresses, true);
                } else {
                    fillData(addresses, false);
                }
            }
        });

        Button CompletedButton = view.findViewById(R.id.CompletedButton);
        CompletedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        Button DeleteButton = view.findViewById(R.id.DeleteButton);
        DeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int count = 0;

                // With select-all checked, the whole stored value for this Type is overwritten
                // with an empty string instead of deleting rows one by one.
                if(SelectAllCheckBox.isChecked()) {
                    SP.putStringPreference(SP_PREFIX + Type, "", getContext());
                } else {
                    // adapter.myMap holds a state for each address, and only entries set to 1 are
                    // removed, each by its address.
                    for (Map.Entry<String, Integer> entry : adapter.myMap.entrySet()) {
                        String key = entry.getKey();
                        Integer value = entry.getValue();

                        // 1 marks a selected row
                        if (value.intValue() == 1) {
                            SP.DeleteElementSP(key, SP_PREFIX + Type, getContext());
                            count++;
                        }
                    }
                }

                // Reads back from storage so the list shows what is actually kept after the
                // delete.
                addresses = SP.ReadArray(SP_PREFIX + Type, getContext());
                // Select-all ends with the delete, so a later delete takes only the marked rows.
                SelectAllCheckBox.setChecked(false);
                fillData(addresses, false);
            }
        });



        this.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // The same dialog instance is reused for TO, CC and BCC, so the list is reloaded
                // for the current Type every time it is shown.
                addresses = SP.ReadArray(SP_PREFIX + Type, getContext());
                fillData(addresses, false);

                if(!email.equals("")) {
                    txtAddress.setText(email);
                }
            }
        });

        return view;
    }

    /**
     * Replaces the adapter each time instead of updating it, so the row marks in adapter.myMap
     * start over with SelectAll as given.
     */
    private void fillData(List<String> addresses, boolean SelectAll) {
        adapter = new SettingsAddressesAdapter(getContext(), R.layout.settings_address_row, addresses);
        adapter.SelectAll = SelectAll;
        list.setAdapter(adapter);

        // A list whose first entry is empty is treated as holding no addresses, and the ListView
        // is hidden.
        if(addresses.get(0).equals("")) {
            list.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.VISIBLE);
        }

    }


    private void Message(String msg){
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }



    /**
     * Returns true only when a new address was stored and the list refreshed. An empty string
     * returns false with no message. An address that fails Utils.isValidEmail, or is already
     * stored for this Type, shows a toast and returns false.
     */
    private boolean addElement(String newAddress) {
        boolean res = false;

        if(!newAddress.equals("")) {
            if(Utils.isValidEmail(newAddress)) {
                if (SP.searchElementSP(newAddress, SP_PREFIX + Type, getContext())) {
                    Message(getContext().getString(R.string.already_mail));
                    res = false;
                } else {
                    SP.AddElementSP(newAddress, SP_PREFIX + Type, getContext());
                    Message(getContext().getString(R.string.add_mail_ok));
                    // Reloads rather than appending locally, so the view matches what storage now
                    // holds.
                    addresses = SP.ReadArray(SP_PREFIX + Type, getContext());

                    fillData(addresses, false);

                    res = true;
                }

            } else {
                Message(getContext().getString(R.string.invalid_mail));
                res = false;
            }
        }

        return res;
    }


}
