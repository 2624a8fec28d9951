/*
 * Binds each history row by hand from the current cursor row. getView reads the record's type
 * column and chooses the label, icon and optional second line, then restores the row's checkbox
 * from myMap. Rows are recycled through a ViewHolder kept in the row's tag. Each checkbox carries
 * its record's _id as its own tag, so the listener wired once per inflated row writes into myMap
 * under whichever record the box currently shows. The flags, the map and the counter are public
 * and are set or read from outside; getView applies the flags on each bind.
 */
package com.dalrivia.rn_qrcode_reader.services;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivia.rn_qrcode_reader.R;
import com.dalrivia.rn_qrcode_reader.Utils;
import com.dalrivia.rn_qrcode_reader.data.HistoryItemsTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cursor-backed history list with a checkbox per row. myMap is keyed by the row's _id as a string
 * and holds 1 for checked, 0 for unchecked. CounterDelete counts the rows marked 1.
 */
public class HistoryItemsAdapter extends SimpleCursorAdapter {

	private static final String TAG = HistoryItemsAdapter.class.getSimpleName();
	public Map<String, Integer> myMap = new HashMap<String, Integer>();
	public Integer CounterDelete = 0;	 
	public boolean CheckBoxVisibility = false; 
	public boolean SelectAll = false;	

	private LayoutInflater inflater;
	private Context context;
	private SharedPreferencesHandler SP;
	private String language_ext;

	public HistoryItemsAdapter(Context context, int layout) {
		// With a null cursor and empty column and view mappings nothing is bound automatically, so
		// every field is filled in getView, and the adapter has no rows until a cursor is
		// supplied.
		super(context, layout, null, new String[] {}, new int[] {}, 0);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.setContext(context);
		SP = new SharedPreferencesHandler();
		// Language is read only once, here, so a later change to that preference is not seen by
		// this adapter, which passes the stored value to Utils on every bind.
		language_ext = SP.getStringPreference("Language", "", context);		
	}

	private static class ViewHolder {
		TextView txtFirstField;
		TextView txtSecondField;
		TextView txtTimeStamp;
		ImageView imgHistory;		
		CheckBox rdbDefault;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// getItem moves the shared cursor to this position and returns it, so every column read
		// below comes from this row.
		Cursor cursor = (Cursor) this.getItem(position);
		final ViewHolder vh;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.history_item_row, null);
			vh = new ViewHolder();

			vh.txtFirstField = convertView.findViewById(R.id.txtFirstField);
			vh.txtSecondField = convertView.findViewById(R.id.txtSecondField);
			vh.txtTimeStamp = convertView.findViewById(R.id.txtTimeStamp);
			vh.imgHistory = convertView.findViewById(R.id.historyIcon);			
			vh.rdbDefault = convertView.findViewById(R.id.rdbDefault);


			// Attached once per inflated view, not per bind. It reads the tag when the event
			// fires, so it acts on the record currently bound; the count it keeps is overwritten
			// at the end of getView.
			vh.rdbDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						HistoryItemsAdapter.this.CounterDelete++;
						HistoryItemsAdapter.this.myMap.put(vh.rdbDefault.getTag().toString(), 1);

					} else {
						HistoryItemsAdapter.this.CounterDelete--;
						HistoryItemsAdapter.this.myMap.put(vh.rdbDefault.getTag().toString(), 0);
					}
				}

			});    	        


			convertView.setTag(vh);

		} else {

			vh = (ViewHolder) convertView.getTag();

		} 

		// Applied on every bind, so a recycled row follows the current checkbox visibility.
		if (CheckBoxVisibility) {

			vh.rdbDefault.setVisibility(View.VISIBLE);

		} else {

			vh.rdbDefault.setVisibility(View.GONE);

		}

		Long id = Utils.getSafeLong(cursor, "_id");

		// Must happen before setChecked below: setChecked fires the listener when the state
		// changes, and the listener keys myMap by this tag, so a stale tag would mark the
		// previously bound record.
		vh.rdbDefault.setTag(String.valueOf(Utils.getSafeLong(cursor, "_id")));

		String timeStamp = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_DATA);

		// A failure reading or formatting the date is printed, and the rest of the row still
		// binds.
		try {    		        	

			Utils.setLocalsFromSharedPreferences(this.language_ext);			

			String txtTimeStamp = Utils.getReadableDateTimeStringFromDate(Utils.getDateFromDatabaseDateTimeString(timeStamp));

			vh.txtTimeStamp.setText(txtTimeStamp);

		} catch (Exception ex) {

			ex.printStackTrace();

		}   		

		final String tipo = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_TIPO);

		final String seriale = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_N_SERIALE);		

		if (tipo.equals("URL")) {

			String strUrl = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_INDIRIZZO_URL);
			// Keeps at most the first 35 characters, so a 50-character URL shows its first 35 and
			// a 35-character one is unchanged.
			if (strUrl.length() >= 35)
				strUrl = strUrl.substring(0, 35);

			vh.txtFirstField.setText(strUrl);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_url);	

		} else if (tipo.equals("E-Mail")) {

			String mail = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_INDIRIZZO_MAIL_TO);

			vh.txtFirstField.setText(mail);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_email);


		} else if (tipo.equals("SMS")) {

			String smsNumber = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_SMS_NUMERO);

			vh.txtFirstField.setText(smsNumber);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_sms);

		} else if (tipo.equals("TEXT")) {    

			String abstractLineOne;
			// Same cap for free text at 60 characters: a 100-character text shows its first 60.
			if (Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_TESTO).length() >= 60)
				abstractLineOne = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_TESTO).substring(0, 60);
			else
				abstractLineOne = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_TESTO);                     
			vh.txtFirstField.setText(abstractLineOne);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_doc);

		}  else if (tipo.equals("QRCustom")) {

			// Types without a readable field show type and serial, e.g. QRCustom with serial 123
			// shows "QRCustom - 123"; the next three branches do the same.
			vh.txtFirstField.setText(tipo + " - " + seriale);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_qrcode);

		} else if (tipo.equals("binary")) {

			vh.txtFirstField.setText(tipo + " - " + seriale);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_qrcode);

		} else if (tipo.equals("counter-A")) {

			vh.txtFirstField.setText(tipo + " - " + seriale);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_qrcode);

		} else if (tipo.equals("error-list")) {

			vh.txtFirstField.setText(tipo + " - " + seriale);
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_qrcode);

		} else if (tipo.equals("VCARD") || tipo.equals("MECARD")) {

			String s = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_TESTO);

			if(s != null) {

				String separator = ";";

				// MeCard fields are split by semicolons and name parts by commas. Turning
				// semicolons into newlines puts each field on its own line, e.g.
				// "MECARD:N:Doe,John;" becomes "MECARD:\nN:Doe,John\n", and the name separator
				// becomes the comma.
				if (Utils.isMeCardUrl(s)) {

					s = s.replace(";", "\n");
					s = s.replace("MECARD:", "MECARD:\n");
					separator = "," ;

				}

				// Separators in the name value become spaces, so a value Doe;John (vCard) or
				// Doe,John (MeCard) shows as Doe John.
				vh.txtFirstField.setText(Utils.safeSetText(Utils.getValueFromKey(s, "N:")).replace(separator, " "));
				vh.txtSecondField.setText(Utils.getValueFromKey(s, "ORG:"));                       
				vh.txtSecondField.setVisibility(View.VISIBLE);

			} else {

				vh.txtFirstField.setText("");
				vh.txtSecondField.setText("");

			}

			vh.imgHistory.setImageResource(R.drawable.icon_vcard);  

		} else if (tipo.equals("PHONE")) {

			String phone = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_PHONE_NUMBER);

			if(phone != null)
				vh.txtFirstField.setText(phone);
			else
				vh.txtFirstField.setText("");

			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_phone);

		} else if (tipo.equals("CALENDAR")) {     

			String summary = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_VCALENDAR_SUMMARY);        
			String description = Utils.getSafeString(cursor, HistoryItemsTable.COLUMN_VCALENDAR_DESCRIPTION);  

			if(summary != null)
				vh.txtFirstField.setText(summary);
			else
				vh.txtFirstField.setText("");

			if(description != null)
				vh.txtSecondField.setText(description);
			else
				vh.txtSecondField.setText("");
			// Calendar and vCard rows are the only ones that make the second line visible; every
			// other branch hides it, which keeps a recycled row from showing a stale second line.
			vh.txtSecondField.setVisibility(View.VISIBLE);

			vh.imgHistory.setImageResource(R.drawable.icon_calendar);  

		} else {

			// Unknown types fall back to the record's _id as the label.
			vh.txtFirstField.setText(id.toString());
			vh.txtSecondField.setVisibility(View.GONE);
			vh.imgHistory.setImageResource(R.drawable.icon_generic);

		}    	        

		// In select-all mode every bound row is checked and recorded as 1. Otherwise the box shows
		// the row's recorded mark, so a recycled box keeps no other row's mark. The count is that
		// of the rows recorded as 1.
		if(SelectAll) {

			vh.rdbDefault.setChecked(true);
			myMap.put(String.valueOf(Utils.getSafeLong(cursor, "_id")), 1);

		} else {

			vh.rdbDefault.setChecked(Integer.valueOf(1).equals(myMap.get(String.valueOf(id))));

		}                       
		// Recomputed from the map rather than taken from the listener's increments, which the
		// setChecked calls during binding would skew; entries recorded as 0 are not counted.
		CounterDelete = Collections.frequency(myMap.values(), 1);

		return convertView;

	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


}
